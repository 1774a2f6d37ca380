/*
 * Shows a tree's images as list rows with date, file name, description and a thumbnail, and tracks
 * which rows are ticked. The tick state is kept in each ImageData's mChecked field, so the count,
 * first-position and selection methods all read the same flag that the row buttons write.
 */
package de.selvolin.android.baumkontrolle.adapter.tree;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.media.BitmapWorkerTask;
import de.selvolin.android.baumkontrolle.adapter.media.ImageData;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.baumkontrolle.ui.widget.ToggleImageButton;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class TreeDetailMediaAdapter extends ArrayAdapter<ImageData>
{
    int mResource = 0;
    protected CommonListItemsBtnClickHandler mDelegate;

    public TreeDetailMediaAdapter(Context ctx, int resource, CommonListItemsBtnClickHandler delegate)
    {
        super(ctx, resource);
        mResource = resource;
        mDelegate = delegate;
    }

    public int getSelectedFeatureCount()
    {
        int count = 0;

        for (int i = 0; i < getCount(); i++)
        {
            if (getItem(i).mChecked)
                count = count + 1;
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ImageData imgData = getItem(position);
        View view;

        if (convertView == null)
        {
            // The context given to the constructor must be an Activity, since its layout inflater
            // is obtained by a cast.
            view = ((Activity) getContext()).getLayoutInflater().inflate(mResource, parent, false);
        } else
        {
            view = convertView;
        }

        TextView tv = (TextView) view.findViewById(R.id.tree_detail_media_list_item_date);
        tv.setText(imgData.getDate());

        tv = (TextView) view.findViewById(R.id.tree_detail_media_list_item_filename);
        tv.setText(imgData.getName());

        tv = (TextView) view.findViewById(R.id.tree_detail_media_list_item_description);
        tv.setText(imgData.getInfo());

        ImageView iv = (ImageView) view.findViewById(R.id.tree_detail_media_list_item_image);
        // Each bind starts a new BitmapWorkerTask for iv, passing the placeholder drawable, the ID
        // of the item's feature and a 256 by 256 size.
        BitmapWorkerTask task = new BitmapWorkerTask(getContext(), iv,
                ContextCompat.getDrawable(getContext(), R.drawable.image_placeholder), imgData.getFeature().getID(), "Guid", 256, 256, false);
        task.execute();

        ToggleImageButton checkBtn = (ToggleImageButton) view.findViewById(R.id.tree_detail_media_list_item_checkbox_button);
        if (checkBtn != null)
        {
            Boolean checked = imgData.mChecked;
            if (checked == null)
                checked = false;
            // The listener is rebound on every bind so a recycled button updates this row's
            // ImageData. The delegate receives a null feature, so it has to ask the adapter for
            // the selection itself.
            checkBtn.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked)
                    {
                        imgData.mChecked = isChecked;
                        if (mDelegate != null)
                            mDelegate.CommonListItemBtnClicked(buttonView.getId(), null);
                    }
                }
            );
            checkBtn.setChecked(checked, true);
        }
        return view;
    }

    /**
     * Returns the index of the first ticked row, or -1 when no row is ticked.
     */
    public int getFirstSelectedPosition()
    {
        for (int i = 0; i < getCount(); i++)
        {
            if (getItem(i).mChecked)
                return i;
        }
        return -1;
    }

    /**
     * Collects the ticked items in list order; the list is empty when none are ticked.
     */
    public ArrayList<ImageData> getSelectedFeatures()
    {
        ArrayList<ImageData> result = new ArrayList<>();

        for (int i = 0; i < getCount(); i++)
        {
            if (getItem(i).mChecked)
                result.add(getItem(i));
        }
        return result;
    }
}
