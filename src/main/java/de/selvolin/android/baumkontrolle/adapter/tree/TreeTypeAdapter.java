/*
 * Feeds tree-type choices to an AutoCompleteTextView, filtering them by typed text and narrowing
 * the list to a chosen entry. mOriginalValues keeps the full list given at construction, while
 * mItems holds what is displayed. The filter rebuilds mItems from mOriginalValues, and
 * setSelection shrinks it to the one chosen item. Rows, filter matches and the text shown in the
 * view all use the same combined label from getValuesCombined. The view is held through a weak
 * reference and is wired to call setSelection when a suggestion is clicked.
 */
package de.selvolin.android.baumkontrolle.adapter.tree;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.ui.helper.IdListInterface;
import de.selvolin.android.selectionlist.SelectionListItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class TreeTypeAdapter extends BaseAdapter implements Filterable, IdListInterface
{
    /**
     * Guards reads of mOriginalValues by the filter, which runs on a worker thread.
     */
    private final Object mLock = new Object();

    private int mResource;
    private LayoutInflater mInflater;
    /**
     * Last item chosen through setSelection; it is used to ignore a repeated selection of the same
     * object.
     */
    public SelectionListItem mSelectedItem;
    private ArrayList<SelectionListItem> mOriginalValues;
    private List<SelectionListItem> mItems;
    public int mIndex = -1;
    /**
     * A weak reference, so the adapter does not keep the view alive; the code that dereferences it
     * assumes the view still exists.
     */
    private WeakReference<AutoCompleteTextView> autoCompleteTextView = null;
    private TreeTypeFilter mFilter;

    /**
     * Replaces any earlier view, clears its text and makes a click on a suggestion select the item
     * at that position in the currently displayed mItems.
     */
    public void setAutoCompleteTextView(AutoCompleteTextView ac)
    {
        autoCompleteTextView = new WeakReference<AutoCompleteTextView>(ac);
        autoCompleteTextView.get().setText("");
        autoCompleteTextView.get().setOnItemClickListener((parent, view, position, rowId)
                -> setSelection(mItems.get(position), null));
    }

    public TreeTypeAdapter(Context context, int resource, List<SelectionListItem> data, AutoCompleteTextView ac)
    {
        internalInit(context, resource, data, ac);
    }

    private void internalInit(Context context, int resource, List<SelectionListItem> data, AutoCompleteTextView ac)
    {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource = resource;
        // The two lists are separate copies: filtering or selection later changes mItems, while
        // mOriginalValues stays the full list for refiltering and ID lookups.
        mItems = new ArrayList<SelectionListItem>(data);
        mOriginalValues = new ArrayList<SelectionListItem>(data);
        if (ac != null)
        {
            autoCompleteTextView = new WeakReference<AutoCompleteTextView>(ac);
            autoCompleteTextView.get().setText("");
            autoCompleteTextView.get().setOnItemClickListener((parent, view, position, rowId)
                    -> setSelection(mItems.get(position), null));
        }
    }

    /**
     * Sorts only the displayed mItems; mOriginalValues keeps its order, so the next filter pass
     * shows the unsorted order again. Null items go first when ascending and last when descending:
     * for example, ascending with tree1 null returns -(1) = -1. Other items compare by combined
     * label ignoring case, with the sign flipped for descending.
     */
    public void sort(boolean _asc)
    {
        final boolean asc = _asc;
        Collections.sort(mItems, (tree1, tree2) ->
        {
            if (tree1 == null && tree2 == null)
                return 0;
            else if (tree1 == null & tree2 != null)
                return -(!asc ? -1 : 1);
            else if (tree2 == null & tree1 != null)
                return (!asc ? -1 : 1);

            String fullTreeTypeT1 = getValuesCombined(tree1);
            String fullTreeTypeT2 = getValuesCombined(tree2);
            final int res = fullTreeTypeT1.compareToIgnoreCase(fullTreeTypeT2);
            return (!asc ? -1 : 1) * (res);
        });
    }

    /**
     * Joins the short and long values with " / " only when both are non-empty. For example, "Ac"
     * and "Acer" give "Ac / Acer", while "" and "Acer" give just "Acer".
     */
    public String getValuesCombined(SelectionListItem selectionListItem)
    {
        String result = selectionListItem.getShortValue();
        return result + ((!selectionListItem.getShortValue().equals("") && !selectionListItem.getValue().equals(""))
                ? " / " + selectionListItem.getValue() : selectionListItem.getValue());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final SelectionListItem item = (SelectionListItem) this.getItem(position);

        if (convertView == null)
        {
            convertView = mInflater.inflate(mResource, parent, false);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.tree_type_list_item_title);
        tv.setText(getValuesCombined(item));

        return convertView;
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public long getItemId(int position)
    {
        // IDs are positions in the current mItems, so they change whenever filtering or selection
        // replaces that list.
        return position;
    }

    @Override
    public Object getItem(int position)
    {
        return mItems.get(position);
    }


    /**
     * @param id: guid des angefragten Items
     * @return Items aus der Liste, sonst wenn Liste nicht, dann aus DB
     */
    public SelectionListItem getItemById(String id)
    {
        if (TextUtils.isEmpty(id))
            return null;

        // Checks the full list first, comparing GUIDs ignoring case. Only on a miss does it load
        // the "V_TreeTypes" list from TreeViewDao, and it returns null if neither list holds the
        // ID.
        for (int i = 0; i < mOriginalValues.size(); i++)
        {
            if (id.equalsIgnoreCase(mOriginalValues.get(i).getGuid()))
                return mOriginalValues.get(i);
        }
        List<SelectionListItem> listFull = null;
        listFull = TreeViewDao.getSelectionListItemWithInactive(mInflater.getContext(), listFull, "V_TreeTypes", null);

        for (int i = 0; i < listFull.size(); i++)
        {
            if (id.equalsIgnoreCase(listFull.get(i).getGuid()))
                return listFull.get(i);
        }
        return null;
    }

    @Override
    public Filter getFilter()
    {
        // Created once and reused, so every filter request goes through one Filter instance.
        if (mFilter == null)
        {
            mFilter = new TreeTypeFilter();
        }
        return mFilter;
    }

    /**
     * An item takes precedence over rawValue. Choosing the already selected object does nothing;
     * otherwise the list shrinks to that item and the view text is set to its label. With only
     * rawValue, the text is set and filtered as if typed; this path needs a view to have been
     * attached.
     */
    public void setSelection(SelectionListItem item, String rawValue)
    {
        if (item != null)
        {
            if (item == mSelectedItem)
                return;
            mSelectedItem = item;

            mItems.clear();
            mItems.add(mSelectedItem);

            if (autoCompleteTextView != null)
            {
                autoCompleteTextView.get().setText("");
                autoCompleteTextView.get().append(getValuesCombined(item));
            }
        } else if (rawValue != null)
        {
            autoCompleteTextView.get().setText("");
            autoCompleteTextView.get().append(rawValue);
            // The view is passed as the Filter.FilterListener, so it is told when the results are
            // published.
            getFilter().filter(rawValue, autoCompleteTextView.get());
        }
    }

    /**
     * Filter to filter the List according to the characters typed into the AutoCompleteTextView.
     */
    private class TreeTypeFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence prefix)
        {
            FilterResults results = new FilterResults();

            // A null or empty constraint restores the whole list.
            if (prefix == null || prefix.length() == 0)
            {
                synchronized (mLock)
                {
                    ArrayList<SelectionListItem> list = new ArrayList<SelectionListItem>(mOriginalValues);
                    results.values = list;
                    results.count = list.size();
                }
            } else
            {
                // A match is a case-insensitive substring anywhere in the combined label, not only
                // a prefix; for example, "cer" matches "Ac / Acer".
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<SelectionListItem> values;
                synchronized (mLock)
                {
                    // The list is copied under the lock and matched outside it, so the lock is
                    // held only briefly.
                    values = new ArrayList<SelectionListItem>(mOriginalValues);
                }

                final int count = values.size();
                final ArrayList<SelectionListItem> newValues = new ArrayList<SelectionListItem>();

                for (int i = 0; i < count; i++)
                {
                    final SelectionListItem value = values.get(i);
                    final String valueText = getValuesCombined(value).toLowerCase();

                    if (valueText.contains(prefixString))
                    {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Runs on the UI thread and replaces the displayed list; with no matches the list is
            // invalidated rather than merely changed.
            mItems = (List<SelectionListItem>) results.values;

            if (results.count > 0)
            {
                notifyDataSetChanged();
            } else
            {
                notifyDataSetInvalidated();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue)
        {
            // Supplies the text written into the view when a suggestion is picked; a null item
            // yields an empty string.
            final SelectionListItem item = (SelectionListItem) resultValue;
            if (item == null)
                return "";

            return getValuesCombined(item);
        }
    }

    /**
     * Returns the GUIDs of the currently displayed items only, in display order.
     */
    @Override
    public ArrayList<String> getItemIds()
    {
        ArrayList<String> idList = new ArrayList<>();
        if (mItems != null)
        {
            for (SelectionListItem item : mItems)
            {
                idList.add(item.getGuid());
            }
        }
        return idList;
    }
}
