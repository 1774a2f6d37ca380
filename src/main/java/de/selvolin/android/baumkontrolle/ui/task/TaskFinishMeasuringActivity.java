/*
 * Lets the user mark one or more tree-care measures as executed and/or accepted for a task, then
 * writes those fields back to the D_Work table. onCreate reads the selection from the intent,
 * removes the notice input for multi-item selections, and calls getTaskMassnahmen. That method
 * turns the incoming ids into measure Guids in one of three ways, depending on the type extra, and
 * then calls updateMeasureDataViews to prefill the form when exactly one measure results. Date
 * fields open DatePickerDialogFragment, which reports back through onDialogDateSet. The OK toolbar
 * action queues one update per measure in an AsyncUpdateFeatureManager, whose callback closes the
 * activity on success.
 */
package de.selvolin.android.baumkontrolle.ui.task;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import de.selvolin.android.Constants;
import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.baumkontrolle.dao.measure.CompanyListItem;
import de.selvolin.android.baumkontrolle.dao.measure.MeasureDao;
import de.selvolin.android.baumkontrolle.dao.task.TaskListViewDao;
import de.selvolin.android.baumkontrolle.ui.general.BackPressAnimationActivity;
import de.selvolin.android.baumkontrolle.ui.helper.ActionAlwaysMenuInflater;
import de.selvolin.android.baumkontrolle.ui.helper.AsyncUpdateFeatureManager;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.feature.provider.QueryData;
import de.selvolin.android.ui.GUISupport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Expects the type, the id list and optionally task id, number, title and subtitle as intent
 * extras. mFeatureIds must be present, because onCreate calls size() on it.
 */
public class TaskFinishMeasuringActivity extends BackPressAnimationActivity implements DatePickerDialogFragment.DatePickerDialogListener {

	/**
	 * Values for the type extra. They choose how getTaskMassnahmen resolves mFeatureIds and
	 * whether the notice field is shown and saved.
	 */
	public static final int TASK_FINISH_MEASURING_TYPE_CONTROL_ZONE	= 0;
	public static final int TASK_FINISH_MEASURING_TYPE_CONTROL_TREE	= 1;
	public static final int TASK_FINISH_MEASURING_TYPE_CONTROL_SINGLE	= 2;
	
	/**
	 * Intent extra keys; callers must use these constants, since the key strings do not all match
	 * the constant names.
	 */
	public static final String EXTRA_KEY_TASK_FINISH_MEASURING_DATA_ARRAYLIST_STR 	= "EXTRA_KEY_TASK_FINISH_MEASURING_DATA_ARRAYLIST_STR";
	public static final String EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TASK_ID_STR 	= "EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TASK_ID_INT";
    public static final String EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TASK_NUMBER_STR 	= "EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TASK_NUMBER_STR";
	public static final String EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TYPE_INT 		= "EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TYPE_INT";
	public static final String EXTRA_KEY_TASK_FINISH_MEASURING_DATA_ADDITIONAL 		= "EXTRA_KEY_TASK_FINISH_MEASURING_DATA_ADDITIONAL";
	public static final String EXTRA_KEY_TASK_FINISH_MEASURING_TITLE 				= "EXTRA_KEY_TASK_FINISH_MEASURING_TITLE";
	public static final String EXTRA_KEY_TASK_FINISH_MEASURING_SUBTITLE 			= "EXTRA_KEY_TASK_FINISH_MEASURING_SUBTITLE";
	
