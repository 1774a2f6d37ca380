package de.selvolin.android.baumkontrolle.adapter.task;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.CommonFeatureAdapter;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.task.FilterDialogSelection;
import de.selvolin.android.baumkontrolle.ui.widget.ToggleImageButton;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List View Adapter, that only shows one row per tree. <br/>
 * The tree list is provided through the mDataListAll and mDataListTask
 * attributes. The measures are loaded for each tree
 * and can be accessed through the mTreeMassnahmen with the tree id as key.<br/>
 * <br/><br/>
 * The selection is made with a checkbox made over the R.id.task_tree_list_item_checkbox_button ToggleImageButton. 
 * The delegate's CommonListItemBtnClicked-method is called when an item is checked or unchecked.
 */
public class TaskTreeListViewAdapter extends CommonFeatureAdapter {
	private static final String TAG = TaskTreeListViewAdapter.class.getSimpleName();
	/**
	 * true shows all trees, false only the trees with measures in the current task.
	 */
	public boolean mShowAllTrees = false;
	/**
	 * The measure's ids, that are part of the current task.
	 */
	public ArrayList<String> mTaskMassnahmenIds;
	/**
	 * The list of all trees. Is filled in prepareMeasureData
	 */
	public ArrayList<Feature> mDataListAll;
	/**
	 * The list of all trees that have measures in the current task. Is filled in
	 * prepareMeasureData
	 */
	public ArrayList<Feature> mDataListTask;
	Map<String, TreeMeasureHolder> mTreeMassnahmen = null;

	public FilterDialogSelection mSelection = null;
	protected CommonListItemsBtnClickHandler mDelegate;
	public TaskTreeListViewAdapter(Context ctx, int resource, CommonListItemsBtnClickHandler delegate) {
		super(ctx, resource);
		mDelegate = delegate;
	}

	public boolean viewIsTaskView() {
		return !mShowAllTrees;
	}
	public boolean isInTasksMeasures(String idm){
		for (int i = 0; i < mTaskMassnahmenIds.size(); i++){
			if (mTaskMassnahmenIds.get(i).equalsIgnoreCase(idm)){
				return true;
			}
		}
		return false;
	}

	public void prepareMeasureData(List<Feature> data) {
		mTreeMassnahmen = new HashMap<String, TreeMeasureHolder>();
		
		mDataListAll = new ArrayList<Feature>();
		mDataListTask = new ArrayList<Feature>();
		
		// Iterate trees 
		TreeMeasureHolder lastTh = null;
		// Duplicates are dropped only when they are adjacent: a tree id equal, ignoring case, to
		// the previous kept row is skipped. The input must therefore be grouped by tree id in
		// column 0, otherwise the same tree is listed twice and its holder in mTreeMassnahmen is
		// replaced.
		for (int i = 0; i < data.size(); i++) {
			Feature f = data.get(i);
			String _id = f.getString(0);
			if (lastTh != null && _id.equalsIgnoreCase(lastTh.mTreeId)) {
				Log.d(TAG, "Ignore same tree: " + _id);
			} else {
				mDataListAll.add(f);
				TreeMeasureHolder th = new TreeMeasureHolder();
				lastTh = th;
				th.mTreeId = _id;
				
				// Iterate measures
				th.mMassnahmen = getMeasuresFromTreeId(_id);
				
				mTreeMassnahmen.put(_id, th);
			}
		}
		
		// collect the trees having measures in the current task
		for (int i = 0; i < mDataListAll.size(); i++) {
			Feature f = mDataListAll.get(i);
			String _id = f.getString(0);
			
			TreeMeasureHolder th = mTreeMassnahmen.get(_id);
			
			// mTaskMassnahmenIds must be set before this call, or hasTaskMeasur throws on a null
			// list. A tree goes into the task list when any of its measure ids matches a task id.
			if (th != null && th.hasTaskMeasur(mTaskMassnahmenIds)){
					mDataListTask.add(f);
			}				
		}		
	}

