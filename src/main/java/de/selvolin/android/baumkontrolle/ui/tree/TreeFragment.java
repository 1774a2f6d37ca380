/*
 * Base fragment for the pages of the tree detail screen. It keeps the tree Feature given through
 * setTreeFeature and the page's root view, and gives subclasses overridable hooks that do nothing
 * by default. Shared preferences decide which registered views count as mandatory (Pflichtfelder),
 * and checkAllPflichtfelderFilled both validates them and marks them with a border background. Its
 * helpers copy text, checkbox and spinner values into feature attributes, drive date entry through
 * a date picker and ask for confirmation before a delete, which it forwards to
 * processDeleteWarning. The save and date helpers look their views up in mRootView, so a subclass
 * must assign it before calling them.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.tree.TreeTypeAdapter;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFixed;
import de.selvolin.android.baumkontrolle.ui.widget.InstantAutoComplete;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.selectionlist.SelectionListItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Subclasses override the hooks they need and rely on the shared request codes and helpers here.
 */
public class TreeFragment extends Fragment {
    
	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// constants
	//	
	///////////////////////////////////////////////////////////////////////////////////////////////
    public static final int REQUEST_CODE_IMAGEVIEWER	    = 57;
    /**
     * Request codes shared by all tree pages. REQUEST_CODE_DELETE is used as the token passed
     * through showDeleteWarning to processDeleteWarning, not as an activity request.
     */
    public static final int REQUEST_CODE_TAKEIMAGE		    = 58;
    public static final int REQUEST_CODE_PICKIMAGE		    = 59;
    public static final int REQUEST_CODE_DELETE             = 60;
    public static final int REQUEST_CODE_MEASURE            = 64;
    public static final int REQUEST_TREE_KENNLISTE_UPDATED = 65;
    
 	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// members
	//	
	///////////////////////////////////////////////////////////////////////////////////////////////
    protected Feature 	    mTreeFeature;
    /**
     * Starts null and is never assigned here; every findViewById in the helpers below goes through
     * it.
     */
    protected ViewGroup     mRootView = null;
    /**
     * Must be set by a subclass before fellTreesOrTreegroupsWithConfirmation runs, because the
     * dialog buttons change its selection.
     */
    public Spinner statusSpinner;
    public Spinner mSpinnerIntervall;
    public Boolean firstStart = true;
    
    
    /**
     * Helper Class used for controling Pflichtfelder behaviour
     *
     */
    protected static class ViewPflichtfeldHolder {
        /**
         * Pairs a view with its mandatory flag. Only holders whose flag is true are stored, so
         * mPflichtfeld is always true inside mPflichtFeldHolder.
         */
        public View    mView = null;
        public boolean mPflichtfeld = false;
    }
    /**
     * Filled by addPflichtfeldView and read by checkAllPflichtfelderFilled. Registering the same
     * view twice stores it twice.
     */
    protected ArrayList<ViewPflichtfeldHolder>	mPflichtFeldHolder 		= new ArrayList<ViewPflichtfeldHolder>();
	
	///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // public functions
    //  
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void setTreeFeature (Feature treeFeature)
    {
    	mTreeFeature = treeFeature;
    }

    /**
     * Default hooks do nothing and return neutral values (false, null, true), so subclasses
     * override only what their page supports.
     */
    public void setPageData (Object obj, Context ctx)
    {
    	// implement in derived class
    }
    
    protected void processDeleteWarning (int requestCode) {
        // implement in derived class
    }
    
    public boolean dependingDataChanged ()
    {
    	// implement in derived class
    	return false;
    }
    
    public View getGpsIcon ()
    {
    	// implement in derived class
    	return null;
    }
    
    public void updateGPSFeature (Intent intent)
    {
    	// implement in derived class
    }
    
    public void tabSelected ()
    {
        // implement in derived class
    }
    
    public ViewGroup getRootView () { return mRootView; }

    public TreeDetailBaseActivity getBaseActivity() {
        // Assumes the host is a TreeDetailBaseActivity; any other host makes this cast throw.
        return ((TreeDetailBaseActivity) getActivity());
    }
    
