/*
 * Feeds Feature objects to list views through ArrayAdapter and adds lookup and selection helpers
 * over the adapter's current items. Selection is not stored in the adapter. It is a Boolean
 * "isChecked" extra attribute on each feature, which setSelectedFeatures writes and which
 * getSelectedFeatures, getSelectedFeaturesCount and IsOhneKostenstelleSeleced read. Every
 * constructor ends in init, which stores the click handler and fetches a LayoutInflater from the
 * context. Only one constructor passes a non-null handler. getTitle, getInformation and
 * getParentForeignKeyAttr return empty strings at this level.
 */
package de.selvolin.android.baumkontrolle.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.project.ProjectAreaData;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.feature.Feature;

import java.util.ArrayList;
import java.util.List;

public class CommonFeatureAdapter extends ArrayAdapter<Feature> {
    protected CommonListItemsBtnClickHandler mDelegate=null;

    private LayoutInflater mInflater=null;
    /**
     * The initial value is a single space rather than null, so setLastClickedBackgroundColor gives
     * rows the light grey background until a real ID is set, unless a feature's ID is itself a
     * single space.
     */
    private String lastClickedId = " ";
    
    protected boolean mSearchMode=false;
    protected ProjectAreaData mAreaData=null;
    
    public CommonFeatureAdapter(Context ctx) {
        super(ctx, 0);
        init(null);
    }

    public CommonFeatureAdapter(Context ctx, int resource) {
        super(ctx, resource);
        init(null);
    }

    public CommonFeatureAdapter(Context ctx, CommonListItemsBtnClickHandler delegate) {
        super(ctx, 0);
        init(delegate);
    }

    public CommonFeatureAdapter(Context context, int resource, int textViewResourceId,
            LayoutInflater _mInflater) {
        super(context, resource, textViewResourceId);
        init(null);
    }

    public CommonFeatureAdapter(Context context, int resource, int textViewResourceId,
            Feature[] objects, LayoutInflater _mInflater) {
        super(context, resource, textViewResourceId, objects);
        init(null);
    }

    public CommonFeatureAdapter(Context context, int resource, int textViewResourceId,
            List<Feature> objects, LayoutInflater _mInflater) {
        super(context, resource, textViewResourceId, objects);
        init(null);
    }

    public CommonFeatureAdapter(Context context, int textViewResourceId,
            LayoutInflater _mInflater) {
        super(context, textViewResourceId);
        init(null);
    }

    public CommonFeatureAdapter(Context context, int textViewResourceId, Feature[] objects,
            LayoutInflater _mInflater) {
        super(context, textViewResourceId, objects);
        init(null);
    }

    public CommonFeatureAdapter(Context context, int textViewResourceId, List<Feature> objects,
            LayoutInflater _mInflater) {
        super(context, textViewResourceId, objects);
        init(null);
    }

	public void setSearchMode(boolean sm){
		mSearchMode = sm;
	}

    public void setAreaData(ProjectAreaData ad){
        mAreaData = ad;
    }
	