	/**
	 * Loads the measures of the given tree.
	 * @param id the tree id
	 */
	private ArrayList<IntMeasure> getMeasuresFromTreeId(String id){
		ArrayList<IntMeasure> result = new ArrayList<IntMeasure>();
		
		LocalFeatureProvider featureProvider = new LocalFeatureProvider();
		// One query on the measures view runs per distinct tree, so loading costs grow with the
		// tree count. Measures are matched on fid_baum (InventoryItemGuid) equal to the tree id.
		FeatureIterator resultsIt = featureProvider.queryFeatures(getContext(),
				"V_Massnahmen", new String[] {"Guid", "code_massn_prio", "AcceptanceDate"},
				NLSearchSupport.Is("fid_baum", id),
				null, null);
		if (resultsIt != null) {
			while (resultsIt.hasNext()) {
				Feature f = resultsIt.next();
				
				// A measure without a priority keeps the default of -1.
				IntMeasure newMeasure = new IntMeasure();
				newMeasure.mMaesureId = f.getID();
				if (f.getAttribute("code_massn_prio") != null)
					newMeasure.mMeasurePrio = f.getInteger("code_massn_prio");
				// A measure counts as finished as soon as it has any AcceptanceDate value,
				// whatever that value is.
				newMeasure.mMeasureFinished = f.getAttribute("AcceptanceDate") != null;
				// mIsTask is fixed at load time. If mTaskMassnahmenIds changes afterwards,
				// prepareMeasureData must run again.
				newMeasure.mIsTask = isInTasksMeasures(newMeasure.mMaesureId);
				result.add(newMeasure);
			}
		}

		return result;
	}
	/**
	 * Every check mark is cleared in both lists before switching. This keeps a selection made in
	 * one view from being carried into the other.
	 */
	public void toggleView() {
		// uncheck all items
		for (int i = 0; i < mDataListAll.size(); i++){
			mDataListAll.get(i).setExtraAttribute("isChecked", false);
		}
		for (int i = 0; i < mDataListTask.size(); i++){
			mDataListTask.get(i).setExtraAttribute("isChecked", false);
		}
		mShowAllTrees = !mShowAllTrees;
		
		updateView();
	}
	
	@Override
	public void setData(List<Feature> data) {	
		// The incoming list is not stored. The rows shown come only from the lists built by
		// prepareMeasureData.
		clear();
		
		if (data == null)
			return;

		updateView();		
	}

	/**
	 * Build's the view from the internal lists, mShowAllTrees and the selected sorting
	 */
	public void updateView(){
		// The adapter is cleared first so addAll does not append to rows already shown. Sorting
		// happens before adding, so the list view gets the sorted order.
		clear();
		// sort data
		sortData();

		if (mShowAllTrees) {
			addAll(mDataListAll);
		} else {
			addAll(mDataListTask);
		}

		notifyDataSetChanged();
	}
	/**
	 * Only the list matching the current view is sorted. The other one keeps its old order until
	 * it is shown.
	 */
	public void sortData(){
		if (mShowAllTrees) {
			sortData(mDataListAll);
		} else {
			sortData(mDataListTask);
		}

		notifyDataSetChanged();
	}
		
