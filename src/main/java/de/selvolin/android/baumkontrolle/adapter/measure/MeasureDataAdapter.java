/*
 * Supplies MeasureData rows to a list or an AutoCompleteTextView and filters them by text. It
 * keeps two lists. mOriginalValues is the full set, and every lookup by code or ID searches it.
 * mItems is the set of rows shown, which MeasureFilter replaces on each run and setSelection cuts
 * down to the one chosen item. When a text view is given, clicking a suggestion goes through
 * setSelection, which writes the item's text into the view and reports the item's index in the
 * full list to the optional OnItemSelectedListener. The display text is the title alone for items
 * whose source is "comp", and "(code) title" for all others.
 */
package de.selvolin.android.baumkontrolle.adapter.measure;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.measure.MeasureDao.MeasureData;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.baumkontrolle.ui.helper.IdListInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MeasureDataAdapter extends BaseAdapter implements Filterable, IdListInterface {    
    private LayoutInflater mInflater;
    private int mResource;
    
    /**
     * A WeakReference does not stop the view from being garbage collected, so the adapter does not
     * keep the view alive.
     */
    private WeakReference<AutoCompleteTextView> autoCompleteTextView =null;
    private AdapterView.OnItemSelectedListener selectionListener=null;
    
    /**
     * This lock guards the copy of mOriginalValues made in performFiltering, which Filter runs on
     * a worker thread.
     */
    private final Object mLock = new Object();
    private ArrayList<MeasureData> mOriginalValues;
    List<MeasureData> mItems;
    /**
     * Holds the last item passed to setSelection. setSelection compares it by identity to skip
     * reselecting the same object.
     */
    public MeasureData mSelectedItem; 
    
    private MeasureFilter mFilter;
        
    public MeasureDataAdapter(Context ctx, int textViewResourceId,
            CommonListItemsBtnClickHandler delegate,
            ArrayList<MeasureData> dats){
        internalInit(ctx, textViewResourceId, delegate, dats, null);
    }
    public MeasureDataAdapter(Context ctx, int textViewResourceId,
            CommonListItemsBtnClickHandler delegate,
            ArrayList<MeasureData> dats,
            AutoCompleteTextView ac) {        
        internalInit(ctx, textViewResourceId, delegate, dats, ac);    
    }

    private void internalInit (Context ctx, int textViewResourceId, CommonListItemsBtnClickHandler delegate,
            ArrayList<MeasureData> dats,
            AutoCompleteTextView ac) {
        
        mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // mItems and mOriginalValues begin with the same items but are separate lists, so when
        // setSelection clears mItems the full set stays intact. dats must not be null.
        mItems = new ArrayList<MeasureData>(dats);
        mOriginalValues = new ArrayList<MeasureData>(mItems);
        mResource = textViewResourceId;
        if (ac!=null){
            autoCompleteTextView = new WeakReference<AutoCompleteTextView>(ac);
            ac.setText("");
            ac.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long rowId) {
                    // pos indexes mItems, the filtered rows in the dropdown, not the full list.
                    setSelection(mItems.get(pos), null);
                }
            });
        }
    }
    
    /**
     * The list is copied. mItems does not change until the next filter run.
     */
    public void setOriginalValues(ArrayList<MeasureData> mOriginalValues) {
        this.mOriginalValues = new ArrayList<MeasureData>(mOriginalValues);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mResource, parent, false);
        }
                
        TextView tv = (TextView) convertView.findViewById(R.id.measure_type_list_item_title);
        MeasureData md = getItem(position);    
        String textTv = md.mTitle;

        // The "(code) " prefix is added unless the source is "comp" or the title is the
        // no-priority string. For example, code 12 with title Prune shows "(12) Prune".
        // getInfoString and convertResultToString have no exception for the no-priority title.
        if (!md.mSrc.equals("comp") && 
            !textTv.equals(mInflater.getContext().getString(R.string.measure_measure_prio_no_prio)))
            textTv = "("+md.mCode+") " + textTv;
        
        tv.setText(textTv);   
        
        return convertView;
    }
 
    public int getCount() {
        if(  mItems==null){
            return 0;
        }
        return mItems.size();
    }
    
    /**
     * The row ID is the position itself, so it changes whenever filtering changes mItems.
     */
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Returns null only when mItems is null. A position outside mItems makes get throw.
     */
    public MeasureData getItem(int position) {
        if(mItems == null) {
            return null;
        }
        return mItems.get(position);
    }
    
    /**
     * Searches the full list, not the rows shown, and compares without regard to case. Returns the
     * first match, or null. code must not be null.
     */
    public MeasureData getItemByCode (String code) {
        
        for (int i=0; i<mOriginalValues.size(); i++){
            if (code.compareToIgnoreCase(mOriginalValues.get(i).mCode) == 0)
                return mOriginalValues.get(i);
        }
        
        return null;
    }
    
    /**
     * The index refers to mOriginalValues, not to mItems. It is -1 when the code is absent.
     */
    public int getIndexByCode (String code) {
        
        for (int i=0; i<mOriginalValues.size(); i++){
            if (code.compareToIgnoreCase(mOriginalValues.get(i).mCode) == 0)
                return i;
        }
        
        return -1;
    }
        
    /**
     * Works like getIndexByCode but matches on mID. setSelection uses this index when it calls the
     * listener.
     */
    public int getIndexById (String id) {

        for (int i=0; i<mOriginalValues.size(); i++){
            if (id.compareToIgnoreCase(mOriginalValues.get(i).mID) == 0)
                return i;
        }

        return -1;
    }

    /**
     * One filter instance is created on first use and then reused.
     */
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new MeasureFilter();
        }
        return mFilter;
    }
    
    /**
     * There are three cases. A non-null item that is not the current selection becomes the only
     * row shown, and its text is written into the view. If the item is already selected, the
     * method returns at once. A null item with raw text puts that text into the view and filters
     * by it. When both arguments are null, nothing happens.
     */
    public void setSelection(MeasureData item, String rawItemValue){
        if(item!=null){
            if( item==mSelectedItem) {
                return;
            }
            mSelectedItem = item;

            mItems.clear();
            mItems.add(mSelectedItem);
            if (autoCompleteTextView!=null) {
                autoCompleteTextView.get().setText("");
                autoCompleteTextView.get().setText(getInfoString(item));
            }
            if (selectionListener != null) {
                // The listener gets a null parent and view. The item's index in the full list is
                // passed as both position and row ID, and it is -1 if the ID is not found.
                selectionListener.onItemSelected(null, null, getIndexById(mSelectedItem.mID), getIndexById(mSelectedItem.mID));
            } 
        }
        else if (rawItemValue != null){
            if (autoCompleteTextView!=null) {
                autoCompleteTextView.get().setText("");
                autoCompleteTextView.get().setText(rawItemValue);
            }
            
            // AutoCompleteTextView implements Filter.FilterListener, so it is passed as the
            // listener. Filtering runs asynchronously, and mItems changes only later, in
            // publishResults.
            getFilter().filter(rawItemValue, autoCompleteTextView != null ? autoCompleteTextView.get() : null);
        }
    }
    
    /**
     * Gives the same text as convertResultToString, for example "(12) Prune", or only the title
     * for "comp" items.
     */
    private String getInfoString(MeasureData item){
        String itemText="";
        if( item.mSrc.equals("comp")  )
            itemText = item.mTitle;
        else 
            itemText = "("+item.mCode+") "+item.mTitle;
        
        return itemText;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener selectionListener)
    {
        this.selectionListener = selectionListener;
    }
    
    public MeasureData getItemById(String itemId){
        
        for (int i=0; i<mOriginalValues.size(); i++){
            if (itemId.compareToIgnoreCase(mOriginalValues.get(i).mID) == 0)
                return mOriginalValues.get(i);
        }
        
        return null;
    }
    
    /**
     * Collects the IDs of the rows shown (mItems), not the full set. The list is empty when mItems
     * is null.
     */
    public ArrayList<String> getItemIds(){

        ArrayList <String> list = new ArrayList<String>();
        if( mItems !=null ){
            for ( MeasureData item : mItems){
                list.add(item.mID);
            }
        }
        return list;
    }
    
    private class MeasureFilter extends Filter {
        
        /**
         * An empty or null constraint restores a copy of the full list. Otherwise an item is kept
         * when its display text contains the lowered constraint anywhere, not only at the start.
         * For example, "12" matches both "(12) Prune" and "(112) Cut".
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();
            if (prefix == null || prefix.length() == 0) {
                ArrayList<MeasureData> list;
                synchronized (mLock) {
                    list = new ArrayList<MeasureData>(mOriginalValues);
                }
                results.values = list;
                results.count = list.size();
            } else {                
                String prefixString = prefix.toString().toLowerCase();
                
                ArrayList<MeasureData> values;
                synchronized (mLock) {
                    values = new ArrayList<MeasureData>(mOriginalValues);
                }

                final int count = values.size();
                final ArrayList<MeasureData> newValues = new ArrayList<MeasureData>();
                
                for (int i = 0; i < count; i++) {
                    final MeasureData value = values.get(i);
                    final String valueText = getInfoString(value).toLowerCase();

                    if (valueText.contains(prefixString) ) {
                            newValues.add(value);
                    }
                }
                
                results.values = newValues;
                results.count = newValues.size();
            }
         
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // The result list replaces mItems directly. With zero rows the adapter is invalidated
            // instead of being marked as changed.
            mItems = (List<MeasureData>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
            
        }
       
        
        @Override
        public CharSequence convertResultToString(Object mda){
            String text ="";
                        
            MeasureData item=(MeasureData)mda;
            
            if( item==null ){
                return text;
            }
            else if( item.mSrc.equals("comp"))
                text= item.mTitle;
            else
                text= "("+item.mCode+") "+item.mTitle;
            
            return text;
        }
    }
    
    
}
