/*
 * Turns a list of measure features into the rows of a pinned-section list, split into open and
 * finished measures under header rows. setData rebuilds the single row list mData, adding a header
 * each time the finished state changes and an item for each feature, enriched through MeasureDao
 * lookups. getView draws either kind of row from that list. Checkbox toggles write straight into
 * the row element and notify the delegate, and the selection getters later read those flags back.
 * Item rows are the only rows that count as measures in every counter and getter.
 */
package de.selvolin.android.baumkontrolle.adapter.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.obdalia.pinnedsectionlistview.PinnedSectionListView;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.measure.MeasureDao;
import de.selvolin.android.baumkontrolle.dao.task.TaskListViewDao;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.widget.ToggleImageButton;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskMeasureListAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * View type values double as indexes for ListView recycling, so they must stay in the range 0
     * to getViewTypeCount() - 1.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_MEASURE_SUBTYPE_OPEN = 0;
    private static final int TYPE_MEASURE_SUBTYPE_FINISHED = 2;


    /**
     * Held weakly so the adapter does not keep the Context alive; every lookup below goes through
     * get().
     */
    private final WeakReference<Context> mContext;
    /**
     * Holds headers and items in display order; adapter positions index straight into this list.
     */
    private final ArrayList<TypedMeasureFeature> mData = new ArrayList<TypedMeasureFeature>();


    private String lastClickedId;
    private LayoutInflater mInflater;
    protected CommonListItemsBtnClickHandler mDelegate;


    /**
     * Header rows are skipped; their mChecked stays false because only item rows get a checkbox
     * listener.
     */
    public int getSelectedFeaturesCount() {
        int count = 0;
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).mChecked && mData.get(i).mType == TYPE_ITEM) {
                count++;
            }
        }
        return count;
    }


    public int getDataFeaturesCount() {
        int count = 0;
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).mType == TYPE_ITEM) {
                count++;
            }
        }
        return count;

    }


    /**
     * Returns true for an empty list or one holding only headers, since no open item is found.
     */
    public boolean areAllMeasuresFinished() {
        for (int i = 0; i < mData.size(); i++) {
            TypedMeasureFeature measure = mData.get(i);
            if (measure.mType == TYPE_ITEM && !measure.mMeasureFinished) {
                return false;
            }
        }
        return true;
    }


    /**
     * init reads the inflater from ctx directly, so it can run before mContext is assigned.
     */
    public TaskMeasureListAdapter(Context ctx, int resource, CommonListItemsBtnClickHandler delegate) {
        init(delegate, ctx);
        mContext = new WeakReference<Context>(ctx);
        mDelegate = delegate;
    }

    /**
     * Adds a pinned section row; only mType and mHeaderTitle are set, and the other fields keep
     * their defaults.
     */
    public void addHeader(String title) {
        final TypedMeasureFeature newElem = new TypedMeasureFeature();
        newElem.mType = TYPE_HEADER;
        newElem.mHeaderTitle = title;
        mData.add(newElem);
    }

    /**
     * Builds one item row from a feature, resolving the measure type title and code and the
     * priority code through MeasureDao. If the measure type lookup returns null, title and code
     * stay "".
     */
    public void addFeatureItem(Feature feature, boolean measureFinished, boolean inTask) {
        final TypedMeasureFeature newElem = new TypedMeasureFeature();
        newElem.mType = TYPE_ITEM;
        newElem.mMeasureFinished = measureFinished;
        newElem.mMeasureInTask = inTask;
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.get());
        final boolean useLEText = sharedPreferences.getBoolean(mContext.get().getString(R.string.project_settings_preference_leistungstext_key), false);

        MeasureDao.MeasureData md = MeasureDao.getMeasureMeasureDataByID(mContext.get(), feature.getString("id_massnahmetyp"));
        if (md != null) {
            newElem.mMeasureType = md.mTitle;
            newElem.mMeasureCode = md.mCode;
        }
        newElem.mMeasureComment = feature.getString("Comments");

        // Dates may be stored either as Date objects or as strings
        try {
            // A missing attribute casts to null without error. Only a non-Date value throws, and
            // that value is then parsed as a string.
            newElem.mMeasureTaskedDate = (Date) feature.getAttribute("massn_angeordnet");
        } catch (Exception e) {
            newElem.mMeasureTaskedDate = GeneralUtils.convertToDate((String) feature.getAttribute("massn_angeordnet"));
        }
        try {
            newElem.mMeasureFinishedDate = (Date) feature.getAttribute("AcceptanceDate");
        } catch (Exception e) {
            newElem.mMeasureFinishedDate = GeneralUtils.convertToDate((String) feature.getAttribute("AcceptanceDate"));
        }

        // mMeasurePriority stays "" when no priority is found or the code is "9". In that case
        // getView clears the priority text.
        MeasureDao.MeasureData mdp = MeasureDao.getPriorityMeasureDataByID(mContext.get(), feature.getString("id_massn_prio"));
        if (mdp != null && !mdp.mCode.equals("9"))
            // Wir blenden die P9 Maßnahme(Nicht definiert) komplett aus!
            newElem.mMeasurePriority = mdp.mCode;
        newElem.mFeature = feature;
        // Restores a selection stored on the feature itself, so a row rebuilt by setData keeps its
        // checked state.
        if (feature.getExtraAttribute("isChecked") != null) {
            newElem.mChecked = (Boolean) feature.getExtraAttribute("isChecked");
        }
        mData.add(newElem);
    }


    private void init(CommonListItemsBtnClickHandler delegate, Context ctx) {
        mDelegate = delegate;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Rebuilds all rows. Null data leaves the list empty, because the clear runs before the null
     * check.
     */
    public void setData(List<Feature> data, String taskid) {
        Boolean curMeasureFinished = null;
        ArrayList<String> measureIDs = new ArrayList<String>();
        mData.clear();

        if (data == null) {
            return;
        }

        // IDs of the measures already assigned to the task, read from "Guid". They are matched
        // against each feature's ID to set mMeasureInTask.
        FeatureIterator measuresInTask = TaskListViewDao.getMeasuresIDsInTask(mContext.get(), taskid);
        while (measuresInTask.hasNext()) {
            measureIDs.add(measuresInTask.next().getString("Guid"));
        }
        // The iterator is closed once all IDs are copied, before any rows are built.
        measuresInTask.close();

        // A section header is inserted whenever the finished state changes
        for (int i = 0; i < data.size(); i++) {
            Feature feature = data.get(i);
            if (feature != null) {
                // A measure counts as finished exactly when it has an AcceptanceDate.
                Boolean measureFinished = feature.getAttribute("AcceptanceDate") != null;
                // Autoboxed booleans are the cached Boolean.TRUE and Boolean.FALSE, so the
                // reference comparison works. The initial null makes the first non-null feature
                // always open a section.
                if (measureFinished != curMeasureFinished) {
                    if (measureFinished) {
                        addHeader(mContext.get().getResources().getString(R.string.task_measure_list_header_finished_measures));
                    } else {
                        addHeader(mContext.get().getResources().getString(R.string.task_measure_list_header_open_measures));
                    }
                    addFeatureItem(feature, measureFinished, measureIDs.contains(feature.getID()));
                    curMeasureFinished = measureFinished;
                } else {
                    addFeatureItem(feature, measureFinished, measureIDs.contains(feature.getID()));
                }
            }
        }
    }


    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public TypedMeasureFeature getItem(int position) {
        return mData.get(position);
    }

    /**
     * Two types, header (1) and item (0), so ListView only hands back a convertView inflated for
     * the same row type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * The position is the ID, so IDs are not stable across setData calls.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).mType;
    }

    /**
     * convertView is reused only for its own row type, so findViewById always finds the views of
     * the matching layout.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final int rowType = getItemViewType(position);
        final TypedMeasureFeature f = getItem(position);
        switch (rowType) {
            case TYPE_ITEM:
                if (convertView == null) {
                    view = mInflater.inflate(R.layout.task_measure_list_item_extended, null);
                }
                view.setClickable(false);
                final View colorView = view.findViewById(R.id.task_list_item_controldate_colorview);
                TextView tv = (TextView) view.findViewById(R.id.task_measure_list_item_title);
                tv.setText(f.mMeasureType);
                tv = (TextView) view.findViewById(R.id.task_measure_list_item_measurecode);
                // The code prefix is shown even when the lookup failed and mMeasureCode is "".
                tv.setText(mContext.get().getString(R.string.task_measure_list_item_prefix_mcode) + " " + f.mMeasureCode);
                tv = (TextView) view.findViewById(R.id.task_measure_list_item_measureprio);
                if (!TextUtils.isEmpty(f.mMeasurePriority)) {
                    tv.setText(mContext.get().getString(R.string.task_measure_list_item_prefix_prio) + " " + f.mMeasurePriority);
                } else {
                    tv.setText("");
                }
                tv = (TextView) view.findViewById(R.id.task_measure_list_item_measurestartdate);
                // Visibility is reset first because a recycled view may still be INVISIBLE from a
                // row without a date.
                tv.setVisibility(View.VISIBLE);
                // Finished rows show the acceptance date and the valid colour. Open rows show the
                // tasked date and the invalid colour. A missing date hides the text but keeps its
                // space.
                if (f.mMeasureFinished) {
                    if (f.mMeasureFinishedDate != null) {
                        tv.setText(mContext.get().getResources().getString(R.string.task_measure_list_item_prefix_finished_measure_abgenommen) + " " + DateFormat.getDateInstance().format(f.mMeasureFinishedDate));
                    } else {
                        tv.setVisibility(View.INVISIBLE);
                    }
                    colorView.setBackgroundColor(ContextCompat.getColor(mContext.get(), R.color.control_date_valid));
                } else {
                    if (f.mMeasureTaskedDate != null) {
                        tv.setText(mContext.get().getResources().getString(R.string.task_measure_list_item_prefix_open_measure_angeordnet) + " " + DateFormat.getDateInstance().format(f.mMeasureTaskedDate));
                    } else {
                        tv.setVisibility(View.INVISIBLE);
                    }
                    colorView.setBackgroundColor(ContextCompat.getColor(mContext.get(), R.color.control_date_invalid));
                }
                // Compares the row's feature ID with the ID stored by setLastClickedItem.
                final String lastClickedId = this.lastClickedId;
                if (lastClickedId != null && lastClickedId.equals(getItem(position).mFeature.getID())) {
                    view.findViewById(R.id.task_measure_list_item_container).setBackgroundColor(ContextCompat.getColor(mContext.get(), R.color.lightgreybackground));
                } else {
                    view.findViewById(R.id.task_measure_list_item_container).setBackgroundColor(ContextCompat.getColor(mContext.get(), R.color.lightgreybackground));
                }
                ToggleImageButton checkBtn = (ToggleImageButton) view.findViewById(R.id.task_measure_list_item_checkbox_button);
                if (checkBtn != null) {
                    Boolean checked = f.mChecked;
                    // The task sign marks measures already assigned to this task. It is cleared
                    // otherwise, because recycled views keep their old text.
                    if (f.mMeasureInTask) {
                        checkBtn.setText(mContext.get().getString(R.string.task_measurelist_task_sign));
                    } else {
                        checkBtn.setText("");
                    }
                    if (checked == null) {
                        checked = false;
                    }
                    // A fresh listener captures this row's element f. It is installed before
                    // setChecked, so a recycled view's old listener cannot write into another
                    // row's element.
                    checkBtn.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked) {
                            // Stores the toggle on the row element, which is what the selection
                            // getters and counters read later.
                            f.mChecked = isChecked;
                            if (mDelegate != null) {
                                mDelegate.CommonListItemBtnClicked(buttonView.getId(), f.mFeature);
                            }
                        }
                    });
                    checkBtn.setChecked(checked, true);
                }
                break;
            case TYPE_HEADER:
                if (convertView == null) {
                    view = mInflater.inflate(R.layout.task_measure_list_header, null);
                }
                view.setClickable(true);
                TextView textView = (TextView) view.findViewById(R.id.task_measure_list_header_title);
                textView.setText(f.mHeaderTitle);
                break;
        }
        return view;
    }

    /**
     * Header rows are the ones the pinned list keeps at the top while their section scrolls.
     */
    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == TYPE_HEADER;
    }


    /**
     * Returns the feature IDs of checked item rows in display order, so finished and open measures
     * are both included.
     */
    public ArrayList<String> getSelectedMeasures() {
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < mData.size(); i++) {
            TypedMeasureFeature tf = mData.get(i);
            if (tf.mChecked && tf.mType == TYPE_ITEM) {
                result.add(tf.mFeature.getID());
            }
        }
        return result;
    }


    /**
     * Like getSelectedMeasures, but rows whose measure has an AcceptanceDate are left out.
     */
    public ArrayList<String> getSelectedOpenMeasures() {
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < mData.size(); i++) {
            TypedMeasureFeature tf = mData.get(i);
            if (tf.mChecked && tf.mType == TYPE_ITEM && !tf.mMeasureFinished) {
                result.add(tf.mFeature.getID());
            }
        }
        return result;
    }

    /**
     * Returns the row elements themselves rather than copies, so changes to them show up in the
     * adapter.
     */
    public ArrayList<TypedMeasureFeature> getSelectedFeatures() {
        ArrayList<TypedMeasureFeature> result = new ArrayList<TypedMeasureFeature>();
        for (int i = 0; i < mData.size(); i++) {
            TypedMeasureFeature tf = mData.get(i);
            if (tf.mChecked && tf.mType == TYPE_ITEM) {
                result.add(tf);
            }
        }
        return result;
    }



    /**
     * One list row. Header rows use only mType and mHeaderTitle; item rows use the rest. mType is
     * -1 until addHeader or addFeatureItem sets it.
     */
    public static class TypedMeasureFeature {
        public int mType = -1;
        public boolean mMeasureFinished = false;
        public String mHeaderTitle = "";
        public String mMeasureType = "";
        public String mMeasureCode = "";
        public String mMeasureComment = "";
        public Date mMeasureTaskedDate = null;
        public Date mMeasureFinishedDate = null;
        public String mMeasurePriority = "";
        public Feature mFeature = null;
        public boolean mChecked = false;
        public boolean mMeasureInTask = false;
    }


    /**
     * Only stores the ID; getView reads it the next time rows are drawn.
     */
    public void setLastClickedItem(String id) {
        this.lastClickedId = id;
    }

}