	/**
	 * Sorts the data by the selected values
	 * @param features the data list to sort
	 */
	void sortData(ArrayList<Feature> features) {
		// With no selection the lists stay in prepareMeasureData order.
		if (mSelection == null)
			return;
			
		Collections.sort(features, new Comparator<Feature>() {
			public int compare(Feature feature1, Feature feature2) {
				// The sort column is resolved again on every comparison, from the selected index.
				final String attribute = FilterDialogSelection.convertSelectedTreeItemToDatabaseColumn(
						TaskTreeListViewAdapter.this.getContext(),
						TaskTreeListViewAdapter.this.mSelection.mSortTypeIndex);
				Object obj1 = feature1.getAttribute(attribute);
				Object obj2 = feature2.getAttribute(attribute);
				// Text is compared ignoring case. A null sorts first when ascending and last when
				// descending.
				if (obj1 instanceof String || obj2 instanceof String) {
					if (obj1 == null)
						return -(TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1);
					if (obj2 == null)
						return TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1;
					return obj1.toString().compareToIgnoreCase(obj2.toString()) *
							(TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1);
				} else if (attribute.equalsIgnoreCase("PriorityCode")){
					if (obj1 == null && obj2 == null)
						return 0;
					
					// These lookups assume every listed tree has a holder. One is made for each
					// row of mDataListAll.
					TreeMeasureHolder tmh1 = mTreeMassnahmen.get(feature1.getString(0));
					TreeMeasureHolder tmh2 = mTreeMassnahmen.get(feature2.getString(0));
					
					if (mShowAllTrees){
						int nof1 = tmh1.getAllMeasuresCount();
						int nof2 = tmh2.getAllMeasuresCount();
						
						if (nof1 == 0 && nof2 == 0){
							return 0;
						} else if (nof1 == 0 && nof2 > 0) {
							return -(TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1);
						} else if (nof2 == 0 && nof1 > 0) {
							return TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1;
						}
						
						int prio1 = tmh1.getMaxPrio();
						int prio2 = tmh2.getMaxPrio();
						
						int res = 0;
						if (prio1== prio2)
							res = 0;
						else if (prio1 > prio2)
							res = 1;
						else 
							res = -1;
						return res * (TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1);
					} else { // show task view
						int nof1 = tmh1.getMeasuresInTaskCount();
						int nof2 = tmh2.getMeasuresInTaskCount();
						
						if (nof1 == 0 && nof2 == 0){
							return 0;
						} else if (nof1 == 0 && nof2 > 0) {
							return -(TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1);
						} else if (nof2 == 0 && nof1 > 0) {
							return TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1;
						}

						int prio1 = tmh1.getMaxPrio();
						int prio2 = tmh2.getMaxPrio();
						
						int res = 0;
						if (prio1== prio2)
							res = 0;
						else if (prio1 > prio2)
							res = 1;
						else 
							res = -1;
						return res * (TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1);
						
					}
				} else if (attribute.equalsIgnoreCase("AcceptanceDate")) {
					if (obj1 == null && obj2 == null)
						return 0;
					if (obj1 == null && obj2 != null)
						return -(TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1);
					if (obj2 == null && obj1 != null)
						return TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1;
					
					// check Special case task count and work order date
					TreeMeasureHolder tmh1 = mTreeMassnahmen.get(feature1.getString(0));
					TreeMeasureHolder tmh2 = mTreeMassnahmen.get(feature2.getString(0));
					int tmh1C = 0;
					int tmh2C = 0;
					if (tmh1 != null){
						tmh1C = tmh1.getOpenMeasuresInTaskCount();
					}
					if (tmh2 != null){
						tmh2C = tmh2.getOpenMeasuresInTaskCount();
					}
					
					if (tmh1C == tmh2C){
						// check number
						Number nr1 = (Number)feature1.getAttribute("Number");
						Number nr2 = (Number)feature2.getAttribute("Number");
						
						if (nr1 == null && nr2 == null)
							return 0;
						if (nr1 == null && nr2 != null)
							return -(TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1);
						if (nr2 == null && nr1 != null)
							return TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1;
						
						if (nr1.doubleValue() > nr2.doubleValue())
							return TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1;
						if (nr1.doubleValue() < nr2.doubleValue())
							return -(TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1);						
						return 0;
					} else if (tmh1C < tmh2C){
						return TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1;
					} else if (tmh1C > tmh2C){
						return TaskTreeListViewAdapter.this.mSelection.mSortAsc ? -1 : 1;
					}
					
					return 0;
				} else if (obj1 instanceof Long || obj1 instanceof Integer || obj1 instanceof Float || obj1 instanceof Double ||
						obj2 instanceof Long || obj2 instanceof Integer || obj2 instanceof Float || obj2 instanceof Double) {
					Number nr1 = (Number)obj1;
					Number nr2 = (Number)obj2;
					if (nr1 == null && nr2 != null)
						return -(TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1);
					if (nr2 == null && nr1 != null)
						return TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1;
					
					if (nr1.doubleValue() > nr2.doubleValue())
						return TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1;
					if (nr1.doubleValue() < nr2.doubleValue())
						return -(TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1);						
					return 0;
				} else if (obj1 instanceof Date && obj2 instanceof Date) {
					Date dt1 = (Date)obj1;
					Date dt2 = (Date)obj2;
					
					if (dt1 == null && dt2 != null)
						return -(TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1);
					if (dt2 == null && dt1 != null)
						return TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1;
					if (dt1.after(dt2))
						return TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1;
					if (dt1.before(dt2))
						return -(TaskTreeListViewAdapter.this.mSelection.mSortAsc ? 1 : -1);						
					return 0;
				} else{
					return 0;
				}
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = getLayoutInflater();
			v = vi.inflate(R.layout.task_tree_list_item, parent, false);
		}

		final Feature f = getItem(position);
		// tmh can be null only if the row was not added through prepareMeasureData. The checkbox
		// branch below dereferences it without a check.
		TreeMeasureHolder tmh = mTreeMassnahmen.get(f.getString(0));

		TextView treenumbers = (TextView)v.findViewById(R.id.task_tree_list_item_numbers);
		TextView treetype = (TextView)v.findViewById(R.id.task_tree_list_item_treetype);
		TextView measuresOpen = (TextView)v.findViewById(R.id.task_tree_list_item_measures_open);
		TextView measuresInTask = (TextView)v.findViewById(R.id.task_tree_list_item_measures_in_task);
		View measurelabel = v.findViewById(R.id.task_tree_list_item_measures_label);

		ToggleImageButton checkBtn = (ToggleImageButton)v.findViewById(R.id.task_tree_list_item_checkbox_button);
		// the layout may have no check box
		if (checkBtn != null){
			Boolean checked = (Boolean)f.getExtraAttribute("isChecked");
			checked = checked == null ? false : checked;
			
			// The listener is attached before setChecked so that restoring the state runs through
			// the listener path on recycled views. The listener captures this row's feature, so
			// each bind replaces the previous one.
			checkBtn.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked) {
					f.setExtraAttribute("isChecked", isChecked);
					if (mDelegate != null){
						mDelegate.CommonListItemBtnClicked(buttonView.getId(), f);
					}
				}
			});
			
			checkBtn.setChecked(checked, true);
			// The text is reset because the view may be recycled from a row that showed the task
			// sign.
			checkBtn.setText("");
			if (tmh.getMeasuresInTaskCount() > 0) {
				checkBtn.setText(getContext().getString(R.string.task_tree_list_task_sign));
			}
		}
		
