/*
 * Base for dialogs that edit a Feature inside a shared frame with a title, a content area and save
 * and cancel buttons. The constructor keeps the given feature, clones it as mFeatureOrig, inflates
 * the subclass layout into the content area and wires both buttons. Each button first lets the
 * subclass copy its controls into mFeature through updateFeature. It then dismisses only if
 * dismissWithSave or dismissWithCancel returns true. Subclasses also choose the title, the button
 * labels and whether the save button is hidden.
 */
package de.selvolin.android.baumkontrolle.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.selvolin.android.AppConstants;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.provider.LocalFeatureProvider;

public abstract class FeatureDialog extends Dialog
{
    protected Feature mFeature;
    /**
     * Holds the copy taken by clone(true) at construction; it stays null when no feature is
     * passed.
     */
    protected Feature mFeatureOrig;
    
    protected final Button mSaveButton;
    protected final Button mCancelButton;


    public FeatureDialog(Context context, final AppConstants appConstants, final Feature feature, int contentId)
    {
        super(context);
        // Must precede setContentView, since window features cannot be requested once content has
        // been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (feature != null)
        {        	
            mFeature = feature;
            mFeatureOrig = feature.clone(true);
            setTitle(getTitleByFeature(mFeature));
        }
        setContentView(R.layout.featuredialog);

        // contentId is inflated into the featuredialog_content container, so it must be a layout
        // resource.
        LayoutInflater.from(context).inflate(contentId, (LinearLayout)findViewById(R.id.featuredialog_content));
        mSaveButton = (Button)findViewById(R.id.featuredialog_save);
        mCancelButton = (Button)findViewById(R.id.featuredialog_cancel);

        TextView mTitle = (TextView)findViewById(R.id.featuredialog_title);
        // getTitleByFeature is called here even when feature is null, so implementations must
        // accept null. Like the other overridable calls in this constructor, it runs before
        // subclass fields are initialized.
        mTitle.setText(getTitleByFeature(feature));

        final View.OnClickListener saveListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateFeature(mFeature);
                if (dismissWithSave())
                {
                    dismiss();
                }
            }
        };
        
        mSaveButton.setOnClickListener(saveListener);

        final View.OnClickListener cancelListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel also copies the controls into mFeature; mFeatureOrig keeps the state from
                // before editing.
                updateFeature(mFeature);
                if (dismissWithCancel())
                {
                    dismiss();
                }
            }
        };
        mCancelButton.setOnClickListener(cancelListener);
        
        mSaveButton.setText(getPostiveButtonText());
        mCancelButton.setText(getNegativButtonText());
        
        if (hideSaveButton())
        {
        	mSaveButton.setVisibility(View.GONE);
        }
    }
    
    protected String getPostiveButtonText()
    {
    	return getContext().getString(R.string.common_dialog_save);
    }
    
    protected String getNegativButtonText()
    {
    	return getContext().getString(R.string.common_dialog_cancel);
    }
    
    protected LocalFeatureProvider createFeatureProvider()
    {
    	return new LocalFeatureProvider();
    }
    
    protected boolean hideSaveButton()
    {
    	return false;
    }
    protected abstract String getTitleByFeature(Feature feature);

    /**
     * Returning true closes the dialog after cancel is pressed.
     */
    public abstract boolean dismissWithCancel();
    public abstract void updateControls(Feature feature);
    public abstract void updateFeature(Feature feature);

    // return true if dialog should be dismissed
    public abstract boolean dismissWithSave();
    public abstract String validateFeature(Feature feature);
}
