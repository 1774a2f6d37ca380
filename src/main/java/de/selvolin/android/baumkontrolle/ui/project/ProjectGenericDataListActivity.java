/*
 * Shows a browsable list that holds either all projects or the area levels of the current project,
 * which is the shared static CommonDao.sProjectId. Each instance lists one level. onCreate reads
 * the mode and the parent area from intent extras, loads the level hierarchy into mAreaData and
 * starts loader -1. onCreateLoader builds that loader's filter from the project id, the parent
 * guid and any search text. Tapping an item opens a new instance one level deeper, or the tree
 * list at the deepest level. Toolbar actions edit, create and delete items, show them on the map
 * and find trees by badge code. They also set the inspection date and interval of every tree under
 * the selected levels through AsyncUpdateFeatureManager, whose finish listener reloads the list.
 */
package de.selvolin.android.baumkontrolle.ui.project;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.selvolin.android.Constants;
import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.project.ProjectAreaData;
import de.selvolin.android.baumkontrolle.adapter.project.ProjectGenericDataListAdapter;
import de.selvolin.android.baumkontrolle.adapter.project.ProjectListAdapter;
import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.baumkontrolle.dao.measure.MeasureDao;
import de.selvolin.android.baumkontrolle.dao.project.ProjectDao;
import de.selvolin.android.baumkontrolle.dao.project.ProjectLevelsDao;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.loader.project.ProjectLevelsLoader;
import de.selvolin.android.baumkontrolle.loader.project.ProjectListLoader;
import de.selvolin.android.baumkontrolle.ui.GenericToolbarActivity;
import de.selvolin.android.baumkontrolle.ui.OrientationChangeCaptureActivity;
import de.selvolin.android.baumkontrolle.ui.helper.AlertViewListItem;
import de.selvolin.android.baumkontrolle.ui.helper.AsyncUpdateFeatureManager;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.helper.TaskStackBuilderHelper;
import de.selvolin.android.baumkontrolle.ui.measure.MeasureActivity;
import de.selvolin.android.baumkontrolle.ui.task.TaskListActivity;
import de.selvolin.android.baumkontrolle.ui.tree.TreeListActivity;
import de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment;
import de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment;
import de.selvolin.android.baumkontrolle.ui.widget.PickerItem;
import de.selvolin.android.baumkontrolle.util.MapSelectionHelper;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.feature.provider.QueryData;
import de.selvolin.android.map.MapActivity;
import de.selvolin.android.map.ShapeConverterOnline;
import de.selvolin.android.ui.GUISupport;

import org.apache.commons.lang.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives the list item button clicks, the search view's text events and the results of the date
 * picker and number picker dialogs; all list loads go through the inherited loader callbacks with
 * loader id -1.
 */