		if (treenumbers != null) {
			treenumbers.setText(GeneralUtils.getTreeNrArboString(getContext(), f));
			
		}
		
		if (treetype != null) {
			String result = "";
	
			if (f.getAttribute("Type") != null) {
				// A single tree; any other value is shown as a group. The value must be an Integer,
				// or the cast throws.
				if ((Integer)f.getAttribute("Type") == TreeViewDao.TREE_ATTR_INVENTORY_TYPE_TREE) {
					result = GeneralUtils.getSecureFeatureValueString(f, "BotanicalName");
					// The two names are joined with " / " only when both are non-empty. Otherwise
					// whichever name exists is shown.
					result += !GeneralUtils.getSecureFeatureValueString(f, "BotanicalName").equals("") && !GeneralUtils.getSecureFeatureValueString(f, "LocalizedName").equals("") ? " / " + GeneralUtils.getSecureFeatureValueString(f, "LocalizedName") :
						GeneralUtils.getSecureFeatureValueString(f, "LocalizedName");
				} else { // Group
					result = getContext().getString(R.string.treelist_listitem_title_gruppe);
				}
				treetype.setText(result);
			}
		}
		
		if (tmh != null){
			// set nof measures info
			int gesamt = tmh.getAllMeasuresCount();
			int opentask = tmh.getOpenMeasuresInTaskCount();
			int open = tmh.getOpenMeasuresCount();
			// The in-task count and its label are hidden when a tree has no measures. They are
			// made visible again in the else branch because views are recycled.
			if (gesamt == 0){
				measuresOpen.setText(R.string.task_tree_list_measures_no_measures);
				measuresInTask.setVisibility(View.GONE);
				measurelabel.setVisibility(View.GONE);
			} else {
				measuresInTask.setVisibility(View.VISIBLE);
				measurelabel.setVisibility(View.VISIBLE);
				measuresOpen.setText(getContext().getResources().getString(R.string.task_tree_list_measures_text_format_open, open));
				measuresInTask.setText(getContext().getResources().getString(R.string.task_tree_list_measures_text_format, opentask));
				// The colour is set on both branches so a recycled view does not keep the previous
				// row's colour.
				if (opentask > 0){
					measuresInTask.setTextColor(ContextCompat.getColor(getContext(), R.color.measure_task_tree_list_opens));
				}else{
					measuresInTask.setTextColor(ContextCompat.getColor(getContext(), R.color.measure_task_tree_list_noopens));
				}
			}
		}
		
