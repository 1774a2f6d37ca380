/*
 * Binds a tree's measure features to list rows and reports which rows are ticked. Each row looks
 * up its measure type and priority through MeasureDao, shows either the acceptance date or the
 * ordering date depending on the finished flag, and colours a side view valid or invalid to match.
 * Ticking a row stores the state in the feature's "isChecked" extra attribute and calls the
 * delegate with that feature. The two getters read the selection back as feature IDs through the
 * base class's getSelectedFeatures.
 */
package de.selvolin.android.baumkontrolle.adapter.tree;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.CommonFeatureAdapter;
import de.selvolin.android.baumkontrolle.dao.measure.MeasureDao;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.baumkontrolle.ui.widget.ToggleImageButton;
import de.selvolin.android.feature.Feature;

import java.text.DateFormat;
import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class TreeDetailMeasureAdapter extends CommonFeatureAdapter
{
    /**
     * Layout inflated in getView when no recycled row is passed in.
     */
    int mResource = 0;
    protected CommonListItemsBtnClickHandler mDelegate;

    public TreeDetailMeasureAdapter(Context ctx, int resource, CommonListItemsBtnClickHandler delegate)
    {
        super(ctx, resource);
        mResource = resource;
        mDelegate = delegate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Feature for this row; final so the check listener below can capture it.
        final Feature f = getItem(position);
        View view;

        // A recycled row keeps the texts and visibility from its last bind, which is why the date
        // view is made visible again below before the finished check may hide it.
        if (convertView == null)
        {
            view = getLayoutInflater().inflate(mResource, parent, false);
        } else
        {
            view = convertView;
        }

        View colorView = view.findViewById(R.id.task_list_item_controldate_colorview);

        // The measure type is resolved from the feature's "id_massnahmetyp" value; a null result
        // leaves the title and code views untouched.
        MeasureDao.MeasureData md = MeasureDao.getMeasureMeasureDataByID(getContext(), f.getString("id_massnahmetyp"));
        if (md != null)
        {
            TextView tv = (TextView) view.findViewById(R.id.task_measure_list_item_title);
            tv.setText(md.mTitle);
        }

        if (md != null)
        {
            TextView tv = (TextView) view.findViewById(R.id.task_measure_list_item_measurecode);
            tv.setText(getContext().getString(R.string.task_measure_list_item_prefix_mcode) + " " + md.mCode);
        }

        // The priority lookup reuses md; unlike title and code, the priority text is blanked when
        // nothing is found, so a recycled row shows no old priority.
        TextView tv = (TextView) view.findViewById(R.id.task_measure_list_item_measureprio);
        md = MeasureDao.getPriorityMeasureDataByID(getContext(), f.getString("id_massn_prio"));

        // priority code "9" is not shown
        if (md != null && !md.mCode.equals("9"))
        {
            tv.setText(getContext().getString(R.string.task_measure_list_item_prefix_prio) + " " + md.mCode + " - " + md.mTitle);
        } else
        {
            tv.setText("");
        }

        tv = (TextView) view.findViewById(R.id.task_measure_list_item_measurestartdate);
        tv.setVisibility(View.VISIBLE);

        boolean finished = false;
        // Only MEASURE_FINISHED_YES counts as finished; a missing attribute or any other number is
        // treated as open. A non-numeric value makes parseInt throw.
        if (f.getAttribute("id_massn_abgeschl") != null)
            finished = Integer.parseInt(f.getAttribute("id_massn_abgeschl").toString()) == MeasureDao.MEASURE_FINISHED_YES;

        // Finished measures show the acceptance date from "DoneDate" with the valid colour; open
        // ones show the ordering date from "massn_angeordnet" with the invalid colour. A missing
        // date hides the date view but keeps its space, since INVISIBLE is used rather than GONE.
        if (finished)
        {
            if (f.getAttribute("DoneDate") != null)
            {
                tv.setText(getContext().getResources().getString(R.string.task_measure_list_item_prefix_finished_measure_abgenommen) + " " +
                        DateFormat.getDateInstance().format(f.getDate("DoneDate")));
            } else
            {
                tv.setVisibility(View.INVISIBLE);
            }
            colorView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.control_date_valid));
        } else
        {
            if (f.getAttribute("massn_angeordnet") != null)
            {
                tv.setText(getContext().getResources().getString(R.string.task_measure_list_item_prefix_open_measure_angeordnet) +
                        " " + DateFormat.getDateInstance().format(f.getDate("massn_angeordnet")));
            } else
            {
                tv.setVisibility(View.INVISIBLE);
            }
            colorView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.control_date_invalid));
        }


        // Layouts without the checkbox button skip selection handling entirely.
        ToggleImageButton checkBtn = (ToggleImageButton) view.findViewById(R.id.task_measure_list_item_checkbox_button);

        if (checkBtn != null)
        {
            // The tick state lives on the feature rather than on the view, so it survives row
            // recycling; a feature never ticked reads as null and shows unticked.
            Boolean checked = (Boolean) f.getExtraAttribute("isChecked");
            if (checked == null)
                checked = false;

            // The listener is replaced on every bind, so a recycled button writes to this row's
            // feature and not to the one it showed before.
            checkBtn.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked)
                {
                    f.setExtraAttribute("isChecked", isChecked);
                    if (mDelegate != null)
                        mDelegate.CommonListItemBtnClicked(buttonView.getId(), f);
                }
            }
            );
            checkBtn.setChecked(checked, true);
        }
        return view;
    }

    /**
     * Returns the IDs of the features the base class reports as selected, in that order; the list
     * is empty when none are selected.
     */
    public ArrayList<String> getSelectedMeasures()
    {
        ArrayList<String> result = new ArrayList<>();

        ArrayList<Feature> features = getSelectedFeatures();

        for (int i = 0; i < features.size(); i++)
        {
            result.add(features.get(i).getID());
        }
        return result;
    }

    /**
     * Works like getSelectedMeasures but keeps only open measures. A missing "id_massn_abgeschl"
     * counts as open; otherwise only MEASURE_FINISHED_NO qualifies, so a value that is neither yes
     * nor no is left out here, although getView shows such a row as open.
     */
    public ArrayList<String> getSelectedOpenMeasures()
    {
        ArrayList<String> result = new ArrayList<>();

        ArrayList<Feature> features = getSelectedFeatures();

        for (int i = 0; i < features.size(); i++)
        {
            Object attr = features.get(i).getAttribute("id_massn_abgeschl");
            if (attr == null)
            {
                result.add(features.get(i).getID());
                continue;
            }

            if (features.get(i).getInteger("id_massn_abgeschl") == MeasureDao.MEASURE_FINISHED_NO)
                result.add(features.get(i).getID());
        }
        return result;
    }

}
