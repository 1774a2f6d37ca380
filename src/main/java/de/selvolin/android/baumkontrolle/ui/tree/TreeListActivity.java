/*
 * Shows the trees and tree groups of one control zone in a list and runs the list's bulk actions
 * on them. The zone id arrives as an intent extra. updateTreeList packs it with the filter
 * selection into a loader bundle, and onCreateLoader turns that into a query filter and sort
 * order. onLoadFinished then refreshes the toolbars and either scrolls to a marked entry or
 * restores the saved list state. Delete, fell, revert, date and duplicate queue rows on an
 * AsyncUpdateFeatureManager and reload from its finished callback, while renumbering, map inserts
 * and geometry changes write through LocalFeatureProvider directly. The static sForceReload flag,
 * set before leaving for other screens, makes onResume restart the loader.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.mapbox.geojson.Point;
import com.vividsolutions.jts.geom.GeometryCollection;

import de.selvolin.android.Constants;
import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.CommonFeatureAdapter;
import de.selvolin.android.baumkontrolle.adapter.tree.TreeViewListAdapter;
import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.dao.provider.base.BaseContentProvider;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.loader.tree.TreeViewListLoader;
import de.selvolin.android.baumkontrolle.ui.GenericToolbarActivity;
import de.selvolin.android.baumkontrolle.ui.OrientationChangeCaptureActivity;
import de.selvolin.android.baumkontrolle.ui.helper.AlertViewListItem;
import de.selvolin.android.baumkontrolle.ui.helper.AsyncUpdateFeatureManager;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralTreeUtils;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.measure.MeasureActivity;
import de.selvolin.android.baumkontrolle.ui.project.ProjectGenericIsITagActivity;
import de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment;
import de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment;
import de.selvolin.android.baumkontrolle.util.MapSelectionHelper;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.feature.provider.QueryData;
import de.selvolin.android.selectionlist.SelectionListItem;
import de.selvolin.android.ui.GUISupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the row button, date picker, number picker and filter dialog callbacks itself, so
 * each dialog result comes back here and mostly ends in a list reload. The adapter set in onCreate
 * is a TreeViewListAdapter, which getTreeAdapter and the list mode methods cast to.
 */
public class TreeListActivity extends GenericToolbarActivity implements CommonListItemsBtnClickHandler, DatePickerDialogFragment.DatePickerDialogListener, NumberPickerDialogFragment.NumberPickerDialogListener, TreeFilterDialogFragment.TreeFilterDialogListener {
    private static final String LOG_TAG = TreeListActivity.class.getSimpleName();

    /**
     * Public and static, so its value outlives this screen's visits to other screens. When set,
     * the next onResume restarts the loader and clears it; otherwise onResume only restores the
     * saved list state. It is set by insertNewTree, the add actions, map selection results and
     * prepareLastClickScrollAndColor.
     */
    public static boolean sForceReload = false;
    /**
     * Raised here before add, fell, set date and new detail actions; being public and static, the
     * value stays across screens.
     */
    public static boolean sSmoothScrollOnNextLoad = false;

    /**
     * Intent extras read on start: the zone id is required and the screen closes without it, the
     * title goes to the action bar, and an optional id names the entry to mark.
     */
    public static final String EXTRA_KEY_CONTROL_ZONE_TITLE = "EXTRA_KEY_CONTROL_ZONE_TITLE";
    public static final String EXTRA_KEY_CONTROL_ZONE_GUID = "EXTRA_KEY_CONTROL_ZONE";
    public static final String EXTRA_KEY_CONTROL_ZONE_NAME_STR = "EXTRA_KEY_CONTROL_ZONE_NAME_STR";
    public static final String EXTRA_KEY_DISTRICT_STR = "EXTRA_KEY_DISTRICT_STR";
    public static final String EXTRA_ATTRIBUTE_WANTED_TREE_NR = "wanted_tree_nr";
    public static final String EXTRA_ATTRIBUTE_LAST_SELECTED = "EXTRA_ATTRIBUTE_LAST_SELECTED";

    /**
     * Keys of the bundle that updateTreeList hands to the loader manager and onCreateLoader
     * unpacks again.
     */
    public static final String LOADER_KEY_CONTROL_ZONE_INT = "LOADER_KEY_CONTROL_ZONE_INT";
    public static final String LOADER_KEY_SELECTED_ADAPTER_OBJECT = "LOADER_KEY_SELECTED_ADAPTER_OBJECT";
    public static final String LOADER_KEY_SELECTION_OBJECT = "LOADER_KEY_SELECTION_OBJECT";
    public static final String LOADER_KEY_SMOOTH_LOAD = "LOADER_KEY_SMOOTH_LOAD";

    /**
     * Request code for the tree and tree group detail screens; a RESULT_OK answer carries the
     * entry's Guid, which onActivityResult marks and scrolls to.
     */
    private static final int REQUEST_CODE_DETAIL = 100;

    private static final int REQUEST_UPDATE_VERORTUNG = 102;
    /**
     * Request code for screens after which the list is simply reloaded, used for the measure
     * screen and for tag assignment.
     */
    private static final int REQUEST_LIST_UPDATE = 103;
    /**
     * Request code for a detail screen opened from the map; on its return a preference decides
     * between scrolling the list to the returned Guid and reopening single tree selection on the
     * map.
     */
    public static final int REQUEST_CODE_DETAILVIEW_FROM_MAP = 95;

    /**
     * Id of the shown control zone; zone-wide queries filter LevelGuid by it and newly inserted
     * entries are stored with it.
     */
    private String mControlZoneId;
    /**
     * Fragment tag of the number picker opened from a row's right button.
     */
    public static final String LAUFNUMMER_PICKER_FRAGMENT = "LAUFNUMMER_PICKER_FRAGMENT";
    /**
     * Current filter and sort selection. It is serialized into each loader bundle, so a change
     * only takes effect after updateTreeList restarts the loader.
     */
    private TreeFilterDialogSelection mFilterSelection;

    //Toolbar items
    private View mMapTopToolbarItem;
    /**
     * Top toolbar views looked up once in onCreate; updateTopToolbarButtonStates and
     * setFilterAttribute dereference them without null checks, so the top toolbar layout has to
     * contain all of them.
     */
    private View mListSelectTopToolbarItem;
    private View mBarcodeSearchTopToolbarItem;
    private ImageView mFilterTopToolbarItem;
    private ImageView mListmodeTopToolbarItem;
    private ImageView mSortOrderTopToolbarItem;

    /**
     * Holds the batch manager of the latest bulk change; each operation creates a fresh one, sets
     * its finished listener, queues rows and then calls execute.
     */
    AsyncUpdateFeatureManager mDBUpdater;
    private static final int REQUEST_NEW_VERORTUNG = 101;

    /**
     * Reads the zone id and closes the screen when it is missing; otherwise sets up toolbars and
     * adapter, marks an entry passed in by id, picks the list mode from the detail view preference
     * and starts the first load. The TreeViewDao type lookups run before the zone check, and their
     * results are not kept here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mLayoutRes = R.layout.activity_treelist;
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mControlZoneId = intent.getStringExtra(EXTRA_KEY_CONTROL_ZONE_GUID);

        mFilterSelection = new TreeFilterDialogSelection();

        TreeViewDao.getTreeTypesWithInactive(this);
        TreeViewDao.getTreeAltersklasseTypes(this);
        TreeViewDao.getTreeDamagerTypes(this);
        TreeViewDao.getTreeLebenserwartungTypes(this);

        // Without a zone every list query would lack its LevelGuid condition, so the screen closes
        // here; the return keeps the rest of onCreate from running after finish.
        if (TextUtils.isEmpty(mControlZoneId)) {
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(intent.getStringExtra(EXTRA_KEY_CONTROL_ZONE_TITLE));
            actionBar.setSubtitle(getResources().getString(R.string.treelist_activity_subtitle_trees));
        }

        inflateTopToolbarMenu(R.layout.treelist_toolbar_top);
        inflateBottomToolbarMenu(R.menu.treelist_toolbar_bottom_menu, true);

        mMapTopToolbarItem = getTopToolbar().findViewById(R.id.generic_toolbar_action_map);
        mListSelectTopToolbarItem = getTopToolbar().findViewById(R.id.generic_toolbar_action_list_select);
        mBarcodeSearchTopToolbarItem = getTopToolbar().findViewById(R.id.generic_toolbar_action_bar_code_search);
        mFilterTopToolbarItem =  getTopToolbar().findViewById(R.id.generic_toolbar_action_filter);
        mListmodeTopToolbarItem = getTopToolbar().findViewById(R.id.treelist_toolbar_action_listmode);
        mSortOrderTopToolbarItem = getTopToolbar().findViewById(R.id.treelist_toolbar_action_sortorder);

        TreeViewListAdapter listAdapter = new TreeViewListAdapter(this, this);

        setAdapter(listAdapter);

        //mark last clicked item!
        String manualLastSelected = intent.getStringExtra(EXTRA_ATTRIBUTE_LAST_SELECTED);
        // Marking needs the tree adapter, so it has to come after setAdapter; an empty or missing
        // extra marks nothing.
        if(manualLastSelected != null && !manualLastSelected.isEmpty())
        {
            prepareClickedItemColoring(manualLastSelected, getTreeAdapter());
        }

        // The list mode also colors both toolbars and changes the list mode button, so it must
        // follow the toolbar lookups above.
        setListMode(GeneralUtils.showDetailView(this) ? R.id.tree_list_item_type_extended : R.id.tree_list_item_type_default);
        updateBottomToolbarButtonStates();
        updateTopToolbarButtonStates();
        // First load of the list; onResume runs right after and, with sForceReload still false,
        // only restores list state.
        updateTreeList();
    }




    /**
     * Restarts the loader when sForceReload was set while another screen was in front, clearing
     * the flag afterwards; otherwise keeps the loaded data and restores the saved list state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (sForceReload) {
            updateTreeList();
            sForceReload = false;
        } else {
            loadCurrentListState();
        }
    }

    /**
     * Always restarts the loader with id -1 instead of reusing it, so a new bundle with the
     * current zone, scroll flag and filter selection replaces any running load and onCreateLoader
     * runs again.
     */
    private void updateTreeList() //Restart the loader
    {
        Bundle loaderBundle = new Bundle();
        loaderBundle.putString(LOADER_KEY_CONTROL_ZONE_INT, mControlZoneId);
        // The inherited scroll flag travels in the bundle because onCreateLoader overwrites the
        // field from the bundle value, false when it is absent.
        loaderBundle.putBoolean(LOADER_KEY_SMOOTH_LOAD, mScrollToFeatureAfterLoaded);
        loaderBundle.putSerializable(LOADER_KEY_SELECTION_OBJECT, mFilterSelection);
        getLoaderManager().restartLoader(-1, loaderBundle, TreeListActivity.this);
    }

    /**
     * Setting the same adapter again rebuilds the rows for the new configuration; the list's state
     * is saved before and restored after, so the scroll position survives. The bottom menu is
     * inflated anew and both toolbars refreshed before the base handler runs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ListView list = getListView();
        if (list != null && getAdapter() != null) {
            Parcelable listState = list.onSaveInstanceState();
            setAdapter(getAdapter());
            list.onRestoreInstanceState(listState);
        }

        inflateBottomToolbarMenu(R.menu.treelist_toolbar_bottom_menu, true);
        updateBottomToolbarButtonStates();
        updateTopToolbarButtonStates();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns true for each handled id so the caller stops there; unknown ids return false.
     */
    @Override
    public boolean onTopToolbarMenuItemClick(int itemId) {
        switch (itemId) {
            case R.id.generic_toolbar_action_bar_code_search:
                showBadgeCodeDialog();
                return true;
            case R.id.treelist_toolbar_action_listmode:
                toggleListMode();
                return true;
            case R.id.generic_toolbar_action_filter:
                showFilterDialog();
                return true;
            case R.id.generic_toolbar_action_list_select:
                toggleSelection();
                return true;
            case R.id.treelist_toolbar_action_sortorder:
                 // The sort direction is part of the loader query, so flipping it needs a reload;
                 // onCreateLoader then also swaps the sort icon through setFilterAttribute.
                 mFilterSelection.mSortAsc = !mFilterSelection.mSortAsc;
                 updateTreeList();
                 return true;
            case R.id.generic_toolbar_action_map:
                // Before the map opens, the first selected entry is marked and the list state
                // saved, so the list can come back at that entry; an exception in that step is
                // swallowed and the map still starts with all selected features.
                CommonFeatureAdapter adapter = getAdapter();
                if (adapter != null) {

                    //Wanted list position
                    if(adapter.getSelectedFeaturesCount() > 0)
                    {
                        try
                        {
                            String id = adapter.getSelectedFeatures().get(0).getID();
                            prepareClickedItemColoring(""+id, getTreeAdapter());
                            saveCurrentListState();
                        }
                        catch(Exception ex) { }
                    }
                    startMap(adapter.getSelectedFeatures(), true);
                }
                return true;
        }

        return false;
    }