		setLastClickedBackgroundColor(f, v);
	
		return v;
	}
	/**
	 * Get the number of open measures for the given tree feature
	 * @param f the tree feature
	 * @return open measures count
	 */
	public int getNofOpenMeasures(Feature f){
		// The lookup here uses getID(), while the holders are keyed by column 0. Both must give
		// the same tree id for a count to be found.
		TreeMeasureHolder tmh = mTreeMassnahmen.get(f.getID());
		if (tmh == null)
			return 0;
		if (mShowAllTrees){
			return tmh.getOpenMeasuresCount();
		}
		return tmh.getOpenMeasuresInTaskCount();
	}
	
	
	/**
	 * Holds the list of one tree's measures
	 */
	protected static class TreeMeasureHolder{
		public String mTreeId = "";
		ArrayList<IntMeasure> mMassnahmen = new ArrayList<IntMeasure>();

		/**
		 * @return max value of the inner measures priorities
		 */
		public int getMaxPrio(){
			// -1 is returned when there are no measures.
			int prio = -1;
			for (int i = 0; i < mMassnahmen.size(); i++){
				prio = Math.max(prio, mMassnahmen.get(i).mMeasurePrio);
			}
			
			return prio;
		}
		

		/**
		 * @return max value of the inner measures priorities which are in the task
		 */
		public int getMaxPrioTask(){
			int prio = -1;
			for (int i = 0; i < mMassnahmen.size(); i++){
				if (mMassnahmen.get(i).mIsTask)
					prio = Math.max(prio, mMassnahmen.get(i).mMeasurePrio);
			}
			
			return prio;
		}
		
		/**
		 * @return false if all the measures are finished
		 */
		public boolean hasOpenMeasures(){
			for (int i = 0; i < mMassnahmen.size(); i++){
				if (!mMassnahmen.get(i).mMeasureFinished)
					return true;
			}
			
			return false;
		}
		
		public int getMeasuresInTaskCount(){
			int count = 0;
			for (int i = 0; i < mMassnahmen.size(); i++){
				if (mMassnahmen.get(i).mIsTask){
					count++;
				}
			}
			
			return count;
		}

		/**
		 * @return the count of the measures, independent of if its a task or not.
		 */
		public int getAllMeasuresCount(){
			return mMassnahmen.size();
		}
		
		/**
		 * check if a measure is part of the task
		 * 
		 * @param taskMassnahmenIds the ids of the task measures
		 * @return true if one measure of this tree is in the given task ids.
		 */
		public boolean hasTaskMeasur(ArrayList<String> taskMassnahmenIds) {
			// Ids are compared ignoring case, and the method returns true at the first match.
			for (int i = 0; i < taskMassnahmenIds.size(); i++){
				for (int z = 0; z < this.mMassnahmen.size(); z++){
					if (this.mMassnahmen.get(z).mMaesureId.equalsIgnoreCase(taskMassnahmenIds.get(i))){
						return true;
					}
				}
			}
			
			return false;
		}

		/**
		 * @return open measures count
		 */
		public int getOpenMeasuresCount() {
			int count = 0;
			for (int i = 0; i < mMassnahmen.size(); i++){
				IntMeasure measure = mMassnahmen.get(i);
				if (!measure.mMeasureFinished){
						count++;
				}
			}
			
			return count;
		}
		
		/**
		 * @return open measures in task count
		 */
		public int getOpenMeasuresInTaskCount() {
			int count = 0;
			for (int i = 0; i < mMassnahmen.size(); i++){
				IntMeasure measure = mMassnahmen.get(i);
				if (measure.mIsTask && !measure.mMeasureFinished){
						count++;
				}
			}
			
			return count;
		}
	}

	/**
	 * The internal representation of one measure.
	 */
	static class IntMeasure{
		String mMaesureId = "";
		int  mMeasurePrio = -1;
		boolean mMeasureFinished = false;
		boolean mIsTask = false;
	}
}
