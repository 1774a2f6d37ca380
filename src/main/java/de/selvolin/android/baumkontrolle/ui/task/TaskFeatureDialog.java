/*
 * Shows a task's invoice number, task number, contractor, author and tender date in a feature
 * dialog that works as an information view. Each field falls back to a default string when its
 * value is empty. In the constructor the save button is hidden and the cancel button is relabelled
 * OK, so the usual way to close the dialog is dismissWithCancel, which always allows closing.
 * dismissWithSave still writes the feature through a local provider and, on success, keeps a copy
 * as the new original.
 */
package de.selvolin.android.baumkontrolle.ui.task;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.widget.FeatureDialog;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.provider.LocalFeatureProvider;

import org.apache.commons.lang.StringUtils;

public class TaskFeatureDialog extends FeatureDialog {

    private final TextView mRechnungsnummer;
    private final TextView mAuftragsnummer;
    private final TextView mAufragnehmer;
    private final TextView mSachbearbeiter;
    private final TextView mVergebenam;

    public TaskFeatureDialog(Context ctx,
                             Feature feature) {
        super(ctx,
              Konstanten.getAppConstants(),
              feature,
              R.layout.task_featuredialog
        );
        // The views must be looked up before updateControls, which writes into all five of them.
        mRechnungsnummer = (TextView)findViewById(R.id.dialog_task_rechnungsnummer);
        mAuftragsnummer = (TextView)findViewById(R.id.dialog_task_auftrag);
        mAufragnehmer = (TextView)findViewById(R.id.dialog_task_anehmer);
        mSachbearbeiter = (TextView)findViewById(R.id.dialog_task_sachbearbeiter);
        mVergebenam = (TextView)findViewById(R.id.dialog_task_vergebenam);
        
        updateControls(feature);

        mSaveButton.setVisibility(View.GONE);
        mCancelButton.setText(R.string.common_dialog_ok);
    }

    @Override
    protected String getTitleByFeature(Feature f) {
        return this.getContext().getString(R.string.tasklist_information_title);
    }

    /**
     * Left empty: the dialog edits nothing, so no input is copied back into the feature.
     */
    @Override
    public void updateFeature(Feature f) {
    }

    @Override
    public void updateControls(Feature f) {
        // StringUtils.defaultIfEmpty substitutes the default text when the value is null or an
        // empty string.
        mRechnungsnummer.setText(StringUtils.defaultIfEmpty(f.getString("InvoiceNumber"), 
                getContext().getString(R.string.featuredialog_default_null_val)));
        
        mAuftragsnummer.setText(
                StringUtils.defaultIfEmpty(f.getString("Number"), 
                getContext().getString(R.string.featuredialog_default_null_val)));

        mAufragnehmer.setText(StringUtils.defaultIfEmpty(f.getString("ContractorName"), 
                getContext().getString(R.string.featuredialog_default_null_val)));
        
        mSachbearbeiter.setText(StringUtils.defaultIfEmpty(f.getString("Author"), 
                getContext().getString(R.string.featuredialog_default_null_val)));
        
        // The tender date is read through GeneralUtils.getSecureFeatureValueDate rather than
        // getString.
        mVergebenam.setText(StringUtils.defaultIfEmpty(GeneralUtils.getSecureFeatureValueDate(f,"TenderDate"), 
                getContext().getString(R.string.featuredialog_default_null_val)));
    }

    @Override
    public String validateFeature(Feature f) {
        return null;
    }

    @Override
    public boolean dismissWithSave() {
        LocalFeatureProvider featureProvider = createFeatureProvider();
        // The copy is refreshed only after a successful update, so mFeatureOrig always matches
        // what was last saved.
        if (featureProvider.updateFeature(getContext(), mFeature)) {
            mFeatureOrig = mFeature.clone(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean dismissWithCancel() {
        return true;
    }

    @Override
    protected boolean hideSaveButton() {
        return false;
    }
}
