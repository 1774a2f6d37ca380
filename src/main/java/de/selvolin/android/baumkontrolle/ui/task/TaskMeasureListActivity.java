/*
 * Shows the measures recorded for one tree within a task as a checkable list, and lets the user
 * add, edit, delete, finish or reopen them. The tree and task ids arrive as intent extras.
 * onCreateLoader combines them with the current FilterDialogSelection into a
 * TaskMeasureListLoader, and onLoadFinished hands the result to TaskMeasureListAdapter. The
 * checked rows in that adapter decide which bottom toolbar actions are enabled. Filter, sort,
 * search and data changes made here go back through restartLoader with loader id -1, so the list
 * is rebuilt from storage rather than patched. Results from MeasureActivity and
 * TaskFinishMeasuringActivity return through onActivityResult, and static DATA_CHANGED_OUTSIDE
 * flags tell this list and the tree and control zone lists to reload when they resume.
 */
package de.selvolin.android.baumkontrolle.ui.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.task.TaskMeasureListAdapter;
import de.selvolin.android.baumkontrolle.adapter.task.TaskMeasureListAdapter.TypedMeasureFeature;
import de.selvolin.android.baumkontrolle.loader.task.TaskMeasureListLoader;
import de.selvolin.android.baumkontrolle.ui.GenericToolbarActivity;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.measure.MeasureActivity;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.ui.GUISupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskMeasureListActivity extends GenericToolbarActivity implements CommonListItemsBtnClickHandler,
        SearchView.OnQueryTextListener, TaskMeasureListFilterDialogFragment.TaskMeasureFilterDialogListener {

    /**
     * Request codes passed to startActivityForResult; onActivityResult treats all three alike,
     * reloading on RESULT_OK and ignoring any other code.
     */
    public static final int REQUEST_CODE_DO_ABNAHME = 0;
    public static final int REQUEST_CODE_DO_CREATE_MEASURE = 1;
    public static final int REQUEST_CODE_EDIT_MEASURE = 2;

    /**
     * Static flag that other screens can set to request a reload; onResume restarts the loader and
     * clears it when true, otherwise it only redraws the existing rows.
     */
    public static boolean DATA_CHANGED_OUTSIDE = false;

    /**
     * Intent extra keys read from the launching intent; several are copied into the intents for
     * MeasureActivity and TaskFinishMeasuringActivity under those activities' own key names.
     */
    public static final String EXTRA_KEY_TASK_MEASURE_LIST_DATA_TASK_NUMBER_STR = "EXTRA_KEY_TASK_MEASURE_LIST_DATA_TASK_NUMBER_STR";
    public static final String EXTRA_KEY_TASK_MEASURE_LIST_DATA_TASK_ID_STR = "EXTRA_KEY_TASK_MEASURE_LIST_DATA_TASK_ID_STR";
    public static final String EXTRA_KEY_TASK_MEASURE_LIST_DATA_TREE_NAME = "EXTRA_KEY_TASK_MEASURE_LIST_DATA_TREE_NAME";
    public static final String EXTRA_KEY_TASK_MEASURE_LIST_DATA_TREE_LAUFNUMMER = "EXTRA_KEY_TASK_MEASURE_LIST_DATA_TREE_LAUFNUMMER";
    public static final String EXTRA_KEY_TASK_MEASURE_LIST_DATA_CONTROLZONE_NAME = "EXTRA_KEY_TASK_MEASURE_LIST_DATA_CONTROLZONE_NAME";
    public static final String EXTRA_KEY_TASK_MEASURE_LIST_DATA_PLAKETTENCODE_STR = "EXTRA_KEY_TASK_MEASURE_LIST_DATA_PLAKETTENCODE_STR";
    public static final String EXTRA_KEY_TASK_MEASURE_LIST_DATA_TREE_ID = "EXTRA_KEY_TASK_MEASURE_LIST_DATA_TREE_ID";
    public static final String EXTRA_KEY_TASK_MEASURE_LIST_DATA_PROJECT_NAME = "EXTRA_KEY_TASK_MEASURE_LIST_DATA_PROJECT_NAME";
    public static final String EXTRA_KEY_TASK_MEASURE_LIST_DATA_AREA_NAME = "EXTRA_KEY_TASK_MEASURE_LIST_DATA_AREA_NAME";
    public static final String EXTRA_KEY_TASK_MEASURE_LIST_DATA_COSTCENTER_NAME = "EXTRA_KEY_TASK_MEASURE_LIST_DATA_COSTCENTER_NAME";
    /**
     * Bundle key under which the escaped search text is handed to restartLoader.
     */
    private static final String LOADER_BUNDLE_SEARCH_QUERY = "LOADER_BUNDLE_SEARCH_QUERY";
    /**
     * Holds the loaded measures and their checked state; every selection query in this class
     * (counts, selected features, open measures) goes through it.
     */
    TaskMeasureListAdapter mMLAdapter;
    private String mTaskId = null;
    private String mTreeId = null;
    private MenuItem mFinishMeasuringToolbarItem = null;
    private MenuItem mReopenMeasuringToolbarItem = null;
    private MenuItem mEditMeasuringToolbarItem = null;
    private MenuItem mDeleteMeasuringToolbarItem = null;
    private ImageView mFilterTopToolbarItem = null;
    private ImageView mSortOrderTopToolbarItem = null;
    /**
     * Current filter and sort choice; replaced wholesale by the filter dialog callback or by a
     * long press on the filter icon, and read by each onCreateLoader call.
     */
    private FilterDialogSelection mFilterSelection;
    /**
     * List scroll and selection snapshot taken by saveCurrentListState before leaving the screen
     * and reapplied in onResume and after each load.
     */
    private Parcelable mListState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and list view ids are assigned before super.onCreate; getListView and the
        // toolbars are used only after that call.
        mLayoutRes = R.layout.activity_task_measurelist_toolbar;
        mListViewRes = R.id.task_measurelist_list_view;
        super.onCreate(savedInstanceState);

        saveCurrentListState();

        // A freshly created screen loads its data itself, so a leftover request from an earlier
        // instance is discarded.
        DATA_CHANGED_OUTSIDE = false;

        mFilterSelection = new FilterDialogSelection(); // set new filter

        inflateTopToolbarMenu(R.layout.task_measurelist_toolbar_top);
        inflateBottomToolbarMenu(R.menu.task_toolbar_bottom_measurelist,true); // oben oder unten Steuerleiste. = true

        // The adapter gets this activity as its button click handler, so toggling a row lands in
        // CommonListItemBtnClicked.
        mMLAdapter = new TaskMeasureListAdapter(this, R.layout.demo_tree_list, this);
        getListView().setAdapter(mMLAdapter);

        // The loader filter and the task-based queries depend on these two ids, so they are read
        // before initLoader runs.
        mTaskId = getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_TASK_ID_STR);
        mTreeId = getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_TREE_ID);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Title is a formatted resource filled with the running number and badge code extras;
            // the subtitle joins task number and control zone name with a space, and shows "null"
            // for a missing extra.
            String title = getResources().getString(R.string.treelist_listitem_title,
                    getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_TREE_LAUFNUMMER),
                    getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_PLAKETTENCODE_STR));
            actionBar.setTitle(title);
            title = getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_TASK_NUMBER_STR) + " "
                    + getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_CONTROLZONE_NAME);
            actionBar.setSubtitle(title);
        }

        String msg;

        if (getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_COSTCENTER_NAME) != null) {
            msg = String.format("%s, %s, %s, %s\n%s", getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_PROJECT_NAME),
                    getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_AREA_NAME),
                    getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_CONTROLZONE_NAME),
                    getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_COSTCENTER_NAME),
                    getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_TREE_NAME));
        } else {
            msg = String.format("%s, %s, %s\n%s", getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_PROJECT_NAME),
                    getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_AREA_NAME),
                    getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_CONTROLZONE_NAME),
                    getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_TREE_NAME));
        }

        // The menu items must be looked up before updateBottomMenuButtons, which dereferences them
        // without null checks.
        mFinishMeasuringToolbarItem = getBottomToolbar().getMenu().findItem(R.id.task_finish_measuring);
        mReopenMeasuringToolbarItem = getBottomToolbar().getMenu().findItem(R.id.task_open_measuring);
        mEditMeasuringToolbarItem = getBottomToolbar().getMenu().findItem(R.id.task_measurelist_edit);
        mFilterTopToolbarItem = (ImageView) (getTopToolbar().findViewById(R.id.generic_toolbar_action_filter));
        mSortOrderTopToolbarItem = (ImageView) (getTopToolbar().findViewById(R.id.task_measurelist_toolbar_action_sortorder));

        mDeleteMeasuringToolbarItem = getBottomToolbar().getMenu().findItem(R.id.task_measurelist_delete);

        updateBottomMenuButtons();

        // Starts the first load; later reloads use restartLoader with the same id -1 so the
        // running load is replaced rather than duplicated.
        getLoaderManager().initLoader(-1, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Puts the scroll position saved before the last navigation back onto the list.
        loadCurrentListState();

        if (DATA_CHANGED_OUTSIDE) {
            getLoaderManager().restartLoader(-1, null, this);
            DATA_CHANGED_OUTSIDE = false;
        } else {
            // No reload was requested, but rows are redrawn so state changed in place, such as
            // checked flags, shows up.
            mMLAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onTopToolbarMenuItemClick(int itemId) {
        switch (itemId) {
            // Each handled id returns true to mark the click consumed; unknown ids return false so
            // the caller may handle them.
            case R.id.generic_toolbar_action_filter: {
                showFilterDialog();
                return true;
            }
            case R.id.generic_toolbar_action_list_select:
                toggleSelection();
                return true;
            case R.id.task_measurelist_toolbar_action_sortorder: {
                toggleSortOrder();
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onTopToolbarMenuItemLongClick(int itemId, String tag) {
        switch (itemId) {
            // A long press on the filter icon drops every filter and sort choice by replacing the
            // selection with a new default one, then reloads.
            case R.id.generic_toolbar_action_filter: {
                mFilterSelection = new FilterDialogSelection();

                if (mFilterTopToolbarItem != null) {
                    mFilterTopToolbarItem.setBackgroundResource(R.color.transparent);
                }

                getLoaderManager().restartLoader(-1, null, this);

                return true;
            }
        }

        return super.onTopToolbarMenuItemLongClick(itemId, tag);
    }

    /**
     * Flips the sort direction in the current selection, swaps the icon to match and reloads;
     * onCreateLoader sets the same icon again from mSortAsc.
     */
    private void toggleSortOrder() {
        if (mFilterSelection == null) {
            return;
        }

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

        getLoaderManager().restartLoader(-1, null, this);

    }

    /**
     * Hands the current selection to the filter dialog as a serializable argument under a fixed
     * key; the dialog reports its result through onTreeFilterDialogFinished.
     */
    private void showFilterDialog() {
        Bundle extras = new Bundle();
        TaskMeasureListFilterDialogFragment filterDialog = new TaskMeasureListFilterDialogFragment();

        extras.putSerializable("de.selvolin.android.baumkontrolle.ui.task.TaskTreeListFilterDialogFragment.selection", mFilterSelection);
        filterDialog.setArguments(extras);

        filterDialog.show(getSupportFragmentManager(), "TASK_FILTER_TAG_NAME");

    }

    @Override
    public boolean onBottomToolbarMenuItemClick(int itemId) {
        switch (itemId) {

            // Creates a new measure for this tree: MeasureActivity receives the badge code,
            // running number, task number and tree id, but no measure id.
            case R.id.task_measurelist_add:
                Intent mIntent = new Intent(TaskMeasureListActivity.this, MeasureActivity.class);

                mIntent.putExtra("EXTRA_KEY_TASK_MEASURE_DATA_PLAKETTENCODE_STR",
                        getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_PLAKETTENCODE_STR));
                mIntent.putExtra("EXTRA_KEY_TASK_MEASURE_DATA_TREE_LAUFNUMMER",
                        getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_TREE_LAUFNUMMER));
                mIntent.putExtra("EXTRA_KEY_MEASURE_DATA_TASKNUMER_STR",
                        getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_TASK_NUMBER_STR));
                mIntent.putExtra("EXTRA_KEY_MEASURE_TREE_ID_STR", mTreeId);

                startActivityForResult(mIntent, REQUEST_CODE_DO_CREATE_MEASURE);
                overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);

                return true; // consumed

            // Edit is only enabled when exactly one row is checked, so the first selected entry is
            // the one to edit.
            case R.id.task_measurelist_edit: {
                String itemID = mMLAdapter.getSelectedFeatures().get(0).mFeature.getID();
                prepareLastClickedItem(itemID, mMLAdapter);
                startMeasureEdit();
                // The list position is saved before navigation so it can be restored when the user
                // returns.
                saveCurrentListState();
                return true;
            }

            case R.id.task_measurelist_delete: {
                deleteMeasuresWithConfirmation();
                saveCurrentListState();
                return true;
            }

            // Finish is only enabled while the selection holds an unfinished measure, so get(0)
            // has an element; the selected ids themselves are collected again inside
            // finishMeasuring.
            case R.id.task_finish_measuring: {
                String itemID = (mMLAdapter.getSelectedFeatures().get(0)).mFeature.getID();
                prepareLastClickedItem(itemID, mMLAdapter);
                finishMeasuring();
                saveCurrentListState();
                return true;
            }

            case R.id.task_open_measuring: {
                // Unlike edit and finish, this case checks for an empty selection itself before
                // reading the first entry.
                if (mMLAdapter.getSelectedFeaturesCount() == 0) {
                    return false;
                }
                String itemID = (mMLAdapter.getSelectedFeatures().get(0)).mFeature.getID();
                prepareLastClickedItem(itemID, mMLAdapter);
                reopenMeasuring();
                saveCurrentListState();
                return true;
            }
        }
        return false;
    }

    /**
     * Deletion runs only after the user confirms; the message is a plural resource chosen by the
     * number of checked rows, and the "no" button just closes the dialog.
     */
    private void deleteMeasuresWithConfirmation() {

        Resources res = getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteMeasures();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        builder.setTitle(res.getString(R.string.common_dialog_title_warning))
                .setMessage(res.getQuantityString(R.plurals.common_dialog_delete_entry_warning, mMLAdapter.getSelectedFeaturesCount()))
                .setPositiveButton(res.getString(R.string.common_dialog_yes), dialogClickListener)
                .setNegativeButton(res.getString(R.string.common_dialog_no), dialogClickListener).show();

    }

    /**
     * Each checked measure is cloned with the table name V_Massnahmen and deleted; only when that
     * delete succeeds are the matching D_Work rows removed too. The list reloads and the tree and
     * control zone lists are flagged to reload on resume.
     */
    private void deleteMeasures() {
        LocalFeatureProvider fp = new LocalFeatureProvider();
        Feature f;

        ArrayList<TypedMeasureFeature> measuringsToDelete = mMLAdapter.getSelectedFeatures();

        if (measuringsToDelete == null) {
            return;
        }
        if (measuringsToDelete.size() == 0) {
            return;
        }

        for (int i = 0; i < measuringsToDelete.size(); i++) {
            // The delete goes through a copy tied to V_Massnahmen, so the adapter's own feature
            // object is not handed to the provider.
            f = GeneralUtils.cloneFeature(measuringsToDelete.get(i).mFeature, "V_Massnahmen");

            if (fp.delete(this, f)) {
                deleteMeasureInTaskTable(f, fp);
            }
        }
        getLoaderManager().restartLoader(-1, null, this);
        TaskTreeListActivity.DATA_CHANGED_OUTSIDE = true;
        TaskControlZoneListActivity.DATA_CHANGED_OUTSIDE = true;
    }

    private void deleteMeasureInTaskTable(Feature feature, LocalFeatureProvider fp) {
        if (feature == null) {
            return;
        }
        // Builds an equality filter on column Guid with the measure id, so all D_Work rows with
        // that Guid go through deleteUpdatingDeleteStamp.
        String filter = NLSearchSupport.Is("Guid", feature.getID());
        fp.deleteUpdatingDeleteStamp(this, "D_Work", filter);
    }

    /**
     * Clears AcceptanceDate on each checked measure that is finished, all inside one transaction.
     * Unfinished selections are skipped. The first failed or throwing update stops the loop, rolls
     * back every earlier update and shows an error toast; otherwise the transaction is committed.
     */
    private void reopenMeasuring() {

        boolean bok = true;
        boolean bchanges = false;
        ArrayList<TypedMeasureFeature> measuringsToReOpen = mMLAdapter.getSelectedFeatures();

        if (measuringsToReOpen == null) {
            return;
        }
        if (measuringsToReOpen.size() == 0) {
            return;
        }

        LocalFeatureProvider fp = new LocalFeatureProvider();

        Map<String, Object> updateMap = new HashMap<String, Object>();
        // A null value is stored in the map so the update writes an empty AcceptanceDate rather
        // than leaving the column unchanged.
        updateMap.put("AcceptanceDate", null);

        // local update
        boolean bClearGeometry = true;

        // Every update below runs in this transaction, so a partial reopen never remains stored.
        fp.beginTransaction(this);

        String fid;
        String usedTable = "D_Work";
        for (int i = 0; i < measuringsToReOpen.size(); i++) {
            if (measuringsToReOpen.get(i).mMeasureFinished) {
                // Set before the update runs, so the list also reloads after a rollback; when no
                // selected measure is finished nothing is reloaded and the empty transaction is
                // committed.
                bchanges = true;

                // update the measure
                try {
                    fid = measuringsToReOpen.get(i).mFeature.getID();
                    bok = fp.updateFeature(this, usedTable, fid, updateMap, bClearGeometry);
                } catch (Exception e) {
                    bok = false;
                    break;
                }

                if (!bok) {
                    break;
                }

            }
        }

        if (bok) {
            fp.commitTransaction(this);
        } else {
            fp.rollbackTransaction(this);
            GUISupport.toast(this, R.string.project_data_edit_create_error);
        }

        // Reloads this list and flags the tree and control zone lists, since finished state shown
        // there may have changed.
        if (bchanges) {
            getLoaderManager().restartLoader(-1, null, this);
            TaskTreeListActivity.DATA_CHANGED_OUTSIDE = true;
            TaskControlZoneListActivity.DATA_CHANGED_OUTSIDE = true;
        }
    }

    /**
     * Opens TaskFinishMeasuringActivity with the ids of the checked open measures, data type 2
     * (measures), the task number and mTaskId; it returns with REQUEST_CODE_DO_ABNAHME. Nothing
     * happens when every checked measure is already finished.
     */
    private void finishMeasuring() {
        if (!selectionHasUnfinishedMeasures()) {
            return;
        }

        ArrayList<String> measuringsToFinish = mMLAdapter.getSelectedOpenMeasures();

        Intent i = new Intent(this, TaskFinishMeasuringActivity.class);

        String title = getResources().getString(R.string.task_finish_measuring_title_norm);
        i.putExtra("EXTRA_KEY_TASK_FINISH_MEASURING_TITLE", title);

        i.putExtra("EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TYPE_INT", 2); // measures
        i.putExtra("EXTRA_KEY_TASK_FINISH_MEASURING_DATA_ARRAYLIST_STR", measuringsToFinish);

        i.putExtra("EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TASK_NUMBER_STR",
                getIntent().getStringExtra(TaskMeasureListActivity.EXTRA_KEY_TASK_MEASURE_LIST_DATA_TASK_NUMBER_STR));
        i.putExtra("EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TASK_ID_INT", mTaskId);

        startActivityForResult(i, TaskMeasureListActivity.REQUEST_CODE_DO_ABNAHME);
        overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
    }

    /**
     * True as soon as one checked measure is not finished; an empty selection gives false, which
     * keeps the finish button disabled.
     */
    boolean selectionHasUnfinishedMeasures()
    {
        ArrayList<TypedMeasureFeature> measuringsToFinish = mMLAdapter.getSelectedFeatures();

        for (int i = 0; i < measuringsToFinish.size(); i++) {
            if (!(measuringsToFinish.get(i).mMeasureFinished)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Mirror of selectionHasUnfinishedMeasures: true when at least one checked measure is
     * finished, which enables the reopen button.
     */
    boolean selectionHasFinishedMeasures()
    {
        ArrayList<TypedMeasureFeature> measuringsToFinish = mMLAdapter.getSelectedFeatures();

        for (int i = 0; i < measuringsToFinish.size(); i++) {
            if (measuringsToFinish.get(i).mMeasureFinished) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // All three request codes share one path: on RESULT_OK a confirmation toast, a reload and
        // reload flags for the tree and control zone lists. The buttons are refreshed even when
        // the child was cancelled.
        switch (requestCode) {
            case REQUEST_CODE_DO_ABNAHME:
            case REQUEST_CODE_DO_CREATE_MEASURE:
            case REQUEST_CODE_EDIT_MEASURE:
                if (resultCode == Activity.RESULT_OK) {
                    GUISupport.toast(this, R.string.task_finish_measuring_saving_data_ok);

                    getLoaderManager().restartLoader(-1, null, this);

                    TaskTreeListActivity.DATA_CHANGED_OUTSIDE = true;
                    TaskControlZoneListActivity.DATA_CHANGED_OUTSIDE = true;
                }
                updateBottomMenuButtons();
                break;

            default:
                break;
        }

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // escape single quotes for the SQL filter
        query = query.contains("'") ? query.replaceAll("[']", "''") : query;
        // The text goes into the bundle only after quote doubling, e.g. Baum's becomes Baum''s.
        Bundle mSearchBundle = new Bundle();
        mSearchBundle.putString(LOADER_BUNDLE_SEARCH_QUERY, query);
        getLoaderManager().restartLoader(-1, mSearchBundle, this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke is escaped the same way as a submitted query and restarts the loader, so
        // the list follows the search field as it is typed.
        newText = newText.contains("'") ? newText.replaceAll("[']", "''") : newText;
        Bundle mSearchBundle = new Bundle();
        mSearchBundle.putString(LOADER_BUNDLE_SEARCH_QUERY, newText);
        getLoaderManager().restartLoader(-1, mSearchBundle, this);
        return true;
    }

    /**
     * Acts only when exactly one measure is checked; zero or several selected rows leave the call
     * without effect.
     */
    protected void startMeasureEdit() {
        ArrayList<TypedMeasureFeature> intersectingMeasureFeatures;
        Feature measuringFeature;

        intersectingMeasureFeatures = mMLAdapter.getSelectedFeatures();
        if (intersectingMeasureFeatures == null) {
            return;
        }
        if (intersectingMeasureFeatures.size() != 1) {
            return;
        }

        measuringFeature = intersectingMeasureFeatures.get(0).mFeature;
        startMeasureEditOrNew(measuringFeature);
    }

    /**
     * Shared launcher for MeasureActivity: a non-null feature adds its id and uses
     * REQUEST_CODE_EDIT_MEASURE, while null leaves the id out and uses
     * REQUEST_CODE_DO_CREATE_MEASURE. The tree context extras are the same in both cases.
     */
    protected void startMeasureEditOrNew(Feature f) {
        Intent mIntent;
        mIntent = new Intent(TaskMeasureListActivity.this, MeasureActivity.class);
        if (f != null) {
            mIntent.putExtra("EXTRA_KEY_MEASURE_DATA_MEASURE_ID", f.getID());
        }

        mIntent.putExtra("EXTRA_KEY_TASK_MEASURE_DATA_PLAKETTENCODE_STR",
                getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_PLAKETTENCODE_STR));
        mIntent.putExtra("EXTRA_KEY_TASK_MEASURE_DATA_TREE_LAUFNUMMER",
                getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_TREE_LAUFNUMMER));
        mIntent.putExtra("EXTRA_KEY_MEASURE_DATA_TASKNUMER_STR",
                getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_LIST_DATA_TASK_NUMBER_STR));
        mIntent.putExtra("EXTRA_KEY_MEASURE_TREE_ID_STR", mTreeId);
        if (f != null) {
            startActivityForResult(mIntent, REQUEST_CODE_EDIT_MEASURE);
        } else {
            startActivityForResult(mIntent, REQUEST_CODE_DO_CREATE_MEASURE);
        }
        overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Tapping a row always opens that measure for editing, whether or not it is checked or
        // finished.
        startMeasureEditOrNew(mMLAdapter.getItem(position).mFeature);

        prepareLastClickedItem(mMLAdapter.getItem(position).mFeature.getID(), mMLAdapter);

        // The scroll position is taken here, while the list is still in place, so onResume can
        // restore it after the editor closes.
        saveCurrentListState();

    }

    @Override
    public Loader<List<Feature>> onCreateLoader(int id, Bundle args) {
        String filter = null;
        String sortFieldAlias = null;
        boolean sortAsc = true;

        // The base class sees the id and args first; the filter built here starts from the tree id
        // alone.
        super.onCreateLoader(id, args);

        filter = NLSearchSupport.Is("fid_baum", mTreeId);

        if (mFilterSelection != null) {
            String queryStr = FilterDialogSelection.getSelectedFilterTaskMeasureListQueryStr(this, mFilterSelection);
            // The dialog's query fragment is appended straight to the tree filter, so it must
            // begin with its own connector; an empty fragment means no extra filter and shows the
            // plain icon, anything else shows the red one.
            filter += queryStr;

            if (queryStr.isEmpty()) {
                if (mFilterTopToolbarItem != null) {
                    mFilterTopToolbarItem.setImageResource(R.drawable.ic_action_filter);
                }
            } else {
                if (mFilterTopToolbarItem != null) {
                    mFilterTopToolbarItem.setImageResource(R.drawable.ic_action_filter_red);
                }
            }

            // Turns the chosen sort entry index into a column alias for the loader; without a
            // selection the alias stays null and the sort ascends.
            sortFieldAlias = FilterDialogSelection.convertSelectedMeasureItemToDatabaseColumn(this, mFilterSelection.mSortTypeIndex);
            sortAsc = mFilterSelection.mSortAsc;
        }

        if (mFilterSelection != null) {
            if (mFilterSelection.mSortAsc) {
                mSortOrderTopToolbarItem.setImageResource(R.drawable.icon_sort_asc);
            } else {
                mSortOrderTopToolbarItem.setImageResource(R.drawable.icon_sort_desc);
            }
        } else {
            mSortOrderTopToolbarItem.setImageResource(R.drawable.icon_sort_asc);
        }

        // The filter text view is refreshed on each reload, so it always matches the selection
        // that built this loader.
        updateFilterText();

        return new TaskMeasureListLoader(this, filter, sortFieldAlias, sortAsc, mTaskId);
    }

    @Override
    public void onLoadFinished(Loader<List<Feature>> loader, List<Feature> data) {
        // An empty or missing result hides the progress bar and puts the "no data" view in its
        // place as the list's empty view.
        if (data == null || data.size() == 0) {
            if (mWaitProgressBar != null) {
                mWaitProgressBar.setVisibility(View.GONE);
            }
            if (mNoDataEmptyView != null) {
                mNoDataEmptyView.setVisibility(View.VISIBLE);
            }
            if (getListView() != null) {
                getListView().setEmptyView(mNoDataEmptyView);
            }
        }

        // With exactly one measure in the list it is marked checked before the adapter gets the
        // data, so actions can run on it without a tap.
        if (data != null && data.size() == 1) {
            data.get(0).setExtraAttribute("isChecked", true); // if just one in
            // list, check it
        }

        mMLAdapter.setData(data, mTaskId);
        if (getListView() != null) {
            // The adapter is set again after the data changes, which moves the list back to its
            // top; loadCurrentListState below then reapplies the saved position.
            getListView().setAdapter(mMLAdapter);
        }

        updateSelectionIcon();

        if (getListView() != null) {
            loadCurrentListState();
        }

        // The button states depend on the new data and its checked rows, so they are recomputed
        // after each load.
        updateBottomMenuButtons();
    }

    @Override
    public void onLoaderReset(Loader<List<Feature>> loader) {
        // While no data is held the progress bar serves as the empty view, and the adapter is
        // cleared so it no longer references the old result.
        if (mWaitProgressBar != null) {
            mWaitProgressBar.setVisibility(View.VISIBLE);
        }
        if (mNoDataEmptyView != null) {
            mNoDataEmptyView.setVisibility(View.GONE);
        }
        if (getListView() != null) {
            getListView().setEmptyView(mWaitProgressBar);
        }
        mMLAdapter.setData(null, null);
        updateSelectionIcon();
        updateBottomMenuButtons();
    }

    /**
     * Called by the adapter when a row button is toggled; the bottom buttons and the
     * selected/total counter are recomputed from the new checked state.
     */
    @Override
    public void CommonListItemBtnClicked(int id, Feature entry) {

        updateBottomMenuButtons();

        updateSelectionIcon();
    }

    /**
     * Finish needs a checked unfinished measure, reopen a checked finished one, edit exactly one
     * checked row and delete at least one. For example, two checked measures, one finished, enable
     * finish, reopen and delete but not edit.
     */
    private void updateBottomMenuButtons() {
        int nofSelection = mMLAdapter.getSelectedFeaturesCount();

        mFinishMeasuringToolbarItem.setEnabled(selectionHasUnfinishedMeasures());
        mReopenMeasuringToolbarItem.setEnabled(selectionHasFinishedMeasures());

        mEditMeasuringToolbarItem.setEnabled(nofSelection == 1);
        mDeleteMeasuringToolbarItem.setEnabled(nofSelection > 0);
    }

    /**
     * With nothing checked, every unfinished row is checked; with any row checked, every
     * unfinished row is unchecked. Finished rows keep their state either way. For example, 2 of 5
     * checked clears the checks on the unfinished rows.
     */
    private void toggleSelection() {
        int selectedItems = mMLAdapter.getSelectedFeaturesCount();

        boolean select = (selectedItems <= 0);

        for (int i = 0; i < mMLAdapter.getCount(); i++) {
            TypedMeasureFeature tmf = mMLAdapter.getItem(i);
            if (tmf == null) {
                continue;
            }
            if (tmf.mMeasureFinished) {
                continue;
            }
            tmf.mChecked = select;
        }

        mMLAdapter.notifyDataSetChanged();

        updateSelectionIcon();
        updateBottomMenuButtons();
    }

    /**
     * The select toggle shows checked over total rows, e.g. "2/7", gets a select or deselect
     * tooltip depending on whether nothing is checked, and is disabled when all measures are
     * finished.
     */
    private void updateSelectionIcon() {
        if (mTopToolbar == null) {
            return;
        }

        int selectedItems = mMLAdapter.getSelectedFeaturesCount();

        View item = mTopToolbar.findViewById(R.id.generic_toolbar_action_list_select);
        if (item == null) {
            return;
        }

        GeneralUtils.setSelectDeselectTooltip(this, item, selectedItems == 0);

        item.setEnabled(!mMLAdapter.areAllMeasuresFinished());

        // The select toggle view is assumed to be a TextView, since it shows the counter text.
        TextView textView = (TextView) item;

        String selectionInfo = selectedItems + "/" + mMLAdapter.getDataFeaturesCount();
        textView.setText(selectionInfo);
    }

    @Override
    public void onTreeFilterDialogFinished(FilterDialogSelection in) {
        mFilterSelection = in;
        getLoaderManager().restartLoader(-1, null, this);
    }

    public void updateFilterText() {
        TextView tv;

        tv = (TextView) findViewById(R.id.activity_task_treelist_filter_text);

        // Filter type index 0 or no selection hides the text; otherwise the text comes from the
        // selection and the measure filter mode array, and is shown only when not empty.
        if (mFilterSelection == null || (mFilterSelection.mFilterTypeIndex == 0)) {
            tv.setText(null);
            tv.setVisibility(View.GONE);

            return;
        }

        String txt = mFilterSelection.getInfo(this, R.array.task_measurelist_dialog_filter_modes);

        tv.setText(txt);

        if (!TextUtils.isEmpty(txt)) {
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }

    }

    /**
     * Tells the adapter which row was used last, before the measure editor or an action on it
     * runs.
     */
    protected void prepareLastClickedItem(String itemID, TaskMeasureListAdapter adapter) {
        adapter.setLastClickedItem(itemID);
    }

    /**
     * Restores only when a snapshot exists; before the first save the list keeps its default top
     * position.
     */
    @Override
    protected void loadCurrentListState() {
        // Restore previous state (including selected item index and scroll
        // position)
        if (getListView() != null && mListState != null) {
            getListView().onRestoreInstanceState(mListState);
        }
    }

    @Override
    public void saveCurrentListState() {
        // Stores the list view's own saved state, scroll offset included, for loadCurrentListState
        // to reapply later.
        if (getListView() != null) {
            // Save here your list state
            mListState = getListView().onSaveInstanceState();
        }
    }

}