	TextView mMeasuringDateTV;
	TextView mDurchfuehrDateTV;
	/**
	 * mAbnahmeDate is the only Calendar read back when saving; the done date is saved from the
	 * text of mDurchfuehrDateTV.
	 */
	Calendar mAbnahmeDate;
	Calendar mDurchfuehrDate;
	EditText mMeasuringWhoET;
	EditText mMeasuringNoticeET;
	CheckBox mSaveAbnahmeCB;
	CheckBox mSaveDurchfuehrungCB;
	Toolbar mBottomToolbar;
	AsyncUpdateFeatureManager mDBUpdater;
	private AutoCompleteTextView mDurchgefuehrtVonAC;
	/**
	 * Stays -1 if the type extra is missing; then no branch in getTaskMassnahmen matches, the
	 * measure list stays empty and nothing is prefilled.
	 */
	int mDataType 					= -1;	
	String mTaskId 					= null;
	String mTaskNumber 				= null;
	/**
	 * Its meaning depends on mDataType: ZONE fills the raw query's second placeholder, TREE
	 * matches against fid_baum, and SINGLE treats the values as measure Guids.
	 */
	ArrayList<String> mFeatureIds;		
	/**
	 * Guids of the D_Work rows that OK will update. Rebuilt by getTaskMassnahmen; in SINGLE mode
	 * it is the same list object as mFeatureIds.
	 */
	ArrayList<String> mMassnahmenTaskIds;	
	Map<String, String> mOrigDatas;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Bind event listener.
		View.OnClickListener onDateClickListener = new View.OnClickListener() {	
			@Override
			public void onClick(View v) { onDateClick(v); }};
		
		setContentView(R.layout.activity_task_finishing_measurement);
		
		// get the datas from the intent
		mFeatureIds = getIntent().getStringArrayListExtra(EXTRA_KEY_TASK_FINISH_MEASURING_DATA_ARRAYLIST_STR);
		// Intent extras are read before any view work, because the notice removal and
		// getTaskMassnahmen below depend on them.
		mDataType   = getIntent().getIntExtra(EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TYPE_INT, -1);
		mTaskId     = getIntent().getStringExtra(EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TASK_ID_STR);
        mTaskNumber = getIntent().getStringExtra(EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TASK_NUMBER_STR);		