    public void addPflichtfeldView(View tv, int prefKey)
    {
    	// Turns the string resource into the preference key and delegates.
    	addPflichtfeldView(tv, getResources().getString(prefKey));    	
    }
    
    // registering Kontroll-fields which can be turned to Pflichtfelder via
    // preferences
    public void addPflichtfeldView(View tv, String prefKey)
    {
        // A null view is ignored, so callers may pass the result of findViewById directly.
        if (tv == null)
            return;
       
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        ViewPflichtfeldHolder newElem = new ViewPflichtfeldHolder();
        newElem.mView = tv;
        // The preference defaults to false, so a field is mandatory only once its setting has been
        // switched on.
        newElem.mPflichtfeld = sharedPref.getBoolean (prefKey, false);
        // only add pflichtfeld
        if (!newElem.mPflichtfeld)
        	return;
        mPflichtFeldHolder.add(newElem);
    }

    public boolean checkAllPflichtfelderFilled () {
        
    	// Starts true and goes false on the first empty field, but the loop continues so every
    	// registered view gets its border or normal background updated.
    	boolean allfilled = true;
        
        for (int i = 0; i < mPflichtFeldHolder.size (); i++)
        {
            View v = mPflichtFeldHolder.get(i).mView;
        
            if (v != null)
            {
            	boolean error = false;

                // We already have all Pflichtfelder in mPflichtfeldHolder
                if (v instanceof InstantAutoComplete)
                {
                    InstantAutoComplete ic = (InstantAutoComplete)v;
                    ListAdapter ad = ic.getAdapter ();
                    
                    if (ad instanceof TreeTypeAdapter)
                    {
                        if (((TreeTypeAdapter) ad).mSelectedItem == null)
                        {
                        	error = true;
                        	ic.setBackgroundResource(R.drawable.pflichtfeld_view_border);
                        }
                        else
                        	ic.setBackgroundResource(R.drawable.pflichtfeld_view_norm);
                    }
                }
                else if (v instanceof TextView)
                {
                    TextView tv = (TextView) v;
                    
                    // Empty or null text is an error; filled text gets the normal background back,
                    // which clears the marking left by an earlier failed check.
                    if (TextUtils.isEmpty(tv.getText()))
                    {
                    	error = true;
                    	tv.setBackgroundResource(R.drawable.pflichtfeld_view_border);
                    }
                    else
                    	tv.setBackgroundResource(R.drawable.pflichtfeld_view_norm);
                }
                else if (v instanceof Spinner)
                {
                    Spinner sp = (Spinner)v;

                    // A spinner fails when nothing is selected, when its item text is empty, or
                    // when the text equals the undefined placeholder item, ignoring case.
                    if (sp.getSelectedItem() == null || (TextUtils.isEmpty(sp.getSelectedItem().toString())) ||
                        sp.getSelectedItem().toString().equalsIgnoreCase(getContext().getResources().getString(R.string.kennungslisten_undefined_combo_item)))
                    {
                    	error = true;
                    	sp.setBackgroundResource(R.drawable.pflichtfeld_view_border);
                    }
                    else
                    	sp.setBackgroundResource(R.drawable.pflichtfeld_view_norm);
                }
                
                allfilled &= !error;
            }
        }
        
        return allfilled;
    }
    
