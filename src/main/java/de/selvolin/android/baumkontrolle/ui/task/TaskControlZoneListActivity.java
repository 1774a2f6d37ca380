/*
 * Lists the control zones of one task, whose id, number and levels come from the intent extras,
 * and offers search, select-all, a map of the selected zones' trees and a finish-measuring step.
 * loadData builds an SQL string, queries the spatial content provider on a worker thread, hands
 * the cursor to the adapter and then updates the UI on the main thread. Searches that arrive
 * during a load are queued under a lock, and only the newest one is loaded next. Check-box clicks
 * and the select-all toggle both lead to updateSelectionActions, which enables the finish and map
 * actions only while at least one zone is ticked. onActivityResult handles the finish and map
 * screens, either reloading the list or opening the chosen tree's detail view.
 */
package de.selvolin.android.baumkontrolle.ui.task;

import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;

import de.selvolin.android.Constants;
import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.task.TaskControlZoneAdapter;
import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.loader.task.TaskControlZonesLoader;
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

public class TaskControlZoneListActivity extends GenericToolbarActivity
        implements
        CommonListItemsBtnClickHandler,
        SearchView.OnQueryTextListener {

    /**
     * Bundle key read by onCreateLoader to add a "controlzone like" clause to the loader filter.
     */
    private final static String LOADER_BUNDLE_SEARCH_QUERY = "LOADER_BUNDLE_SEARCH_QUERY";

    /**
     * Request code for the finish-measuring screen, matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_DO_ABNAHME = 0;

    // set this if some data changed when called another activity for result
    public static boolean DATA_CHANGED_OUTSIDE = false;

    /**
     * The activity is started with startActivityForResult elsewhere in this class; this launcher
     * is not assigned here.
     */
    ActivityResultLauncher<Intent> mActivityResultLauncher;
    TaskControlZoneAdapter mTZAdapter;
    private String mTaskId = null;
    private String mTaskNumber = null;
    private String mLevels = null;

    /**
     * True while a worker from loadData is running. m_loading and m_searchList are read and
     * written only inside m_loadingLock.
     */
    private boolean m_loading = false;
    private final Object m_loadingLock = new Object();
    /**
     * Search strings waiting to be loaded. The worker takes index 0, and the completion step keeps
     * only the last entry.
     */
    ArrayList<String> m_searchList = new ArrayList<>();
    /**
     * Starts disabled and is enabled by updateBottomMenuButtons whenever one or more zones are
     * selected.
     */
    private MenuItem mFinishMeasuringToolbarItem = null;
    private View mMapToolbarItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout and list ids are assigned before super.onCreate, which runs the base
        // toolbar-activity setup.
        mLayoutRes = R.layout.activity_task_controlzones_toolbar;
        mListViewRes = R.id.task_controlzones_list_view;
        super.onCreate(savedInstanceState);
        // The flag is static and outlives earlier instances, so it is cleared here. Otherwise
        // onResume would do an extra reload.
        DATA_CHANGED_OUTSIDE = false;
        // -- Toolbar
        inflateTopToolbarMenu(R.layout.task_controlzone_toolbar_top);
        inflateBottomToolbarMenu(R.menu.task_toolbar_bottom_simple, true);

        // The activity is passed twice, once as context and once as the row button click handler,
        // so row clicks reach CommonListItemBtnClicked.
        mTZAdapter = new TaskControlZoneAdapter(this, this);
        getListView().setAdapter(mTZAdapter);
        // ----------------------------------------------------------------------
        // Read task id, task number and levels from the extras
        mTaskId = getIntent().getStringExtra("EXTRA_KEY_TASK_ID_STR");
        mTaskNumber = getIntent().getStringExtra("EXTRA_KEY_TASK_NUMBER_STR");
        // mLevels may be null or empty. loadData then compares the level with "is null" instead of
        // binding it as a parameter.
        mLevels = getIntent().getStringExtra("EXTRA_KEY_TASK_LEVEL_ID_STR");
        // ----------------------------------------------------------------------
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(mTaskNumber);
            actionBar.setSubtitle(
                    getResources().getString(R.string.task_control_zone_list_subtitle));
        }
        // get the measuring toolbar item from the bottom toolbar we need later to disable/enable
        // it
        mFinishMeasuringToolbarItem = getBottomToolbar().getMenu()
                .findItem(R.id.task_finish_measuring);
        // Nothing is selected before the first load, so both actions start disabled.
        mFinishMeasuringToolbarItem.setEnabled(false);
        mMapToolbarItem = getTopToolbar().findViewById(R.id.generic_toolbar_action_map);
        mMapToolbarItem.setEnabled(false);
        // The adapter is still empty here, so the selected count is 0 and the finish item stays
        // disabled.
        updateBottomMenuButtons();
        // ----------------------------------------------------------------------
        SearchView searchView = getTopToolbar().findViewById(R.id.generic_toolbar_action_search);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();
        // The first load is unfiltered. An empty search selects the SQL variant without a like
        // pattern.
        loadData("");
    }

    /**
     * Each call creates its own single-thread executor, so the queue and flag below are what keep
     * loads from overlapping. Trace: while "" is loading, typing "a", "ab", "abc" queues all three
     * and returns. When the load finishes, "abc" is taken, the queue is cleared and
     * loadData("abc") runs, so "a" and "ab" are never queried.
     */
    private void loadData(String search) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        synchronized(m_loadingLock) {
            // The search is queued before the busy check. A running load therefore sees it when it
            // finishes.
            m_searchList.add(search);
            if(m_loading) {
                return;
            }
            m_loading = true;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String searchStr;
                synchronized(m_loadingLock) {
                    // Normally the queue holds only the entry added just before this worker was
                    // started, because completion clears the rest.
                    searchStr = m_searchList.get(0);
                    m_searchList.remove(0);
                }

                // Doubles single quotes in the task id before it is formatted into the SQL string,
                // for example O'X becomes O''X.
                final String taskId = escapeSqlString(mTaskId);
                final String sql;
                // The resource format gets its arguments in this order: the level comparison, the
                // task id and, in the filtered variant, the like pattern. " = ? " is paired with
                // mLevels as the one selection argument below.
                if(TextUtils.isEmpty(searchStr)) {
                    if(TextUtils.isEmpty(mLevels)) {
                        sql = String.format(getString(R.string.get_measuresstate_from_level),
                                            " is null ",
                                            taskId);
                    } else {
                        sql = String.format(getString(R.string.get_measuresstate_from_level),
                                            " = ? ",
                                            taskId);
                    }
                } else {
                    if(TextUtils.isEmpty(mLevels)) {
                        sql = String.format(
                                getString(R.string.get_measuresstate_from_level_with_filter),
                                " is null ",
                                taskId,
                                ("%" + searchStr + "%"));
                    } else {
                        sql = String.format(
                                getString(R.string.get_measuresstate_from_level_with_filter),
                                " = ? ",
                                taskId,
                                ("%" + searchStr + "%"));
                    }
                }

                // The SQL is passed as the selection of a "$rawquery" path under the spatial
                // content URI.
                Uri uri = Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/$rawquery");
                try {
                    Cursor cursor = getContentResolver().query(uri, null, sql,
                            TextUtils.isEmpty(mLevels) ? null : new String[] { mLevels }, null);
                    if (cursor != null) {
                        // The adapter takes its data from the cursor on this worker thread before
                        // the cursor is closed. The list is told to redraw later, on the main
                        // thread.
                        mTZAdapter.setData(cursor, mTaskId);
                        cursor.close();
                    }
                } catch (Exception e) {
                    // On any failure the busy flag and the pending searches are reset, a toast is
                    // shown and the screen is closed from the main thread.
                    synchronized(m_loadingLock) {
                        m_loading = false;
                        m_searchList.clear();
                        handler.post(() -> {
                            Toast.makeText(TaskControlZoneListActivity.this,
                                           R.string.error_no_ba_data,
                                           Toast.LENGTH_LONG).show();
                            TaskControlZoneListActivity.this.finish();
                        });
                        return;
                    }
                }
                // Completion runs on the main thread. It either starts the newest pending search
                // or refreshes the UI.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String wantedStr = null;
                        synchronized(m_loadingLock) {
                            m_loading = false;
                            if(m_searchList.size() > 0) {
                                // only the latest pending search is of interest; loadData queues it again
                                wantedStr = m_searchList.get(m_searchList.size() - 1);
                                m_searchList.clear();
                            }
                        }

                        // When a newer search is pending, the UI refresh is skipped; the next
                        // load's completion does it instead.
                        if(wantedStr != null) {
                            loadData(wantedStr);
                            return;
                        }

                        // Notify adapter because of old data
                        mTZAdapter.notifyDataSetInvalidated();
                        // Hide progress bar
                        if(mWaitProgressBar != null) {
                            mWaitProgressBar.setVisibility(View.GONE);
                        }
                        // Update the select icon
                        if(mTZAdapter != null) {
                            updateTopToolbarSelectedIcon(mTZAdapter.getSelectedFeaturesCount(),
                                                         mTZAdapter.getItemsCount());
                        }
                    }
                });

            }
        });
    }

    /**
     * Doubles every single quote so the value can sit inside a quoted SQL literal. null is
     * returned unchanged.
     */
    private static String escapeSqlString(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen sets this static flag when it changes data. The list is then reloaded
        // unfiltered and the flag is cleared. Otherwise the rows are only redrawn from the
        // adapter's current data.
        if(DATA_CHANGED_OUTSIDE) {
            loadData("");
            DATA_CHANGED_OUTSIDE = false;
        } else {
            mTZAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onTopToolbarMenuItemClick(int menuItemId) {
        if(menuItemId == R.id.generic_toolbar_action_list_select) {
            toggleSelection();
            return true;
        }
        if(menuItemId == R.id.generic_toolbar_action_map) {
            showSelectedMapFeatures();
            return true;
        }
        return false;
    }

    /**
     * On a worker thread, loads the trees of all selected zones in the current project with
     * RecordState 0 and collects their ids. MapActivity is then opened on the main thread with
     * those ids. A tree picked on the map comes back through onActivityResult.
     */
    private void showSelectedMapFeatures() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ArrayList<String> treeIds = new ArrayList<>();
            ArrayList<String> areas = mTZAdapter.getSelectedFeatures();
            String filter = NLSearchSupport.createInFilter("LevelGuid",
                                                   areas) + " and " +
                            NLSearchSupport.Is("ProjectGuid",
                                               CommonDao.sProjectId) +
                            " AND RecordState = 0 ";

            TaskTreeListViewLoader loader = new TaskTreeListViewLoader(this, filter);
            // The loader is called synchronously here because this code already runs on the
            // executor thread.
            List<Feature> data = loader.loadInBackground();
            for(int z = 0; z < data.size(); z++) {
                Feature fet = data.get(z);
                treeIds.add(fet.getID());
            }

            handler.post(() -> {
                Intent mapIntent = new Intent(this, MapActivity.class);
                mapIntent.putStringArrayListExtra("EXTRA_TREE_GUIDS", treeIds);
                mapIntent.putExtra("EXTRA_TITLE", mTaskNumber);
                mapIntent.putExtra("EXTRA_MODE", 0);
                mapIntent.putExtra("EXTRA_ACTION_MODE", Konstanten.REQUEST_MAP_SHOW);
                startActivityForResult(mapIntent, Konstanten.REQUEST_CODE_DETAILVIEW_FROM_MAP);
            });

        });
    }

    @Override
    public boolean onBottomToolbarMenuItemClick(int menuItemId) {
        if(menuItemId == R.id.task_finish_measuring) {
            finishMeasuring();
            return true;
        }
        return false;
    }

    /**
     * Hands the selected zones, the task number and the task id to the finish screen. A RESULT_OK
     * from that screen triggers a reload in onActivityResult.
     */
    private void finishMeasuring() {
        ArrayList<String> controlZonesToFinish = mTZAdapter.getSelectedControlZones();
        // ------------------------------------------------------------------------------
        // Start finish measuring activity
        // ------------------------------------------------------------------------------
        Intent finisMeasuringIntent = new Intent(this, TaskFinishMeasuringActivity.class);
        finisMeasuringIntent.putExtra("EXTRA_KEY_TASK_FINISH_MEASURING_TITLE",
                                      getResources().getString(
                                              R.string.task_finish_measuring_title_norm));
        finisMeasuringIntent.putExtra(
                "EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TYPE_INT",
                0
                );
        finisMeasuringIntent.putExtra(
                "EXTRA_KEY_TASK_FINISH_MEASURING_DATA_ARRAYLIST_STR",
                controlZonesToFinish);
        finisMeasuringIntent.putExtra(
                "EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TASK_NUMBER_STR",
                mTaskNumber);
        finisMeasuringIntent.putExtra(
                "EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TASK_ID_INT",
                mTaskId);

        startActivityForResult(finisMeasuringIntent, REQUEST_CODE_DO_ABNAHME);
        overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The bottom buttons are refreshed after every return from the finish screen. The list is
        // reloaded only on RESULT_OK, through a post to the main looper.
        if(requestCode == REQUEST_CODE_DO_ABNAHME) {
            if(resultCode == RESULT_OK) {
                // Update UI - only if the measuring has been done
                GUISupport.toast(this, R.string.task_finish_measuring_saving_data_ok);
                Handler mainHandler = new Handler(getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        loadData("");
                    }
                };
                mainHandler.post(myRunnable);
            }
            updateBottomMenuButtons();
        } else if (requestCode == Konstanten.REQUEST_CODE_DETAILVIEW_FROM_MAP) {
            if(resultCode == RESULT_OK) {
                // The map returns the guid of the chosen tree. An empty or missing value opens
                // nothing.
                String uuid = data.getStringExtra("MAP_ACTIVITY_SELECTED_UID");
                if(!TextUtils.isEmpty(uuid)) {
                    showTreeByGuid(uuid);
                }
            }
        }
    }

    /**
     * Looks up the tree in V_TreeDetail by guid, ignoring case, and uses only the first match. If
     * there is no match it returns without any message. Before the detail view opens, the static
     * CommonDao.sProjectId is switched to that tree's project.
     */
    private void showTreeByGuid(String uuid) {
        Feature feature = null;
        ArrayList<Feature> features = new ArrayList<>();
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        String select = NLSearchSupport.Is("Guid", uuid) + " COLLATE NOCASE";
        FeatureIterator results = featureProvider.queryFeatures(this,
                                                                "V_TreeDetail",
                                                                TreeViewDao.TREE_ATTRS_FULL,
                                                                select,
                                                                null);
        if(results.hasNext()) {
            feature = results.next();
            features.add(feature);
        }
        results.close();
        if(feature == null) {
            return;
        }
        CommonDao.sProjectId = feature.getString("ProjectGuid");
        GeneralUtils.startDetailView(this, feature, Konstanten.REQUEST_CODE_DETAILVIEW_FROM_MAP);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Quotes are doubled before queuing, for example "O'Neil" becomes "O''Neil". loadData does
        // not escape the search text again.
        if(query.contains("'")) {
            query = query.replaceAll("[']", "''");
        }
        loadData(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke queues a load. The lock-guarded queue in loadData skips intermediate
        // texts while a load is running.
        if(newText.contains("'")) {
            newText = newText.replaceAll("[']", "''");
        }
        loadData(newText);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Opens the tree list for the tapped zone, passing the task, the zone's area id and name,
        // and the project title when the row has a header feature.
        Intent myIntent = new Intent(this, TaskTreeListActivity.class);
        myIntent.putExtra(
                "EXTRA_KEY_TASK_TREE_LIST_DATA_TASK_NUMBER_STR",
                mTaskNumber);
        myIntent.putExtra("EXTRA_KEY_TASK_TREE_LIST_DATA_TASK_ID_STR",
                          mTaskId);

        myIntent.putExtra(
                "EXTRA_KEY_TASK_TREE_LIST_DATA_CONTROL_ZONE_ID_STR",
                mTZAdapter.getItem(position).mAreaId);
        myIntent.putExtra(
                "EXTRA_KEY_TASK_TREE_LIST_DATA_CONTROL_ZONE_NAME_STR",
                mTZAdapter.getItem(position).getItemName());

        // extract project title via data-feature
        TaskControlZoneAdapter.TypedHeaderFeature fet = mTZAdapter.getHeaderFeature(position);
        if(fet != null) {
            myIntent.putExtra(
                    "EXTRA_KEY_TASK_TREE_LIST_DATA_PROJECT_NAME_STR",
                    fet.mHeaderTitle);
        }

        startActivity(myIntent);
        overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
    }

    /**
     * Builds the filter for TaskControlZonesLoader: the task id, plus a like clause when the
     * bundle carries a search query.
     */
    @Override
    public Loader<List<Feature>> onCreateLoader(int id, Bundle args) {
        super.onCreateLoader(id, args);
        String filter = NLSearchSupport.Is("auftragid", mTaskId);
        if(args != null && args.containsKey(TaskControlZoneListActivity.LOADER_BUNDLE_SEARCH_QUERY)) {
            filter = filter + " and " + "controlzone" + " like '%" +
                     args.getString(TaskControlZoneListActivity.LOADER_BUNDLE_SEARCH_QUERY) +
                     "%'";
        }
        return new TaskControlZonesLoader(this, filter);
    }

    /**
     * Intentionally empty: the list is filled by loadData, not by loader results.
     */
    @Override
    public void onLoadFinished(android.content.Loader<java.util.List<de.selvolin.android.feature.Feature>>loader, java.util.List<de.selvolin.android.feature.Feature>data) {
    }

    /**
     * Clears the adapter and makes the progress bar the list's empty view, so a spinner replaces
     * the "no data" view until new data arrives.
     */
    @Override
    public void onLoaderReset(android.content.Loader<java.util.List<de.selvolin.android.feature.Feature>>loader) {
        if(mWaitProgressBar != null) {
            mWaitProgressBar.setVisibility(View.VISIBLE);
        }
        if(mNoDataEmptyView != null) {
            mNoDataEmptyView.setVisibility(View.GONE);
        }
        if(getListView() != null) {
            getListView().setEmptyView(mWaitProgressBar);
        }
        mTZAdapter.setData(null, null);
    }

    @Override
    public void CommonListItemBtnClicked(int btnId, Feature feature) {
        updateSelectionActions();
    }

    /** The finish, select and map actions follow the zones ticked now. */
    private void updateSelectionActions() {
        updateBottomMenuButtons();
        if(mTZAdapter != null) {
            updateTopToolbarSelectedIcon(mTZAdapter.getSelectedFeaturesCount(),
                                         mTZAdapter.getItemsCount());
        }
        mMapToolbarItem.setEnabled(mTZAdapter.getSelectedFeaturesCount() > 0);
    }

    private void updateBottomMenuButtons() {
        mFinishMeasuringToolbarItem.setEnabled(mTZAdapter.getSelectedFeaturesCount() > 0);
    }

    /**
     * If nothing is selected, all rows are ticked; otherwise all are cleared. For example, 2 of 5
     * ticked gives 0 of 5, and 0 of 5 gives 5 of 5.
     */
    private void toggleSelection() {
        boolean select = false;
        if(mTZAdapter.getSelectedFeaturesCount() <= 0) {
            select = true;
        }

        for(int i = 0; i < mTZAdapter.getCount(); i++) {
            TaskControlZoneAdapter.TypedHeaderFeature feature = mTZAdapter.getItem(i);
            if(feature != null) {
                feature.mChecked = select;
            }
        }

        // The check states are changed directly on the items, so the adapter must be told before
        // the action states are recomputed.
        mTZAdapter.notifyDataSetChanged();
        updateSelectionActions();
    }

}