    /**
     * The handler is null for every constructor except the one that takes it. The inflater stays
     * null when the context is null.
     */
    private void init(CommonListItemsBtnClickHandler delegate)
    {            
        mDelegate = delegate;
        if (getContext()!=null)
            mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public LayoutInflater getLayoutInflater() {
        return mInflater;
    }
    
    /**
     * clear followed by addAll replaces the whole content. A null list leaves the adapter empty
     * instead of throwing.
     */
    public void setData(List<Feature> data)
    {
        clear();
        if (data != null) {
            addAll(data);
        }
    }
    
    /**
     * The current items are copied into a fresh list before setData clears the adapter. The
     * returned list therefore still holds the old rows, null entries included. For example,
     * swapping [A, B] for [C] returns [A, B] and leaves the adapter holding [C].
     */
    public List<Feature> swapData(List<Feature> data)
    {
        List<Feature> oldData = new ArrayList<Feature>();
        
        for (int i=0;i<getCount();i++){
            oldData.add(getItem(i));    
        }
        
        setData(data);
        
        return oldData;
    }
    
    public String getTitle(Feature f)
    {
        return "";
    }
    
    public String getInformation(Feature f)
    {
        return "";
    }
    
    public String getParentForeignKeyAttr()
    {
        return "";
    }

    /**
     * The ID is compared without regard to case, and the first match is returned. Returns null for
     * a null or empty ID, or when nothing matches. Null items are skipped.
     */
    public Feature getFeature(String id) {
    	if (TextUtils.isEmpty(id))
    		return null;

    	for (int i=0; i<getCount(); i++) {
    		Feature f = getItem(i);

    		if (f != null) {
    			if (id.equalsIgnoreCase(f.getID())) {
    				return f;
    			}
    		}			
    	}
    	
    	return null;
	}
    
    /**
     * Returns a new list, so callers can change it without touching the adapter. Null items are
     * left out.
     */
    public ArrayList<Feature> getAllFeatures() {
    	ArrayList<Feature> features = new ArrayList<Feature>();
    	
    	for (int i=0; i<getCount(); i++) {
    		Feature f = getItem(i);

    		if (f != null) {
    			features.add(f);
    		}			
    	}
    	
    	return features;
	}
    
    /**
     * A feature counts as selected only when "isChecked" is set to Boolean true. A missing
     * attribute counts as not selected.
     */
    public ArrayList<Feature> getSelectedFeatures() {
    	ArrayList<Feature> features = new ArrayList<Feature>();
    	
    	for (int i=0; i<getCount(); i++) {
    		Feature f = getItem(i);

    		if (f != null) {
    			Boolean isChecked = (Boolean) f.getExtraAttribute("isChecked");
    			if (isChecked != null && isChecked) {
        			features.add(f);
    			}
    		}			
    	}
    	
    	return features;
	}
    
    /**
     * This only ever sets the flag to true. Features whose IDs are not in selectIds keep their
     * previous flag. The IDs are matched by exact equals through contains, and selectIds must not
     * be null.
     */
    public void setSelectedFeatures(List<String> selectIds) {
    	for (int i=0; i<getCount(); i++) {
    		Feature f = getItem(i);
    		if (f != null) {
    			if (selectIds.contains(f.getID())) {
    				f.setExtraAttribute("isChecked", true);
    			}
    		}			
    	}
	}
    
    public int getSelectedFeaturesCount() {
    	int count = 0;
    	
    	for (int i=0; i<getCount(); i++) {
    		Feature f = getItem(i);

    		if (f != null) {
    			Boolean isChecked = (Boolean) f.getExtraAttribute("isChecked");
    			if (isChecked != null && isChecked) {
    				count++;
    			}
    		}			
    	}
    	
    	return count;
	}
    
    /**
     * Returns the flag of the first feature whose ID parses to -1, and false if that feature has
     * no flag or no such feature exists. Integer.parseInt throws NumberFormatException if an
     * earlier feature's ID is not a whole number.
     */
    public boolean IsOhneKostenstelleSeleced () {
    	for (int i=0; i<getCount(); i++) {
    		Feature f = getItem(i);

    		if (f != null) {
    			if (Integer.parseInt(f.getID())  == -1) {
        			Boolean isChecked = (Boolean) f.getExtraAttribute("isChecked");
        			if (isChecked != null)
        				return isChecked;
        			else
        				return false;
    			}
    		}			
    	}
    	return false;
    	
    }

    public void setLastClickedItem(String klickedId){
        lastClickedId=klickedId;
    }

    public String getLastClickedItem(){return lastClickedId;}

    /**
     * The row whose ID equals the last clicked ID gets greybackground, and every other row gets
     * lightgreybackground. Nothing changes when the item is null.
     */
    public void setLastClickedBackgroundColor(Feature item, View v) {
        if (item != null && getLastClickedItem() != null) {
            v.setBackgroundResource(getLastClickedItem().equals(item.getID()) ? R.color.greybackground : R.color.lightgreybackground);
        }
    }
    
    /**
     * Returns the position of the first match, compared without regard to case. When nothing
     * matches it returns 0, not -1. strId must not be null.
     */
    public int getPositionById(String strId){
    	for (int i=0; i<getCount(); i++) {
    		Feature f = getItem(i);

    		if (f != null) {
    			if (strId.equalsIgnoreCase(f.getID())) {
    				return i;
    			}
    		}			
    	}
    	
		return 0;
    }
}