    /**
     * A long press on the filter button resets the selection to a fresh default
     * TreeFilterDialogSelection, restores the plain filter icon and reloads; if the current
     * selection already equals the default, nothing happens. Other long presses go to the base
     * class.
     */
    @Override
    public boolean onTopToolbarMenuItemLongClick(int itemId, String tag) {
        if (itemId == R.id.generic_toolbar_action_filter) {
            TreeFilterDialogSelection defaultSelection = new TreeFilterDialogSelection();

            if (defaultSelection.equals(mFilterSelection)) {
                return true;
            }

            mFilterSelection = defaultSelection;
            if (mFilterTopToolbarItem != null) {
                mFilterTopToolbarItem.setImageResource(R.drawable.ic_action_filter);
            }
            updateTreeList();
            return true;
        }

        return super.onTopToolbarMenuItemLongClick(itemId, tag);
    }

    /**
     * Swaps between the default and the extended row type and refreshes the filter text, whose
     * control start line is only shown in extended mode. Nothing happens before an adapter exists.
     */
    private void toggleListMode() {
        if(getAdapter() == null) { return; }

        if (getListMode() == R.id.tree_list_item_type_default) {
            setListMode(R.id.tree_list_item_type_extended);
        } else {
            setListMode(R.id.tree_list_item_type_default);
        }

        updateFilterText();
    }

    /**
     * The adapter's row layout id serves as the mode value compared against the two row type ids.
     */
    private int getListMode() {
        return ((TreeViewListAdapter) getAdapter()).getListItemId();
    }

    /**
     * Turns the filter mode chosen in the dialog into a column name for the adapter's
     * setFilterAttribute and sets the sort icon. The mode is found by comparing the label of the
     * selected index with each mode's string, ignoring case, so the modes array and these strings
     * must use the same texts. Both date modes map to InspectionDate; an unmatched mode passes an
     * empty name. Example: a selection whose index labels the height mode gives Height.
     */
    private void setFilterAttribute(TreeFilterDialogSelection mfilterselection)
    {
        String str = "";

        Resources res = getResources();
        String mTreeFilterMode = TreeFilterDialogSelection.itemIndexToStringValue(this, R.array.treelist_dialog_filter_modes, mfilterselection.mFilterTypeIndex);

        if(res.getString(R.string.treelist_dialog_filter_mode_hight).equalsIgnoreCase(mTreeFilterMode))
        {
            str = "Height";
        }
        else if(res.getString(R.string.treelist_dialog_filter_mode_stammumfang).equalsIgnoreCase(mTreeFilterMode))
        {
            str = "StemDiam1";
        }
        else if(res.getString(R.string.treelist_dialog_filter_mode_date).equalsIgnoreCase(mTreeFilterMode))
        {
            str = "InspectionDate";
        }
        else if(res.getString(R.string.treelist_dialog_filter_mode_nextdate).equalsIgnoreCase(mTreeFilterMode))
        {
            str = "InspectionDate";
        }
        else if(res.getString(R.string.treelist_dialog_filter_mode_control_interval).equalsIgnoreCase(mTreeFilterMode))
        {
            str = "InspectionCycleGuid";
        }
        else if(res.getString(R.string.treelist_dialog_filter_mode_total_rating).equalsIgnoreCase(mTreeFilterMode))
        {
            str = "TotalResult";
        }

        if(mfilterselection != null)
        {
            if(mfilterselection.mSortAsc)
            {
                mSortOrderTopToolbarItem.setImageResource(R.drawable.icon_sort_asc);
            }
            else
            {
                mSortOrderTopToolbarItem.setImageResource(R.drawable.icon_sort_desc);
            }
        }
        else
        {
            mSortOrderTopToolbarItem.setImageResource(R.drawable.icon_sort_asc);
        }

        ((TreeViewListAdapter) getAdapter()).setFilterAttribute(str);
    }

    /**
     * Applies a row type: the extended type gets the special list toolbar color and the isilist
     * selector drawable, any other value the default color and the information selector. The
     * button's tag holds the matching tooltip text, and the adapter's item type is set last.
     */
    private void setListMode(int mode) {
        if(getAdapter() == null) { return; }

        Drawable buttonDrawable;
        if (mode == R.id.tree_list_item_type_extended) {
            getTopToolbar().setBackgroundColor(ContextCompat.getColor(this, R.color.toolbarspeciallist));
            getBottomToolbar().setBackgroundColor(ContextCompat.getColor(this, R.color.toolbarspeciallist));
            buttonDrawable = ContextCompat.getDrawable(this, R.drawable.selector_isilist_button);
        } else {
            getTopToolbar().setBackgroundColor(ContextCompat.getColor(this, R.color.toolbarbg));
            getBottomToolbar().setBackgroundColor(ContextCompat.getColor(this, R.color.toolbarbg));
            buttonDrawable = ContextCompat.getDrawable(this, R.drawable.selector_information_button);
        }

        if (buttonDrawable != null && mListmodeTopToolbarItem != null) {
            mListmodeTopToolbarItem.setImageDrawable(buttonDrawable);
        }

        if (mListmodeTopToolbarItem != null) {
            if (mode == R.id.tree_list_item_type_extended) {
                mListmodeTopToolbarItem.setTag(getString(R.string.tooltip_isiinspect));

            } else {
                mListmodeTopToolbarItem.setTag(getString(R.string.tooltip_defaultview));
            }
        }

        ((TreeViewListAdapter) getAdapter()).setItemTypeId(mode);
    }

    /**
     * Hands the current selection to the dialog under this key; the chosen result comes back
     * through onTreeFilterDialogFinished.
     */
    private void showFilterDialog() {
        Bundle bundle = new Bundle();
        TreeFilterDialogFragment filterDialog = new TreeFilterDialogFragment();
        bundle.putSerializable("de.selvolin.android.baumkontrolle.ui.widget.TreeFilterDialogFragment.selection", mFilterSelection);
        filterDialog.setArguments(bundle);
        filterDialog.show(getSupportFragmentManager(), "TREEFILTER_TAG_NAME");
    }

    /**
     * Asks for a tag code by hand or by scan: the positive button searches for the typed code, the
     * neutral one starts the camera scan whose result returns in onActivityResult, and the
     * negative one only closes the dialog.
     */
    private void showBadgeCodeDialog() {
        final Resources res = getResources();
        if (res == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.project_generic_datalist_activity_badgecode_dialog_title));

        // Set up the input
        final EditText et = new EditText(this);

        // A preference chooses between a text keyboard without suggestions and a numeric keyboard
        // that also allows a decimal point.
        if(GeneralUtils.useAlphaNumTastaturForPlakettencode(this))
        {
            et.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        }
        else
        {
            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        }


        builder.setView(et);