    /**
     * nofitems only picks the plural form of the message; Yes hands the request code to
     * processDeleteWarning and No just closes the dialog.
     */
    public void showDeleteWarning (int req, int nofitems) {
        final int requestCode = req;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.common_dialog_title_warning));
        builder.setMessage(getActivity().getResources().getQuantityString(R.plurals.common_dialog_delete_entry_warning, nofitems));
        builder.setPositiveButton(getString(R.string.common_dialog_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The subclass handler runs before the dialog is dismissed.
                processDeleteWarning(requestCode);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.common_dialog_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // overrides
    //  
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public boolean save() {
        // implement in derived class
    	return true;
    }
    
    public void 	GPSLocationUpdated ()
    {
        // implement in derived class
    }
    
    public void 	doExternalSave ()
    {
        // implement in derived class
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // implementation details
    //  
    ///////////////////////////////////////////////////////////////////////////////////////////////

    protected void saveTextViewToFeature(int res, String attrib, Class c) {
    
		// A factor of 1.0 stores the parsed value unchanged.
		saveTextViewToFeature(res, attrib, c, 1.0);
    	
    }
    
    protected void saveTextViewToFeature(int res, String attrib, Class c, double convFactor) {
    
    	// Every exception is caught and ignored, so unparsable input such as "abc" for a Double
    	// leaves the attribute as it was.
    	try
    	{
	        TextView tv = (TextView) mRootView.findViewById(res);
	        if (tv == null)
	            return;
	        if (mTreeFeature == null)
	        	return;
	    
	        String val = tv.getText().toString();
	        
	        if (c == Double.class)
	        {
	        	// Comma decimals are accepted: "12,5" becomes 12.5, times convFactor. With a
	        	// factor of 100 the stored value is 1250.0. Empty text stores null.
	        	val = (val.replace(',', '.'));
	        	if (!TextUtils.isEmpty(val))
	        		mTreeFeature.setAttribute(attrib, Double.parseDouble(val) * convFactor);
	            else
	            	mTreeFeature.setAttribute(attrib, null);
	        }
	        else if (c == String.class)
	        {
	        	// Text is stored as is; an empty field stores an empty string, not null.
	        	mTreeFeature.setAttribute(attrib, val);
	        }
	        else if (c == Integer.class)
	        {
	        	// Rounds up after scaling: "12,3" with factor 1 gives ceil(12.3) = 13, and "2,01"
	        	// with factor 1 gives 3.
	        	val = (val.replace(',', '.'));
	        	if (!TextUtils.isEmpty(val))
		        	mTreeFeature.setAttribute(attrib, (int) Math.ceil(Double.parseDouble(val) * convFactor));
	            else
	            	mTreeFeature.setAttribute(attrib, null);
	        }
	        else if (c == Date.class)
	        {
	        	String dbTime = null;
	        	if (!TextUtils.isEmpty(val))
	        	{
	        		// The date text is turned into the database time format with a time of
	        		// midnight.
	        		dbTime = GeneralUtils.getDBStringTimeFromStandardTime(val, "00:00:00");
	        		mTreeFeature.setAttribute(attrib, dbTime);
	        	} 
	            else
	            	mTreeFeature.setAttribute(attrib, null);
	        }
    	}
    	catch(Exception ex)
    	{
    		
    	}
    }
    
    /**
     * Handles only Byte; any other class writes nothing.
     */
    protected void saveCheckToFeature(int res, String attrib, Class c) {
        CheckBox cb = (CheckBox) mRootView.findViewById(res);
        if (cb == null)
            return;
        if (mTreeFeature == null)
        	return;
        if (c == Byte.class)
        {
        	// Writes 1 or 0 only when the attribute already has a value or the box is checked, so
        	// an unchecked box never turns a null attribute into 0.
        	if (mTreeFeature.getAttribute(attrib) != null || cb.isChecked() == true)
        		mTreeFeature.setAttribute(attrib, cb.isChecked() ? (byte)1 : (byte)0);
        }

    }
    
    protected void saveSelectionListItemFromSpinnerToFeature(int res, String attrib) {
        Spinner spinner = (Spinner) mRootView.findViewById(res);
        if (spinner == null)
            return;

        // Expects SelectionListItem entries and a set mTreeFeature. A selection without an ID, or
        // no selection at all, stores null.
        SelectionListItem selection = (SelectionListItem) spinner.getSelectedItem();

        if (selection != null && selection.hasId()) {
            mTreeFeature.setAttribute(attrib, selection.getGuid());
        } else {
            mTreeFeature.setAttribute(attrib, null);
        }
    }
    
    protected void prepareTextViewForDatePicking(final int res, String attrib)
    {
    	// Copied into a final local so the anonymous listener can use it.
    	final int resource = res;
    	final TextView tv = (TextView) mRootView.findViewById(res);
        if (tv == null)
            return;
        // The click listener is attached even without a tree feature, so the picker still opens.
        tv.setOnClickListener (new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDatePicker(resource);				
			}
		});
        if (mTreeFeature == null)
        	return;
        
        // Only with a tree feature is the field pre-filled, and then with today's date.
        Calendar cal = Calendar.getInstance();
        tv.setText(GeneralUtils.getCalendarAsString(cal));
    }
    
    protected void showDatePicker(int res)
    {
    	final TextView tv = (TextView) mRootView.findViewById(res);
    	Calendar currentCal = Calendar.getInstance();
    	
        if (tv == null)
            return;

        // The picker starts at the date already in the field, or today when the field is empty.
        if(!TextUtils.isEmpty(tv.getText().toString())){
        	currentCal.setTimeInMillis(GeneralUtils.getStringTimeInMilliSeconds(tv.getText().toString()));
        }
    
        DatePickerDialog date;
        // Below API 21 the DatePickerDialogFixed variant is used and gets an explicit Cancel
        // button; both branches add a neutral button that clears the field.
        if (Build.VERSION.SDK_INT < 21)
        {
	        date = new DatePickerDialogFixed(getContext(),
	                new DatePickerDialog.OnDateSetListener() {
	
	                    @Override
	                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	                        Calendar cal = Calendar.getInstance();
	                        // Month comes from the picker zero-based, which matches Calendar.set.
	                        cal.set(year, monthOfYear, dayOfMonth);
	                        tv.setText(GeneralUtils.getCalendarAsString(cal));
	                    }
	                }, currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH));
	        
	        date.setButton(DatePickerDialog.BUTTON_NEUTRAL, getContext().getString(R.string.tree_fragment_delete), new DialogInterface.OnClickListener()  {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the text makes saveTextViewToFeature store null for a Date
					// attribute.
					tv.setText(null);
				}
			});
	        
	        date.setButton(DatePickerDialog.BUTTON_NEGATIVE, getContext().getResources().getString(R.string.common_dialog_cancel), new DialogInterface.OnClickListener()  {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
        }
        else {
        	date = new DatePickerDialog(getContext(),
	                new DatePickerDialog.OnDateSetListener() {
	
	                    @Override
	                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	                        Calendar cal = Calendar.getInstance();
	                        cal.set(year, monthOfYear, dayOfMonth);
	                        tv.setText(GeneralUtils.getCalendarAsString(cal));
	                    }
	                }, currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH));
	        
	        date.setButton(DatePickerDialog.BUTTON_NEUTRAL, getContext().getString(R.string.tree_fragment_delete), new DialogInterface.OnClickListener()  {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					tv.setText(null);
				}
			});
        }
        date.show();
    }
    
    //implement in derived class
    public void featureChanged(String attr, int val)
    {
    	//nothing to do here
    }
    
    public void fellTreesOrTreegroupsWithConfirmation()
    {
    	//show the dialog for set the status of trees/treegroups on "gefällt"
    	Resources res = getResources();
    	// The dialog is built only when resources are available.
    	if(res != null) {
    		AlertDialog.Builder builder;
        	builder = new AlertDialog.Builder(getContext());
        	
        	// One listener serves both buttons and tells them apart by the button constant in
        	// which.
        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			switch (which) {
        				case DialogInterface.BUTTON_POSITIVE:
        					// statusSpinner must have been set by the subclass. Yes selects index
        					// 2 ("Gefällt") and No resets it to index 0.
        					statusSpinner.setSelection(2);
        					break;
        				case DialogInterface.BUTTON_NEGATIVE:
        					statusSpinner.setSelection(0);
                   		break;
        			}
        		}
        	};
        	builder.setTitle(res.getString(R.string.common_dialog_title_warning))
        		.setMessage(res.getQuantityString(R.plurals.treelist_dialog_fell_trees_or_treegroups_warning, 1))
        		.setPositiveButton(res.getString(R.string.common_dialog_yes), dialogClickListener)
        		.setNegativeButton(res.getString(R.string.common_dialog_no), dialogClickListener).show();
    	
    	}
    }

}
