/*
 * Renders task features as list rows, with the "Number" attribute as the title and
 * "ContractorName" as the subtitle, hiding either view when its text is empty. The right-hand
 * button forwards its view id and the row's feature to the delegate. getItem, getLayoutInflater
 * and setLastClickedBackgroundColor are inherited from CommonFeatureAdapter.
 */
package de.selvolin.android.baumkontrolle.adapter.task;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.CommonFeatureAdapter;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.feature.Feature;

public class TaskListViewAdapter extends CommonFeatureAdapter
{
    /**
     * May be null, in which case button clicks are ignored.
     */
    protected CommonListItemsBtnClickHandler mDelegate;

    public TaskListViewAdapter(Context ctx, int resource, CommonListItemsBtnClickHandler delegate)
    {
        super(ctx, resource);
        this.mDelegate = delegate;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;

        if (convertView == null)
        {
            // Passing parent with false gives the row layout params without attaching it to the
            // list.
            view = getLayoutInflater().inflate(R.layout.task_list_item, parent, false);
        }
        else
        {
            view = convertView;
        }

        final Feature f = getItem(position);

        String title = getTitle(f);
        String company = getCompany(f);

        // -- title
        TextView textViewTitle = view.findViewById(R.id.task_list_item_title);
        TextView textViewCompany = view.findViewById(R.id.task_list_item_company);
        View infoBtn = view.findViewById(R.id.project_generic_list_item_right_button);
        infoBtn.setVisibility(View.VISIBLE);
        // A new listener is set on every bind and captures this position's feature, so a recycled
        // view reports the feature it currently shows.
        infoBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (mDelegate != null)
                {
                    mDelegate.CommonListItemBtnClicked(v.getId(), f);
                }
            }
        });

        if (textViewTitle != null)
        {
            textViewTitle.setText(title);
            // An empty title collapses the view with GONE, so it takes no space in the row.
            if (!title.isEmpty())
            {
                textViewTitle.setVisibility(View.VISIBLE);
            }
            else
            {
                textViewTitle.setVisibility(View.GONE);
            }
        }

        // -- subtitle
        if (textViewCompany != null)
        {
            textViewCompany.setText(company);
            if (!company.isEmpty())
            {
                textViewCompany.setVisibility(View.VISIBLE);
            }
            else
            {
                textViewCompany.setVisibility(View.GONE);
            }
        }

        setLastClickedBackgroundColor(f, view);

        return view;
    }

    /**
     * Returns "" for a null feature or a missing attribute, so getView's isEmpty checks never see
     * null.
     */
    public String getTitle(Feature feature)
    {
        if (feature == null)
        {
            return "";
        }

        String res = feature.getString("Number");
        if (res == null)
        {
            return "";
        }

        return res;
    }

    /**
     * Always returns an empty string.
     */
    public String getInformation(Feature feature)
    {
        return "";
    }

    /**
     * Follows the same null-to-"" rule as getTitle, for the contractor name.
     */
    public String getCompany(Feature feature)
    {
        if (feature == null)
        {
            return "";
        }

        String res = feature.getString("ContractorName");
        if (res == null)
        {
            return "";
        }

        return res;
    }
}