        builder.setPositiveButton(res.getString(R.string.project_generic_datalist_activity_badgecode_dialog_positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The raw text, possibly empty, is searched as typed; no match shows a toast.
                showTreeByBadgeCode(et.getText().toString());
                dialog.cancel();
            }
        });

        builder.setNeutralButton(R.string.common_dialog_start_badge_scan, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startBadgeScan();
            }
        });

        builder.setNegativeButton(res.getString(R.string.project_generic_datalist_activity_badgecode_dialog_negative_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Starts the ZXing scanner through IntentIntegrator with OrientationChangeCaptureActivity as
     * capture screen; the result comes back to onActivityResult under
     * IntentIntegrator.REQUEST_CODE.
     */
    private void startBadgeScan()
    {
        IntentIntegrator scanIntent = new IntentIntegrator(this);
        scanIntent.setPrompt(getResources().getString(R.string.badge_scan_prompt));

        scanIntent.setCaptureActivity(OrientationChangeCaptureActivity.class);
        scanIntent.initiateScan();
    }

    /**
     * Looks up entries of this zone in V_TreeDetail whose Tag equals the code and opens the first
     * match in the detail view; further matches are ignored. The iterator is closed on both paths.
     */
    private void showTreeByBadgeCode(String badgeCode) {
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        FeatureIterator results = featureProvider.queryFeatures(this, "V_TreeDetail",
                TreeViewDao.TREE_ATTRS_FULL,
                NLSearchSupport.Is("Tag", badgeCode) + " and " + NLSearchSupport.Is("LevelGuid", mControlZoneId),
                null);

        if (results.hasNext()) {
            Feature feature = results.next();
            GeneralUtils.startDetailView(this, feature, -1);
        } else {
            Toast.makeText(this, getString(R.string.tree_list_plakettencode) + badgeCode + getString(R.string.tree_list_not_found), Toast.LENGTH_SHORT).show();
        }
        results.close();
    }

    /**
     * Handles bottom toolbar and more-options actions. The id of the first selected entry, or the
     * text -1 with no selection, is marked before actions that leave and come back, and the list
     * state is saved so the following load can return to it.
     */
    @Override
    public boolean onBottomToolbarMenuItemClick(int itemId) {
        super.onBottomToolbarMenuItemClick(itemId);

        ArrayList<Feature> selectedFeatures = getAdapter().getSelectedFeatures(); //ID of the first selected item
        String id = "-1";
        if(selectedFeatures.isEmpty() == false)
        {
            id = selectedFeatures.get(0).getID();
        }

        switch (itemId) {


            // Delete saves state and marks the first selected entry before asking; the selection
            // is read again from the adapter for the confirmation.
            case R.id.generic_toolbar_action_delete:
                saveCurrentListState();
                prepareClickedItemColoring(id, getTreeAdapter());
                deleteEntriesWithConfirmation(getAdapter().getSelectedFeatures());
                return true;
            // Opens a date picker for the selected entries under the InspectionDate attribute; the
            // chosen date arrives in onDialogDateSet together with their ids.
            case R.id.generic_toolbar_action_set_control_date:
                prepareClickedItemColoring(id, getTreeAdapter());

                sSmoothScrollOnNextLoad = true;
                saveCurrentListState();
                GeneralUtils.showFeatureDateDialog(getAdapter().getSelectedFeatures(), getSupportFragmentManager(), "InspectionDate", getResources().getString(R.string.common_datepicker_title_set_control_date));
                return true;
            // A new tree opens the detail screen without an id; the forced reload and the scroll
            // flag let the list show the new entry on return.
            case R.id.treelist_toolbar_action_add_tree:
                sForceReload = true;
                mScrollToFeatureAfterLoaded = true;
                showTreeDetailActivity(null);
                return true;
            // A new group forces a reload for the return; the group detail screen opens without an
            // id.
            case R.id.treelist_toolbar_action_add_treegroup:
                sForceReload = true;
                showTreeGroupDetailActivity(null);
                return true;
            // Duplicating needs no marking; the confirmation asks only when more than one entry is
            // selected.
            case R.id.treelist_toolbar_action_duplicate:
                saveCurrentListState();
                duplicateEntriesWithConfirmation(getAdapter().getSelectedFeatures());
                return true;
            // Felling marks the first entry and saves state before the confirmation; only entries
            // in state 0 are changed later.
            case R.id.treelist_toolbar_action_fell_tree_treegroup:
                prepareClickedItemColoring(id, getTreeAdapter());

                sSmoothScrollOnNextLoad = true;
                saveCurrentListState();
                fellTreesOrTreegroupsWithConfirmation(getAdapter().getSelectedFeatures());
                return true;
            // Measures open for the whole selection; the list reloads on return under
            // REQUEST_LIST_UPDATE.
            case R.id.treelist_toolbar_action_new_measure:
                saveCurrentListState();
                prepareClickedItemColoring(id, getTreeAdapter());
                showMeasureActivity();
                return true;
            case R.id.treelist_toolbar_action_plakettencode:
                startIsiTag();
                return true;
            // Both revert actions read the first selected entry directly; they are only enabled
            // when a selected entry is deleted or felled, so the selection is never empty when
            // they run.
            case R.id.treelist_toolbar_action_revert_deleted:
                id = getAdapter().getSelectedFeatures().get(0).getID();
                prepareClickedItemColoring(id, getTreeAdapter());

                saveCurrentListState();
                revertDeletedTrees();
                return true;
            case R.id.treelist_toolbar_action_revert_felled:
                id = getAdapter().getSelectedFeatures().get(0).getID();
                prepareClickedItemColoring(id, getTreeAdapter());

                saveCurrentListState();
                revertFelledTrees();
                return true;
            // Renumbering rewrites the Number of each normal entry in the zone, so it asks first;
            // only OK starts it and cancel just closes.
            case R.id.treelist_toolbar_action_new_numbering:
                android.app.AlertDialog.Builder newNumberingDialog = new android.app.AlertDialog.Builder(this);
                newNumberingDialog.setTitle(R.string.common_dialog_title_warning);
                newNumberingDialog.setMessage(R.string.treelist_toolbar_action_new_numbering_dialog_title);
                newNumberingDialog.setPositiveButton(R.string.common_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startNewNumbering();
                    }
                });
                newNumberingDialog.setNegativeButton(R.string.common_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                newNumberingDialog.show();
                return true;
            default:
                return false;
        }
    }

    /**
     * Row button callback from the adapter. A checkbox change alters the selection, so enabled
     * actions and the selection icon are recomputed. The right button opens a number picker for
     * the row's Number when the helper returns a dialog; the picked value arrives in
     * onNumberPickerDialogFinished.
     */
    @Override
    public void CommonListItemBtnClicked(int buttonId, Feature feature) {
        switch (buttonId) {
            case R.id.tree_list_item_checkbox_button:
                updateBottomToolbarButtonStates();
                updateTopToolbarButtonStates();
                break;
            case R.id.tree_list_item_right_button:
                NumberPickerDialogFragment dialog = GeneralTreeUtils.showLaufnummerNumberPickerDialog(feature, this);
                if (dialog != null) {
                    dialog.show(getSupportFragmentManager(), LAUFNUMMER_PICKER_FRAGMENT);
                }
                break;
        }
    }

    /**
     * Selects every row when none is selected and clears all otherwise, by writing the isChecked
     * extra attribute on each feature; 2 of 10 checked gives all 10 unchecked, 0 of 10 gives all
     * 10 checked. The adapter is told to redraw afterwards.
     */
    private void toggleSelection() {
        boolean select = getAdapter().getSelectedFeaturesCount() > 0 ? false : true;

        for (int i = 0; i < getAdapter().getCount(); ++i) {
            Feature feature = getAdapter().getItem(i);
            if (feature != null) {
                feature.setExtraAttribute("isChecked", select);
            }
        }

        getAdapter().notifyDataSetChanged();
        updateTopToolbarButtonStates();
    }

    /**
     * Marks the tapped entry and saves the list state, then opens the group screen when Type is
     * set and non-zero, else the tree screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Feature f = getAdapter().getItem(position);

        //Wanted list position
        prepareClickedItemColoring(f.getID(), getTreeAdapter());

        if(f== null) { return; }

        saveCurrentListState();

        if (f.getAttribute("Type") != null && ((Integer)f.getAttribute("Type")) != 0)
        {
            showTreeGroupDetailActivity(getAdapter().getItem(position));
        }
        else
        {
            showTreeDetailActivity(getAdapter().getItem(position));
        }
    }

    /**
     * Builds the loader from the bundle of updateTreeList. The query is LevelGuid equal to the
     * zone, joined by and with the dialog's filter clause, plus the dialog's order by; the sort
     * icon, the adapter's shown attribute and the filter text are updated on the way. With no
     * bundle or an empty zone, null is returned. The scroll flag is taken from the bundle, false
     * when absent.
     */
    @Override
    public Loader<List<Feature>> onCreateLoader(int id, Bundle args) {
        super.onCreateLoader(id, args);

        updateTopToolbarButtonStates();
        updateBottomToolbarButtonStates();

        if (args != null) {
            String selectedControlZoneId = args.getString(LOADER_KEY_CONTROL_ZONE_INT);
            TreeFilterDialogSelection filterSelection = (TreeFilterDialogSelection) args.get(LOADER_KEY_SELECTION_OBJECT);
            mScrollToFeatureAfterLoaded = args.getBoolean(LOADER_KEY_SMOOTH_LOAD, false);

            if (!TextUtils.isEmpty(selectedControlZoneId)) {
                String filter = NLSearchSupport.Is("LevelGuid", selectedControlZoneId);

                filter += " and ";

                filter += TreeFilterDialogSelection.getSelectedFilterQueryStr(this, filterSelection);
                String orderBy = TreeFilterDialogSelection.getSelectedFilterOrderByStr(this, filterSelection);

                setFilterAttribute(filterSelection);
                updateFilterText();

                return new TreeViewListLoader(this, filter, orderBy);
            }
        }
        return null;
    }

    /**
     * After the base class has taken the data, refreshes both toolbars and then either scrolls
     * once to the marked entry or restores the saved list state.
     */
    @Override
    public void onLoadFinished(Loader<List<Feature>> loader, List<Feature> data) {
        super.onLoadFinished(loader, data);

        updateBottomToolbarButtonStates();
        updateTopToolbarButtonStates();

        if (mScrollToFeatureAfterLoaded && getTreeAdapter() != null) {
            // Cleared first, so later loads fall back to restoring the list state.
            mScrollToFeatureAfterLoaded = false; //reset

            // Posted so it runs after the list has laid out the new rows and has a height; the
            // entry lands a third of that height from the top, e.g. 300 pixels down in a 900 pixel
            // list.
            getListView().post(new Runnable() {
                @Override
                public void run() {
                    getListView().smoothScrollToPositionFromTop(getTreeAdapter().getClickedScrollToPosition(), getListView().getHeight() / 3);
                }
            });
        }
        else {
            loadCurrentListState();
        }
    }

    /**
     * Recomputes which bottom actions are enabled. Adding needs only an adapter; the rest need at
     * least one checked row, with delete needing a selected entry not deleted, fell one not
     * felled, duplicate no selected group of Type 1, and each revert a selected entry in its
     * state. More options and renumbering need a non-empty list. Example: 3 selected with 1
     * deleted enables delete and revert deleted but not revert felled.
     */
    private void updateBottomToolbarButtonStates() {
        //Disable all items to begin with and then enable the selected ones
        enableMenuItem(getBottomToolbar(), R.id.treelist_toolbar_action_add_tree, false);
        enableMenuItem(getBottomToolbar(), R.id.treelist_toolbar_action_add_treegroup, false);
        enableMenuItem(getBottomToolbar(), R.id.generic_toolbar_action_more_options, false);
        enableMenuItem(getBottomToolbar(), R.id.generic_toolbar_action_delete, false);
        enableMenuItem(getBottomToolbar(), R.id.treelist_toolbar_action_duplicate, false);
        enableMenuItem(getBottomToolbar(), R.id.treelist_toolbar_action_new_measure, false);
        enableMenuItem(getBottomToolbar(), R.id.generic_toolbar_action_set_control_date, false);
        enableMenuItem(getBottomToolbar(), R.id.treelist_toolbar_action_fell_tree_treegroup, false);
        enableMenuItem(getBottomToolbar(), R.id.treelist_toolbar_action_plakettencode, false);
        enableMenuItem(getBottomToolbar(), R.id.treelist_toolbar_action_new_numbering, false);
        enableMenuItem(getBottomToolbar(), R.id.treelist_toolbar_action_revert_deleted, false);
        enableMenuItem(getBottomToolbar(), R.id.treelist_toolbar_action_revert_felled, false);

        // Without an adapter every action stays disabled.
        if(getAdapter() == null) { return; }

        enableMenuItem(getBottomToolbar(), R.id.treelist_toolbar_action_add_tree, true);
        enableMenuItem(getBottomToolbar(), R.id.treelist_toolbar_action_add_treegroup, true);

        int checked = getAdapter().getSelectedFeaturesCount();
        if (checked > 0) {
            ArrayList<Feature> deletedTrees = getSelectedDeletedTrees();
            ArrayList<Feature> felledTrees = getSelectedFelledTrees();

            //Delete needs special handling here in case of deleted items
            if ((deletedTrees != null && deletedTrees.size() < checked) || deletedTrees == null) { //Enable only if there are non deleted
                enableMenuItem(getBottomToolbar(), R.id.generic_toolbar_action_delete, true);
            }

            if (getSelectedTreegroupsCount() == 0) { enableMenuItem(getBottomToolbar(), R.id.treelist_toolbar_action_duplicate, true); }
            enableMenuItem(getBottomToolbar(), R.id.treelist_toolbar_action_new_measure, true);
            enableMenuItem(getBottomToolbar(), R.id.generic_toolbar_action_set_control_date, true);

            //Fell trees needs special handling here in case of deleted / fell items
            if ((felledTrees != null && felledTrees.size() < checked) || felledTrees == null) { //Enable only if there are non felled
                enableMenuItem(getBottomToolbar(), R.id.treelist_toolbar_action_fell_tree_treegroup, true);
            }

            enableMenuItem(getBottomToolbar(), R.id.treelist_toolbar_action_plakettencode, true);

            //Enable undelete / unfelled
            if(deletedTrees != null && deletedTrees.size() > 0)     { enableMenuItem(getBottomToolbar(), R.id.treelist_toolbar_action_revert_deleted, true); }
            if(felledTrees != null && felledTrees.size() > 0)   { enableMenuItem(getBottomToolbar(), R.id.treelist_toolbar_action_revert_felled, true); }
        }

        if (getAdapter().getCount() > 0) {
            enableMenuItem(getBottomToolbar(), R.id.generic_toolbar_action_more_options, true);
            enableMenuItem(getBottomToolbar(), R.id.treelist_toolbar_action_new_numbering, true);
        }
    }

    /**
     * Sets the state on the matching more-options list entry and on the toolbar menu item, since
     * createBottomToolbarMoreOptions lists an action only when the toolbar menu lacks it. A
     * missing toolbar, menu or item skips the menu part quietly.
     */
    private void enableMenuItem(Toolbar tb, int res, boolean enable) {
        AlertViewListItem alertViewListItem = findBottomMoreOptionsItemById(res);
        if (alertViewListItem != null) {
            alertViewListItem.setEnabled(enable);
        }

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

    /**
     * Rebuilds the more-options list from scratch, adding each of the seven actions only when the
     * bottom toolbar menu has no item with its id; before the toolbar exists all seven are added.
     * The entries carry the same ids as the menu items, so enableMenuItem can address both by one
     * id.
     */
    @Override
    public void createBottomToolbarMoreOptions() {
        boolean force = false;
        if (mBottomToolbar == null) {
            force = true;
        }

        mBottomMenuMoreOptionItems = new ArrayList<AlertViewListItem>();

        if (force || mBottomToolbar.getMenu().findItem(R.id.treelist_toolbar_action_new_measure) == null) {
            mBottomMenuMoreOptionItems.add(new AlertViewListItem(getResources().getString(R.string.treelist_toolbar_action_new_measure), R.drawable.ic_action_new_measure, R.id.treelist_toolbar_action_new_measure));
        }

        if (force || mBottomToolbar.getMenu().findItem(R.id.generic_toolbar_action_set_control_date) == null) {
            mBottomMenuMoreOptionItems.add(new AlertViewListItem(getResources().getString(R.string.treelist_toolbar_action_controldate), R.drawable.ic_action_calendar, R.id.generic_toolbar_action_set_control_date));
        }

        if (force || mBottomToolbar.getMenu().findItem(R.id.treelist_toolbar_action_fell_tree_treegroup) == null) {
            mBottomMenuMoreOptionItems.add(new AlertViewListItem(getResources().getString(R.string.treelist_toolbar_action_fell_tree_treegroup), R.drawable.ic_action_faellen_tree, R.id.treelist_toolbar_action_fell_tree_treegroup));
        }

        if (force || mBottomToolbar.getMenu().findItem(R.id.treelist_toolbar_action_plakettencode) == null) {
            mBottomMenuMoreOptionItems.add(new AlertViewListItem(getResources().getString(R.string.treelist_toolbar_action_plakettencode), R.drawable.ic_action_barcode, R.id.treelist_toolbar_action_plakettencode));
        }

        if (force || mBottomToolbar.getMenu().findItem(R.id.treelist_toolbar_action_new_numbering) == null) {
            mBottomMenuMoreOptionItems.add(new AlertViewListItem(getResources().getString(R.string.treelist_toolbar_action_new_numbering), R.drawable.ic_action_new_numbering, R.id.treelist_toolbar_action_new_numbering));
        }

        if (force || mBottomToolbar.getMenu().findItem(R.id.treelist_toolbar_action_revert_deleted) == null) {
            mBottomMenuMoreOptionItems.add(new AlertViewListItem(getResources().getString(R.string.treelist_toolbar_action_revert_deleted), R.drawable.ic_action_icon_undelete, R.id.treelist_toolbar_action_revert_deleted));
        }

        if (force || mBottomToolbar.getMenu().findItem(R.id.treelist_toolbar_action_revert_felled) == null) {
            mBottomMenuMoreOptionItems.add(new AlertViewListItem(getResources().getString(R.string.treelist_toolbar_action_revert_felled), R.drawable.ic_action_icon_unfaellen, R.id.treelist_toolbar_action_revert_felled));
        }
    }

    /**
     * The map button is always enabled. An empty or missing list disables selection, tag search
     * and list mode and shows 0 of 0; otherwise they are enabled and the icon shows selected
     * against total, e.g. 3 of 25. The filter button is enabled in the second branch and not
     * disabled in the first, so a filter that hides every row can still be changed.
     */
    private void updateTopToolbarButtonStates() {
        mMapTopToolbarItem.setEnabled(true);
        if(getAdapter() == null || getAdapter().getCount() == 0)
        {
            mListSelectTopToolbarItem.setEnabled(false);
            mBarcodeSearchTopToolbarItem.setEnabled(false);
            mListmodeTopToolbarItem.setEnabled(false);
            updateTopToolbarSelectedIcon(0,0);
        }
        else if (getAdapter().getCount() > 0)
        {
            mListmodeTopToolbarItem.setEnabled(true);

            mListSelectTopToolbarItem.setEnabled(true);
            updateTopToolbarSelectedIcon(getAdapter().getSelectedFeaturesCount(), getAdapter().getCount());

            mBarcodeSearchTopToolbarItem.setEnabled(true);
            mFilterTopToolbarItem.setEnabled(true);
        }
    }


    /**
     * Marks each selected entry deleted together with its measures, attachments and group species,
     * then, once the database batch has succeeded, removes the attachment image files on a
     * background thread.
     */
    @Override
    protected void deleteEntries(final ArrayList<Feature> _features)
    {
        // The path list is filled while rows are queued in the loop below and read only later in
        // the finished listener.
        final ArrayList<Feature> features = _features;

        mDBUpdater = new AsyncUpdateFeatureManager(this);

        final ArrayList<String> picturesToDeleteFiles = new ArrayList<String>();

        mDBUpdater.delegate = new AsyncUpdateFeatureManager.AsyncUpdateFeatureManagerFinishedListener() {
            @Override
            public void AsyncUpdateFeatureManagerFinished(boolean success) {
                if (!success) {
                    Toast.makeText(TreeListActivity.this, getResources().getString(R.string.common_dialog_update_entry_error), Toast.LENGTH_SHORT).show();
                } else {
                    // Image files are removed only after the database batch has succeeded.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    // Removal runs on a single background thread so disk work stays off the UI
                    // thread; paths whose file no longer exists are skipped.
                    executor.execute(() -> {
                        for(int i = 0; i < picturesToDeleteFiles.size(); i++)
                        {
                            File f = new File(picturesToDeleteFiles.get(i));
                            if(f.exists())
                            {
                                f.delete();
                            }
                        }
                    });
                }

                // Reloads after success and failure alike, so the list shows what the database now
                // holds.
                updateTreeList();
            }
        };

        for(Feature tmpFeature : features)
        {
            //Entries that are already deleted are skipped
            if(tmpFeature.getInteger("RecordState") == 1) { continue; }

            // The entry row is queued with mode 2 and its default id condition, followed by its
            // measures, attachments and group species rows with the same mode, so one batch
            // carries all of them.
            AsyncUpdateFeatureManager.UpdateQueryFeatureData qud = mDBUpdater.createDataInstance(tmpFeature, "D_InventoryItem", 2);
            qud.addDefaultIdWhere();

            addMeasuresToDelete(tmpFeature, mDBUpdater);
            deleteFilesForTree(tmpFeature, mDBUpdater, picturesToDeleteFiles);
            addTreeGroupTrees(tmpFeature, mDBUpdater);
        }

        // The queued rows are sent together by execute; the listener above reacts to its outcome.
        mDBUpdater.execute();
    }

    /**
     * Queues the species rows of a tree group on the same batch with mode 2. Entries without Type
     * or with Type 0 are single trees and add nothing; species are found in V_BaumgruppenArten by
     * InventoryItemGuid equal to the group id and written to D_InventoryItemGroupSpecies.
     */
    private void addTreeGroupTrees(Feature treefeature, AsyncUpdateFeatureManager updateManager)
    {
        if(treefeature.getAttribute("Type") == null) {  return; }

        Object treeType = treefeature.getAttribute("Type");

        if(treefeature.getInteger("Type") == 0) { return; }

        String[] attributesArray = new String[]{
                "Guid",
                "RecordState",
                "LastChange",
                "InventoryItemGuid"
        };

        String filter = NLSearchSupport.Is("InventoryItemGuid", treefeature.getID());

        QueryData requestParams = new QueryData();
        requestParams.setModuleKey(1046);
        requestParams.setStructureKey(1046);
        requestParams.setTable("V_BaumgruppenArten");
        requestParams.setAttributes(attributesArray);
        requestParams.setFilter(filter);

        LocalFeatureProvider featureProvider = new LocalFeatureProvider();

        FeatureIterator results = featureProvider.queryFeatures(this, requestParams);

        while(results.hasNext())
        {
            Feature treetypeFeature = results.next();

            AsyncUpdateFeatureManager.UpdateQueryFeatureData qud= updateManager.createDataInstance(treetypeFeature,
                    "D_InventoryItemGroupSpecies",
                    2);

            qud.addDefaultIdWhere();
        }
    }

    /**
     * Queues each attachment row of the entry with mode 2 and records the absolute path of its
     * file in the picture folder, for removal after the batch succeeds. Rows with an empty Name
     * are neither queued nor recorded. Example: Name a.jpg becomes the folder's path followed by
     * a.jpg.
     */
    private void deleteFilesForTree(Feature treefeature, AsyncUpdateFeatureManager updateManager, ArrayList<String> fileslist)
    {
        File picFolder =  GeneralUtils.getPictureSaveFolder(this,false, false);

        String[] attributesArray = new String[]{
                "Guid",
                "RecordState",
                "LastChange",
                "Name"
        };

        String filter = NLSearchSupport.Is("InventoryItemGuid", treefeature.getID());

        QueryData requestParams = new QueryData();
        requestParams.setModuleKey(1046);
        requestParams.setStructureKey(1046);
        requestParams.setTable("D_Attachment");
        requestParams.setAttributes(attributesArray);
        requestParams.setFilter(filter);

        LocalFeatureProvider featureProvider = new LocalFeatureProvider();

        FeatureIterator results = featureProvider.queryFeatures(this, requestParams);

        // A null iterator ends early with nothing queued or recorded.
        if(results == null) { return ; }

        while(results.hasNext())
        {
            Feature mediaFeature = results.next();

            String filename = mediaFeature.getString("Name");

            if(TextUtils.isEmpty(filename)) { continue; }

            File newPath = new File(picFolder, filename);

            fileslist.add(newPath.getAbsolutePath());

            AsyncUpdateFeatureManager.UpdateQueryFeatureData qud = updateManager.createDataInstance(mediaFeature, "D_Attachment", 2);
            qud.addDefaultIdWhere();
        }
        results.close();
    }

    /**
     * Queues the measures of the entry, found in V_Massnahmen by fid_baum equal to its id, as
     * D_Work rows with mode 2 on the shared batch.
     */
    private void addMeasuresToDelete(Feature treefeature, AsyncUpdateFeatureManager updateManager)
    {
        String[] attributesArray = new String[]{
                "Guid",
                "RecordState",
                "LastChange",
                "fid_baum"
        };

        String filter = NLSearchSupport.Is("fid_baum", treefeature.getID());

        QueryData requestParams = new QueryData();
        requestParams.setModuleKey(1046);
        requestParams.setStructureKey(1046);
        requestParams.setTable("V_Massnahmen");
        requestParams.setAttributes(attributesArray);
        requestParams.setFilter(filter);

        LocalFeatureProvider featureProvider = new LocalFeatureProvider();

        FeatureIterator results = featureProvider.queryFeatures(this, requestParams);

        while(results.hasNext())
        {
            Feature measureFeature = results.next();

            AsyncUpdateFeatureManager.UpdateQueryFeatureData qud= updateManager.createDataInstance(measureFeature, "D_Work", 2);
            qud.addDefaultIdWhere();
        }
    }

    /**
     * Does nothing without an adapter or with a null or empty list; otherwise asks with the plural
     * message for the count, and only Yes fells.
     */
    private void fellTreesOrTreegroupsWithConfirmation(ArrayList<Feature> features) {
        if (getAdapter() == null || features == null) {
            return;
        }

        if (features.size() == 0) {
            return;
        }

        final Resources res = getResources();
        if (res == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked
                        fellTreesOrTreeGroups(features);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                        break;
                }
            }
        };

        builder.setTitle(res.getString(R.string.common_dialog_title_warning)).setMessage(res.getQuantityString(R.plurals.treelist_dialog_fell_trees_or_treegroups_warning, features.size())).setPositiveButton(res.getString(R.string.common_dialog_yes), dialogClickListener)
                .setNegativeButton(res.getString(R.string.common_dialog_no), dialogClickListener).show();
    }

    /**
     * Sets RecordState 2 on each given entry that is in state 0 and skips all others. Single trees
     * of Type 0 are set directly; for a group the species rows are updated first through
     * deleteGroupChildrenFeatures and the group is set after. The list reloads when the batch
     * ends, after an error toast on failure.
     */
    protected void fellTreesOrTreeGroups(final ArrayList<Feature> features) {
        mDBUpdater = new AsyncUpdateFeatureManager(this);
        mDBUpdater.delegate = new AsyncUpdateFeatureManager.AsyncUpdateFeatureManagerFinishedListener() {
            @Override
            public void AsyncUpdateFeatureManagerFinished(boolean success) {
                if (!success) {
                    Toast.makeText(TreeListActivity.this, getResources().getString(R.string.common_dialog_update_entry_error), Toast.LENGTH_SHORT).show();
                }
                updateTreeList();
            }
        };

        for (Feature tmpFeature : features) {
            int treeStatus = tmpFeature.getInteger("RecordState");

            //Only entries in the normal state are felled
            if (treeStatus != 0) { continue;}

            AsyncUpdateFeatureManager.UpdateQueryFeatureData qud = mDBUpdater.createDataInstance(tmpFeature, "D_InventoryItem");

            // A group's species rows are written at once through the content resolver, ahead of
            // and apart from this batch.
            if (tmpFeature.getInteger("Type") == 0) { //Single tree
                qud.addData("RecordState", 2);
            } else if (deleteGroupChildrenFeatures(tmpFeature)) { //Children handled => set treegroup state to felled
                qud.addData("RecordState", 2);
            }

            qud.addDefaultIdWhere();
        }

        mDBUpdater.execute();
    }

    /**
     * Collects the Guid of each species row of the group in state 0 from V_BaumgruppenArten, then
     * sets RecordState 3 on those rows of D_InventoryItemGroupSpecies in one content resolver
     * update built from an IN filter. Returns true whenever it completes, so the caller then marks
     * the group felled.
     */
    private boolean deleteGroupChildrenFeatures(Feature tmpFeature) {
        ArrayList<String> result = new ArrayList<String>();
        String[] attrs = {"Guid"};

        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        QueryData qd = new QueryData();
        qd.setTable("V_BaumgruppenArten");
        qd.setAttributes(attrs);
        qd.setFilter(NLSearchSupport.Is("RecordState", 0) + " and " + NLSearchSupport.Is("InventoryItemGuid", tmpFeature.getID()));

        FeatureIterator results = featureProvider.queryFeatures(this, qd);
        if (results != null) {
            while (results.hasNext()) {
                Feature f = results.next();
                if (f != null) {
                    result.add(f.getID());
                }
            }
            results.close();
        }

        //Set RecordState to 3 for the species entries of the group
        Uri uri = Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/table/D_InventoryItemGroupSpecies");
        ContentValues val = new ContentValues();
        String where = NLSearchSupport.createInFilter("Guid", result);
        val.put("RecordState", 3);
        getContentResolver().update(uri, val, where, null);

        return true;
    }

    /**
     * Sets InspectionDate of the picked entries to the chosen day: the ids come from the date
     * dialog, the entries are read from V_TreeDetail, each is queued as a D_InventoryItem update,
     * and the list reloads when the batch ends.
     */
    @Override
    public void onDialogDateSet(DatePickerDialogFragment picker, int year, int monthOfYear, int dayOfMonth, String[] idArray) {
        // Calendar.getInstance starts at the current moment and set replaces only year, month and
        // day, so the stored date keeps the current time of day; Calendar months are zero based,
        // so monthOfYear 2 means March.
        Calendar c = Calendar.getInstance();
        c.set(year, monthOfYear, dayOfMonth);

        Date controlDate = c.getTime();

        String[] attributesArray = new String[]{
                "Guid",
                "LastChange",
                "LevelGuid",
                "InspectionDate",
                "Inspector"
        };

        // The helper's result follows the column name directly, so it has to supply the whole IN
        // condition for the ids.
        String filter = "Guid" + NLSearchSupport.createInFilterWithHyphens(idArray);

        QueryData requestParams = new QueryData();
        requestParams.setModuleKey(1046);
        requestParams.setStructureKey(1046);
        requestParams.setTable("V_TreeDetail");
        requestParams.setAttributes(attributesArray);
        requestParams.setFilter(filter);

        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        FeatureIterator results = featureProvider.queryFeatures(this, requestParams);

        mDBUpdater = new AsyncUpdateFeatureManager(this);
        mDBUpdater.delegate = new AsyncUpdateFeatureManager.AsyncUpdateFeatureManagerFinishedListener() {
            @Override
            public void AsyncUpdateFeatureManagerFinished(boolean success) {
                if (!success) {
                    Toast.makeText(TreeListActivity.this, getResources().getString(R.string.common_dialog_update_entry_error), Toast.LENGTH_SHORT).show();
                }

                updateTreeList();
            }
        };

        while (results.hasNext()) {
            Feature feature = results.next();

            AsyncUpdateFeatureManager.UpdateQueryFeatureData qud = mDBUpdater.createDataInstance(feature, "D_InventoryItem");
            qud.addData("InspectionDate", controlDate);
            qud.addDefaultIdWhere();
        }

        mDBUpdater.execute();
    }

    /**
     * A null feature opens the screen for a new tree; otherwise the entry's id, Number and Tag are
     * passed on as text.
     */
    private void showTreeDetailActivity(Feature f) {
        if (f != null) {
            showTreeDetailActivity(f.getID(), GeneralUtils.getSecureFeatureValueString(f, "Number"), GeneralUtils.getSecureFeatureValueString(f, "Tag"));
        } else {
            showTreeDetailActivity("", "", "");
        }
    }

    /**
     * Opens the tree detail screen. A new tree gets a null id and raises the smooth scroll flag.
     * When the number text is empty, the highest Number plus one and the next tag code are
     * proposed as extras. The title is formatted from number and tag, the subtitle is the action
     * bar title, and the answer returns under REQUEST_CODE_DETAIL.
     */
    private void showTreeDetailActivity(String _id, String treenr, String arbo) {
        String tree_id = null;
        Intent intent = new Intent(this, TreeDetailActivity.class);
        if (!TextUtils.isEmpty(_id)) {
            tree_id = _id;
        } else {
            sSmoothScrollOnNextLoad = true;
        }

        intent.putExtra("EXTRA_KEY_DETAIL_TREE_ID", tree_id);

        intent.putExtra("EXTRA_KEY_DETAIL_GREENAREA_ID", mControlZoneId);

        if (TextUtils.isEmpty(treenr)) {
            intent.putExtra("EXTRA_KEY_DETAIL_NEWLAUFNUMMER_ID", getMaxLaufnummer() + 1);
            intent.putExtra("EXTRA_KEY_DETAIL_NEWPLAKETTENCODE_STR", "" + getMaxPlakettencodeRaisedByOne(null));
        }

        intent.putExtra("EXTRA_KEY_DETAIL_TITLE", getResources().getString(R.string.treelist_listitem_title, treenr, arbo));
        intent.putExtra("EXTRA_KEY_DETAIL_SUBTITLE", getSupportActionBar().getTitle().toString());

        startActivityForResult(intent, REQUEST_CODE_DETAIL);
        overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
    }

    /**
     * Returns the next tag code, keeping leading zeros: the given code plus one, or for null, ""
     * or "0" the highest numeric tag among non-felled entries of this control zone plus one.
     */
    private String getMaxPlakettencodeRaisedByOne(String arboTag) {
        if (arboTag == null || arboTag.equals("")) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            try {
                sharedPreferences.getString(this.getString(R.string.tree_arbo_tag_current_position), "0");
            } catch (ClassCastException e) {
                //Ignored, the stored value is not a string
            }
        }

        // s is the code passed in, or "0", which takes the database maximum; the value read from
        // preferences above is never used.
        String s = TextUtils.isEmpty(arboTag) ? "0" : arboTag;
        if (s.equals("0")) {
            s = getMaxPlakettencodeFromNumbers();
        }

        // Only digits are kept, so any prefix or separator is dropped: AB-007 becomes 007.
        StringBuilder arboTagNum = new StringBuilder(s.replaceAll("[^\\d]", "")); //replace all non digits

        // Counts leading zeros; a lone 0 is not counted, so it parses to 0 and yields 1.
        int countZeroes = 0;
        try {
            for (int i = 0; i < arboTagNum.length(); ++i) {
                if (arboTagNum.charAt(i) == '0' && arboTagNum.length() != 1) //String can be 0
                {
                    ++countZeroes;
                } else {
                    break;
                }
            }

            // Parsing fails for text without digits or for numbers too large for a long; the catch
            // logs it and the digits-only text built so far is returned, which is empty when there
            // were no digits.
            long arboTagNumLong = Long.parseLong(arboTagNum.toString());

            arboTagNum = new StringBuilder();

            String arboTagTempOld = String.valueOf(arboTagNumLong);
            String arboTagTempNew = String.valueOf(++arboTagNumLong);

            // When the increment adds a digit, one leading zero is dropped to keep the width: 0099
            // has two zeros, 99 becomes 100, one zero stays and the result is 0100. Without a
            // carry, 007 gives 008.
            if (countZeroes > 0 && arboTagTempNew.length() > arboTagTempOld.length()) {
                --countZeroes;
            }

            for (int i = 0; i < countZeroes; ++i) {
                arboTagNum.append("0");
            }

            arboTagNum.append(arboTagNumLong);
        } catch (Exception e) {
            Log.e("Calc ArboTag", e.getMessage());
        }

        return arboTagNum.toString();
    }

    /**
     * Returns the highest positive numeric Tag among the zone's entries not in state 2, as stored,
     * or 0 when none exists. Rows come sorted by Tag cast to decimal, largest first, so the first
     * row whose Tag parses to a long above 0 wins; non-numeric tags and state 2 rows are passed
     * over. Example: tags 120 in state 2, then 0117 and 99 give 0117, leading zero kept.
     */
    private String getMaxPlakettencodeFromNumbers() {
        long max = 0;
        String maxCodeStr = "";

        String[] attrs = {"Tag", "RecordState"};

        LocalFeatureProvider featureProvider = new LocalFeatureProvider();

        String filter = NLSearchSupport.Is("LevelGuid", mControlZoneId);
        FeatureIterator resultIterator = featureProvider.queryFeatures(this, "V_TreeDetail", attrs, filter, null, "CAST(Tag as decimal) DESC");
        while (resultIterator.hasNext()) {
            Feature f = resultIterator.next();

            Object attr = f.getAttribute("Tag");

            // The cast unboxes, so RecordState must be a non-null Integer here.
            int recordState = (int) f.getAttribute("RecordState");
            if (attr != null && recordState != 2) {

                try {
                    long val = Long.parseLong(attr.toString());
                    if (val <= max) {
                        continue;
                    }
                } catch (Exception e) {
                    continue;
                }

                maxCodeStr = attr.toString();
                break;
            }
        }

        if (TextUtils.isEmpty(maxCodeStr)) {
            maxCodeStr = "0";
        }

        return maxCodeStr;
    }

    /**
     * Returns the highest Number among the zone's entries not in state 2. The query sorts Number
     * descending, so the first qualifying row answers and the iterator is closed right there; 12
     * in state 2, then 11 and 9, gives 11. Only when no row qualifies are the adapter's loaded
     * rows scanned, giving 0 for an empty list. Number and RecordState are cast to int, so both
     * must be Integer values.
     */
    public long getMaxLaufnummer() {
        int max = 0;

        String[] attrs = {"Number", "RecordState"};

        LocalFeatureProvider featureProvider = new LocalFeatureProvider();

        String filter = NLSearchSupport.Is("LevelGuid", mControlZoneId);
        FeatureIterator resultIterator = featureProvider.queryFeatures(this, "V_TreeDetail", attrs, filter, null, "Number DESC");
        while (resultIterator.hasNext()) {
            Feature f = resultIterator.next();

            Object attr = f.getAttribute("Number");
            int recordState = (int) f.getAttribute("RecordState");

            if (attr != null && recordState != 2) {
                max = Math.max(max, (int) attr);
                resultIterator.close();
                return max;
            }
        }

        if (resultIterator != null) {
            resultIterator.close();
        }

        int nofFeatures = getAdapter().getCount();

        max = 0;
        for (int i = 0; i < nofFeatures; ++i) {
            Feature f = getAdapter().getItem(i);

            Object attr = f.getAttribute("Number");
            int recordState = (int) f.getAttribute("RecordState");

            if (attr != null && recordState != 2) {
                max = Math.max(max, (int) attr);
            }
        }

        return max;
    }

    /**
     * A null feature opens the screen for a new group; otherwise the entry's id, Number and Tag
     * are passed on as text.
     */
    private void showTreeGroupDetailActivity(Feature f) {
        if (f != null) {
            showTreeGroupDetailActivity(f.getID(), GeneralUtils.getSecureFeatureValueString(f, "Number"), GeneralUtils.getSecureFeatureValueString(f, "Tag"));
        } else {
            showTreeGroupDetailActivity("", "", "");
        }
    }

    /**
     * Mirrors the tree variant with TreeGroupDetailActivity as target, except that a new group
     * passes an empty id instead of null; the answer also arrives under REQUEST_CODE_DETAIL.
     */
    private void showTreeGroupDetailActivity(String _id, String treenr, String arbo) {
        String tree_id = "";
        Intent intent = new Intent(this, TreeGroupDetailActivity.class);
        if (!TextUtils.isEmpty(_id)) {
            tree_id = _id;
        } else {
            sSmoothScrollOnNextLoad = true;
        }

        intent.putExtra("EXTRA_KEY_DETAIL_TREE_ID", tree_id);

        intent.putExtra("EXTRA_KEY_DETAIL_GREENAREA_ID", mControlZoneId);

        if (TextUtils.isEmpty(treenr)) {
            intent.putExtra("EXTRA_KEY_DETAIL_NEWLAUFNUMMER_ID", getMaxLaufnummer() + 1);
            intent.putExtra("EXTRA_KEY_DETAIL_NEWPLAKETTENCODE_STR", "" + getMaxPlakettencodeRaisedByOne(null));
        }

        intent.putExtra("EXTRA_KEY_DETAIL_TITLE", getResources().getString(R.string.treelist_listitem_title, treenr, arbo));
        intent.putExtra("EXTRA_KEY_DETAIL_SUBTITLE", getSupportActionBar().getTitle().toString());

        startActivityForResult(intent, REQUEST_CODE_DETAIL);
        overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
    }

    /**
     * Opens the measure screen for the selected ids, but shows a warning and stops when the
     * selection mixes single trees (Type 0 or below) with groups (Type above 0). A groups-only
     * selection also sets the group flag extra, and the list reloads on return.
     */
    private void showMeasureActivity()
    {
        ArrayList<String> trees = new ArrayList<>();
        ArrayList<Feature> treefeatures = getAdapter().getSelectedFeatures();

        boolean hasTrees = false;
        boolean hasTreeGroups = false;

        //Do not start measure activity with both trees and tree groups
        for(int i = 0; i < treefeatures.size(); i++)
        {
            if(treefeatures.get(i).getInteger("Type") > 0)
            {
                hasTreeGroups = true;
             }
            else
            {
                hasTrees = true;
            }

            trees.add(treefeatures.get(i).getID());
        }

        // Warning
        if (hasTreeGroups && hasTrees) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.common_dialog_title_warning))
                    .setMessage(getString(R.string.treelist_activity_warning_only_trees_or_only_treegroups))
                    .setPositiveButton(getString(R.string.common_dialog_ok), null)
                    .show();
            return;
        }

        Intent intent = new Intent(this, MeasureActivity.class);
        intent.putStringArrayListExtra("EXTRA_KEY_MEASURE_TREE_IDS_ARRAY", trees);

        if(hasTreeGroups)
        {
            intent.putExtra("EXTRA_KEY_MEASURE_TREE_IS_GROUP", true);
        }

        startActivityForResult(intent, REQUEST_LIST_UPDATE);
        overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
    }

    /**
     * Sets the Number of the first id only; any further ids are ignored. The tree is read from
     * V_TreeDetail, since updateLaufnummer writes all its columns to D_InventoryItem.
     */
    @Override
    public void onNumberPickerDialogFinished(int value, String[] idArray, boolean clear) {
        // Without an id there is no entry to renumber, so only a toast appears.
        if (idArray == null || idArray.length <= 0) {
            Toast.makeText(this, "onNumberPickerDialogFinished laufnummer fehler", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // The full entry is read from V_TreeDetail by the first id and written with its new
            // Number; a failure shows a toast and reloads, and the list reloads again below in
            // every case.
            GeneralTreeUtils.updateLaufnummer(this, GeneralUtils.getSimpleFeatureFromTableWithID(this, "V_TreeDetail", idArray[0], TreeViewDao.TREE_ATTRS_FULL), value, mControlZoneId);
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.common_dialog_update_entry_error), Toast.LENGTH_SHORT).show();
            updateTreeList();
        }

        updateTreeList();
    }

    /**
     * Ignores an unchanged selection. Otherwise stores it, reloads, and paints the filter icon red
     * whenever equalFilter finds a difference from a fresh default selection, plain when it finds
     * none.
     */
    @Override
    public void onTreeFilterDialogFinished(TreeFilterDialogSelection selection) {
        if (selection.equals(mFilterSelection)) {
            return;
        }

        TreeFilterDialogSelection defaultSelection = new TreeFilterDialogSelection();
        mFilterSelection = selection;
        updateTreeList();

        if (mFilterTopToolbarItem != null) {
            if (!defaultSelection.equalFilter(mFilterSelection)) {
                mFilterTopToolbarItem.setImageResource(R.drawable.ic_action_filter_red);
            } else {
                mFilterTopToolbarItem.setImageResource(R.drawable.ic_action_filter);
            }
        }
    }

    /**
     * Renumbers the zone's entries in state 0 as 1, 2, 3 and so on, in their current Number order,
     * writing only rows whose Number differs; numbers 1, 2, 5, 7 become 1, 2, 3, 4 with two
     * updates. Entries in other states keep their numbers. Each update is written at once, so an
     * exception stops the loop with a toast and leaves earlier rows changed; the list reloads in
     * both cases.
     */
    private void startNewNumbering()
    {
        long newLaufnummer = 1;

        //Select all active trees ordered by number ascending
        QueryData requestParams = new QueryData();
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();

        requestParams.setModuleKey(1046);
        requestParams.setStructureKey(1046);
        requestParams.setTable("D_InventoryItem");
        requestParams.setAttributes(TreeViewDao.TREE_ATTRS);
        requestParams.setOrderBy("Number ASC");

        String filter = NLSearchSupport.Is("LevelGuid", mControlZoneId);
        filter += " and " + NLSearchSupport.Is("RecordState", 0); //only normal

        requestParams.setFilter(filter);
        FeatureIterator resultIterator = featureProvider.queryFeatures(this, requestParams);

        try {

            while (resultIterator.hasNext()) {
                Feature feature = resultIterator.next();

                long oldNumber;

                if(feature.getAttribute("Number") != null)
                {
                    oldNumber = Long.parseLong(feature.getAttribute("Number").toString());
                }
                else
                {
                    // The counter starts at 1 and only grows, so -1 never matches and an entry
                    // without Number always receives the next number.
                    oldNumber = -1;
                }

                //Entries that already have the expected number stay unchanged
                if(oldNumber == newLaufnummer)
                {
                    newLaufnummer += 1;
                    continue;
                }

                feature.setAttribute("Number", newLaufnummer);

                featureProvider.updateFeature(this, "D_InventoryItem", feature);

                newLaufnummer += 1;
            }
        } catch (Exception e) {
            Toast.makeText(TreeListActivity.this, getResources().getString(R.string.common_dialog_update_entry_error), Toast.LENGTH_SHORT).show();
        }

        updateTreeList();
    }

    /**
     * Sends the ids of all selected entries and the LevelGuid of the first one to
     * ProjectGenericIsITagActivity; with no selection nothing happens, and the list reloads on
     * return.
     */
    private void startIsiTag() {
        ArrayList<Feature> selectedFeatures = getAdapter().getSelectedFeatures();
        if (selectedFeatures.size() == 0) {
            return;
        }

        String[] featureIds = new String[selectedFeatures.size()];
        for (int i = 0; i < selectedFeatures.size(); ++i) {
            featureIds[i] = selectedFeatures.get(i).getID();
        }

        Intent intent = new Intent(this, ProjectGenericIsITagActivity.class);
        intent.putExtra("EXTRA_KEY_PROJECT_AREA_DATA_ID_INT", selectedFeatures.get(0).getString("LevelGuid"));
        intent.putExtra("EXTRA_KEY_ISITAG_DATA_TREE_IDS_STR_ARRAY", featureIds);
        startActivityForResult(intent, REQUEST_LIST_UPDATE);
    }

    /**
     * Puts each selected entry with a RecordState back to the normal state (0), together with its
     * measures.
     */
    private void revertDeletedTrees() {
        ArrayList<Feature> selectedFeatures = getAdapter().getSelectedFeatures();

        mDBUpdater = new AsyncUpdateFeatureManager(this);

        mDBUpdater.delegate = new AsyncUpdateFeatureManager.AsyncUpdateFeatureManagerFinishedListener() {
            @Override
            public void AsyncUpdateFeatureManagerFinished(boolean success) {
                if (!success) {
                    Toast.makeText(TreeListActivity.this, getResources().getString(R.string.common_dialog_update_entry_error), Toast.LENGTH_SHORT).show();
                }
                updateTreeList();
            }
        };

        for (Feature tmpFeature : selectedFeatures) {
            // Only entries with no RecordState are skipped; every other state, felled included,
            // goes back to 0.
            if (tmpFeature.getAttribute("RecordState") == null)
                continue;

            AsyncUpdateFeatureManager.UpdateQueryFeatureData qud = mDBUpdater.createDataInstance(tmpFeature, "D_InventoryItem");
            qud.addData("RecordState", 0);

            qud.addDefaultIdWhere();

            addMeasuresToUndelete(tmpFeature, mDBUpdater);
        }

        mDBUpdater.execute();
    }

    /**
     * Queues each measure of the entry, read from V_Massnahmen by fid_baum, as a D_Work update to
     * RecordState 0 on the shared batch.
     */
    private void addMeasuresToUndelete(Feature treefeature, AsyncUpdateFeatureManager updateManager)
    {
        String[] attributesArray = new String[]{
                "Guid",
                "RecordState",
                "LastChange",
                "fid_baum"
        };

        String filter = NLSearchSupport.Is("fid_baum", treefeature.getID());

        QueryData requestParams = new QueryData();
        requestParams.setModuleKey(1046);
        requestParams.setStructureKey(1046);
        requestParams.setTable("V_Massnahmen");
        requestParams.setAttributes(attributesArray);
        requestParams.setFilter(filter);

        LocalFeatureProvider featureProvider = new LocalFeatureProvider();

        FeatureIterator results = featureProvider.queryFeatures(this, "V_Massnahmen", attributesArray, filter, null, null);

        while(results.hasNext())
        {
            Feature measureFeature = results.next();

            AsyncUpdateFeatureManager.UpdateQueryFeatureData qud= updateManager.createDataInstance(measureFeature, "D_Work");
            qud.addData("RecordState", 0);

            qud.addDefaultIdWhere();
        }
    }

    /**
     * Sets RecordState back to 0 on selected entries in state 2 and on those with no RecordState;
     * entries in any other state are skipped. Only the entry rows are queued, not measures or
     * species rows.
     */
    private void revertFelledTrees() {
        ArrayList<Feature> selectedFeatures = getAdapter().getSelectedFeatures();

        mDBUpdater = new AsyncUpdateFeatureManager(this);

        mDBUpdater.delegate = new AsyncUpdateFeatureManager.AsyncUpdateFeatureManagerFinishedListener() {
            @Override
            public void AsyncUpdateFeatureManagerFinished(boolean success) {
                if (!success) {
                    Toast.makeText(TreeListActivity.this, getResources().getString(R.string.common_dialog_update_entry_error), Toast.LENGTH_SHORT).show();
                }
                updateTreeList();
            }
        };

        for (Feature tmpFeature : selectedFeatures) {
            Object treeStatus = tmpFeature.getAttribute("RecordState");

            if (treeStatus != null && ((int) treeStatus != 2))
                continue;

            AsyncUpdateFeatureManager.UpdateQueryFeatureData qud = mDBUpdater.createDataInstance(tmpFeature, "D_InventoryItem");
            qud.addData("RecordState", 0);

            qud.addDefaultIdWhere();
        }

        mDBUpdater.execute();
    }

    @Override
    protected void handleNewGeometryCollection(GeometryCollection _collection, int requestCode, Intent _data) {
    }

    /**
     * Handles polygon geometry from the map. Without a map selection, request 91 creates one tree
     * group with the next Number and tag, stores its id in TreeDetailActivity.sIDToDeleteIfCancel
     * and opens it. With a selection, request 96 replaces the first selected entry's GroupGeometry
     * from the polygon extra, and any other request except the polygon one writes geometryData to
     * every selected entry. The rows then redraw without a reload.
     */
    @Override
    protected void handleNewGeometryCollection(String geometryData, int requestCode, Intent _data) {
        final Intent data = _data;
        if (mMapFeatures.size() == 0) {

            if(requestCode == 91) {
                LocalFeatureProvider featureProvider = new LocalFeatureProvider();

                long firstLaufnummer = getMaxLaufnummer() + 1;
                String firstPlakettencode = getMaxPlakettencodeRaisedByOne(null);

                String newId = insertNewTreeGroup(data, firstLaufnummer, firstPlakettencode, featureProvider);

                TreeDetailActivity.sIDToDeleteIfCancel = newId;

                showTreeGroupDetailActivity(newId, "" + firstLaufnummer, firstPlakettencode);
            }
        }
        else {

            if(requestCode == 96)
            {
                LocalFeatureProvider featureProvider = new LocalFeatureProvider();

                Map<String,Object> values = new HashMap<String,Object>();

                values.put("GroupGeometry", data.getStringExtra("EXTRA_ADDED_POLYGONE"));
                boolean result = featureProvider.updateFeature(this, "D_InventoryItem", mMapFeatures.get(0).getID(), values, true);

                // The in-memory feature changes only after the database update reports success.
                if(result == true) { mMapFeatures.get(0).setAttribute("GroupGeometry", data.getStringExtra("EXTRA_ADDED_POLYGONE")); }
            }
            else
            {
                LocalFeatureProvider featureProvider = new LocalFeatureProvider();

                for (int i = 0; i < mMapFeatures.size(); i++) {
                    if (requestCode != Konstanten.REQUEST_MAP_POLYGON) {
                        mMapFeatures.get(i).setAttribute("GroupGeometry", geometryData);

                        Map<String,Object> map = new HashMap<String, Object>();

                        map.put("GroupGeometry", geometryData);
                        featureProvider.updateFeature(this, "D_InventoryItem", mMapFeatures.get(i).getID(), map, true);
                    }
                }
            }

            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Handles points returned from the map. With no map selection, the point and polygon
     * requests create trees or groups, and 90 and 92 ask for a starting tag first. With a
     * selection, the points move the selected entries.
     */
    @Override
    protected void handleNewPointCollection(final ArrayList<Point> _collection, final int requestCode, Intent _data) {
        final Intent data = _data;
        if (mMapFeatures.size() == 0) {
            // The polygon request creates tree groups; the other creating codes create single trees.
            final boolean useGroup = requestCode == Konstanten.REQUEST_MAP_POLYGON;

            // Entries are inserted right away; a single one opens its detail screen with its id
            // stored in sIDToDeleteIfCancel, while several reload the list instead.
            if (requestCode == Konstanten.REQUEST_MAP_POINT || requestCode == Konstanten.REQUEST_MAP_POLYGON) {
                ArrayList<Point> collection = _collection;
                LocalFeatureProvider featureProvider = new LocalFeatureProvider();
                long firstLaufnummer = getMaxLaufnummer() + 1;
                String firstPlakettencode = getMaxPlakettencodeRaisedByOne(null);
                String newId = "";
                String plakettencode = firstPlakettencode;
                // Each entry made in one pass gets the next tag code while its Number rises by
                // one each; for example, 3 points with max Number 10 give 11, 12 and 13.
                for (int i = 0; i < collection.size(); ++i) {
                    if (useGroup) {
                        newId = insertNewTreeGroup(data, i + firstLaufnummer, plakettencode, featureProvider);
                    } else {
                        newId = insertNewTree(collection.get(i), i + firstLaufnummer, plakettencode, featureProvider);
                    }
                    plakettencode = getMaxPlakettencodeRaisedByOne(plakettencode);
                }

                if (collection.size() == 1) {
                    TreeDetailActivity.sIDToDeleteIfCancel = newId;

                    if (useGroup) {
                        showTreeGroupDetailActivity(newId, "" + firstLaufnummer, firstPlakettencode);
                    } else {
                        showTreeDetailActivity(newId, "" + firstLaufnummer, firstPlakettencode);
                    }
                } else {
                    updateTreeList();
                }
            }
            else if (requestCode == 90 || requestCode == 92)
            {
                // Asks for the first tag code before inserting anything: OK takes the typed start,
                // the negative button continues from the zone's highest tag.
                final ArrayList<Point> collection = _collection;

                android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);
                final EditText edittext = new EditText(this);
                alert.setMessage(R.string.tree_list_enter_first_plcode);
                alert.setTitle(getString(R.string.tree_list_plakettencode));

                alert.setView(edittext);

                //overriding positive button here to avoid closing if input is wrong
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { }
                });

                alert.setNegativeButton(R.string.tree_new_in_serial_max_tag, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int whichButton) { }
                           });

                final android.app.AlertDialog dialog = alert.create();
                dialog.show();
                // The listeners are replaced after show, because the buttons exist only once the
                // dialog is shown; these View listeners leave the dialog open unless dismiss is
                // called, so an invalid, clashing or empty input keeps it up for correction.
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Editable edt = edittext.getText();
                        boolean specialMode = false;
                        String newId = "";

                        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
                        long firstLaufnummer = getMaxLaufnummer() + 1;

                        String firstPlakettencode = getMaxPlakettencodeRaisedByOne(null);
                        Long lFirstPlakettencode = 0l;
                        // Numeric input keeps its width through zero padding: 007 with three
                        // points gives 007, 008, 009. Input that does not parse as a long switches
                        // to prefix mode, which appends a counter from 0: A gives A0, A1, A2.
                        if (!TextUtils.isEmpty(edt)) {
                            try {
                                lFirstPlakettencode = Long.parseLong(edt.toString());
                                firstPlakettencode = lFirstPlakettencode.toString();
                            } catch (Exception e) {
                                specialMode = true;
                            }

                            String strFormat = "";

                            if(specialMode)
                            {
                                strFormat = edt.toString() + "%d";
                            }
                            else
                            {
                                strFormat = "%0" + edt.toString().length() + "d";
                            }

                            String sPlakettenCode = "" + lFirstPlakettencode;
                            // Every planned code is checked before any insert, so a single clash
                            // aborts the whole series with an error and the dialog still open.
                            for (int i = 0; i < collection.size(); ++i) {
                                String plCode = String.format(Locale.GERMAN, strFormat, lFirstPlakettencode + i);

                                if (plakettenCodeExists(plCode)) {
                                    GUISupport.notifyError(TreeListActivity.this, getString(R.string.tree_list_plakettencode_exists));
                                    return;
                                }

                                sPlakettenCode = "" + (lFirstPlakettencode + i);
                            }
                            // The last number of the series is stored as the current tag position;
                            // start 007 with three points stores 9.
                            if (sPlakettenCode != null && sPlakettenCode.matches("[0-9]+")) {
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TreeListActivity.this.getBaseContext());
                                sharedPreferences.edit().putString(TreeListActivity.this.getString(R.string.tree_arbo_tag_current_position), sPlakettenCode).apply();
                            }
                            for (int i = 0; i < collection.size(); ++i) {
                                String plCode = String.format(Locale.GERMAN, strFormat, lFirstPlakettencode + i);
                                if (useGroup) {
                                    newId = insertNewTreeGroup(data, i + firstLaufnummer, plCode, featureProvider);
                                } else {
                                    newId = insertNewTree(collection.get(i), i + firstLaufnummer, plCode, featureProvider);
                                }
                            }
                            // One entry opens its detail screen titled with firstPlakettencode,
                            // which is the parsed number without padding or, in prefix mode, the
                            // database proposal; several entries mark the last one and reload.
                            if (collection.size() == 1) {
                                TreeDetailActivity.sIDToDeleteIfCancel = newId;

                                if (useGroup) {
                                    showTreeGroupDetailActivity("" + newId, "" + firstLaufnummer, firstPlakettencode);
                                } else {
                                    showTreeDetailActivity("" + newId, "" + firstLaufnummer, firstPlakettencode);
                                }
                            } else {
                                if (newId != null) { prepareLastClickScrollAndColor(newId); }
                                updateTreeList();
                            }
                            dialog.dismiss();
                        } else {
                            GUISupport.notifyError(TreeListActivity.this, getString(R.string.tree_list_invalid_plakettencode));
                        }
                    }
                });

                dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Continues from the zone's highest numeric tag: each entry takes the
                        // current code, the code is stored as the current tag position, and the
                        // next code is derived from it.
                        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
                        long firstLaufnummer = getMaxLaufnummer() + 1;
                        String plakettencode = getMaxPlakettencodeRaisedByOne("0");
                        String newId = "";
                        for (int i = 0; i < collection.size(); ++i) {
                            if (useGroup) {
                                newId = insertNewTreeGroup(data, i + firstLaufnummer, plakettencode, featureProvider);
                            } else {
                                newId = insertNewTree(collection.get(i), i + firstLaufnummer, plakettencode, featureProvider);
                            }

                            if (plakettencode != null && plakettencode.matches("[0-9]+")) {
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TreeListActivity.this.getBaseContext());
                                sharedPreferences.edit().putString(TreeListActivity.this.getString(R.string.tree_arbo_tag_current_position), plakettencode).apply();
                            }

                            plakettencode = getMaxPlakettencodeRaisedByOne(plakettencode);
                        }

                        if (collection.size() == 1) {
                            TreeDetailActivity.sIDToDeleteIfCancel = newId;

                            if (useGroup) {
                                showTreeGroupDetailActivity("" + newId, "" + firstLaufnummer, plakettencode);
                            } else {
                                showTreeDetailActivity("" + newId, "" + firstLaufnummer, plakettencode);
                            }
                        } else {
                            if (newId != null) { prepareLastClickScrollAndColor(newId); }
                            updateTreeList();
                        }

                        dialog.dismiss();
                    }
                });
            }
        }
        else {

            // Moves the selected entries to the returned points by position, the i-th entry to the
            // i-th point, so there must be at least as many points as selected entries; polygon
            // results are ignored here. Memory and database are both updated, then the rows
            // redraw.
            LocalFeatureProvider featureProvider = new LocalFeatureProvider();
            ArrayList<Point> collection = _collection;

            for (int i = 0; i < mMapFeatures.size(); i++) {
                if (requestCode != Konstanten.REQUEST_MAP_POLYGON) {
                    Point pt = collection.get(i);

                    mMapFeatures.get(i).setAttribute("GpsLongitude", pt.longitude());
                    mMapFeatures.get(i).setAttribute("GpsLatitude", pt.latitude());

                    Map<String, Object> map = new HashMap<String, Object>();

                    map.put("GpsLongitude", pt.longitude());
                    map.put("GpsLatitude", pt.latitude());
                    featureProvider.updateFeature(this, "D_InventoryItem", mMapFeatures.get(i).getID(), map, true);
                }
            }

            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Compares only the rows the adapter currently holds, so entries hidden by the active filter
     * are not checked; the match is exact and case sensitive.
     */
    private boolean plakettenCodeExists(String arbo) {
        boolean found = false;

        for (int i = 0; i < getAdapter().getCount(); ++i) {
            Feature f = getAdapter().getItem(i);

            if (f == null) {
                continue;
            }

            String val = f.getString("Tag");

            if (val == null) {
                continue;
            }

            if (val.equals(arbo)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Handles the barcode scan result, map selection results, the detail screen, list
     * refresh requests and a detail screen opened from the map.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Scanner answer: a code opens the matching entry, while an empty or cancelled scan
        // reopens the manual tag dialog.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (!TextUtils.isEmpty(result.getContents())) {
                showTreeByBadgeCode(result.getContents());
            } else {
                showBadgeCodeDialog();
            }
        } else if (requestCode == Konstanten.REQUEST_MAP_SELECT_SINGLE_TREE || requestCode == Konstanten.REQUEST_MAP_SELECT_TREES) {
            // The first returned fid is marked and set as scroll target, and sForceReload makes
            // onResume reload; MapSelectionHelper receives the result either way.
            if (data != null) {
                String[] fids = data.getStringArrayExtra("de.selvolin.extra.fid");

                if (fids != null && fids.length > 0) {
                    prepareClickedItemColoring(fids[0], getTreeAdapter());

                    getTreeAdapter().setClickedScrollToPosition(fids[0]);
                    sForceReload = true;
                }
            }

            MapSelectionHelper.startMapFromActivityAsSingleSelect(this, resultCode, data);
        } else if (requestCode == REQUEST_CODE_DETAIL) {
            // Only a confirmed detail screen moves the list: the next load scrolls to and marks
            // the returned Guid, which data then has to carry.
            if (resultCode == RESULT_OK) {
                setScrollToFeatureAfterLoaded();
                //Wanted list position
                prepareClickedItemColoring(data.getStringExtra("Guid"), getTreeAdapter());


                getTreeAdapter().setClickedScrollToPosition(data.getStringExtra("Guid"));
            }
        } else if (requestCode == REQUEST_LIST_UPDATE) {
            updateTreeList();

        } else if (requestCode == REQUEST_CODE_DETAILVIEW_FROM_MAP) {
            // A preference decides: when set, the list scrolls to and marks the Guid returned by
            // the detail screen; otherwise single tree selection on the map starts again.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TreeListActivity.this);

            boolean prefsCall = prefs.getBoolean(getResources().getString(R.string.project_settings_key_map_behaviour_close), false);

            if (prefsCall) {
                setScrollToFeatureAfterLoaded();
                //Wanted list position
                prepareClickedItemColoring(data.getStringExtra("Guid"), getTreeAdapter());

                getTreeAdapter().setClickedScrollToPosition(data.getStringExtra("Guid"));
            } else {
                MapSelectionHelper.selectSingleTree(this);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Inserts a group (Type 1, state 0) into D_InventoryItem with the given Number and tag, both
     * inspection dates as the current time in milliseconds, the current user as first inspector,
     * InspectionCycleGuid 12 and the polygon from the intent extra. Returns the id the provider
     * reports.
     */
    private String insertNewTreeGroup(Intent data, long laufnummer, String plakettencode, LocalFeatureProvider featureProvider) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("LevelGuid", mControlZoneId);
        values.put("Number", laufnummer);
        values.put("Tag", plakettencode);
        values.put("ProjectGuid", CommonDao.sProjectId);
        values.put("RecordState", 0);
        values.put("Type", 1);
        values.put("InspectionDate", new Date().getTime());
        values.put("FirstInspectionDate", new Date().getTime());
        values.put("FirstInspector", GeneralUtils.getCurrentuser(this));
        values.put("InspectionCycleGuid", 12);

        values.put("GroupGeometry", data.getStringExtra("EXTRA_ADDED_POLYGONE"));

        return featureProvider.insert(this, "D_InventoryItem", values);
    }

    /**
     * Inserts a single tree (Type 0) at the point's longitude and latitude, adding GpsHeight only
     * when the point has an altitude; the other values match insertNewTreeGroup. On success it
     * forces a reload and marks the new id, while a null id returns null without either.
     */
    private String insertNewTree(Point geometry, long laufnummer, String plakettencode, LocalFeatureProvider featureProvider) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("LevelGuid", mControlZoneId);
        values.put("Number", laufnummer);
        values.put("Tag", plakettencode);
        values.put("RecordState", 0);
        values.put("Type", 0);
        values.put("InspectionDate", new Date().getTime());
        values.put("FirstInspectionDate", new Date().getTime());
        values.put("FirstInspector", GeneralUtils.getCurrentuser(this));
        values.put("InspectionCycleGuid", 12);
        values.put("ProjectGuid", CommonDao.sProjectId);

        values.put("GpsLongitude", geometry.longitude());
        values.put("GpsLatitude", geometry.latitude());

        if(geometry.hasAltitude())
        {
            values.put("GpsHeight", geometry.altitude());
        }

        String result = featureProvider.insert(this, "D_InventoryItem", values);

        if(result == null) { return  null; }

        sForceReload = true;
        //Update Tree List to start at the clicked position
        prepareClickedItemColoring(result, getTreeAdapter());
        return result;
    }

    /**
     * Duplicates a single entry at once and asks first for more than one, with the plural message
     * for the count; without an adapter or with a null or empty list nothing happens.
     */
    protected void duplicateEntriesWithConfirmation(ArrayList<Feature> features) {
        if (getAdapter() == null || features == null) {
            return;
        }

        if (features.size() == 0) {
            return;
        }

        if(features.size() > 1) //Ask first if more then one feature is duplicated, otherwise go to callback
        {
            final Resources res = getResources();
            if (res == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes button clicked
                            duplicateEntries(features);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
                            break;
                    }
                }
            };

            builder.setTitle(res.getString(R.string.common_dialog_title_warning))
                    .setMessage(res.getQuantityString(R.plurals.treelist_dialog_duplicate_trees_or_treegroups_warning, features.size()))
                    .setPositiveButton(res.getString(R.string.common_dialog_yes), dialogClickListener)
                    .setNegativeButton(res.getString(R.string.common_dialog_no), dialogClickListener).show();
        }
        else {  duplicateEntries(features); }
    }

    /**
     * Cast of the adapter set in onCreate; callers use it for marking and scroll targets.
     */
    public TreeViewListAdapter getTreeAdapter() { return (TreeViewListAdapter) getAdapter(); }

    /**
     * Picks the selected entries whose Type is exactly 1; Type 0 and any other value are left out.
     */
    private ArrayList<Feature> getSelectedTreegroupFeatures() {
        CommonFeatureAdapter adapter = getAdapter();
        ArrayList<Feature> selectedFeatures = adapter.getSelectedFeatures();

        ArrayList<Feature> selectedTreegroupFeatures = new ArrayList<Feature>();

        if (selectedFeatures == null) {
            return selectedTreegroupFeatures;
        }
        for (Feature tmpFeature : selectedFeatures) {
            if (tmpFeature.getInteger("Type") == 1) {
                selectedTreegroupFeatures.add(tmpFeature);
            }
        }

        return selectedTreegroupFeatures;
    }

    private int getSelectedTreegroupsCount() {
        ArrayList<Feature> selectedTreegroups = getSelectedTreegroupFeatures();

        if(selectedTreegroups == null) { return 0; }

        return selectedTreegroups.size();
    }

    /**
     * Selected entries in RecordState 1, the state deleteEntries skips as already deleted.
     */
    private ArrayList<Feature> getSelectedDeletedTrees() {
        CommonFeatureAdapter adapter = getAdapter();
        ArrayList<Feature> selectedDeletedFeatures = new ArrayList<Feature>();

        if (adapter == null) {
            return selectedDeletedFeatures;
        }

        ArrayList<Feature> selectedFeatures = adapter.getSelectedFeatures();
        if (selectedFeatures == null) {
            return selectedDeletedFeatures;
        }

        for (Feature tmpFeature : selectedFeatures) {
            if (tmpFeature.getInteger("RecordState") == 1) {
                selectedDeletedFeatures.add(tmpFeature);
            }
        }

        return selectedDeletedFeatures;
    }

    /**
     * Selected entries whose RecordState is 2; entries without a state are not counted.
     */
    private ArrayList<Feature> getSelectedFelledTrees() {
        CommonFeatureAdapter adapter = getAdapter();
        ArrayList<Feature> selectedFelledFeatures = new ArrayList<Feature>();

        if (adapter == null) {
            return selectedFelledFeatures;
        }

        ArrayList<Feature> selectedFeatures = adapter.getSelectedFeatures();
        if (selectedFeatures == null) {
            return selectedFelledFeatures;
        }

        for (Feature tmpFeature : selectedFeatures) {
            Object treeStatus = tmpFeature.getAttribute("RecordState");

            if (treeStatus != null && ((int) treeStatus == 2)) {
                selectedFelledFeatures.add(tmpFeature);
            }
        }

        return selectedFelledFeatures;
    }

    /**
     * Copies the given entries as new rows in state 0 with a fresh Guid and LastChange, the next
     * free Numbers, the next tag codes and a fixed set of attributes taken over when present.
     * Numbers and tags follow the order of the source Numbers: with highest normal Number 40 and
     * highest tag 0120, sources numbered 7 and 3 give 41 and 0121 for 3, then 42 and 0122 for 7.
     * Without a normal entry in the zone nothing is copied and an error toast appears.
     */
    private void duplicateEntries(final ArrayList<Feature> features) {
        final String[] COMMON_ATTRS = new String[]{"Number"};
        if (features == null) {
            return;
        }

        if (features.size() == 0) {
            return;
        }

        String filter = NLSearchSupport.Is("LevelGuid", mControlZoneId);
        filter += " and " + NLSearchSupport.Is("RecordState", 0);

        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        FeatureIterator results = featureProvider.queryFeatures(this, "V_TreeList", COMMON_ATTRS, filter,
                false, "Number DESC");
        if (results != null && results.hasNext()) {
            Feature feat = results.next();

            long laufnummer;
            // A null top Number starts the copies at 0; otherwise they start at the number after
            // it.
            if (feat.getAttribute("Number") == null) {
                laufnummer = 0l;
            } else {
                laufnummer = feat.getInteger("Number");
                ++laufnummer;
            }

            results.close();

            final boolean finalIsOnlyOneFeature;
            if (features.size() == 1) {
                finalIsOnlyOneFeature = true;
            } else {
                finalIsOnlyOneFeature = false;
            }


            // Sorted ascending by Number, with a null Number on either side treated as equal.
            Collections.sort(features, new Comparator<Feature>() {

                @Override
                public int compare(Feature o1, Feature o2) {
                    Object obj1 = o1.getAttribute("Number");

                    if (obj1 == null) {
                        return 0;
                    }

                    Object obj2 = o2.getAttribute("Number");
                    if (obj2 == null) {
                        return 0;
                    }

                    Long lo1 = ((Number) obj1).longValue();
                    long lo2 = ((Number) obj2).longValue();
                    return lo1.compareTo(lo2);
                }
            });

            final boolean z = finalIsOnlyOneFeature;
            mDBUpdater = new AsyncUpdateFeatureManager(this);
            // One successful copy opens the detail screen of the zone's normal single tree with
            // the highest Number, which the copy holds when it is a single tree; several copies
            // mark that tree and reload instead. A single copy does not reload the list here.
            mDBUpdater.delegate = new AsyncUpdateFeatureManager.AsyncUpdateFeatureManagerFinishedListener() {
                @Override
                public void AsyncUpdateFeatureManagerFinished(boolean success) {
                    if (!success) {
                        Toast.makeText(TreeListActivity.this, getResources().getString(R.string.treelist_dialog_duplicate_trees_or_treegroups_error), Toast.LENGTH_SHORT).show();
                    } else if (z) {
                        showFeatureWithMaxNumber();
                    }

                    if (!z) { //Several entries duplicated: mark the tree with the highest number
                        FeatureIterator results = getControlZoneTreesWithNumberDesc();

                        if (results.hasNext()) {
                            Feature f = results.next();
                            prepareLastClickScrollAndColor(f.getID());
                        }

                        updateTreeList();
                    }
                }
            };

            // Passing 0 makes the first tag the zone's highest numeric tag plus one.
            String startingArboTag = getMaxPlakettencodeRaisedByOne("0");

            for (Feature tmpFeature : features) {
                // Each copy is queued with mode 1 and a new random Guid; only the columns added
                // below are set on it.
                AsyncUpdateFeatureManager.UpdateQueryFeatureData qud = mDBUpdater.createDataInstance(tmpFeature, "D_InventoryItem", 1);

                qud.addData("Guid", UUID.randomUUID().toString());
                qud.addData("LastChange", BaseContentProvider.getCurDBTime());

                qud.addData("Number", laufnummer);

                qud.addData("Tag", startingArboTag);
                startingArboTag = getMaxPlakettencodeRaisedByOne(startingArboTag); //Next plakettencode

                if (tmpFeature.getAttribute("PlantSpeciesGuid") != null) {
                    qud.addData("PlantSpeciesGuid", tmpFeature.getString("PlantSpeciesGuid"));
                }

                if (tmpFeature.getAttribute("ProjectGuid") != null) {
                    qud.addData("ProjectGuid", tmpFeature.getString("ProjectGuid"));
                }

                if (tmpFeature.getAttribute("LevelGuid") != null) {
                    qud.addData("LevelGuid", tmpFeature.getString("LevelGuid"));
                }

                if (tmpFeature.getAttribute("Type") != null) {
                    qud.addData("Type", tmpFeature.getInteger("Type"));
                }

                if (tmpFeature.getAttribute("Height") != null) {
                    qud.addData("Height", tmpFeature.getDouble("Height"));
                }

                if (tmpFeature.getAttribute("StemDiam1") != null) {
                    qud.addData("StemDiam1", tmpFeature.getDouble("StemDiam1"));
                }

                if (tmpFeature.getAttribute("CrownDiam") != null) {
                    double kronendurchmesser = tmpFeature.getDouble("CrownDiam");
                    qud.addData("CrownDiam", kronendurchmesser);
                }

                if (tmpFeature.getAttribute("CrownBase") != null) {
                    double kronenansatz = tmpFeature.getDouble("CrownBase");
                    qud.addData("CrownBase", kronenansatz);
                }

                if (tmpFeature.getAttribute("LongevityGuid") != null) {
                    qud.addData("LongevityGuid", tmpFeature.getString("LongevityGuid"));
                }

                if (tmpFeature.getAttribute("AgeClassGuid") != null) {
                    qud.addData("AgeClassGuid", tmpFeature.getString("AgeClassGuid"));
                }

                if (tmpFeature.getAttribute("SurfaceSealingGuid") != null) {
                    qud.addData("SurfaceSealingGuid", tmpFeature.getString("SurfaceSealingGuid"));
                }

                if (tmpFeature.getAttribute("CompactionGuid") != null) {
                    qud.addData("CompactionGuid", tmpFeature.getString("CompactionGuid"));
                }

                if (tmpFeature.getAttribute("TreeSiteGuid") != null) {
                    qud.addData("TreeSiteGuid", tmpFeature.getString("TreeSiteGuid"));
                }

                if (tmpFeature.getAttribute("InspectionCycleGuid") != null) {
                    qud.addData("InspectionCycleGuid", tmpFeature.getString("InspectionCycleGuid"));
                } else //Fall back to the first control interval
                {
                    qud.addData("InspectionCycleGuid", ((SelectionListItem) TreeViewDao.getIntervallTypes(this).get(0)).getGuid());
                }

                qud.addData("RecordState", 0);

                qud.addData("InspectionDate", DataProvider.getCurDBTime());
                qud.addData("FirstInspectionDate", DataProvider.getCurDBTime());
                qud.addData("FirstInspector", GeneralUtils.getCurrentuser(this));
                ++laufnummer;
            }

            mDBUpdater.execute();
        } else {
            if (results != null) {
                results.close();
            }

            Toast.makeText(this, getResources().getString(R.string.treelist_dialog_duplicate_trees_or_treegroups_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the detail screen of the zone's highest-numbered normal single tree and returns its
     * id; with none it shows the duplicate error toast and returns null. The iterator is closed
     * either way.
     */
    private String showFeatureWithMaxNumber() {
        FeatureIterator results = getControlZoneTreesWithNumberDesc();
        if (results != null && results.hasNext()) {
            Feature f = results.next();
            showTreeDetailActivity(f);
            String result = f.getID();
            results.close();
            return result;
        }

        if (results != null) {
            results.close();
        }

        Toast.makeText(this, getResources().getString(R.string.treelist_dialog_duplicate_trees_or_treegroups_error), Toast.LENGTH_SHORT).show();

        return null;
    }

    /**
     * Queries the zone's single trees (Type 0) in state 0 with Number and Tag, highest Number
     * first; the caller has to close the returned iterator.
     */
    private FeatureIterator getControlZoneTreesWithNumberDesc() {
        final String[] COMMON_ATTRS = new String[]{"Number", "Tag"};

        String filter = NLSearchSupport.Is("LevelGuid", mControlZoneId);
        filter += " and " + NLSearchSupport.Is("RecordState", 0);
        filter += " and Type = 0";

        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        FeatureIterator results = featureProvider.queryFeatures(this, "V_TreeList", COMMON_ATTRS, filter,
                false, "Number DESC");

        return results;
    }

    /**
     * Fills the line under the toolbar. A chosen filter (index above 0) shows its info text,
     * hidden when that text is empty; otherwise an active control start setting shows its date, or
     * a not-set text, and only in extended list mode. With neither, the line is cleared and
     * hidden.
     */
    public void updateFilterText()
    {
        TextView tv = (TextView) findViewById(R.id.activity_treelist_filter_text);

        if ((mFilterSelection != null && mFilterSelection.mFilterTypeIndex != 0) || controlStartIsActive()) {
            if (mFilterSelection != null && mFilterSelection.mFilterTypeIndex > 0)
            {
                String txt = mFilterSelection.getInfo(this);

                tv.setText(txt);
                if (!TextUtils.isEmpty(txt)) {
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
            }
            else if (controlStartIsActive()) {

                // The stored date text is inserted unchanged into the formatted resource string;
                // an empty value selects the not-set text.
                String date = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.project_settings_control_start_date), "");

                if (date.equals("") == true) {
                    date = getString(R.string.project_settings_preference_control_start_date_info_nan);
                } else { date = String.format(getString(R.string.project_settings_preference_control_start_date_set), date); }

                tv.setText(date);

                if (getListMode() == R.id.tree_list_item_type_default) {
                    tv.setVisibility(View.GONE);
                } else {
                    tv.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            tv.setText(null);
            tv.setVisibility(View.GONE);
        }
    }

    private boolean controlStartIsActive() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.project_settings_control_start_active), false);
    }

    /**
     * Prepares the next load to scroll to and mark the given id and forces a reload on the next
     * onResume; callers still call updateTreeList themselves for an immediate load.
     */
    private void prepareLastClickScrollAndColor(String id) {
        setScrollToFeatureAfterLoaded();

        //Update Tree List to start at the clicked position
        prepareClickedItemColoring(id, getTreeAdapter());
        getTreeAdapter().setClickedScrollToPosition(id);
        sForceReload = true;
    }
}
