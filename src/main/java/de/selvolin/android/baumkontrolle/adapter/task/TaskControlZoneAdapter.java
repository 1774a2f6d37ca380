/*
 * Builds a sectioned list of control zones for a task, where pinned header rows group the zone
 * rows below them. setData walks a cursor of path, guid, parent and workid columns and splits each
 * path on "->" into titles. It appends a header row whenever the parent id changes from the
 * previous row, then an item row whose open and finished measure counts come from a raw SQL query
 * through the content resolver. getView draws headers from the root and middle path parts, and
 * draws items with a name, an open-count label and a toggle that is enabled only when measures are
 * open. The toggle writes mChecked, which the selection getters read back; rows group correctly
 * only if the cursor returns them sorted by parent.
 */
package de.selvolin.android.baumkontrolle.adapter.task;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.obdalia.pinnedsectionlistview.PinnedSectionListView;
import de.selvolin.android.Constants;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.baumkontrolle.ui.widget.ToggleImageButton;
import de.selvolin.android.feature.Feature;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressWarnings("ConstantConditions")
public class TaskControlZoneAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter
{
    /**
     * These constants are also the view-type indices returned by getItemViewType, so they must
     * stay within 0..getViewTypeCount()-1.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    /**
     * Flat list of header and item rows in display order; a list position indexes straight into
     * it.
     */
    private final ArrayList<TypedHeaderFeature> mData = new ArrayList<>();
    /**
     * The context is held weakly; the inflater is fetched once in init, while string resources and
     * the content resolver are reached through get() when needed.
     */
    private final WeakReference<Context> mContext;
    protected CommonListItemsBtnClickHandler mDelegate;
    private LayoutInflater mInflater;
    /**
     * Compared against mFeature.getID() in getView; while it is null, getView leaves item
     * backgrounds unchanged.
     */
    private String lastClickedId;