        // tool bars
        mBottomToolbar = (Toolbar) findViewById(R.id.task_finish_measuring_bottom_toolbar);
        mBottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) { return onBottomToolbarMenuItemClick(item); }
		});
        // Must run after mBottomToolbar is assigned, since inflateTopToolbarMenu inflates into the
        // bottom toolbar's menu.
        inflateTopToolbarMenu(R.menu.task_toolbar_bottom_finish_measuring, true);

        // find the views
		mMeasuringDateTV 		 = (TextView) findViewById(R.id.task_finish_measuring_date);
    	mMeasuringDateTV.setOnClickListener(onDateClickListener);
		
		mDurchfuehrDateTV = (TextView) findViewById(R.id.task_finish_measuring_durchfuehrung_date);
		mDurchfuehrDateTV.setOnClickListener(onDateClickListener);
		
		mMeasuringWhoET  	     = (EditText) findViewById(R.id.task_finish_measuring_who);
		mMeasuringNoticeET  =  (EditText) findViewById(R.id.task_finish_measuring_notice);
		mSaveDurchfuehrungCB 	 = (CheckBox) findViewById(R.id.task_finish_measuring_action_durchführung);
		
		mSaveAbnahmeCB = (CheckBox) findViewById(R.id.task_finish_measuring_action_abnahme);
		mDurchgefuehrtVonAC = (AutoCompleteTextView) findViewById(R.id.task_finish_measuring_durchfuehrung);
		
		// check the data type. no notice on multiple datas
		if(mDataType == TASK_FINISH_MEASURING_TYPE_CONTROL_ZONE || mDataType == TASK_FINISH_MEASURING_TYPE_CONTROL_TREE || mFeatureIds.size() > 1){
			// remove the notice input
			((ViewManager) mMeasuringNoticeET.getParent()).removeView(mMeasuringNoticeET);

			TextView mMeasuringNoticeTV = (TextView) findViewById(R.id.task_finish_measuring_notice_lbl);
			((ViewManager) mMeasuringNoticeTV.getParent()).removeView(mMeasuringNoticeTV);	
			// Nulled after removal, so any later use must first check the same type and count
			// conditions. updateMeasureDataViews and setMassnahmenIDsToFinished both do this.
			mMeasuringNoticeET = null;
		}

		// prepare datas
		mOrigDatas = new HashMap<String, String>(); 
		// Defaults the acceptance date to now. mAbnahmeDate is therefore non-null unless the user
		// clears it in the picker.
		setAbnahmeDate(GregorianCalendar.getInstance());
		
		// set the current user as the acceptor
		mMeasuringWhoET.setText(GeneralUtils.getCurrentuser(this));
	    
	    
	    // fill the autocompletetion
		ArrayAdapter<String> mAdapterExecutors = new ArrayAdapter<String>(this, R.layout.measure_executor_list_item, MeasureDao.getMeasureWorkersArray(this));
		mDurchgefuehrtVonAC.setAdapter(mAdapterExecutors);
		// A threshold of 1 filters after one typed character; the focus listener below opens the
		// full worker list even before typing.
		mDurchgefuehrtVonAC.setThreshold(1);
		mDurchgefuehrtVonAC.setOnFocusChangeListener((v, hasFocus) -> {
				if(hasFocus)
					mDurchgefuehrtVonAC.showDropDown();
			});    
		
		// get the massnahmen ids
		getTaskMassnahmen();
		
        Toolbar myActionbar = (Toolbar) findViewById(R.id.task_finish_measuring_toolbar_actionbar);
        myActionbar.setNavigationIcon(R.drawable.ic_home);
        setSupportActionBar(myActionbar);


        ActionBar mActionBar = getSupportActionBar();
        if(mActionBar != null){
        	// set the title and the subtitle
        	mActionBar.setTitle(getIntent().getStringExtra(EXTRA_KEY_TASK_FINISH_MEASURING_TITLE));

        	if(getIntent().getStringExtra(EXTRA_KEY_TASK_FINISH_MEASURING_SUBTITLE) != null){
        		// A subtitle equal to the "no task" resource string is rendered red through an
        		// HTML font tag; any other subtitle is shown as plain text.
        		if(getIntent().getStringExtra(EXTRA_KEY_TASK_FINISH_MEASURING_SUBTITLE).equals(getResources().getString(R.string.task_finish_measuring_subtitle_notask))){
            		// set in red string
            		String colorStr = String.format("<font color='#ff0000'>%s</font>", getIntent().getStringExtra(EXTRA_KEY_TASK_FINISH_MEASURING_SUBTITLE));
            		mActionBar.setSubtitle(Html.fromHtml(colorStr));
            	}else{
            		mActionBar.setSubtitle(getIntent().getStringExtra(EXTRA_KEY_TASK_FINISH_MEASURING_SUBTITLE));
            	}
        	}
        	
		}    

	}
	
	// get the massnahmen ids
	private void getTaskMassnahmen(){
		FeatureIterator iter = null;
		
		mMassnahmenTaskIds = new ArrayList<String>();
		
		LocalFeatureProvider lfp = new LocalFeatureProvider();
		QueryData query = new QueryData();
	
		
		
		// Example of the fallthrough: with type -1 none of these branches runs, iter stays null
		// and updateMeasureDataViews returns at once, because the list size is 0.
		if(mDataType == TASK_FINISH_MEASURING_TYPE_CONTROL_ZONE){

			
			// Fills the query resource's placeholders in order: project id, an IN filter over
			// mFeatureIds, and an IN filter holding only the task id.
			String $Sql = String.format(
					getString(R.string.get_open_measureids_fromTask_and_area), 
					CommonDao.sProjectId,
					NLSearchSupport.createInFilter(mFeatureIds),
					NLSearchSupport.createInFilter(new String[] { mTaskId }));
			
			// The "/$rawquery" path makes the content provider run $Sql as the selection; only the
			// workguid column of each row is collected.
			Uri uri = Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/$rawquery");
			Cursor c = getContentResolver().query(uri,null,$Sql,null,null);

		    if(c != null){
		    	while(c.moveToNext()){
		    		String treeId = c.getString(c.getColumnIndex("workguid"));
		    		mMassnahmenTaskIds.add(treeId);
		    	}
		    	c.close();
		    }
		    
		}else if(mDataType == TASK_FINISH_MEASURING_TYPE_CONTROL_TREE){
			
			// Without a task id, the measure iterator stays null, so the tree query is not limited
			// to a task.
			if(!TextUtils.isEmpty(mTaskId))
				iter = TaskListViewDao.getMeasuresIDsInTask(this, mTaskId);
			else
				iter = null;
			
			// iter is closed only after the tree query has been built from it, so its rows are
			// still readable while the filter is created.
			FeatureIterator iter2 =  getMeasureIDsFromTreeIdsAndMeasureIDs(this, mFeatureIds, iter, true);
		    
			if(iter != null)
				iter.close();
		    iter = iter2;
			
		}else if(mDataType == TASK_FINISH_MEASURING_TYPE_CONTROL_SINGLE){
			// Measure Guids arrive directly. The early return skips the shared iterator loop
			// below, which would otherwise add the ids twice.
			mMassnahmenTaskIds = mFeatureIds;
			
			updateMeasureDataViews();
			
			return;
		}
		
		
		
		// add the features to the ids
		if(iter != null){
			// Column 0 is the first queried attribute; for the TREE query that is Guid.
			while(iter.hasNext()){
				Feature f = iter.next();
				
				if(f != null)
					mMassnahmenTaskIds.add(""+f.getString(0));
			}
			iter.close();
		}
		
		// Prefills the form from the stored row; it only acts when the list holds exactly one
		// Guid.
		updateMeasureDataViews();
	
	}
	
	/**
	 * Reads the single selected measure from V_Massnahmen and copies its comment, dates and
	 * executor into the form. It also decides whether the save-execution box starts checked.
	 */
	public void updateMeasureDataViews(){
		
		// only show details if only one measure is selected
		if(mMassnahmenTaskIds.size() != 1)
			return;
		
		LocalFeatureProvider lfp 	= new LocalFeatureProvider();
		QueryData query 			= new QueryData();
		
		query.setTable("V_Massnahmen");
		query.setAttributes(new String[]{ "Guid", "Comments", "contractorId", "AcceptanceDate", 
				"DoneDate", "AcceptanceDate", "abnahme_von", "durchgefuehrt_von"});
			
		String filter = NLSearchSupport.Is("Guid", mMassnahmenTaskIds.get(0));
		query.setFilter(filter);
			
		FeatureIterator iter = lfp.queryFeatures(this,query); 
			
		// A null iterator leaves every default from onCreate in place, including the empty
		// done-date field.
		if(iter == null)
			return;
		
		boolean ausfuehrungsDatumGesetzt = false;
		boolean allAusfuehrungsDatumGesetzt = true;
		boolean multiDurchfuehrer = false;
		String durchfuehrungDurch = null;
		while(iter.hasNext()){
			Feature f = iter.next();
			if(f == null)
				break;
			
			// set the comments - not for the multiselect
			if(mDataType != TASK_FINISH_MEASURING_TYPE_CONTROL_TREE
					&& mDataType != TASK_FINISH_MEASURING_TYPE_CONTROL_ZONE){
				// This branch only runs for SINGLE with one measure, which is exactly when the
				// notice field was kept in onCreate.
				if(f.getAttribute("Comments") != null)
					mMeasuringNoticeET.setText(f.getAttribute("Comments").toString());
			}
			
			// get the datas
			Date durchfDatum = f.getDate("DoneDate");
			Date abnahme = f.getDate("AcceptanceDate");
			
			if(durchfDatum != null){
				mDurchfuehrDateTV.setText(getTVDate(durchfDatum));
				ausfuehrungsDatumGesetzt = true;
			}else{
				allAusfuehrungsDatumGesetzt = false;
			}
			
			// Only the field text changes here; mAbnahmeDate keeps the Calendar set in onCreate,
			// which is what saving and the picker use.
			if(abnahme != null){
				mMeasuringDateTV.setText(getTVDate(abnahme));
			}
			
			// get the user
			String durchfVon = f.getString("durchgefuehrt_von");
			
			// for the autocompletion
			if(durchfVon != null){
				mDurchgefuehrtVonAC.setText(durchfVon);
				
				// Keeps the first executor name and flags when a later row names someone else,
				// ignoring case. For example, "Meyer" followed by "meyer" is not flagged, but
				// "Meyer" followed by "Wolf" is.
				if(durchfuehrungDurch != null 
						&& !durchfVon.equalsIgnoreCase(durchfuehrungDurch)){
					multiDurchfuehrer = true;
					durchfuehrungDurch = durchfVon;
				}
				
				if(durchfuehrungDurch == null)
					durchfuehrungDurch = durchfVon;
			}
			
			String uid = f.getString("contractorId");
			
			if(!TextUtils.isEmpty(uid)){
				// The contractor's name is used only when no durchgefuehrt_von value was set,
				// because the check below requires an empty field. Passing false to setText stops
				// the autocomplete from filtering and opening its dropdown.
				List<CompanyListItem> workers = MeasureDao.getMeasureWorkers(this);
			
				// The dropdown lists the workers' names in the order of this list, so choosing the
				// contractor's entry puts its name in the field, unless a worker is stored.
				for(int i=0; i<workers.size(); i++ ){
					
					if(workers.get(i).mId != null && workers.get(i).mId.equalsIgnoreCase(uid)){
						if (TextUtils.isEmpty(mDurchgefuehrtVonAC.getText()))
							mDurchgefuehrtVonAC.setText(workers.get(i).mName, false);
						break;
					}
				}
			}
		}// endwhile
	
		// prefill the durchführungdate
		if(!ausfuehrungsDatumGesetzt){
			// When no row has a done date, today's date is prefilled so that checking the box
			// saves a usable date.
			mDurchfuehrDateTV.setText(getTVDate(new Date()));
		}
		
		// per default save the durchführung if a date is missing
		if(!allAusfuehrungsDatumGesetzt){
			// A missing done date checks the save-execution box; existing state is never unchecked
			// here.
			mSaveDurchfuehrungCB.setChecked(true);
		}
		
		// verschiedene Durchführer
		if(multiDurchfuehrer){
			// When the executors differ, the field is emptied and only shows the hint. Saving with
			// execution checked and the field left empty stores NULL as Worker.
			mDurchgefuehrtVonAC.setText("");
			mDurchgefuehrtVonAC.setHint("Verschiedene");
			mDurchgefuehrtVonAC.setTag("Verschiedene");
		}
	}
	
	/**
	 * Builds a filter on fid_baum IN treeIds and optionally Guid IN the given measures.
	 * onlyopenmeasures adds id_massn_abgeschl = 2. The caller must close the returned iterator.
	 */
	public FeatureIterator getMeasureIDsFromTreeIdsAndMeasureIDs(Context ctx, ArrayList<String> treeIds, FeatureIterator measureIds, boolean onlyopenmeasures) {
	    LocalFeatureProvider       lfp   = new LocalFeatureProvider();
	    QueryData                  query = new QueryData();
	    
	    query.setTable("V_Massnahmen");
	    query.setAttributes(new String[]{ "Guid" });
	    
	    // Without measure ids (the all-trees view) only the trees filter.
	    String filter = "fid_baum" + NLSearchSupport.createInFilter(treeIds);
	    if(measureIds != null)
	    	filter = filter + " and Guid" + NLSearchSupport.createInFilter(measureIds, "Guid");
	    if(onlyopenmeasures)
	    	filter += " and id_massn_abgeschl = 2";
	    
	    query.setFilter(filter);
	    return lfp.queryFeatures(ctx, query); 
	}
	
	/**
	 * Shows a date picker whose arguments carry the start date and the tapped view's id, so
	 * onDialogDateSet can tell the two date fields apart.
	 */
	public void onDateClick(View v) {
		DatePickerDialogFragment newFragment;
		
		Bundle args = new Bundle();
		
		// Show a datepicker
		newFragment = new DatePickerDialogFragment();
		// The picker always opens on the acceptance date, even when the done-date field was
		// tapped. Once that date is cleared, today's date is used instead.
		Calendar pickerDate = (mAbnahmeDate != null) ? mAbnahmeDate : GregorianCalendar.getInstance();
		args.putInt("de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment.year", pickerDate.get(Calendar.YEAR));
	    args.putInt("de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment.month", pickerDate.get(Calendar.MONTH));
	    args.putInt("de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment.day",  pickerDate.get(Calendar.DAY_OF_MONTH));
	    
	    // The view id is passed back as picker.mViewID and decides which field receives the chosen
	    // date.
	    args.putInt("de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment.viewid",  v.getId());

		newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "datePicker");
	}
	
	@Override
	public void onDialogDateSet(DatePickerDialogFragment picker, int year, int monthOfYear, int dayOfMonth, String[] idArray) {

		Calendar calendar = null;
		
		// The picker signals a cleared date with -1 in any part; the target field is then emptied
		// and its Calendar set to null.
		if(year == -1 || monthOfYear == -1 || dayOfMonth == -1){
			// date was deleted
			calendar = null;
		}else{
			// set the calendar
			calendar = new GregorianCalendar();
			// Fixed to 12:00:00 so the stored moment has no carried-over clock time.
			calendar.set(year, monthOfYear, dayOfMonth, 12, 0, 0);
			
		}
		
		// Picking or clearing a done date also checks the save-execution box, so the change is
		// written on OK.
		if(picker.mViewID == mDurchfuehrDateTV.getId()){
			setDurchfuehrDate(calendar);
			mSaveDurchfuehrungCB.setChecked(true);
		}else if(picker.mViewID == mMeasuringDateTV.getId()){
			setAbnahmeDate(calendar);
		}
	}
	
	/**
	 * Stores the acceptance Calendar and mirrors it into the field. Example: day 5 with
	 * Calendar.MONTH 2 shows "05.03." plus the four-digit year, because MONTH counts from zero.
	 */
	private void setAbnahmeDate(Calendar calendar){
		
		mAbnahmeDate = calendar;
		
		if(calendar != null){
			String datestr = String.format("%02d.%02d.%d",
			    calendar.get(Calendar.DAY_OF_MONTH),
			    calendar.get(Calendar.MONTH)+1,
			    calendar.get(Calendar.YEAR));
			
			mMeasuringDateTV.setText(datestr);
		}else{
			
			mMeasuringDateTV.setText(null);
		}
	}
	
	/**
	 * Same formatting as setAbnahmeDate but for the done-date field; mDurchfuehrDate itself is not
	 * read when saving.
	 */
	private void setDurchfuehrDate(Calendar calendar){
		
		mDurchfuehrDate = calendar;
		
		if(calendar != null){
			String datestr = String.format("%02d.%02d.%d",
			    calendar.get(Calendar.DAY_OF_MONTH),
			    calendar.get(Calendar.MONTH)+1,
			    calendar.get(Calendar.YEAR));
			
			mDurchfuehrDateTV.setText(datestr);
		}else{
			
			mDurchfuehrDateTV.setText(null);		
		}
	}
	
	/**
	 * check the bottom toolbar actions
	 * @param item clicked item
	 * @return event handled
	 */
	private boolean onBottomToolbarMenuItemClick(MenuItem item){
		// Returns true for both handled items, so the toolbar consumes the click; any other id
		// falls through to false.
		switch(item.getItemId()){
		
			case R.id.task_finish_ok:
				// A true result only means the update was queued; the actual outcome arrives later
				// in the AsyncUpdateFeatureManager callback.
				if(!setMassnahmenIDsToFinished(mMassnahmenTaskIds))
					GUISupport.toast(TaskFinishMeasuringActivity.this, R.string.task_finish_measuring_error_saving_data);
		
				return true;
				
			case R.id.task_finish_cancel:
				// was canceled
				
				Intent returnIntent = new Intent();
				// Reports RESULT_CANCELED with an empty intent and plays the same slide-out
				// animation as a successful save.
				setResult(RESULT_CANCELED,returnIntent);
				finish();
				overridePendingTransition(R.anim.activity_move_in_left, R.anim.activity_move_out_right);
				return true;
		}
		return false;
	}
	
	/**
	 * Builds one D_Work update per Guid, restricted by the two checkboxes, and starts them all
	 * with a single execute call. Returns false without queuing only when a required view is
	 * missing.
	 */
	private boolean setMassnahmenIDsToFinished(ArrayList<String> massnahmenIDs){

		// check
		if(mMeasuringWhoET == null || mDurchgefuehrtVonAC == null)
			return false;
		
		// create an update asynctask
		mDBUpdater = new AsyncUpdateFeatureManager(this);
		// Runs once when the whole batch finishes. Success returns RESULT_OK and closes; failure
		// keeps the screen open with a toast.
		mDBUpdater.delegate=new AsyncUpdateFeatureManager.AsyncUpdateFeatureManagerFinishedListener(){

			@Override
			public void AsyncUpdateFeatureManagerFinished(boolean result) {
				
				if(result){
					// here we can close now the measure
					Intent returnIntent = new Intent();
					setResult(RESULT_OK,returnIntent);
					finish();
					overridePendingTransition(R.anim.activity_move_in_left, R.anim.activity_move_out_right);
				}else{
					 
					GUISupport.toast(TaskFinishMeasuringActivity.this, R.string.task_finish_measuring_error_saving_data);	
				}			
			}
		}; 
		 
		// add all massnahmen ids
		for(int i=0; i<massnahmenIDs.size(); i++ ){
		
			 // Each Guid gets its own data instance; its where clause is set at the end of this
			 // loop pass.
			 AsyncUpdateFeatureManager.UpdateQueryFeatureData qud = mDBUpdater.createDataInstance(null, "D_Work");
			 
			 // Unchecked boxes leave their columns out of the update, so the stored values stay
			 // untouched.
			 if(mSaveDurchfuehrungCB.isChecked()){
				 
				String name = mDurchgefuehrtVonAC.getText().toString().trim();
				 // Blank or whitespace-only names are written as NULL rather than as an empty
				 // string.
				 if(!TextUtils.isEmpty(name)){
				 	 qud.addData("Worker", name);
				}else{
					qud.addNULL("Worker");
				}
	
			 	// The done date goes through getDBDate. If the text does not parse, the value
			 	// passed is null.
			 	if(!TextUtils.isEmpty(mDurchfuehrDateTV.getText())){
				 	qud.addData("DoneDate", getDBDate(mDurchfuehrDateTV));
				}else{
					qud.addNULL("DoneDate");
				}
			}
			
			if(mSaveAbnahmeCB.isChecked()){

				String name = mMeasuringWhoET.getText().toString().trim();
				if(!TextUtils.isEmpty(name)){
				 	 qud.addData("Acceptor", name);
				}else{
					qud.addNULL("Acceptor");
				}
	
			 	 // The null check is on mAbnahmeDate, but the value is parsed from the field text,
			 	 // which setAbnahmeDate keeps in step with it.
			 	 if(mAbnahmeDate != null){
					 qud.addData("AcceptanceDate", getDBDate(mMeasuringDateTV));
				}else{
					qud.addNULL("AcceptanceDate");
				}
			}			
			 
			// only one can set a note
			if(mDataType != TASK_FINISH_MEASURING_TYPE_CONTROL_TREE 
					&& mDataType != TASK_FINISH_MEASURING_TYPE_CONTROL_ZONE
					&& massnahmenIDs.size() <= 1){
				 // Reached only for SINGLE with at most one Guid, the same case in which onCreate
				 // kept the notice field.
				 qud.addData("Comments", mMeasuringNoticeET.getText().toString());
			}
			 
			// where statement
			qud.mWhere = NLSearchSupport.Is("Guid", massnahmenIDs.get(i));
		}
		// Called once after every instance has been created. With an empty id list no instance
		// exists when it runs.
		mDBUpdater.execute();
		
		return true;
	}
	
	/**
	 * Converts field text from the R.string.date_format pattern to "yyyy-MM-dd HH:mm:ss". It
	 * returns null when parsing fails, for example on empty text.
	 */
	public String getDBDate(TextView textView){
	    try{
	        SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
	        // Parsing works only if the field text matches R.string.date_format; the fields are
	        // filled both by getTVDate and by the fixed day.month.year format of the two setters.
	        SimpleDateFormat tvformat = new SimpleDateFormat(getString(R.string.date_format),Locale.getDefault());
	        return dbformat.format(tvformat.parse(textView.getText().toString()));
	    }catch(Exception e){}
	    return null;
	}
	
	/**
	 * Formats a Date with R.string.date_format in the default locale, returning null if formatting
	 * throws, for example on a null date.
	 */
	public String getTVDate(Date date){
	    try{
	        SimpleDateFormat tvformat = new SimpleDateFormat(getString(R.string.date_format),Locale.getDefault());
	        return tvformat.format(date);
	    }catch(Exception e){}
	    return null;
	} 
	
	// inflate menu
	public void inflateTopToolbarMenu(int menuRes, boolean forceVisible) { ActionAlwaysMenuInflater.inflate(getMenuInflater(), menuRes, mBottomToolbar.getMenu(), forceVisible); }

}
