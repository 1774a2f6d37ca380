/*
 * Shows the trees of one control zone within a task as a checkable list, loaded by a loader whose
 * query combines the zone, the current project and the filter selection. When a load finishes, the
 * adapter prepares measure data on a background thread; then, on the main thread, the list is
 * handed over, a lone visible tree is checked and the toolbar states are refreshed. The checked
 * trees drive the map, finish-measuring and select-all actions. A filter dialog result either
 * restarts the loader or only re-renders the adapter, depending on which fields changed. onResume
 * reloads the list after a tree was opened or another screen raised the static change flag.
 */
package de.selvolin.android.baumkontrolle.ui.task;

import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.task.TaskTreeListViewAdapter;
import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.baumkontrolle.dao.task.TaskListViewDao;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.loader.task.TaskTreeListViewLoader;
import de.selvolin.android.baumkontrolle.ui.GenericToolbarActivity;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.map.MapActivity;
import de.selvolin.android.ui.GUISupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskTreeListActivity extends GenericToolbarActivity
        implements CommonListItemsBtnClickHandler, TaskTreeListFilterDialogFragment.TaskFilterDialogListener {

    /**
     * Static flag that any screen can raise; onResume reloads once while it is true and then
     * clears it.
     */
    public static boolean DATA_CHANGED_OUTSIDE = false;
    /**
     * Request code for the finish-measuring screen; onActivityResult matches on it to reload the
     * list after RESULT_OK.
     */
    public static final int REQUEST_CODE_DO_ABNAHME = 0;
    /**
     * onCreate reads only the task id, task number, control zone id and name extras; the area,
     * cost center and project names are read in onItemClick and passed on unchanged.
     */
    public static final String EXTRA_KEY_TASK_TREE_LIST_DATA_COSTCENTER_NAME_STR = "EXTRA_KEY_TASK_TREE_LIST_DATA_COSTCENTER_NAME_STR";
    public static final String EXTRA_KEY_TASK_TREE_LIST_DATA_PROJECT_NAME_STR = "EXTRA_KEY_TASK_TREE_LIST_DATA_PROJECT_NAME_STR";
    public static final String EXTRA_KEY_TASK_TREE_LIST_DATA_TASK_NUMBER_STR = "EXTRA_KEY_TASK_TREE_LIST_DATA_TASK_NUMBER_STR";
    public static final String EXTRA_KEY_TASK_TREE_LIST_DATA_TASK_ID_STR = "EXTRA_KEY_TASK_TREE_LIST_DATA_TASK_ID_STR";
    public static final String EXTRA_KEY_TASK_TREE_LIST_DATA_CONTROL_ZONE_ID_STR = "EXTRA_KEY_TASK_TREE_LIST_DATA_CONTROL_ZONE_ID_STR";
    public static final String EXTRA_KEY_TASK_TREE_LIST_DATA_CONTROL_ZONE_NAME_STR = "EXTRA_KEY_TASK_TREE_LIST_DATA_CONTROL_ZONE_NAME_STR";
    public static final String EXTRA_KEY_TASK_TREE_LIST_DATA_AREA_NAME_STR = "EXTRA_KEY_TASK_TREE_LIST_DATA_AREA_NAME_STR";
    private static final String LOADER_BUNDLE_SEARCH_QUERY = "LOADER_BUNDLE_SEARCH_QUERY";
    /**
     * Current filter and sort choice, shared with the adapter. It is created in onCreate before
     * the first load and replaced by the dialog result or a long click on the filter icon, so
     * filterHasChangedLoaderNeeded can use it without a null check.
     */
    private FilterDialogSelection mFilterSelection;
    /**
     * Set when a tree is opened, so the list reloads once in onResume after the measure list
     * closes.
     */
    private boolean sForceReload = false;
    /**
     * Read from the launching intent in onCreate and null if an extra is absent: mTaskId feeds
     * loadTaskMeasure and finishMeasuring, mControlZoneId the loader filter, and mTaskNumber the
     * subtitle and extras.
     */
    private String mTaskId = null;
    private String mControlZoneId = null;
    private String mTaskNumber = null;
    private String mControlZoneName = "";
    /**
     * Starts disabled; updateBottomMenuButtons enables it only while a checked tree has open
     * measures.
     */
    private MenuItem mFinishMeasuringToolbarItem = null;
    /**
     * Enabled by updateMapItem only while at least one tree is checked.
     */
    private View mMapTopToolbarItem = null;
    ;

    private ImageView mFilterTopToolbarItem = null;
    private ImageView mSortOrderTopToolbarItem = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mLayoutRes = R.layout.activity_task_tree_list_toolbar;
        super.onCreate(savedInstanceState);

        // Created before initLoader, so the first onCreateLoader builds its query and icons from a
        // default selection rather than skipping the filter part.
        mFilterSelection = new FilterDialogSelection();
        mTaskId = getIntent().getStringExtra(EXTRA_KEY_TASK_TREE_LIST_DATA_TASK_ID_STR);
        mTaskNumber = getIntent().getStringExtra(EXTRA_KEY_TASK_TREE_LIST_DATA_TASK_NUMBER_STR);
        mControlZoneId = getIntent().getStringExtra(EXTRA_KEY_TASK_TREE_LIST_DATA_CONTROL_ZONE_ID_STR);
        mControlZoneName = getIntent().getStringExtra(EXTRA_KEY_TASK_TREE_LIST_DATA_CONTROL_ZONE_NAME_STR);

        inflateTopToolbarMenu(R.layout.task_treelist_toolbar_top);
        inflateBottomToolbarMenu(R.menu.task_toolbar_bottom_simple, true);

        // The activity is passed as the button click handler, so checkbox taps in list rows come
        // back through CommonListItemBtnClicked.
        setAdapter(new TaskTreeListViewAdapter(this, R.layout.task_tree_list_item, this));

        // enable finish measuring button only if selected trees still have open measures
        mFinishMeasuringToolbarItem = getBottomToolbar().getMenu().findItem(R.id.task_finish_measuring);
        mFinishMeasuringToolbarItem.setEnabled(false);
        updateBottomMenuButtons();

        mMapTopToolbarItem = getTopToolbar().findViewById(R.id.generic_toolbar_action_map);
        // Stays disabled until a load auto-checks a tree or the user checks one.
        mMapTopToolbarItem.setEnabled(false);

        mFilterTopToolbarItem = getTopToolbar().findViewById(R.id.generic_toolbar_action_filter);
        mSortOrderTopToolbarItem = getTopToolbar().findViewById(R.id.treelist_toolbar_action_sortorder);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(mControlZoneName);
            actionBar.setSubtitle(getResources().getString(R.string.task_tree_list_subtitle, mTaskNumber));
        }

        // Loader id -1 is used for every init and restart here, so each restartLoader replaces
        // this loader; args stay null because onCreateLoader builds the query from fields.
        getLoaderManager().initLoader(-1, null, this);
        // Cleared after the first load is started, so a flag left over from elsewhere does not
        // make the onResume that follows onCreate restart the loader a second time.
        DATA_CHANGED_OUTSIDE = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Either flag causes a single restart, and both are cleared so the next resume does not
        // reload again.
        if (DATA_CHANGED_OUTSIDE || sForceReload) {
            sForceReload = false;
            getLoaderManager().restartLoader(-1, null, this);
            DATA_CHANGED_OUTSIDE = false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Feature f = getAdapter().getItem(position);
        prepareClickedItemColoring(f.getID(), getAdapter());

        // Makes onResume reload the list when this screen comes back after the measure list.
        sForceReload = true;
        Intent intent = new Intent(this, TaskMeasureListActivity.class);
        // The literal keys must match the ones TaskMeasureListActivity reads; tree data comes from
        // the clicked feature's Tag, Number and BotanicalName attributes.
        intent.putExtra("EXTRA_KEY_TASK_MEASURE_LIST_DATA_TASK_NUMBER_STR", mTaskNumber);
        intent.putExtra("EXTRA_KEY_TASK_MEASURE_LIST_DATA_TASK_ID_STR", mTaskId);
        intent.putExtra("EXTRA_KEY_TASK_MEASURE_LIST_DATA_TREE_ID", getAdapter().getItem(position).getID());
        intent.putExtra("EXTRA_KEY_TASK_MEASURE_LIST_DATA_PLAKETTENCODE_STR", getAdapter().getItem(position).getString("Tag"));
        intent.putExtra("EXTRA_KEY_TASK_MEASURE_LIST_DATA_TREE_LAUFNUMMER", getAdapter().getItem(position).getString("Number"));
        intent.putExtra("EXTRA_KEY_TASK_MEASURE_LIST_DATA_TREE_NAME", getAdapter().getItem(position).getString("BotanicalName"));
        intent.putExtra("EXTRA_KEY_TASK_MEASURE_LIST_DATA_AREA_NAME", getIntent().getStringExtra(TaskTreeListActivity.EXTRA_KEY_TASK_TREE_LIST_DATA_AREA_NAME_STR));
        intent.putExtra("EXTRA_KEY_TASK_MEASURE_LIST_DATA_CONTROLZONE_NAME", mControlZoneName);
        intent.putExtra("EXTRA_KEY_TASK_MEASURE_LIST_DATA_COSTCENTER_NAME", getIntent().getStringExtra(TaskTreeListActivity.EXTRA_KEY_TASK_TREE_LIST_DATA_COSTCENTER_NAME_STR));
        intent.putExtra("EXTRA_KEY_TASK_MEASURE_LIST_DATA_PROJECT_NAME", getIntent().getStringExtra(TaskTreeListActivity.EXTRA_KEY_TASK_TREE_LIST_DATA_PROJECT_NAME_STR));
        startActivity(intent);
        overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
    }

    @Override
    public Loader<List<Feature>> onCreateLoader(int id, Bundle args) {
        super.onCreateLoader(id, args);
        // Base query: trees of this control zone in the project held in CommonDao.sProjectId with
        // RecordState 0. The dialog's query string is appended as is after the trailing space, so
        // with no filter it is empty and the query keeps these three conditions.
        String filter = NLSearchSupport.Is("LevelGuid", mControlZoneId) + " and " + NLSearchSupport.Is("ProjectGuid", CommonDao.sProjectId) + " AND RecordState = 0 ";


        if (mFilterSelection != null) {
            String query = FilterDialogSelection.getSelectedFilterTaskTreeListQueryStr(this, mFilterSelection);
            filter += query;
            // The plain icon is shown only when the appended query is empty and the filter type
            // index is 0; for example, type 0 with a non-empty query still shows the red icon.
            if (query.isEmpty() && (mFilterSelection.mFilterTypeIndex == 0)) {
                if (mFilterTopToolbarItem != null) {
                    mFilterTopToolbarItem.setImageResource(R.drawable.ic_action_filter);
                }
            } else {
                if (mFilterTopToolbarItem != null) {
                    mFilterTopToolbarItem.setImageResource(R.drawable.ic_action_filter_red);
                }
            }
        }

        // The sort icon mirrors mSortAsc. The sort order is not part of the loader query, and
        // toggleSortOrder changes it without a restart.
        if (mFilterSelection != null) {
            if (mFilterSelection.mSortAsc) {
                mSortOrderTopToolbarItem.setImageResource(R.drawable.icon_sort_asc);
            } else {
                mSortOrderTopToolbarItem.setImageResource(R.drawable.icon_sort_desc);
            }
        } else {
            mSortOrderTopToolbarItem.setImageResource(R.drawable.icon_sort_asc);

        }
        updateFilterText();

        return new TaskTreeListViewLoader(this, filter);
    }

    // gets called each time the loader is (re)created
    public void updateFilterText() {
        TextView tv = (TextView) findViewById(R.id.activity_task_treelist_filter_text);

        // Type index 0 hides the text; a non-zero type whose getInfo text is empty hides it as
        // well.
        if (mFilterSelection == null || mFilterSelection.mFilterTypeIndex == 0) {
            tv.setText(null);
            tv.setVisibility(View.GONE);
            return;
        }
        String txt = mFilterSelection.getInfo(this, R.array.task_treelist_dialog_filter_modes);
        tv.setText(txt);

        if (!TextUtils.isEmpty(txt)) {
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadFinished(Loader<List<Feature>> loader, List<Feature> data) {
        // Called before the new data reaches the adapter, so it still uses the old selection. It
        // is called again after the background step.
        updateBottomMenuButtons();

        TaskTreeListViewAdapter adtp = (TaskTreeListViewAdapter) getAdapter();
        // The adapter receives the current selection before it prepares the new data.
        adtp.mSelection = mFilterSelection;

        // The task's measure IDs are read on the calling thread, before the background step
        // starts.
        adtp.mTaskMassnahmenIds = loadTaskMeasure();

        // Each load gets a new single-thread executor. The adapter prepares the data off the main
        // thread, and all view work is posted back through a main-looper handler.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            adtp.prepareMeasureData(data);

            handler.post(() -> {
                // Only the list being shown is checked: when it holds exactly one tree, that tree
                // is checked at once, so the map and finish actions enabled below can be used
                // without a tap.
                if (adtp.mShowAllTrees) {
                    if ((adtp.mDataListAll != null) && (adtp.mDataListAll.size() == 1)) {
                        adtp.mDataListAll.get(0).setExtraAttribute("isChecked", true);
                        getAdapter().notifyDataSetChanged();
                    }
                } else {
                    if ((adtp.mDataListTask != null) && (adtp.mDataListTask.size() == 1)) {
                        adtp.mDataListTask.get(0).setExtraAttribute("isChecked", true);
                        getAdapter().notifyDataSetChanged();
                    }
                }

                // The base class receives the load only after preparation, inside the posted
                // block, so the list never shows unprepared data.
                super.onLoadFinished(loader, data);

                getListView().setEmptyView(mNoDataEmptyView);

                if (getAdapter() != null) {
                    updateTopToolbarSelectedIcon(getAdapter().getSelectedFeaturesCount(), getAdapter().getCount());
                }

                // Map and bottom buttons are recomputed here against the adapter's new data, which
                // is the second updateBottomMenuButtons call the comment above refers to.
                updateMapItem();
                updateBottomMenuButtons();
            });
        });
    }

    /**
     * Collects the IDs of all measures in mTaskId and closes the iterator after the loop; it
     * returns an empty list when the task has none.
     */
    private ArrayList<String> loadTaskMeasure() {
        ArrayList<String> res = new ArrayList<>();
        FeatureIterator results = TaskListViewDao.getMeasuresIDsInTask(this, mTaskId);
        while (results.hasNext()) {
            Feature f = results.next();
            res.add(f.getID());
        }
        results.close();
        return res;
    }

    @Override
    public void CommonListItemBtnClicked(int buttonId, Feature feature) {
        // Only checkbox taps refresh the toolbar states; taps on any other row button are ignored.
        if (buttonId == R.id.task_tree_list_item_checkbox_button) {

            updateMapItem();

            updateBottomMenuButtons();

            if (getAdapter() != null) {
                updateTopToolbarSelectedIcon(getAdapter().getSelectedFeaturesCount(), getAdapter().getCount());
            }
        }
    }

    private void updateMapItem() {
        int checked = getAdapter().getSelectedFeaturesCount();
        mMapTopToolbarItem.setEnabled(checked > 0);
    }


    @Override
    public boolean onTopToolbarMenuItemClick(int itemId) {
        switch (itemId) {
            // Handled ids return true; any other id returns false, so the caller can handle it.
            case R.id.generic_toolbar_action_filter:
                showFilterDialog();
                return true;

            case R.id.generic_toolbar_action_alltrees:
                toggleDataView();
                return true;

            case R.id.generic_toolbar_action_map:
                showSelectedMapFeatures();
                return true;

            case R.id.treelist_toolbar_action_sortorder:
                toggleSortOrder();
                return true;

            case R.id.generic_toolbar_action_list_select:
                toggleSelection();
                return true;


        }

        return false;
    }

    @Override
    public boolean onTopToolbarMenuItemLongClick(int itemId, String tag) {
        switch (itemId) {
            case R.id.generic_toolbar_action_filter:
                // A long click resets the filter to a new default selection and restarts the
                // loader; onCreateLoader then rebuilds the query, the icons and the filter text
                // from it.
                mFilterSelection = new FilterDialogSelection();
                if (mFilterTopToolbarItem != null) {
                    mFilterTopToolbarItem.setBackgroundResource(R.color.transparent);
                }
                getLoaderManager().restartLoader(-1, null, this);

                return true;
            default:
                return super.onTopToolbarMenuItemLongClick(itemId, tag);
        }
    }


    private void toggleSortOrder() {
        // Without a selection this does nothing. Otherwise it flips the direction, swaps the icon
        // and re-renders the adapter without reloading.
        if (mFilterSelection == null) return;
        mFilterSelection.mSortAsc = !mFilterSelection.mSortAsc;

        if (mFilterSelection != null) {
            if (mFilterSelection.mSortAsc) {
                mSortOrderTopToolbarItem.setImageResource(R.drawable.icon_sort_asc);
            } else {
                mSortOrderTopToolbarItem.setImageResource(R.drawable.icon_sort_desc);
            }
        } else {
            mSortOrderTopToolbarItem.setImageResource(R.drawable.icon_sort_asc);
        }

        ((TaskTreeListViewAdapter) getAdapter()).updateView();

        updateMapItem();
        updateBottomMenuButtons();
    }

    private void toggleDataView() {


        TaskTreeListViewAdapter adtp = (TaskTreeListViewAdapter) getAdapter();

        // The adapter switches between the all-trees and task-tree lists; the special toolbar
        // color marks all-trees mode.
        adtp.toggleView();
        if (adtp.mShowAllTrees) {
            getTopToolbar().setBackgroundColor(ContextCompat.getColor(this, R.color.toolbarspeciallist));
            getBottomToolbar().setBackgroundColor(ContextCompat.getColor(this, R.color.toolbarspeciallist));

            // Only the first entry of the list now shown is unchecked, and only when that list has
            // two or more entries. With three trees, entry 0 is unchecked; a single tree keeps its
            // check from onLoadFinished.
            if ((adtp.mDataListAll != null) && (adtp.mDataListAll.size() > 0) && (adtp.mDataListAll.size() != 1)) {
                adtp.mDataListAll.get(0).setExtraAttribute("isChecked", false);
            }
        } else {
            getTopToolbar().setBackgroundColor(ContextCompat.getColor(this, R.color.toolbarbg));
            getBottomToolbar().setBackgroundColor(ContextCompat.getColor(this, R.color.toolbarbg));

            if ((adtp.mDataListTask != null) && (adtp.mDataListTask.size() > 0) && (adtp.mDataListTask.size() != 1)) {
                adtp.mDataListTask.get(0).setExtraAttribute("isChecked", false);
            }
        }

        getAdapter().notifyDataSetChanged();

        updateMapItem();
        updateBottomMenuButtons();

        if (getAdapter() != null) {
            updateTopToolbarSelectedIcon(getAdapter().getSelectedFeaturesCount(), getAdapter().getCount());
        }
    }

    @Override
    public boolean onBottomToolbarMenuItemClick(int itemId) {
        // Only the finish-measuring item is handled; other ids return false.
        if (itemId == R.id.task_finish_measuring) {
            finishMeasuring();
            return true;
        }

        return false;
    }

    private void showFilterDialog() {
        Bundle bundle = new Bundle();
        TaskTreeListFilterDialogFragment filterDialog = new TaskTreeListFilterDialogFragment();

        // The current selection is passed serialized under this key; the dialog answers through
        // onTreeFilterDialogFinished.
        bundle.putSerializable("de.selvolin.android.baumkontrolle.ui.task.TaskTreeListFilterDialogFragment.selection", mFilterSelection);
        filterDialog.setArguments(bundle);
        filterDialog.show(getSupportFragmentManager(), "TASK_FILTER_TAG_NAME");
    }


    private void finishMeasuring() {
        // The IDs of the checked trees are copied in adapter order for the extra below.
        ArrayList<Feature> selectedTrees = getAdapter().getSelectedFeatures();
        ArrayList<String> selectedTreesIds = new ArrayList<>();
        for (int i = 0; i < selectedTrees.size(); i++) {
            selectedTreesIds.add(selectedTrees.get(i).getID());
        }

        Intent intent = new Intent(this, TaskFinishMeasuringActivity.class);
        intent.putExtra("EXTRA_KEY_TASK_FINISH_MEASURING_TITLE", getResources().getString(R.string.task_finish_measuring_title_norm));
        // In task view the finish screen gets this task's ID and the task subtitle; in all-trees
        // view it gets an empty task ID and the other subtitle.
        if (((TaskTreeListViewAdapter) getAdapter()).viewIsTaskView()) {
            intent.putExtra("EXTRA_KEY_TASK_FINISH_MEASURING_SUBTITLE", getResources().getString(R.string.task_finish_measuring_subtitle_task));
            intent.putExtra("EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TASK_ID_INT", mTaskId);
        } else {
            intent.putExtra("EXTRA_KEY_TASK_FINISH_MEASURING_SUBTITLE", getResources().getString(R.string.task_finish_measuring_subtitle_notask));
            intent.putExtra("EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TASK_ID_INT", "");
        }
        intent.putExtra("EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TYPE_INT", 1);
        intent.putExtra("EXTRA_KEY_TASK_FINISH_MEASURING_DATA_ARRAYLIST_STR", selectedTreesIds);
        intent.putExtra("EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TASK_NUMBER_STR", mTaskNumber);
        // The result comes back to onActivityResult under REQUEST_CODE_DO_ABNAHME.
        startActivityForResult(intent, REQUEST_CODE_DO_ABNAHME);
        overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
    }


    private void showSelectedMapFeatures() {
        // Selected IDs are gathered on a new background thread, and the map activity is started
        // from the main thread through the handler.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            ArrayList<String> treeIds = new ArrayList<>();
            List<Feature> result = getAdapter().getSelectedFeatures();
            for (int z = 0; z < result.size(); z++) {
                treeIds.add(result.get(z).getID());
            }

            handler.post(() -> {
                Intent intent = new Intent(this, MapActivity.class);
                intent.putStringArrayListExtra("EXTRA_TREE_GUIDS", treeIds);
                intent.putExtra("EXTRA_TITLE", mTaskNumber);
                intent.putExtra("EXTRA_MODE", 0);
                intent.putExtra("EXTRA_ACTION_MODE", Konstanten.REQUEST_MAP_SHOW);
                // The request code ties this call to the map result branch in onActivityResult,
                // which opens the tree whose UID the map returns.
                startActivityForResult(intent, Konstanten.REQUEST_CODE_DETAILVIEW_FROM_MAP);
            });
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_DO_ABNAHME) {
            // zurück vom abnahmescreen => liste neu laden
            if (resultCode == RESULT_OK) {
                // On success the list reloads and the control zone list's own flag is raised, so
                // it reloads when it resumes; the bottom buttons are recomputed whatever the
                // result.
                GUISupport.toast(this, R.string.task_finish_measuring_saving_data_ok);
                getLoaderManager().restartLoader(-1, null, this);
                TaskControlZoneListActivity.DATA_CHANGED_OUTSIDE = true;
            }
            updateBottomMenuButtons();
        } else if (requestCode == Konstanten.REQUEST_CODE_DETAILVIEW_FROM_MAP && resultCode == RESULT_OK) {
            // Data is read only for RESULT_OK, and an empty or missing UID opens nothing.
            String uuid = data.getStringExtra("MAP_ACTIVITY_SELECTED_UID");
            if (!TextUtils.isEmpty(uuid)) {
                showTreeByGuid(uuid);
            }
        }
    }

    /**
     * Looks up the tree in V_TreeDetail by Guid, case-insensitively, and uses only the first
     * match; if nothing matches it returns without opening anything.
     */
    private void showTreeByGuid(String uuid) {
        Feature feature = null;
        ArrayList<Feature> features = new ArrayList<Feature>();
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        String select = NLSearchSupport.Is("Guid", uuid) + " COLLATE NOCASE";
        FeatureIterator results = featureProvider.queryFeatures(this, "V_TreeDetail", TreeViewDao.TREE_ATTRS_FULL, select, null);
        if (results.hasNext()) {
            feature = results.next();
            features.add(feature);
        }
        results.close();

        if (feature == null) {
            return;
        }

        // Sets the shared project id to the tree's project, which onCreateLoader also reads, so
        // later reloads of this list filter on that project.
        CommonDao.sProjectId = feature.getString("ProjectGuid");

        // Uses the map request code, so a RESULT_OK from the detail view also goes through the map
        // branch of onActivityResult.
        GeneralUtils.startDetailView(this, feature, Konstanten.REQUEST_CODE_DETAILVIEW_FROM_MAP);
    }

    private void toggleSelection() {
        // If any tree is checked, all are unchecked; otherwise all are checked. For example, with
        // two of five checked, all five become unchecked.
        boolean select = true;
        if (getAdapter().getSelectedFeaturesCount() > 0) {
            select = false;
        }

        // Walks the adapter's current items and skips null ones.
        for (int i = 0; i < getAdapter().getCount(); i++) {
            Feature feature = getAdapter().getItem(i);
            if (feature == null) {
                continue;
            }

            feature.setExtraAttribute("isChecked", select);
        }


        getAdapter().notifyDataSetChanged();

        if (getAdapter() != null) {
            updateTopToolbarSelectedIcon(getAdapter().getSelectedFeaturesCount(), getAdapter().getCount());
        }

        updateMapItem();
    }

    /**
     * Returns quietly when the toolbar, its menu or the item is missing.
     */
    private void enableMenuItem(Toolbar tb, int res, boolean enable) {
        if (tb == null) {
            return;
        }
        if (tb.getMenu() == null) {
            return;
        }

        MenuItem item = tb.getMenu().findItem(res);
        if (item == null) {
            return;
        }

        item.setEnabled(enable);
    }

    private void updateBottomMenuButtons() {
        // With no tree checked the button is disabled. Otherwise the first checked tree with open
        // measures enables it: if trees A and B are checked and only B has one open measure, it is
        // enabled, and if neither has any it stays disabled.
        if (getAdapter().getSelectedFeaturesCount() == 0) {
            mFinishMeasuringToolbarItem.setEnabled(false);
            return;
        }

        TaskTreeListViewAdapter trlAdp = (TaskTreeListViewAdapter) getAdapter();
        ArrayList<Feature> features = trlAdp.getSelectedFeatures();
        for (int i = 0; i < features.size(); i++) {
            if (trlAdp.getNofOpenMeasures(features.get(i)) > 0) {
                mFinishMeasuringToolbarItem.setEnabled(getAdapter().getSelectedFeaturesCount() > 0 ? true : false);
                return;
            }
        }

        mFinishMeasuringToolbarItem.setEnabled(false);
    }

    @Override
    public void onTreeFilterDialogFinished(FilterDialogSelection selection) {
        // A change in type, either value or priority restarts the loader; any other change, such
        // as the sort order, is only handed to the adapter and re-rendered.
        if (filterHasChangedLoaderNeeded(selection)) {
            mFilterSelection = selection;
            getLoaderManager().restartLoader(-1, null, this);
        } else {
            mFilterSelection = selection;
            TaskTreeListViewAdapter adpt = (TaskTreeListViewAdapter) getAdapter();
            adpt.mSelection = mFilterSelection;
            adpt.updateView();
        }
    }

    private boolean filterHasChangedLoaderNeeded(FilterDialogSelection selection) {

        // Compares against the current selection, which must already hold non-null values. The
        // values are compared ignoring case, so changing "Oak" to "oak" does not restart the
        // loader.
        if (mFilterSelection.mFilterTypeIndex != selection.mFilterTypeIndex) {
            return true;
        }

        if (!mFilterSelection.mFilterValue1.equalsIgnoreCase(selection.mFilterValue1)) {
            return true;
        }

        if (!mFilterSelection.mFilterValue2.equalsIgnoreCase(selection.mFilterValue2)) {
            return true;
        }

        if (mFilterSelection.mMassnahmenPrio != selection.mMassnahmenPrio) {
            return true;
        }

        return false;

    }

}