    /**
     * Only item rows count, so a header is never included even if its mChecked were set.
     */
    public int getSelectedFeaturesCount()
    {
        int count = 0;
        for (int i = 0; i < mData.size(); i++)
        {
            if (mData.get(i).mChecked && mData.get(i).mType == TYPE_ITEM)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Collects the area ids of checked rows that are not separators; for rows built by addHeader
     * and addFeatureItem this matches getSelectedControlZones.
     */
    public ArrayList<String> getSelectedFeatures()
    {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < mData.size(); i++)
        {
            if (mData.get(i).mType != TYPE_SEPARATOR)
            {
                if (mData.get(i).mChecked)
                {
                    result.add(mData.get(i).mAreaId);
                }
            }
        }
        return result;
    }

    /**
     * Walks backwards to the nearest separator at or before position, which must be below
     * getCount(). Example: for rows [H,I,I,H,I], position 2 gives the header at 0 and position 4
     * the header at 3; it returns null when no separator precedes.
     */
    public TypedHeaderFeature getHeaderFeature(int position)
    {
        int i = position;
        while (i >= 0)
        {
            if (mData.get(i).mType == TYPE_SEPARATOR)
            {
                return mData.get(i);
            }
            i--;
        }
        return null;
    }

    /**
     * init needs ctx for the inflater service and already sets mDelegate, so the assignment below
     * repeats it.
     */
    public TaskControlZoneAdapter(Context ctx, CommonListItemsBtnClickHandler delegate)
    {
        super();

        init(delegate, ctx);
        mContext = new WeakReference<>(ctx);
        mDelegate = delegate;
    }

    /**
     * The header gets the full title list of the first item under it (setData passes the same list
     * instance to both rows); the fixed mHeaderTitle is not what getView displays.
     */
    public void addHeader(ArrayList<String> titles, String headerAreaId)
    {
        TypedHeaderFeature newElem = new TypedHeaderFeature();
        newElem.mType = TYPE_SEPARATOR;
        newElem.mHeaderTitle = "title";
        newElem.mTitles = titles;
        newElem.mAreaId = headerAreaId;

        mData.add(newElem);
    }

    /**
     * Runs one blocking count query per item row while the list is being built.
     */
    public void addFeatureItem(ArrayList<String> titles, String itemArea, String workId)
    {
        TypedHeaderFeature newElem = new TypedHeaderFeature();
        newElem.mType = TYPE_ITEM;
        newElem.mTitles = titles;

        newElem.mAreaId = itemArea;

        setItemNofs(mContext.get(), newElem, workId, itemArea);

        mData.add(newElem);
    }

    /**
     * Substitutes workId and itemArea, in that order, into the query template. Column 0 of the
     * first result row is read as the open count and column 1 as the finished count; a null or
     * empty cursor leaves both at 0.
     */
    public void setItemNofs(Context ctx, TypedHeaderFeature featureElem, String workId, String itemArea)
    {
        String sql = String.format(ctx.getString(R.string.get_stati_from_works), workId, itemArea);

        // query
        Uri uri = Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/$rawquery");
        Cursor cursor = ctx.getContentResolver().query(uri, null, sql, null, null);
        int openCount = 0;
        int finishedCount = 0;
        if (cursor != null && cursor.moveToFirst())
        {
            openCount = cursor.getInt(0);
            finishedCount = cursor.getInt(1);
        }
        if (cursor != null)
        {
            cursor.close();
        }

        featureElem.mOpenMeasures = openCount;
        featureElem.mFinishedMeasures = finishedCount;
    }

    private void init(CommonListItemsBtnClickHandler delegate, Context ctx)
    {
        mDelegate = delegate;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * One row model serves both row kinds; mType selects how getView draws it and whether it
     * counts as a selectable item.
     */
    public static class TypedHeaderFeature
    {
        public int mType = -1;
        public String mHeaderTitle = "";
        public Feature mFeature = null;
        public boolean mChecked = false;
        public int mOpenMeasures = 0;
        public int mFinishedMeasures = 0;
        public ArrayList<String> mTitles = new ArrayList<>();
        public String mAreaId = "";

        /**
         * First path segment, shown as the header's root line.
         */
        public String getRootTitle()
        {
            if (mTitles.size() > 0)
            {
                return mTitles.get(0);
            }
            else
            {
                return "";
            }
        }

        /**
         * Last path segment; for a one-segment path this equals the root title.
         */
        public String getItemName()
        {
            if (mTitles.size() > 0)
            {
                return mTitles.get(mTitles.size() - 1);
            }
            else
            {
                return "";
            }
        }

        /**
         * Joins the segments between the first and the last with line separators. Example:
         * ["A","B","C","D"] gives "B", newline, "C"; fewer than three segments give "".
         */
        public String getRestTitle()
        {
            StringBuilder builder = new StringBuilder();
            for (int i = 1; i < mTitles.size() - 1; i++)
            {
                builder.append(mTitles.get(i));
                if (i < mTitles.size() - 2)
                {
                    builder.append(System.getProperty("line.separator"));
                }
            }
            return builder.toString();
        }
    }

    /**
     * Discards all rows, then rebuilds them from the cursor's current position onward, so the
     * cursor should sit before its first row; it is left open for the caller.
     */
    public void setData(Cursor cursor, String taskid)
    {
        // replace the data
        mData.clear();

        String lastParentId = null;
        while (cursor.moveToNext())
        {
            // get the path
            String path = cursor.getString(cursor.getColumnIndex("path"));
            String itemAreaId = cursor.getString(cursor.getColumnIndex("guid"));
            String headerAreaId = cursor.getString(cursor.getColumnIndex("parent"));
            String workId = cursor.getString(cursor.getColumnIndex("workid"));

            ArrayList<String> titles = new ArrayList<>();
            // Example: "Park -> North -> Zone 3" yields ["Park","North","Zone 3"] after trimming.
            String[] steps = path.split("->");
            for (int i = 0; i < steps.length; i++)
            {
                steps[i] = steps[i].trim();
                titles.add(steps[i]);
            }
            // The first row always opens a header; later rows open one only when the parent
            // differs, ignoring case. Parents P1,P1,P2 produce H,I,I,H,I.
            if (lastParentId == null)
            {
                lastParentId = headerAreaId;
                addHeader(titles, headerAreaId);
            }
            else
            {
                if (!headerAreaId.equalsIgnoreCase(lastParentId))
                {
                    lastParentId = headerAreaId;
                    addHeader(titles, headerAreaId);
                }
            }

            addFeatureItem(titles, itemAreaId, workId);
        }
    }

    @Override
    public int getCount()
    {
        return mData.size();
    }

    @Override
    public TypedHeaderFeature getItem(int position)
    {
        return mData.get(position);
    }

    @Override
    public int getViewTypeCount()
    {
        // Two types, matching TYPE_ITEM and TYPE_SEPARATOR.
        return 2;
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as the id, so ids shift whenever setData rebuilds the rows.
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        return getItem(position).mType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Recycling depends on the list passing back a convertView of the same row type, which
        // getItemViewType ensures.
        View view = convertView;
        int rowType = getItemViewType(position);

        TypedHeaderFeature f = getItem(position);

        switch (rowType)
        {
            case TYPE_ITEM:
                if (convertView == null)
                {
                    view = mInflater.inflate(R.layout.task_control_zone_list_item, null);
                    view.setTag("Item");
                }
                view.setClickable(false);

                // item name
                TextView tv = view.findViewById(R.id.task_control_zone_list_item_title);
                tv.setText(f.getItemName());

                // nof stati
                tv = view.findViewById(R.id.task_control_zone_list_item_measurecount);
                // The singular string is used only for exactly one open measure; zero and larger
                // counts share the other format.
                if (f.mOpenMeasures == 1)
                {
                    tv.setText(String.format(mContext.get().getResources().getString(R.string.task_control_zone_list_nof_open_measures_single), f.mOpenMeasures));
                }
                else
                {
                    tv.setText(String.format(mContext.get().getResources().getString(R.string.task_control_zone_list_nof_open_measures_multi_zero), f.mOpenMeasures));
                }
                if (f.mOpenMeasures > 0)
                {
                    tv.setTextColor(Color.RED);
                }
                else
                {
                    tv.setTextColor(Color.BLACK);
                }

                // check button here
                ToggleImageButton checkBtn = view.findViewById(R.id.task_control_zone_list_item_checkbox_button);
                if (checkBtn != null)
                {
                    Boolean checked = f.mChecked;

                    // check if the button is clickable (has open stati)
                    if (f.mOpenMeasures > 0)
                    {
                        checkBtn.setAlpha(1f);
                        checkBtn.setEnabled(true);
                    }
                    else
                    {
                        checkBtn.setAlpha(0.3f);
                        checkBtn.setEnabled(false);
                    }

                    // set the values
                    if (checked == null)
                    {
                        checked = false;
                    }

                    // check if we need to set the listener or not
                    if (f.mOpenMeasures > 0)
                    {
                        ToggleImageButton.OnCheckedChangeListener listener = new ToggleImageButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked)
                            {
                                // Storing the state in the row model lets it survive view
                                // recycling; the delegate receives mFeature, which is null for
                                // rows built by addFeatureItem.
                                f.mChecked = isChecked;
                                if (mDelegate != null)
                                {
                                    mDelegate.CommonListItemBtnClicked(buttonView.getId(), f.mFeature);
                                }
                            }
                        };
                        checkBtn.setOnCheckedChangeListener(listener);
                    }
                    else
                    {
                        checkBtn.setOnCheckedChangeListener(null);
                    }
                    checkBtn.setChecked(checked, true);
                }

                if (f != null)
                {
                    // When a last clicked id is set, this compares it with mFeature.getID(); items
                    // from addFeatureItem have a null mFeature and never match.
                    if (lastClickedId != null)
                    {
                        // When lastClickedId is null the background is not reset, so a recycled
                        // view keeps whatever background it had before.
                        view.setBackgroundResource(getItem(position).mFeature != null && lastClickedId.equals(getItem(position).mFeature.getID()) ? R.color.greybackground : R.color.lightgreybackground);
                    }
                }

                break;
            case TYPE_SEPARATOR:
                if (convertView == null)
                {
                    view = mInflater.inflate(R.layout.task_control_zone_list_header, null);
                    view.setTag("Separator");
                }
                // Header rows are clickable while item rows were set unclickable above.
                view.setClickable(true);

                // roothead
                tv = view.findViewById(R.id.task_control_zone_list_header_root);
                tv.setText(f.getRootTitle());

                // rest of the path
                tv = view.findViewById(R.id.task_control_zone_list_header_rest);
                // Middle path segments are shown on separate lines under the root title.
                tv.setText(f.getRestTitle());

                break;
        }

        return view;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType)
    {
        // Only header rows stay pinned at the top while scrolling.
        return viewType == TYPE_SEPARATOR;
    }

    /**
     * Returns the area ids of checked item rows in list order; headers are skipped.
     */
    public ArrayList<String> getSelectedControlZones()
    {
        // now filter the items
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < mData.size(); i++)
        {
            TypedHeaderFeature tf = mData.get(i);
            if (tf.mChecked && tf.mType == TYPE_ITEM)
            {
                result.add(tf.mAreaId);
            }
        }
        return result;
    }

    /**
     * Counts item rows only, so this equals getCount() minus the number of headers.
     */
    public int getItemsCount()
    {
        int result = 0;

        // and add the count info
        for (int i = 0; i < mData.size(); i++)
        {
            TypedHeaderFeature tf = mData.get(i);
            if (tf.mType == TYPE_ITEM)
            {
                result++;
            }
        }

        return result;
    }

    /**
     * Takes effect on the rows' backgrounds the next time getView draws them.
     */
    public void setLastClickedItem(String id)
    {
        lastClickedId = id;
    }
}