public class ProjectGenericDataListActivity extends GenericToolbarActivity implements
    CommonListItemsBtnClickHandler, SearchView.OnQueryTextListener, DatePickerDialogFragment.DatePickerDialogListener,
    NumberPickerDialogFragment.NumberPickerDialogListener {

    /**
     * Mode values read from EXTRA_KEY_PROJECT_DATA_TYPE; any value other than PROJECT and
     * PROJECT_LEVEL sends onCreate to its default branch, which finishes the activity.
     */
    public static final int     PROJECT_DATA_TYPE_ILLEGAL           = -1;
    public static final int     PROJECT_DATA_TYPE_PROJECT           = 0;
    public static final int     PROJECT_DATA_TYPE_PROJECT_LEVEL     = 1;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the returning screens apart
     * by these and by the map and scanner codes.
     */
    public static final int     REQUEST_CODE_DO_CREATE_MEASURE      = 1;
    public static final int     REQUEST_CODE_EDIT_CREATE            = 0;

    /**
     * Bundle key for the escaped search text handed to restartLoader and read back in
     * onCreateLoader.
     */
    private static final String LOADER_BUNDLE_SEARCH_QUERY          = "LOADER_BUNDLE_SEARCH_QUERY";
    public static final String  EXTRA_KEY_PROJECT_LEVELSETTINGS_GUID    = "EXTRA_KEY_PROJECT_LEVELSETTINGS_GUID";
    public static final String  EXTRA_KEY_PROJECT_AREA_DATA_GUID        = "EXTRA_KEY_PROJECT_AREA_DATA_GUID";
    public static final String  EXTRA_KEY_PROJECT_DATA_TITLE            = "EXTRA_KEY_PROJECT_DATA_TITLE";
    public static final String  EXTRA_KEY_PROJECT_DATA_TYPE             = "EXTRA_KEY_PROJECT_DATA_TYPE";
    /**
     * Any non-null string under this key makes onCreate clear the current project id before the
     * mode is read.
     */
    public static final String  EXTRA_KEY_PROJECT_RESET_PROJECT_ID = "EXTRA_KEY_PROJECT_RESET_PROJECT_ID";
    private static final String LOG_TAG                             = ProjectGenericDataListActivity.class.getSimpleName();
    private static final String TAG                                 = ProjectGenericDataListActivity.class.getSimpleName();
    /**
     * Fragment tag for the inspection interval number picker.
     */
    public static final String  CONTROL_INTERVAL_PICKER_FRAGMENT    = "CONTROL_INTERVAL_PICKER_FRAGMENT";

    /**
     * Guid of the parent item whose children are listed; onCreate overwrites the initial value
     * with the intent extra, which is null when absent, as on the top level of a project.
     */
    private String mAreaDataGuid = "";
    /**
     * Level settings guid of the parent item; the listed items sit one level deeper, which is why
     * code below asks mAreaData for the next deeper area.
     */
    private String mAreaSettingsGuid = "";
    /**
     * Holds the mode; filters, tables, adapters and toolbar choices all branch on it.
     */
    private int    mDataType     = PROJECT_DATA_TYPE_ILLEGAL;
    /**
     * Holds the most recent batch updater; each bulk action replaces it with a new one and its own
     * finish listener.
     */
    AsyncUpdateFeatureManager mDBUpdater;
    private View mMapTopToolbarItem = null;
    /**
     * Level hierarchy, loaded once in onCreate before any lookup by getNextDeeperArea, getAreaData
     * or isDeepestLevel.
     */
    private final ProjectAreaData mAreaData = new ProjectAreaData();
    /**
     * Set on each load in onCreateLoader; onItemClick treats null as plain browsing and a value as
     * a search result list that can mix levels.
     */
    String mSearchText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        System.gc();
        Intent intent = getIntent();
        // Only the presence of the extra matters, not its value.
        if (intent.getStringExtra(EXTRA_KEY_PROJECT_RESET_PROJECT_ID) != null){
            CommonDao.sProjectId = null;
        }
		// ID der Kontroll einheit die ausgewählt wurde, da wird dann die
        // kontrollbereiche angezeigt
        mAreaDataGuid = intent.getStringExtra(EXTRA_KEY_PROJECT_AREA_DATA_GUID);
        mAreaSettingsGuid = intent.getStringExtra(EXTRA_KEY_PROJECT_LEVELSETTINGS_GUID);
        if (CommonDao.sProjectId == null){
            mDataType = PROJECT_DATA_TYPE_PROJECT;
        } else {
            mDataType = PROJECT_DATA_TYPE_PROJECT_LEVEL;
        }
        // The extra decides the mode; without it mDataType ends as PROJECT_DATA_TYPE_ILLEGAL and
        // the switch below finishes the activity.
        mDataType = intent.getIntExtra(EXTRA_KEY_PROJECT_DATA_TYPE, PROJECT_DATA_TYPE_ILLEGAL);
        Log.e(TAG, "Generic area id: " + mAreaDataGuid + " level: " + mAreaSettingsGuid);

        String subtitle = "";
        String title = intent.getStringExtra(EXTRA_KEY_PROJECT_DATA_TITLE);
        if (title == null) {
            title = "";
        }
        // The top toolbar must be inflated before the findViewById lookups on it below.
        inflateTopToolbarMenu(R.layout.generic_toolbar_top);
        // mAreaData must be filled before the switch, because the level branch asks it for the
        // subtitle.
        getLevelSettingsData();
        SearchView searchView = (SearchView) getTopToolbar().findViewById(R.id.generic_toolbar_action_search);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        // Clearing focus keeps the expanded search field from taking the keyboard when the screen
        // opens.
        searchView.clearFocus();

        mMapTopToolbarItem = getTopToolbar().findViewById(R.id.generic_toolbar_action_map);
        View taskListIcon = getTopToolbar().findViewById(R.id.generic_toolbar_action_tasklist);

        switch (mDataType) {
            case PROJECT_DATA_TYPE_PROJECT:
                if (taskListIcon != null){
                    taskListIcon.setVisibility(View.GONE);
                }
                // Project list: the task list icon is hidden, the full bottom menu is used and its
                // first item starts disabled.
                setAdapter(new ProjectListAdapter(this, this));
                title = this.getResources().getString(R.string.project_generic_datalist_activity_title_project);
                inflateBottomToolbarMenu(R.menu.generic_toolbar_bottom_menu, true);
                mBottomToolbar.getMenu().getItem(0).setEnabled(false);
                break;

            case PROJECT_DATA_TYPE_PROJECT_LEVEL:
                setAdapter(new ProjectGenericDataListAdapter(this, this));
                // A null level guid means the list shows the top level of the project, so a fixed
                // title string is used instead of a level name.
                if (mAreaSettingsGuid != null) {
                    ProjectAreaData.AreaData ad = mAreaData.getNextDeeperArea(mAreaSettingsGuid);
                    if (ad == null){ // we are on the last level, so for the title we must take the current level.
                        ad = mAreaData.getAreaData(mAreaSettingsGuid);
                    }
                    // The subtitle names the level of the listed children, for example parent
                    // level B in a hierarchy A > B > C gives the title of C.
                    subtitle = ad.getAreaTitle(this);
                } else {
                    subtitle = getString(R.string.project_generic_datalist_activity_title_city_d1);
                }
                inflateBottomToolbarMenu(R.menu.generic_toolbar_bottom_menu_simple, true);
                break;

            default:
                finish();
                return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Empty strings leave the action bar title or subtitle as the theme set them.
            if (!title.isEmpty()){actionBar.setTitle(title);}
            if (!subtitle.isEmpty()){actionBar.setSubtitle(subtitle);}
        }
        // First load runs without arguments and so without a search filter; every later reload
        // restarts the same id -1.
        getLoaderManager().initLoader(-1, null, this);
    }
    /**
     * Deletes the tree stored under the temporary-tree preference key, if a V_TreeDetail row with
     * that id exists, then drops the key. Runs on a worker thread when a project is picked in
     * onItemClick.
     */
    private void cleanTempData() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPref.contains("de.selvolin.android.baumkontrolle.ui.tree.CURRENT_TEMPORARY_TREE_ID_IN_USE_TOKEN")) {
            String[] attrs = {"ProjectGuid"};
            String treeid = sharedPref.getString("de.selvolin.android.baumkontrolle.ui.tree.CURRENT_TEMPORARY_TREE_ID_IN_USE_TOKEN", null);
            // Only ProjectGuid is fetched; the feature is needed for deleteFeature, not for its
            // values.
            Feature f = GeneralUtils.getSimpleFeatureFromTableWithID(this, "V_TreeDetail", treeid, attrs);
            LocalFeatureProvider featureProvider = new LocalFeatureProvider();
            if (f != null) {
                featureProvider.deleteFeature(this, f);
            }
        }
        // The key is removed even when no tree was found, so a stale id is not looked up again on
        // the next project switch.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("de.selvolin.android.baumkontrolle.ui.tree.CURRENT_TEMPORARY_TREE_ID_IN_USE_TOKEN");
        editor.apply();
    }


    @Override
    protected void onResume() {
        super.onResume();
        updateBottomToolbarButtonStates();
        updateTopToolbarButtonStates();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With the control-start preference on, the list is reloaded from the database; otherwise
        // only the rows are redrawn from the cached features.
        if (sharedPreferences.getBoolean(getString(R.string.project_settings_control_start_active), false)) {
            getLoaderManager().restartLoader(-1, null, this);
        } else {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Adds the three tree-related actions (interval, measures, badge functions) to the overflow
     * list, only in level mode at the deepest level; enableMenuItem later toggles these entries by
     * id.
     */
    @Override
    public void createBottomToolbarMoreOptions() {
        if (mDataType == PROJECT_DATA_TYPE_PROJECT_LEVEL && isDeepestLevel()) {
            mBottomMenuMoreOptionItems = new ArrayList<>();
            mBottomMenuMoreOptionItems.add(new AlertViewListItem(getResources().getString(R.string.generic_toolbar_action_set_control_interval_title), R.drawable.ic_action_interval, R.id.generic_toolbar_action_set_control_interval));
            mBottomMenuMoreOptionItems.add(new AlertViewListItem(getResources().getString(R.string.generic_toolbar_action_actions), R.drawable.ic_action_measure, R.id.assign_action));
            mBottomMenuMoreOptionItems.add(new AlertViewListItem(getResources().getString(R.string.generic_toolbar_action_badge_functions), R.drawable.ic_action_isitag, R.id.badge_function));
        }
    }

    /**
     * True only when a project is set and the level below the parent level is the deepest one.
     * Example with levels A > B > C: a parent on B lists C items, next deeper of B is C, and C is
     * deepest, so the result is true.
     */
    boolean isDeepestLevel() {
        if (CommonDao.sProjectId == null){
            return false;
        }
        // mAreaSettingsGuid is the level of the parent item; the listed items are one level deeper.
        ProjectAreaData.AreaData ad = mAreaData.getNextDeeperArea(mAreaSettingsGuid);
        return ad != null && mAreaData.isDeepestLevel(ad.m_guid);
    }

    /**
     * Works as a select-all toggle: with 2 of 5 rows checked, all 5 become unchecked; with none
     * checked, all 5 become checked. It writes the same isChecked flag that onLoadFinished sets.
     */
    private void toggleSelection() {
        boolean select;
        if(getAdapter().getSelectedFeaturesCount() > 0) {
            select = false;
        } else {
            select = true;
        }
        for (int i = 0; i < getAdapter().getCount(); i++) {
            Feature feature = getAdapter().getItem(i);
            if (feature != null) {
                feature.setExtraAttribute("isChecked", select);
            }
        }
        // The redraw shows the new check marks, and the top toolbar refresh updates the selection
        // icon and the map item.
        getAdapter().notifyDataSetChanged();
        updateTopToolbarButtonStates();
    }

    @Override
    public boolean onTopToolbarMenuItemClick(int itemId) {

        switch (itemId) {
            case R.id.generic_toolbar_action_bar_code_search:
                showBadgeCodeDialog();
                return true;
            case R.id.generic_toolbar_action_map:
                // The map item is enabled only with at least one checked row (see updateMapItem),
                // so the first selected feature exists here; its id marks the row to highlight on
                // return.
                String featureID = getAdapter().getSelectedFeatures().get(0).getID();
                prepareClickedItemColoring(featureID, getAdapter());
                saveCurrentListState();
                // The progress overlay shows and touch input is blocked while showMap prepares the
                // id list, which in project mode loads all levels of the selected projects.
                mWaitProgressBar.setVisibility(View.VISIBLE);
                findViewById(R.id.activity_generic_toolbar_progressbarbg).setVisibility(View.VISIBLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                // showMap runs on a single worker thread; only the overlay reset is posted back to
                // the main looper, since views may only be changed there.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Handler handler = new Handler(Looper.getMainLooper());

                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        showMap();
                        handler.post(() -> {
                            mWaitProgressBar.setVisibility(View.GONE);
                            findViewById(R.id.activity_generic_toolbar_progressbarbg).setVisibility(View.GONE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        });
                    }
                });
                return true;
            case R.id.generic_toolbar_action_list_select:
                toggleSelection();
                return true;
            case R.id.generic_toolbar_action_tasklist:
                // The task list is scoped to the parent area of this screen, not to the selected
                // rows.
                Intent intent = new Intent(this, TaskListActivity.class);
                intent.putExtra("EXTRA_KEY_TASK_LEVEL_ID_STR", mAreaDataGuid);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
                return true;
            case R.id.badge_function:
                startIsiTag();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onBottomToolbarMenuItemClick(int itemId) {

        // The base class handles its own shared items first; the switch below still runs for every
        // id.
        super.onBottomToolbarMenuItemClick(itemId);

        switch (itemId) {
            case R.id.generic_toolbar_action_edit:
                // Edit is only enabled with exactly one checked row, so index 0 is the item to
                // edit; its id and the list position are saved so the same row can be restored
                // after the reload.
                String featureID = getAdapter().getSelectedFeatures().get(0).getID();
                prepareClickedItemColoring(featureID + "", getAdapter());
                saveCurrentListState();
                editFeature();
                return true;
            case R.id.generic_toolbar_action_add:
                addNewFeature();
                return true;
            case R.id.generic_toolbar_action_bar_code_search:
                showBadgeCodeDialog();
                return true;
            case R.id.generic_toolbar_action_delete:
                // Goes through the confirmation path; confirmed deletes end in the deleteEntries
                // override below.
                deleteEntriesWithConfirmation(getAdapter().getSelectedFeatures());
                return true;
            case R.id.generic_toolbar_action_set_control_interval:
                // The picked value comes back in onNumberPickerDialogFinished along with the ids
                // of the selected levels.
                showInspectionIntervalNumberPickerDialog(getAdapter().getSelectedFeatures());
                return true;

            case R.id.assign_action:
                // Same save-and-highlight steps as for edit, so the list can return to this row
                // after the measure screen closes.
                featureID = getAdapter().getSelectedFeatures().get(0).getID();
                prepareClickedItemColoring(featureID + "", getAdapter());
                saveCurrentListState();
                assignMeasure();
                return true;
            case R.id.generic_toolbar_action_set_control_date:
                featureID = getAdapter().getSelectedFeatures().get(0).getID();
                prepareClickedItemColoring(featureID + "", getAdapter());
                saveCurrentListState();
                // The date dialog gets the selected features and the attribute name;
                // onDialogDateSet below takes a date plus an id array and applies it to the trees
                // of those levels.
                GeneralUtils.showFeatureDateDialog(getAdapter().getSelectedFeatures(), getSupportFragmentManager(), "InspectionDate", getResources().getString(R.string.common_datepicker_title_set_control_date));
                return true;
            case R.id.badge_function:
                startIsiTag();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void deleteEntriesWithConfirmation(ArrayList<Feature> features) {
        boolean skipDelete = false;
        if (! skipDelete){
            super.deleteEntriesWithConfirmation(features);
        } else {
            showNoDeletePossibleAlert();
        }
    }

    /**
     * Opens the measure screen for every tree under the selected levels, combined as a tree group;
     * with nothing selected, createTreeList returns null and nothing opens.
     */
    private void assignMeasure(){
        Intent intent = new Intent(this, MeasureActivity.class);
        ArrayList<String> trees = createTreeList();
        if (trees == null) return;
        intent.putStringArrayListExtra("EXTRA_KEY_MEASURE_TREE_IDS_ARRAY", trees);
        intent.putExtra("EXTRA_KEY_MEASURE_COMBINE_TREE_AND_GROUP", true);
        startActivityForResult(intent, REQUEST_CODE_DO_CREATE_MEASURE);
        overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
    }

    /**
     * Returns null for an empty selection, so callers can tell that from a selection whose levels
     * hold no trees, which yields an empty list. Otherwise the list holds the guid of each
     * V_TreeDetail row whose LevelGuid is one of the selected ids.
     */
    private ArrayList<String> createTreeList() {
        ArrayList<String> res = new ArrayList<>();
        ArrayList<Feature> selectedFeatures = getAdapter().getSelectedFeatures();
        if (selectedFeatures == null || selectedFeatures.size() == 0) return null;
        String attributesArray[] = { "Guid" };
        // createInFilter supplies the IN part after the column name, built from the selected
        // features.
        String filter = "LevelGuid" + NLSearchSupport.createInFilter(selectedFeatures);
        QueryData requestParams;
        FeatureIterator results;
        LocalFeatureProvider featureProvider;
        requestParams = new QueryData();
        requestParams.setModuleKey(1046);
        requestParams.setStructureKey(1046);
        requestParams.setTable("V_TreeDetail");
        requestParams.setAttributes(attributesArray);
        requestParams.setFilter(filter);
        featureProvider = new LocalFeatureProvider();
        results = featureProvider.queryFeatures(this, requestParams);
        while (results.hasNext()) {
            Feature feature = results.next();
            // Null features from the iterator are skipped rather than added as null ids.
            if (feature == null) continue;
            res.add(feature.getID());
        }
        return res;
    }

    /**
     * Acts only with exactly one checked row; the tag screen gets that item's id, this screen's
     * title from the starting intent and the item's Name as subtitle.
     */
    private void startIsiTag() {
        ArrayList<Feature> selectedFeatures = getAdapter().getSelectedFeatures();
        if (selectedFeatures.size() != 1) return;
        Feature feature = selectedFeatures.get(0);
        Intent intent = new Intent(this, ProjectGenericIsITagActivity.class);
        intent.putExtra("EXTRA_KEY_PROJECT_AREA_DATA_ID_INT", feature.getID());
        intent.putExtra("EXTRA_KEY_ISITAG_DATA_TITLE_STR", getIntent().getStringExtra(EXTRA_KEY_PROJECT_DATA_TITLE));
        intent.putExtra("EXTRA_KEY_ISITAG_DATA_SUB_TITLE_STR", feature.getString("Name"));
        startActivity(intent);
        overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
    }

    /**
     * Sets the inspection date for every tree under the given level ids, moved on by each tree's
     * interval when it has one. Calendar months here are zero-based as delivered by the date
     * picker, and the time of day is the current time, because only the date fields are set.
     */
    private void setControlDateEntries(String[] idArray, final int year, final int monthOfYear, final int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(year, monthOfYear, dayOfMonth);
        final Date controlDate = c.getTime();
        // The list position is saved before the update so the finish listener can restore it after
        // the reload.
        saveCurrentListState();
        String attributesArray[] = { "Guid", "LastChange", "LevelGuid",
                                     "Inspector", "InspectionDate", "InspectionCycleGuid" };
        // The ids are level guids, so the filter picks trees by LevelGuid, not by their own Guid.
        String filter = "LevelGuid" + NLSearchSupport.createInFilter(idArray);
        QueryData requestParams;
        FeatureIterator results;
        LocalFeatureProvider featureProvider;
        requestParams = new QueryData();
        requestParams.setModuleKey(1046);
        requestParams.setStructureKey(1046);
        requestParams.setTable("V_TreeDetail");
        requestParams.setAttributes(attributesArray);
        requestParams.setFilter(filter);
        featureProvider = new LocalFeatureProvider();
        results = featureProvider.queryFeatures(this, requestParams);
        mDBUpdater = new AsyncUpdateFeatureManager(this);
        // On finish, successful or not, the list reloads and then returns to the saved position.
        mDBUpdater.delegate = new AsyncUpdateFeatureManager.AsyncUpdateFeatureManagerFinishedListener() {
            @Override
            public void AsyncUpdateFeatureManagerFinished(boolean success) {
                getLoaderManager().restartLoader(-1, null, ProjectGenericDataListActivity.this);
                loadCurrentListState();
            }
        };
        while (results.hasNext()) {
            Feature feature = results.next();
            // Each tree becomes one queued update on D_InventoryItem; the local feature is changed
            // too, so its in-memory copy matches what is written.
            AsyncUpdateFeatureManager.UpdateQueryFeatureData qud = mDBUpdater.createDataInstance(feature, "D_InventoryItem");
            // The chosen date is written first and stays when the tree has no interval.
            feature.setAttribute("InspectionDate", controlDate);
            qud.addData("InspectionDate", controlDate);
            // InspectionCycleGuid is read as a month count (stored as text by the interval picker);
            // an empty or missing value means no interval
            String cycle = feature.getString("InspectionCycleGuid");
            Integer interval = StringUtils.isNotEmpty(cycle) && StringUtils.isNumeric(cycle) ? Integer.valueOf(cycle) : null;
            // With an interval the stored date becomes the next due date: a cycle of "6" gives the
            // chosen date plus 6 months, while an empty or non-numeric cycle leaves the chosen
            // date itself.
            if (interval != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(controlDate);
                cal.add(Calendar.MONTH, (int) interval);
                feature.setAttribute("InspectionDate", cal.getTime());
                qud.addData("InspectionDate", cal.getTime());
            }
            // The current user is recorded as inspector on every updated tree.
            qud.addData("Inspector", GeneralUtils.getCurrentuser(this));
            // Limits each update to the row with the feature's own id.
            qud.addDefaultIdWhere();
        }
        // All updates queued in the loop run in one batch; the listener above fires when they end.
        mDBUpdater.execute();
    }

    /**
     * Deletes the confirmed items except those that still have active child levels. The features
     * are first re-read from the database, items with children are counted and reported in one
     * warning, and the rest are queued as deletes in D_Project or D_Level. An empty or null list
     * returns before any work is done.
     */
    @Override
    protected void deleteEntries(ArrayList<Feature> features) {

        if (features == null || features.size() == 0) return;

        // set delegate
        mDBUpdater = new AsyncUpdateFeatureManager(this);
        // Shows an error toast on failure; in both cases the list is reloaded so it matches the
        // database.
        mDBUpdater.delegate = new AsyncUpdateFeatureManager.AsyncUpdateFeatureManagerFinishedListener() {
            @Override
            public void AsyncUpdateFeatureManagerFinished(boolean success) {
                if (!success) {
                    Toast.makeText(
                            ProjectGenericDataListActivity.this,
                            ProjectGenericDataListActivity.this.getResources()
                                    .getString(R.string.common_dialog_delete_enty_error), Toast.LENGTH_SHORT).show();
                }
                getLoaderManager().restartLoader(-1, null, ProjectGenericDataListActivity.this);
            }
        };

        ArrayList<Feature> featuresToDelete = new ArrayList<>();

        String messageString;
        int entryDependencyCount = 0;

        // The fresh copies come from getFeaturesFromView, so the dependency check and the delete
        // use the current database rows.
        for (Feature tmpFeature : getFeaturesFromView(features)) {
            if (numberOfDependencies(tmpFeature) > 0) {
                entryDependencyCount++;
                continue;
            }// end if
            featuresToDelete.add(tmpFeature);
        }// end for

        // Example: 3 items with children give the plural text formatted with 3; a single item
        // gives the singular text as it stands.
        if (entryDependencyCount > 0) {
            // only the plural text gets the count as format argument
            messageString =
                    getResources().getQuantityString(R.plurals.common_dialog_dependency_delete_error,
                                                    entryDependencyCount);
            if (entryDependencyCount > 1) {
                messageString = String.format(messageString, entryDependencyCount);
            }// end if
            GUISupport.showDialog(this, R.string.common_dialog_title_warning, messageString);
        }// end if

        // delete all remaining entries
        for (Feature tmpFeature : featuresToDelete) {
            // The 2 passed to createDataInstance is kept as given for deletes.
            AsyncUpdateFeatureManager.UpdateQueryFeatureData qud =
                    mDBUpdater.createDataInstance(tmpFeature,
                            mDataType == PROJECT_DATA_TYPE_PROJECT ? "D_Project" : "D_Level", 2);
            // Each remaining item is deleted by a where clause on its own id, in the project or
            // level table that matches the mode.
            qud.addDefaultIdWhere();
        }// end for

        // start the thread
        mDBUpdater.execute();
    }

    /**
     * Reloads the given features by Guid from the table for the current mode, with that mode's
     * attribute set. An empty input returns an empty list without a query, and an unknown mode
     * returns null.
     */
    private ArrayList<Feature> getFeaturesFromView(ArrayList<Feature> features) {

        ArrayList<Feature> result = new ArrayList<Feature>();
        List<String> lFids = new ArrayList<String>();
        for (Feature f : features) {
            lFids.add(f.getID());
        }

        if (lFids.size() == 0)
            return result;

        String filter;
        // One id uses a plain equality filter; two or more ids are joined by joinGuids into a
        // single IN (...) clause.
        if (lFids.size() == 1) {
            filter = NLSearchSupport.Is("Guid", lFids.get(0));
        } else {
            filter = "Guid IN (" + NLSearchSupport.joinGuids(",", lFids) + ")";
        }

        String table, cols[];

        switch (mDataType) {
        case PROJECT_DATA_TYPE_PROJECT:
            table = "D_Project";
            cols = ProjectDao.PROJECT_ATTRS;
            break;

        case PROJECT_DATA_TYPE_PROJECT_LEVEL:
            table = "V_ProjectLevels";
            cols = ProjectLevelsDao.PROJECT_LEVELS_ATTRS;
            break;

        default:
            return null;
        }// end switch

        QueryData queryData = new QueryData();
        queryData.setFilter(filter);
        queryData.setTable(table);
        queryData.setAttributes(cols);
        LocalFeatureProvider lfp = new LocalFeatureProvider();
        FeatureIterator fi = lfp.queryFeatures(this, queryData);
        while (fi.hasNext()) {
            Feature f = fi.next();
            result.add(f);
        }// end while

        return result;
    }// end getFeaturesFromView

    /**
     * Counts active child levels, meaning rows with this item as ParentGuid (as fk_project for a
     * project) and RecordState 0.
     */
    private long numberOfDependencies(Feature feature) {
        LocalFeatureProvider fprovider = new LocalFeatureProvider();
        // In project mode every active level of the project counts, while in level mode only
        // direct children count.
        String filter = NLSearchSupport.Is(mDataType == PROJECT_DATA_TYPE_PROJECT ? "fk_project" : "ParentGuid", feature.getID());
        filter += " and " + NLSearchSupport.Is("RecordState", 0);
        // Only V_ProjectLevels is counted, so trees under a level do not block its deletion here.
        return fprovider.count(this, "V_ProjectLevels", filter);
    }

    /**
     * Creates a new item under the current parent. The data id is the parent guid, null on a top
     * level, and the level settings guid is the next deeper level, so the new item lands on the
     * same level as its siblings. It is omitted when mAreaData has no deeper level.
     */
    private void addNewFeature() {

        Intent intent = new Intent(this, ProjectGenericDataEditCreateActivity.class);
        intent.putExtra("EXTRA_KEY_OPERATION", ProjectGenericDataEditCreateActivity.PROJECT_LEVEL_OPERATION_CREATE);
        intent.putExtra("EXTRA_KEY_DATA_ID", mAreaDataGuid);
        intent.putExtra("EXTRA_KEY_PROJECT_LEVEL_DATA_TYPE", mDataType);
        ProjectAreaData.AreaData ad = mAreaData.getNextDeeperArea(mAreaSettingsGuid);
        if (ad != null){
            intent.putExtra(EXTRA_KEY_PROJECT_LEVELSETTINGS_GUID, ad.m_guid);
        }
        // On return onActivityResult shows a toast, and after a save it also reloads the list.
        startActivityForResult(intent, REQUEST_CODE_EDIT_CREATE);
        overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
    }

    /**
     * Opens the editor for the single checked item; zero or several checked items only show a
     * toast.
     */
    private void editFeature() {

        Intent intent = new Intent(this, ProjectGenericDataEditCreateActivity.class);
        ArrayList<Feature> selectedFeatures = getAdapter().getSelectedFeatures();
        if (selectedFeatures.size() == 0) {
            Toast.makeText(this, "Kein Element gewählt -> bug", Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectedFeatures.size() != 1) {
            Toast.makeText(this, "Nur ein Element editierbar -> bug", Toast.LENGTH_SHORT).show();
            return;
        }
        intent.putExtra("EXTRA_KEY_OPERATION",
                        ProjectGenericDataEditCreateActivity.PROJECT_LEVEL_OPERATION_EDIT);
        intent.putExtra("EXTRA_KEY_DATA_ID", selectedFeatures.get(0).getID());
        intent.putExtra("EXTRA_KEY_PROJECT_LEVEL_DATA_TYPE", mDataType);
        // Unlike create, edit passes the item's own LevelSettingsGuid, since the item already has
        // its level.
        intent.putExtra(EXTRA_KEY_PROJECT_LEVELSETTINGS_GUID, selectedFeatures.get(0).getString("LevelSettingsGuid"));
        startActivityForResult(intent, REQUEST_CODE_EDIT_CREATE);
        overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // showMap uses this request code; the map returns the guid of the tree the user picked.
        if (requestCode == Konstanten.REQUEST_CODE_DETAILVIEW_FROM_MAP) {
            if (resultCode == Activity.RESULT_OK) {
                // The map returns the picked tree's guid under MAP_ACTIVITY_SELECTED_UID;
                // showTreeByGuid finds it in any project.
                String uuid = data.getStringExtra("MAP_ACTIVITY_SELECTED_UID");
                if (!TextUtils.isEmpty(uuid)) {
                    showTreeByGuid(uuid);
                }
            }
        } else if (requestCode == REQUEST_CODE_EDIT_CREATE) {
            // A save reloads the list; a cancel only shows a toast and refreshes the bottom
            // toolbar, because the data did not change.
            if (resultCode == RESULT_OK) {
                GUISupport.toast(this, R.string.project_data_edit_create_saved);
                getLoaderManager().restartLoader(-1, null, this);
            } else if (resultCode == RESULT_CANCELED) {
                GUISupport.toast(this, R.string.project_data_edit_create_canceled);
                updateBottomToolbarButtonStates();
            }
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // An empty scan result reopens the manual badge code dialog, so the user can type the
            // code instead.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (!TextUtils.isEmpty(scanResult.getContents())) {
                showTreeByBadgeCode(scanResult.getContents());
            } else {
                showBadgeCodeDialog();
            }
        } else if (requestCode == Konstanten.REQUEST_MAP_SELECT_TREES) {
            // Results of a map tree selection are passed on to MapSelectionHelper to show the
            // single selected tree.
            MapSelectionHelper.startMapFromActivityAsSingleSelect(this, resultCode, data);
        }
    }

    /**
     * Builds the picker from two parallel resource arrays. The values array must have at least as
     * many entries as the titles array, and each entry must parse as an integer, or the loop
     * throws. The ids of the given level features go into the arguments and come back with the
     * chosen value.
     */
    private void showInspectionIntervalNumberPickerDialog(ArrayList<Feature> features) {
        NumberPickerDialogFragment dateDialog = new NumberPickerDialogFragment();
        dateDialog.mClearOnZero = true;
        // The picker always starts at 0 instead of reading the current cycle of the selected
        // levels.
        int curval = 0;
        String intervallTitles[] = getResources().getStringArray(R.array.project_dialog_control_intervall_titles);
        String intervallValues[] = getResources().getStringArray(R.array.project_dialog_control_intervall_values);
        ArrayList<PickerItem> al = new ArrayList<>();
        for (int i = 0; i < intervallTitles.length; i++) {
            al.add(new PickerItem(Integer.parseInt(intervallValues[i]), intervallTitles[i]));
        }
        String idArray[] = new String[features.size()];
        int i = 0;
        for (Feature feature : features) {
            idArray[i++] = feature.getID();
        }
        Bundle bundle = new Bundle();
        // Argument keys are prefixed with the fragment's class path and must match what
        // NumberPickerDialogFragment reads.
        bundle.putStringArray("de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.feature_id_array", idArray);
        bundle.putParcelableArrayList("de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.pickerlistarray", al);
        bundle.putInt("de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.feature_current_value", curval);
        bundle.putString("de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.title", getResources().getString(R.string.project_generic_datalist_activity_numberpicker_title));
        bundle.putString("de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.title2", getResources().getString(R.string.project_generic_datalist_activity_numberpicker_title2));
        dateDialog.setArguments(bundle);
        dateDialog.show(getSupportFragmentManager(), CONTROL_INTERVAL_PICKER_FRAGMENT);
    }

    /**
     * Asks for a badge code, either typed or scanned. The keyboard is alphanumeric or numeric
     * depending on the GeneralUtils setting, the positive button searches the typed text as is,
     * and the neutral button starts the barcode scanner, whose result returns in onActivityResult.
     */
    private void showBadgeCodeDialog() {
        Resources res = getResources();
        if (res != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(res.getString(R.string.project_generic_datalist_activity_badgecode_dialog_title));
            final EditText et = new EditText(this);
            if (GeneralUtils.useAlphaNumTastaturForPlakettencode(this)){
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            } else {
                et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            builder.setView(et);
            builder.setPositiveButton(res.getString(R.string.project_generic_datalist_activity_badgecode_dialog_positive_button),
                                      new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int which) {
                                              ProjectGenericDataListActivity.this.showTreeByBadgeCode(et.getText().toString());
                                              dialog.cancel();
                                          }
                                      });
            builder.setNeutralButton(R.string.common_dialog_start_badge_scan,
                                     new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog, int which) {
                                             ProjectGenericDataListActivity.this.startBadgeScan();
                                         }
                                     });
            builder.setNegativeButton(res.getString(R.string.project_generic_datalist_activity_badgecode_dialog_negative_button),
                                      new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int which) {
                                              dialog.cancel();
                                          }
                                      });
            builder.show();
        }
    }

    /**
     * Builds the list query for the current mode. mSearchText is reset on every load and set only
     * when the args carry a search, so it always reflects the newest load.
     */
    @Override
    public Loader<List<Feature>> onCreateLoader(int id, Bundle args) {
        super.onCreateLoader(id, args);
        // Level mode starts from all levels of the current project; project mode replaces this
        // filter below.
        String filter = NLSearchSupport.Is("fk_project", CommonDao.sProjectId);
        mSearchText = null;
        switch (mDataType) {
        case PROJECT_DATA_TYPE_PROJECT:
            // With no search the project filter is null, which lists all projects. Typed text "ab"
            // gives Name like '%ab%', with single quotes already doubled by the query listeners.
            filter = null;
            if (args != null && args.containsKey(LOADER_BUNDLE_SEARCH_QUERY)) {
                mSearchText = args.getString(LOADER_BUNDLE_SEARCH_QUERY);
                filter = "Name like '%" + args.getString(LOADER_BUNDLE_SEARCH_QUERY) + "%'";
            }
            // In project mode an empty search text is not null, so it still turns on search mode.
            if (mSearchText != null) {
                getAdapter().setSearchMode(true);
                getAdapter().setAreaData(mAreaData);
            }
            return new ProjectListLoader(this, filter);

        case PROJECT_DATA_TYPE_PROJECT_LEVEL:
            // An empty search falls back to browsing; a non-empty one searches Name across the
            // whole project, so hits can come from any level.
            if (args != null && args.containsKey(LOADER_BUNDLE_SEARCH_QUERY) &&
                !TextUtils.isEmpty(args.getString(LOADER_BUNDLE_SEARCH_QUERY))) {
                mSearchText = args.getString(LOADER_BUNDLE_SEARCH_QUERY);
                filter += " and Name like '%" + args.getString(LOADER_BUNDLE_SEARCH_QUERY) + "%'";
            } else {
                // Browsing lists only the direct children of the parent guid from the intent.
                filter += " and " + NLSearchSupport.Is("ParentGuid", mAreaDataGuid);
            }
            Log.d(TAG, "Generic area filter: " + filter);
            // In search mode the adapter also gets the level hierarchy, since the hits can belong
            // to different levels.
            if (!TextUtils.isEmpty(mSearchText)){
                getAdapter().setSearchMode(true);
                getAdapter().setAreaData(mAreaData);
            } else {
                getAdapter().setSearchMode(false);
            }
            return new ProjectLevelsLoader(this, filter);
        default:
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<List<Feature>> loader, List<Feature> data) {
        // A single result is checked before the base class binds it, so the toolbar refresh below
        // already enables the one-item actions.
        if (data != null && data.size() == 1) {
            data.get(0).setExtraAttribute("isChecked", true);
        }
        super.onLoadFinished(loader, data);
        updateBottomToolbarButtonStates();
        updateTopToolbarButtonStates();
        // The saved list position is restored only once the list view exists.
        if (getListView() != null){
            loadCurrentListState();
        }
    }

    /**
     * Opens the next level for the tapped item: a new instance of this screen in level mode, or
     * the tree list when the item is on the deepest level. A tap on a project also makes it the
     * current project and reloads the caches for it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Feature f = getAdapter().getItem(position);
        prepareClickedItemColoring(f.getID(), getAdapter());
        Intent intent = new Intent(this, ProjectGenericDataListActivity.class);
        // From the project list no parent guid is passed, so the next screen lists the project's
        // top-level items.
        if (mDataType == PROJECT_DATA_TYPE_PROJECT_LEVEL) {
            intent.putExtra(EXTRA_KEY_PROJECT_AREA_DATA_GUID, getAdapter().getItem(position).getID());
        }

        intent.putExtra(EXTRA_KEY_PROJECT_DATA_TYPE, PROJECT_DATA_TYPE_PROJECT_LEVEL);
        if (mSearchText == null) {
            String title;
            // Browsing: all listed items share the parent's level, so the next screen's level is
            // the one below the parent's.
            if (getAdapter().getItem(position).getAttribute("LevelSettingsGuid") != null) {
                ProjectAreaData.AreaData ad = mAreaData.getNextDeeperArea(mAreaSettingsGuid);
                if (ad != null)
                    intent.putExtra(EXTRA_KEY_PROJECT_LEVELSETTINGS_GUID, ad.m_guid);
            }
            // The title becomes a breadcrumb, for example item X on a screen titled Y gives "X <
            // Y"; project titles get no suffix.
            title = getAdapter().getTitle(getAdapter().getItem(position));
            title += (mDataType == PROJECT_DATA_TYPE_PROJECT_LEVEL ? " < "+getSupportActionBar().getTitle().toString() : "");
            intent.putExtra(EXTRA_KEY_PROJECT_DATA_TITLE, title);

            // The level of the first listed item stands for the whole list here.
            if (mAreaData.isDeepestLevel(getAdapter().getItem(0).getString("LevelSettingsGuid"))) {
                // The intent is replaced, so the extras set so far are dropped; the tree list gets
                // the zone id, its name, a breadcrumb title and the current title as district.
                intent = new Intent(this, TreeListActivity.class);
                intent.putExtra("EXTRA_KEY_CONTROL_ZONE", getAdapter().getItem(position).getID());
                intent.putExtra("EXTRA_KEY_CONTROL_ZONE_NAME_STR", getAdapter().getItem(position).getString("Name"));
                intent.putExtra("EXTRA_KEY_CONTROL_ZONE_TITLE", getAdapter().getItem(position).getString("Name") + " < " + getSupportActionBar().getTitle().toString());
                if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                    intent.putExtra("EXTRA_KEY_DISTRICT_STR", getSupportActionBar().getTitle().toString());
                }
            }
        } else {
            // Search results can mix levels, so each hit's own LevelSettingsGuid decides both the
            // next screen's level and whether it is the deepest.
            String lsguid = null;
            String title;
            if (getAdapter().getItem(position).getAttribute("LevelSettingsGuid") != null) {
                lsguid = getAdapter().getItem(position).getAttribute("LevelSettingsGuid").toString();
                // as when browsing: the next screen gets the level of the item it lists the children of
                intent.putExtra(EXTRA_KEY_PROJECT_LEVELSETTINGS_GUID, lsguid);
            }
            title = getAdapter().getTitle(getAdapter().getItem(position));
            title += (mDataType == PROJECT_DATA_TYPE_PROJECT_LEVEL ? " < "+getSupportActionBar().getTitle().toString() : "");
            intent.putExtra(EXTRA_KEY_PROJECT_DATA_TITLE, title);

            // A null lsguid is passed as it is when the hit has no level settings.
            if (mAreaData.isDeepestLevel(lsguid)){
                intent = new Intent(this, TreeListActivity.class);
                intent.putExtra("EXTRA_KEY_CONTROL_ZONE", getAdapter().getItem(position).getID());
                intent.putExtra("EXTRA_KEY_CONTROL_ZONE_NAME_STR", getAdapter().getItem(position).getString("Name"));
                intent.putExtra("EXTRA_KEY_CONTROL_ZONE_TITLE", getAdapter().getItem(position).getString("Name") + " < " + getSupportActionBar().getTitle().toString());
                if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                    intent.putExtra("EXTRA_KEY_DISTRICT_STR", getSupportActionBar().getTitle().toString());
                }
            }
        }
        // The project id is set before startActivity so the next screen's loader filters by the
        // picked project.
        if (mDataType == PROJECT_DATA_TYPE_PROJECT) {
            CommonDao.sProjectId = getAdapter().getItem(position).getID();
            ShapeConverterOnline.getInstance(getApplicationContext()).loadProjectShapeFiles();

            // Clearing the temporary tree and refilling the lookup caches run on a worker thread,
            // so the next screen opens without waiting; exceptions are only logged.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    cleanTempData();
                    MeasureDao.resetCacheListe();
                    TreeViewDao.resetCachedLists();
                    TreeViewDao.getTreeTypes(this);
                    TreeViewDao.getTreeAltersklasseTypes(this);
                    TreeViewDao.getTreeDamagerTypes(this);
                    TreeViewDao.getTreeDamagerLocations(this);
                    TreeViewDao.getTreeDamagerImpacts(this);
                    TreeViewDao.getTreeDamagerDirections(this);
                    TreeViewDao.getTreeLebenserwartungTypes(this);
                    TreeViewDao.getTreeVerdichtungsGradTypes(this);
                    TreeViewDao.getTreeVersiegelungsGradTypes(this);
                    TreeViewDao.getIntervallTypes(this);
                    MeasureDao.getMeasureTypeList(this, null);
                    MeasureDao.getMeasurePriorityList(this);
                    MeasureDao.getMeasureWorkers(this);
                    MeasureDao.getMeasureExecutorArray(this);
                    GeneralUtils.getPictureSaveFolder(this, true, false);
                } catch (Exception ex) {
                    Log.d(TAG, String.valueOf(ex.getLocalizedMessage()));
                }
            });

        }
        startActivity(intent);
        overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
    }

    /**
     * The checkbox refreshes both toolbars for the new selection count. The right button shows an
     * info dialog, whose text is built on a worker thread because loadProjectInfo may query the
     * database.
     */
    @Override
    public void CommonListItemBtnClicked(int buttonId, final Feature feature) {
        switch (buttonId) {
        case R.id.project_generic_list_item_checkbox_button:
            updateBottomToolbarButtonStates();
            updateTopToolbarButtonStates();
            break;
        case R.id.project_generic_list_item_right_button:
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            Feature f = feature;
            executor.execute(() -> {
                SpannableStringBuilder message = loadProjectInfo(f);
                    // Dieser Teil muss im Main-Thread laufen:
                    handler.post(() -> {
                        // The dialog is created on the main thread through the handler, with the
                        // item's title from the adapter.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setTitle(getAdapter().getTitle(feature));
                        alertDialog.setMessage(message);
                        AlertDialog alert = alertDialog.create();
                        alert.show();
                    });
            });
            break;
        default:
            break;
        }
    }

    /**
     * Appends one bold headline with its value below it, followed by a blank line. Null values are
     * skipped and values are trimmed. CreatedDate is converted from "yyyy-MM-dd HH:mm:ss" to the
     * app's date format, and a date that fails to parse drops the whole entry. Elevation gets the
     * short meter suffix.
     */
    private void appendInfo(Cursor cursor, SpannableStringBuilder builder, String attr, String headline) {
        String data;
        if (cursor.getString(cursor.getColumnIndex(attr)) == null) return;
        data = cursor.getString(cursor.getColumnIndex(attr)).trim();
        if (attr.equals("CreatedDate")) {
            try {
                SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat output = new SimpleDateFormat(getString(R.string.date_format));
                Date d = input.parse(data);
                data = output.format(d);
            } catch (Exception e) {
                return;
            }
        }
        // headline in bold
        SpannableString txtSpannable = new SpannableString(headline);
        StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        txtSpannable.setSpan(boldSpan, 0, headline.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(txtSpannable).append(System.getProperty("line.separator")).append(data);
        if (attr.equals("Elevation")) {
            builder.append(getString(R.string.meter_short));
        }
        builder.append(System.getProperty("line.separator")).append(System.getProperty("line.separator"));
    }

    /**
     * For a project, runs the raw SQL from the db_project_query resource through the spatial
     * content provider. The id goes in twice and only the first row is read, and a null cursor
     * returns null. For a level the text comes from the adapter.
     */
    private SpannableStringBuilder loadProjectInfo(Feature f) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (mDataType == PROJECT_DATA_TYPE_PROJECT) {
            String sql = String.format(getString(R.string.db_project_query), f.getID(), f.getID());
            Uri uri = Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/$rawquery");
            Cursor cursor = getContentResolver().query(uri, null, sql, null, null);
            if (cursor == null)
                return null;
            if (cursor.moveToFirst()) {
                appendInfo(cursor, builder, "CreatedDate", getString(R.string.info_project_created));
                appendInfo(cursor, builder, "treecount", getString(R.string.info_project_noftrees));
                appendInfo(cursor, builder, "Description", getString(R.string.info_project_description));
                appendInfo(cursor, builder, "Comments", getString(R.string.info_project_comments));
                appendInfo(cursor, builder, "County", getString(R.string.info_project_county));
                appendInfo(cursor, builder, "Elevation", getString(R.string.info_project_elevation));
            }
            cursor.close();
        } else {
            builder.append(getAdapter().getInformation(f));
        }
        return builder;
    }

    /**
     * Updates the selection icon from checked versus total count and the map item's state, and
     * hides the search view on the project list.
     */
    private void updateTopToolbarButtonStates() {

        if (getAdapter() != null) updateTopToolbarSelectedIcon(getAdapter().getSelectedFeaturesCount(), getAdapter().getCount());

        updateMapItem();

        if (mDataType == PROJECT_DATA_TYPE_PROJECT){
            View v = getTopToolbar().findViewById(R.id.generic_toolbar_action_bar_code_search);
            v = getTopToolbar().findViewById(R.id.generic_toolbar_action_search);
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Enables the map action only when at least one row is checked; a layout without the map item
     * is skipped.
     */
    private void updateMapItem() {
        if (mMapTopToolbarItem == null) {
            return;
        }
        int checked = 0;
        if (getAdapter() != null) {
            checked = getAdapter().getSelectedFeaturesCount();
        }
        mMapTopToolbarItem.setEnabled(checked > 0);
    }

    /**
     * Disables every action first, then enables by checked count. Exactly 1 adds edit and badge
     * functions. Any count above 0 adds delete, more options, date, interval and measures. At the
     * deepest level the tree actions also need at least one active tree under the selection.
     * Example: 2 checked levels without trees enable delete but not date, interval or measures.
     */
    private void updateBottomToolbarButtonStates() {

        int checked = 0;
        if (getAdapter() != null) checked = getAdapter().getSelectedFeaturesCount();
        enableMenuItem(getBottomToolbar(), R.id.generic_toolbar_action_more_options, false);
        enableMenuItem(getBottomToolbar(), R.id.generic_toolbar_action_delete, false);
        enableMenuItem(getBottomToolbar(), R.id.generic_toolbar_action_edit, false);
        enableMenuItem(getBottomToolbar(), R.id.generic_toolbar_action_set_control_date, false);
        enableMenuItem(getBottomToolbar(), R.id.generic_toolbar_action_set_control_interval, false);
        enableMenuItem(getBottomToolbar(), R.id.assign_action, false);
        enableMenuItem(getBottomToolbar(), R.id.badge_function, false);
        // Above the deepest level the tree actions are not gated by a tree count.
        boolean enableTreeFunctions = true;
        if (isDeepestLevel()) {
            enableTreeFunctions = getNofSelectedContainingTrees(getAdapter().getSelectedFeatures()) > 0;
        }
        if (checked == 1) {
            enableMenuItem(getBottomToolbar(), R.id.generic_toolbar_action_edit, true);
            enableMenuItem(getBottomToolbar(), R.id.badge_function, enableTreeFunctions);
        }
        if (checked > 0) {
            enableMenuItem(getBottomToolbar(), R.id.generic_toolbar_action_delete, true);
            enableMenuItem(getBottomToolbar(), R.id.generic_toolbar_action_more_options, true);
            enableMenuItem(getBottomToolbar(), R.id.generic_toolbar_action_set_control_date, enableTreeFunctions);
            enableMenuItem(getBottomToolbar(), R.id.generic_toolbar_action_set_control_interval, enableTreeFunctions);
            enableMenuItem(getBottomToolbar(), R.id.assign_action, enableTreeFunctions);
        }
    }

    /**
     * Counts active trees (RecordState 0) under the selected levels; an empty selection returns 0
     * without a query.
     */
    private long getNofSelectedContainingTrees(ArrayList<Feature> selectedFeatures) {
        if (selectedFeatures.isEmpty()) return 0;
        return new LocalFeatureProvider().count(this, "V_TreeDetail", "LevelGuid"
                + NLSearchSupport.createInFilter(selectedFeatures) + " and " + NLSearchSupport.Is("RecordState", 0));
    }

    /**
     * Toggles the same id both in the overflow entry list and in the toolbar menu; either may be
     * missing, and each is skipped independently.
     */
    private void enableMenuItem(Toolbar tb, int res, boolean enable) {
        AlertViewListItem alertViewListItem = findBottomMoreOptionsItemById(res);
        if (alertViewListItem != null) alertViewListItem.setEnabled(enable);
        if (tb == null)
            return;
        if (tb.getMenu() == null)
            return;
        MenuItem item = tb.getMenu().findItem(res);
        if (item == null)
            return;
        item.setEnabled(enable);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Single quotes are doubled so the text fits inside the quoted LIKE literal in
        // onCreateLoader, for example O'Neil becomes O''Neil.
        String s = (query.contains("'") ? query.replaceAll("[']", "''") : query);
        Bundle bundle = new Bundle();
        bundle.putString(LOADER_BUNDLE_SEARCH_QUERY, s);
        getLoaderManager().restartLoader(-1, bundle, this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke restarts the loader; clearing the field sends an empty string, which
        // returns level mode to browsing.
        String s = (newText.contains("'") ? newText.replaceAll("[']", "''") : newText);
        Bundle bundle = new Bundle();
        bundle.putString(LOADER_BUNDLE_SEARCH_QUERY, s);
        getLoaderManager().restartLoader(-1, bundle, this);
        return true;
    }

    /**
     * Starts the ZXing scanner with its own capture activity; the code comes back in
     * onActivityResult under IntentIntegrator.REQUEST_CODE.
     */
    private void startBadgeScan() {
        IntentIntegrator scanIntent = new IntentIntegrator(this);
        scanIntent.setPrompt(getResources().getString(R.string.badge_scan_prompt));
        scanIntent.setCaptureActivity(OrientationChangeCaptureActivity.class);
        scanIntent.initiateScan();
    }

    private void showTreeByUUid(String uuid) {
        ArrayList<Feature> features = new ArrayList<>();
        FeatureIterator results;
        LocalFeatureProvider featureProvider;
        String select;

        // Looks up the guid only within the current project, compared without regard to case.
        select = NLSearchSupport.Is("ProjectGuid", CommonDao.sProjectId) + " and " + NLSearchSupport.Is(
                "Guid", uuid) + " COLLATE NOCASE";
        featureProvider = new LocalFeatureProvider();
        results = featureProvider.queryFeatures(this, "V_TreeDetail", TreeViewDao.TREE_ATTRS_FULL, select, null);
        while (results.hasNext()) {
            Feature feature = results.next();
            features.add(feature);
        }
        results.close();

        if (features.size() == 1) {
            showTreeActivityWithTaskStack(features.get(0));
        } else if (features.size() == 1) {
            Toast.makeText(this, "Element nicht gefunden", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds a tree by guid in any project, compared without regard to case, and uses the first
     * match. It makes that tree's project current before opening it, and does nothing when no tree
     * matches.
     */
    private void showTreeByGuid(String uuid) {
        Feature feature;
        ArrayList<Feature> features = new ArrayList<>();
        FeatureIterator results;
        LocalFeatureProvider featureProvider;
        String select;

        select = NLSearchSupport.Is("Guid", uuid) + " COLLATE NOCASE";
        featureProvider = new LocalFeatureProvider();
        results = featureProvider.queryFeatures(this, "V_TreeDetail", TreeViewDao.TREE_ATTRS_FULL, select, null);
        feature = null;
        if (results.hasNext()) {
            feature = results.next();
            features.add(feature);
        }
        results.close();

        if (feature == null) {
            return;
        }
        CommonDao.sProjectId = feature.getString("ProjectGuid");
        ShapeConverterOnline.getInstance(getApplicationContext()).loadProjectShapeFiles();

        showTreeActivityWithTaskStack(features.get(0));
    }

    private void showTreeByBadgeCode(String badgeCode) {

        ArrayList<Feature> features = new ArrayList<Feature>();
        FeatureIterator results;
        LocalFeatureProvider featureProvider;
        String select;
        // On the project list the search covers the checked projects, or all listed projects when
        // none are checked; on a level list it covers the current project only. The tag match
        // ignores case.
        if (mDataType == PROJECT_DATA_TYPE_PROJECT) {
            ArrayList<Feature> sels = getAdapter().getSelectedFeatures();
            if (sels.size() > 0) {
                select = NLSearchSupport.IsIn("ProjectGuid", sels) + " and " + NLSearchSupport.Is("Tag", badgeCode) + " COLLATE NOCASE";
            } else {
                select = NLSearchSupport.IsIn("ProjectGuid", getAdapter().getAllFeatures()) + " and " + NLSearchSupport.Is("Tag", badgeCode) + " COLLATE NOCASE";
            }
        } else {
            select = NLSearchSupport.Is("ProjectGuid", CommonDao.sProjectId) + " and " + NLSearchSupport.Is("Tag", badgeCode) + " COLLATE NOCASE";
        }
        featureProvider = new LocalFeatureProvider();
        results = featureProvider.queryFeatures(this, "V_TreeDetail", TreeViewDao.TREE_ATTRS_FULL, select, null);
        while (results.hasNext()) {
            Feature feature = results.next();
            features.add(feature);
        }
        results.close();

        // No match shows a toast, one match opens the tree, and several matches open a chooser
        // listing each tree's level name and tree type.
        if (features.size() == 0) {
            Toast.makeText(this, "Plakettencode '" + badgeCode + "' nicht gefunden", Toast.LENGTH_SHORT).show();
        } else if (features.size() == 1) {
            showTreeActivityWithTaskStack(features.get(0));
        } else {
            android.app.AlertDialog.Builder builderSingle = new android.app.AlertDialog.Builder(
                    this);
            builderSingle.setTitle("Baum auswählen");
            // Each add runs a level lookup for its row, on the calling thread.
            final BadgeResultAdapter providerAdapter = new BadgeResultAdapter(this,
                                                                              android.R.layout.simple_list_item_2);
            for (int i = 0; i < features.size(); i++) {
                providerAdapter.add(features.get(i), this);
            }

            builderSingle.setNegativeButton(getString(R.string.common_dialog_cancel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

            builderSingle.setAdapter(providerAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen row's feature is opened the same way as a single match.
                    ProjectGenericDataListActivity.this.showTreeActivityWithTaskStack(providerAdapter.getItem(which).feature);
                }
            });
            builderSingle.show();
        }
    }

    /**
     * Makes the tree's project current and loads its shapes before TaskStackBuilderHelper builds
     * the back stack to the tree screen.
     */
    private void showTreeActivityWithTaskStack(Feature feature) {
        CommonDao.sProjectId = feature.getString("ProjectGuid");
        ShapeConverterOnline.getInstance(getApplicationContext()).loadProjectShapeFiles();
        TaskStackBuilderHelper taskStackBuilderHelper = new TaskStackBuilderHelper();
        taskStackBuilderHelper.createTreeTaskStackBuilder(this, feature);
    }

    /**
     * One chooser row: name holds the tree's level name, treename the tree type name, and feature
     * the tree that is opened on selection.
     */
    public static class BadgeResult {
        public String  name;
        public String  treename;
        public Feature feature;
    }

    /**
     * Two-line list adapter for the badge chooser; the context must be an Activity, because
     * getView casts it to get the inflater.
     */
    public static class BadgeResultAdapter extends ArrayAdapter<BadgeResult> {

        int     layoutResourceId;
        Context context;

        public BadgeResultAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
        }

        public void add(Feature feature, Context ctx) {
            BadgeResult newData = new BadgeResult();
            // The labels are computed when the row is added, so getView only copies text.
            newData.name = getKontrollbereichFromTreeFeature(feature, ctx);
            newData.treename = TreeViewDao.getTreeTypeName(ctx, feature, false);
            // A missing tree type name becomes an empty string, so the second line is blank rather
            // than null.
            if (newData.treename == null)
                newData.treename = "";
            newData.feature = feature;
            super.add(newData);
        }

        /**
         * Returns the Name of the first level whose Guid equals the tree's LevelGuid, or an empty
         * string when no level matches.
         */
        String getKontrollbereichFromTreeFeature(Feature feature, Context ctx) {
            FeatureIterator results;
            LocalFeatureProvider featureProvider;
            featureProvider = new LocalFeatureProvider();
            results = featureProvider.queryFeatures(ctx, "V_ProjectLevels", ProjectLevelsDao.PROJECT_LEVELS_ATTRS,
                    NLSearchSupport.Is("Guid", feature.getAttribute("LevelGuid")), null);
            while (results.hasNext()) {
                Feature feature1 = results.next();
                if (feature1 != null) {
                    return GeneralUtils.getSecureFeatureValueString(feature1, "Name");
                }
            }
            results.close();
            return "";
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View item = convertView;

            // Recycled rows are reused; only new rows are inflated from the layout given to the
            // constructor.
            if (item == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                item = inflater.inflate(layoutResourceId, parent, false);
            }
            BadgeResult data = getItem(position);

            TextView tv1 = item.findViewById(android.R.id.text1);
            // Rows without the standard text views are left as they are.
            if (tv1 != null)
                tv1.setText(data.name);
            TextView tv2 = item.findViewById(android.R.id.text2);
            if (tv2 != null)
                tv2.setText(data.treename);
            return item;
        }
    }

    @Override
    public void onDialogDateSet(DatePickerDialogFragment picker, final int year, final int monthOfYear,
                                final int dayOfMonth, String[] idArray) {
        // When the control-start preference is on, the list reloads right away as well as after
        // the updater finishes.
        setControlDateEntries(idArray, year, monthOfYear, dayOfMonth);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPreferences.getBoolean(getString(R.string.project_settings_control_start_active), false)) {
            getLoaderManager().restartLoader(-1, null, this);
        }
    }

    /**
     * Sets the inspection interval in months on every tree under the given levels. A value above 0
     * is stored, while 0 or less stores NULL. Each tree's existing inspection date then moves
     * forward by the same number of months: 12 turns date D into D plus 12 months, and 0 leaves it
     * unchanged.
     */
    @Override
    public void onNumberPickerDialogFinished(final int value, String[] idArray, boolean clear) {
        String attributesArray[] = { "Guid", "LastChange", "LevelGuid",
                                     "InspectionDate", "InspectionCycleGuid" };
        String filter = "LevelGuid" + NLSearchSupport.createInFilter(idArray);
        QueryData requestParams;
        FeatureIterator results;
        LocalFeatureProvider featureProvider;
        requestParams = new QueryData();
        requestParams.setModuleKey(1046);
        requestParams.setStructureKey(1046);
        requestParams.setTable("V_TreeDetail");
        requestParams.setAttributes(attributesArray);
        requestParams.setFilter(filter);
        featureProvider = new LocalFeatureProvider();
        results = featureProvider.queryFeatures(this, requestParams);
        mDBUpdater = new AsyncUpdateFeatureManager(this);
        // Reloads only on failure; on success the in-memory changes made in the loop are relied
        // on.
        mDBUpdater.delegate = new AsyncUpdateFeatureManager.AsyncUpdateFeatureManagerFinishedListener() {
            @Override
            public void AsyncUpdateFeatureManagerFinished(boolean success) {
                if (!success) {
                    getLoaderManager().restartLoader(-1, null, ProjectGenericDataListActivity.this);
                }
            }
        };
        while (results.hasNext()) {
            Feature feature = results.next();
            AsyncUpdateFeatureManager.UpdateQueryFeatureData qud = mDBUpdater.createDataInstance(feature, "D_InventoryItem");
            if (value > 0) {
                feature.setAttribute("InspectionCycleGuid", value);
                qud.addData("InspectionCycleGuid", value);
            } else {
                feature.setAttribute("InspectionCycleGuid", null);
                qud.addNULL("InspectionCycleGuid");
            }
            Date controlDate;
            try {
                // A null InspectionDate passes the cast and leaves the tree's date untouched
                // below.
                controlDate = (Date) feature.getAttribute("InspectionDate");
            } catch (Exception e) {
                // Nur um diese dumme exception zu fangen, obwohl das eigentlich date sein messte, kommt bei UNTERSCHIEDLICHEN ENTITIEN/CLASSEN hier dann doch string raus
                controlDate = GeneralUtils.convertToDate((String) feature.getAttribute("InspectionDate"));
            }
            if (controlDate != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(controlDate);
                cal.add(Calendar.MONTH, value);
                feature.setAttribute("InspectionDate", cal.getTime());
                qud.addData("InspectionDate", cal.getTime());
            }
            qud.addDefaultIdWhere();
            // The adapter's cached feature with the same id gets the same cycle value, so the list
            // shows it before the database write ends.
            Feature lfeature = getAdapter().getFeature(feature.getID());
            if (lfeature != null) {
                if (value > 0) {
                    lfeature.setAttribute("InspectionCycleGuid", value);
                } else {
                    lfeature.setAttribute("InspectionCycleGuid", null);
                }
            }
        }
        // Redraws from the changed cache first; the database batch runs afterwards.
        getAdapter().notifyDataSetChanged();
        mDBUpdater.execute();
    }

    /**
     * Runs on the worker thread started by the map action and starts the map for the selection. On
     * the project list the levels of all checked projects are loaded synchronously; otherwise the
     * checked levels are used. Their ids go to the map with the selected names as title, and the
     * picked tree comes back in onActivityResult.
     */
    private void showMap() {

        if (mDataType == PROJECT_DATA_TYPE_ILLEGAL)
            return;

        ArrayList<Feature> selectedfeatures;

        if (mDataType == PROJECT_DATA_TYPE_PROJECT){
            String filter = NLSearchSupport.IsIn("fk_project", getAdapter().getSelectedFeatures());
            ProjectLevelsLoader loader = new ProjectLevelsLoader(this, filter);
            List<Feature> features = loader.loadInBackground();
            selectedfeatures = new ArrayList<>(features);
        } else {
            selectedfeatures = getAdapter().getSelectedFeatures();
        }

        ArrayList<String> treeids = new ArrayList<>();
        for (int i = 0; i < selectedfeatures.size(); i++) {
            treeids.add(selectedfeatures.get(i).getID());
        }

        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra("EXTRA_PROJECT_MODE", 1);
        intent.putExtra("EXTRA_ACTION_MODE", Konstanten.REQUEST_MAP_SHOW);
        intent.putStringArrayListExtra("EXTRA_TREE_GUIDS", treeids);
        intent.putExtra("EXTRA_TITLE", createIntentTitleFromSelection());
        startActivityForResult(intent, Konstanten.REQUEST_CODE_DETAILVIEW_FROM_MAP);
    }

    /**
     * Joins the Name of each selected feature with ", ", so A and B give "A, B"; a missing Name is
     * appended as the text null.
     */
    private String createIntentTitleFromSelection() {
        StringBuilder result = new StringBuilder();
        ArrayList<Feature> list = getAdapter().getSelectedFeatures();
        for (int i = 0; i < list.size(); i++) {
            result.append(list.get(i).getAttribute("Name"));
            if (i < list.size() - 1) result.append(", ");
        }
        return result.toString();
    }

    private void showNoDeletePossibleAlert() {
        Resources res = getResources();
        if (res != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            };

            // The message is formatted with the current level's value from mAreaData; OK only
            // closes the dialog.
            builder.setTitle("warnung")
                    .setMessage(String.format(
                            res.getString(R.string.project_generic_datalist_no_delete),
                            mAreaData.getValue(mAreaSettingsGuid))
                    )
                    .setPositiveButton(res.getString(R.string.common_dialog_ok), dialogClickListener)
                    .show();
        }
    }




    /**
     * Fills mAreaData with the level hierarchy; onCreate calls it before any level lookup.
     */
    private void getLevelSettingsData(){
        mAreaData.load(this);
    }



}
