/*
 * Hosts the tabbed editor for one tree record: it loads or creates the tree row, hands the shared
 * Feature to each TreeFragment page, and saves, cancels or asks before leaving. Subclasses supply
 * the tabs, toolbar id and type through addTabs, getActionbarId and getGroupChk, and
 * internalBaseInit must run before the pages are used. A new tree is inserted at once and marked
 * by a token in the default SharedPreferences, which save(true) clears and cancel() uses to delete
 * the row and its measures. Changes are found by comparing a feature fingerprint taken at load or
 * last save with a fresh one. Fused location results can be written into the tree's GPS columns,
 * and map geometry results update the group geometry and area.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.android.material.tabs.TabLayout;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.baumkontrolle.dao.project.ProjectLevelsDao;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.ui.MainActivity;
import de.selvolin.android.baumkontrolle.ui.helper.CameraActivity;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.geom.util.GeoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TreeDetailBaseActivity extends CameraActivity
{
    private static final String TAG = TreeDetailActivity.class.getSimpleName();

    /**
     * Intent extra keys read by this activity; the two NEW keys supply the number and tag that
     * loadFeature puts into a new tree and that internalBaseInit uses in the title.
     */
    public static final String EXTRA_KEY_DETAIL_SUBTITLE = "EXTRA_KEY_DETAIL_SUBTITLE"; //$NON-NLS-1$
    public static final String EXTRA_KEY_DETAIL_GREENAREA_ID = "EXTRA_KEY_DETAIL_GREENAREA_ID"; //$NON-NLS-1$
    public static final String EXTRA_KEY_DETAIL_TREE_ID = "EXTRA_KEY_DETAIL_TREE_ID"; //$NON-NLS-1$
    public static final String EXTRA_KEY_DETAIL_TITLE = "EXTRA_KEY_DETAIL_TITLE"; //$NON-NLS-1$
    public static final String EXTRA_KEY_DETAIL_NEWPLAKETTENCODE_STR = "EXTRA_KEY_DETAIL_NEWPLAKETTENCODE_STR"; //$NON-NLS-1$
    public static final String EXTRA_KEY_DETAIL_NEWLAUFNUMMER_ID = "EXTRA_KEY_DETAIL_NEWLAUFNUMMER_ID"; //$NON-NLS-1$
    public static final String EDIT_CREATE_ACTIVITY_DATA_ID = "EDIT_CREATE_ACTIVITY_DATA_ID";

    /**
     * SharedPreferences key holding the Guid of a tree inserted by loadFeature but not yet saved;
     * cancel() deletes that tree and its measures, and both cancel() and save(true) remove the
     * key.
     */
    public static final String CURRENT_TEMPORARY_TREE_ID_IN_USE_TOKEN = "de.selvolin.android.baumkontrolle.ui.tree.CURRENT_TEMPORARY_TREE_ID_IN_USE_TOKEN"; //$NON-NLS-1$

    /**
     * Request code used by requestGPS and matched in onRequestPermissionsResult to start a
     * location fix after the permission is granted.
     */
    private static final int REQUEST_CODE_GPS_PERMISSION = 98;
    private static final int REQUEST_CODE_GPS_PERMISSION_AND_START_GPS_REQUEST = 97;

    /**
     * Shared with every page through addTabData, so edits made by a page land on this same object
     * that save(true) writes to D_InventoryItem.
     */
    protected Feature mTreeFeature = null; // !< the tree feature object from the database or a newly created tree
    /**
     * Empty when the intent carries no tree id; loadFeature then sets it to the Guid of the
     * inserted row, and it is returned as the "Guid" result extra.
     */
    protected String mTreeId = null;
    /**
     * When true, leaving by cancel or back with no changes still returns RESULT_OK so the caller
     * reloads.
     */
    public boolean mForceReloadExternalDataChanged = false;
    /**
     * Set when loadFeature inserts a row and cleared by save(true); while set, onBackPressed
     * always asks to save even if the fingerprints match.
     */
    protected boolean mNewTreeCraeted = false;

    protected ViewPager mPager;
    protected PagerAdapter mPagerAdapter;
    protected TabLayout mTabLayout;
    protected Toolbar mBottomToolbar;
    /**
     * Ordered list of tab fragments; its index equals the tab and pager position, and the adapter,
     * save, checks and GPS icon lookups all iterate it.
     */
    protected ArrayList<TreeFragment> mPages;
    private final boolean mCurrentLocationHasAltitude = false;
    private Parcelable mListState;
    private ProgressDialog mProgressDialog;
    /**
     * Set by requestCurrentLocation once a fused location client is obtained; updateGpsIcon
     * enables or disables the icon from it.
     */
    protected boolean mGpsAvailable = false;

    private LocationCallback m_locationCallback;
    private LocationRequest m_locationRequest;
    private FusedLocationProviderClient m_fusedLocationClient;
    /**
     * Last location delivered by either location task; set to null when a task fails, and read by
     * saveCurrentGPSLocation.
     */
    protected Location m_curLocation = null;
    private Float m_curLocationAccuracy;
    private Float m_curentLocationAccuracyLimit;

    private PermissionsManager m_permissionsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The superclass handles camera setup; mPages is created before the location request
        // because requestCurrentLocation calls getGpsIcon, which iterates mPages.
        super.onCreate(savedInstanceState); // camera init

        // do initial location request
        mPages = new ArrayList<>();

        // With false the fix is only stored in m_curLocation, not written to the tree.
        requestCurrentLocation(false);
    }

    protected void internalBaseInit()
    {
        // Whether a title must be built is decided from the intent before loadFeature replaces an
        // empty mTreeId with the Guid of a new row.
        boolean needNewTitle = TextUtils.isEmpty(mTreeId = getIntent().getStringExtra(EXTRA_KEY_DETAIL_TREE_ID));

        loadFeature();

        // The baseline fingerprint for change detection; onBackPressed and save(true) compute it
        // with the same attribute list so the two values are comparable.
        mOrigHash = GeneralUtils.getFeatureFingerprint(mTreeFeature, new String[]{"Inspector", "bdf_num_6", "InspectionDate"});
        Toolbar actionBar = findViewById(getActionbarId());
        actionBar.setNavigationIcon(R.drawable.ic_home);
        if (needNewTitle)
        {
            // A new tree has no title extra, so one is built from the running number and tag
            // extras; a missing number shows as -1.
            actionBar.setTitle(getResources().getString(R.string.treelist_listitem_title, "" + getIntent().getLongExtra(EXTRA_KEY_DETAIL_NEWLAUFNUMMER_ID, -1), getIntent().getStringExtra(EXTRA_KEY_DETAIL_NEWPLAKETTENCODE_STR)));
        }
        else
            actionBar.setTitle(getIntent().getStringExtra(EXTRA_KEY_DETAIL_TITLE));
        actionBar.setSubtitle(getIntent().getStringExtra(EXTRA_KEY_DETAIL_SUBTITLE));
        // The level name is looked up only when the caller passed no subtitle and the tree has a
        // LevelGuid.
        if (TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_KEY_DETAIL_SUBTITLE)) && mTreeFeature != null && mTreeFeature.getAttribute("LevelGuid") != null)
        {
            actionBar.setSubtitle(getKontrollbereichName());
        }
        setSupportActionBar(actionBar);

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        mPager = (ViewPager) findViewById(R.id.tree_detail_pager);
        mPagerAdapter = new TreeDetailPagerAdapter(getSupportFragmentManager());

        // Tabs must be added before the page limit and adapter are set, because both read
        // mPages.size().
        addTabs();
        // A limit equal to the page count keeps every page alive, so the save and required-field
        // loops reach fragments whose tabs were never shown.
        mPager.setOffscreenPageLimit(mPages.size());

        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mPager.setAdapter(mPagerAdapter);

        // set up the listener
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {

            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Keeps the pager in step with a tapped tab; the page-change listener above covers
                // the other direction.
                mPager.setCurrentItem(tab.getPosition());
                // The first page holds the GPS toolbar button, so its enabled state is refreshed
                // from mGpsAvailable whenever that tab is shown.
                if (tab.getPosition() == 0 && mPages != null && mPages.size() > 0)
                {
                    TreeFragment frag = mPages.get(0);
                    if (frag.getRootView() != null)
                    {
                        View v = frag.getRootView().findViewById(R.id.generic_toolbar_action_gps);
                        if (v != null)
                            updateGpsIcon(v);
                    }
                }

                TreeFragment newFrag = mPages.get(tab.getPosition());
                if (newFrag != null)
                {
                    newFrag.tabSelected();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });

        mBottomToolbar = findViewById(R.id.activity_tree_detail_bottom_toolbar);
        mBottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {

            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Delegates so subclasses can override onBottomToolbarMenuItemClick and still fall
                // back to this handling.
                return TreeDetailBaseActivity.this.onBottomToolbarMenuItemClick(item);
            }
        });
        GeneralUtils.inflateToolbarMenu(R.menu.common_dialog_cancel_save, mBottomToolbar, getMenuInflater(), true);
    }

    /**
     * Returns the Name of the V_ProjectLevels row whose Guid equals the tree's LevelGuid, taking
     * only the first match; an empty string is returned when there is no tree, no LevelGuid, no
     * result or no name.
     */
    private String getKontrollbereichName()
    {
        if (mTreeFeature == null)
            return "";
        if (mTreeFeature.getAttribute("LevelGuid") == null)
            return "";

        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        String where = NLSearchSupport.Is("Guid", mTreeFeature.getAttribute("LevelGuid").toString());
        FeatureIterator fi = featureProvider.queryFeatures(this, "V_ProjectLevels", ProjectLevelsDao.PROJECT_LEVELS_ATTRS, where, null);
        if (fi == null)
            return "";

        if (fi.hasNext())
        {
            Feature level = fi.next();
            if (level.getAttribute("Name") != null)
                return level.getAttribute("Name").toString();

        }
        return "";
    }

    /**
     * Hook for subclasses to create their pages, normally through addTabData; the base version
     * adds none.
     */
    protected void addTabs()
    {
    }

    /**
     * Hook returning the layout id of the top toolbar; internalBaseInit calls findViewById with
     * it, so subclasses must override it.
     */
    protected int getActionbarId()
    {
        return 0;
    }

    /**
     * Handles the bottom toolbar's save and cancel items and returns false for any other item so
     * callers can go on handling it.
     */
    protected boolean onBottomToolbarMenuItemClick(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.common_dialog_save:
            {
                // The keyboard is hidden before saving so it does not stay open if the save fails
                // and the activity remains.
                View view = getCurrentFocus();
                if (view != null)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // On a failed save, for example a missing required field or a duplicate tag, the
                // activity stays open and only the toast from save is shown.
                if (save(true))
                {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Guid", mTreeId);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    overridePendingTransition(R.anim.activity_move_in_left, R.anim.activity_move_out_right);
                }
            }
            return true;
            case R.id.common_dialog_cancel:
            {
                // Cancel discards an unsaved new tree first, then reports the tree Guid back with
                // RESULT_CANCELED unless external data changed.
                cancel();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("Guid", mTreeId);

                if (mForceReloadExternalDataChanged)
                    setResult(RESULT_OK, returnIntent);
                else
                    setResult(RESULT_CANCELED, returnIntent);
                finish();
                overridePendingTransition(R.anim.activity_move_in_left, R.anim.activity_move_out_right);
            }
            return true;
            default:
                return false;
        }
    }

    /**
     * Undoes rows that exist only because the editor was opened: the token tree and its measures,
     * and the tree named by TreeDetailActivity.sIDToDeleteIfCancel.
     */
    private void cancel()
    {
        // delete tree and measures if needed (because tree and measures were added without pressing SAVE)
        // check if a temporary tree token is present

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPref.contains(CURRENT_TEMPORARY_TREE_ID_IN_USE_TOKEN))
        {
            // found temporary tree, this must be deleted (includes measures which my have been added)
            String treeid = sharedPref.getString(CURRENT_TEMPORARY_TREE_ID_IN_USE_TOKEN, null);
            Feature f = GeneralUtils.getSimpleFeatureFromTableWithID(this, "V_TreeDetail", treeid, TreeViewDao.TREE_ATTRS_FULL);
            LocalFeatureProvider featureProvider = new LocalFeatureProvider();
            if (f != null)
                featureProvider.deleteFeature(this, f);

            // in any case, delete measures with fid_baum
            FeatureIterator fi = featureProvider.queryFeatures(this, "V_Massnahmen", new String[]{"Guid", "RecordState", "fid_baum"}, NLSearchSupport.Is("fid_baum", treeid), null);
            for (; fi.hasNext(); )
            {
                f = fi.next();
                if (f != null)
                    featureProvider.deleteFeature(this, f);
            }
        }
        // The token is removed whether or not one was present, so a later editor does not treat
        // this tree as temporary.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(CURRENT_TEMPORARY_TREE_ID_IN_USE_TOKEN);
        editor.apply();

        if (!TextUtils.isEmpty(TreeDetailActivity.sIDToDeleteIfCancel))
        {
            // if cancel is pressed and sIDToDeleteIfCancel is set, remove the tree
            if (mTreeFeature != null && mTreeFeature.getID().equalsIgnoreCase(TreeDetailActivity.sIDToDeleteIfCancel))
            {
                LocalFeatureProvider featureProvider = new LocalFeatureProvider();
                featureProvider.deleteFeature(this, mTreeFeature);
                TreeListActivity.sForceReload = true;
            }
            TreeDetailActivity.sIDToDeleteIfCancel = "";
        }
    }

    /**
     * Gathers the page data into mTreeFeature and checks required fields; only with dbsave true
     * does it also check tag uniqueness, write the tree, let pages write their related data, clear
     * the temporary token and reset the change baseline.
     */
    protected boolean save(boolean dbsave)
    {
        // save data from pages
        TreeListActivity.sForceReload = true;
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        for (int i = 0; i < mPages.size(); i++)
        {
            // Every page copies its view values into the shared feature before any check, so the
            // checks see the current input.
            mPages.get(i).save();
        }

        // check for all required fields set
        int failedPage = checkAllPflichtfelderFilled();
        if (failedPage != -1)
        {
            Toast.makeText(this, getResources().getString(R.string.tree_detail_toast_fill_pflichtfelder), Toast.LENGTH_SHORT).show();
            // The pager jumps to the first page with a missing required field so the user sees
            // what to fill in.
            mPager.setCurrentItem(failedPage);
            return false;
        }
        // ok, check if data is saved to the database
        if (dbsave)
        {
            // check if PlakettenCode is unique
            if (!checkPalettenCodeUnique())
            {
                Toast.makeText(this, getResources().getString(R.string.tree_detail_toast_unique_plakettencode), Toast.LENGTH_SHORT).show();
                return false;
            }

            // The tree row is written before the pages run doExternalSave for their related
            // tables.
            featureProvider.updateFeature(this, "D_InventoryItem", mTreeFeature);
            // update all related data from sync tables
            for (int i = 0; i < mPages.size(); i++)
            {
                mPages.get(i).doExternalSave();
            }
            // clear Temporary Token if new tree
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(CURRENT_TEMPORARY_TREE_ID_IN_USE_TOKEN);
            editor.apply();

            mNewTreeCraeted = false;
            // Resetting the baseline after a successful write means a later back press finds no
            // change unless the user edits again.
            mOrigHash = GeneralUtils.getFeatureFingerprint(mTreeFeature, new String[]{"Inspector", "bdf_num_6", "InspectionDate"});
            TreeDetailActivity.sIDToDeleteIfCancel = "";
        }
        return true;
    }

    /**
     * Returns false when another active row (RecordState 0) in V_TreeDetail has the same Tag and
     * LevelGuid but a different Guid; the iterator is closed on both paths.
     */
    private boolean checkPalettenCodeUnique()
    {
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        String where;
        mTreeFeature.getAttribute("LevelGuid");
        mTreeFeature.getAttribute("Tag");

        where = NLSearchSupport.Is("Tag", mTreeFeature.getAttribute("Tag").toString()) + " and " + NLSearchSupport.Is("LevelGuid", mTreeFeature.getAttribute("LevelGuid").toString()) + " and " + NLSearchSupport.IsNot("Guid", mTreeFeature.getID()); //$NON-NLS-1$
        where += " and " + NLSearchSupport.Is("RecordState", 0); //$NON-NLS-1$

        FeatureIterator results = featureProvider.queryFeatures(this, "V_TreeDetail", TreeViewDao.TREE_ATTRS_FULL, where, null, null);
        if (results.hasNext())
        {
            results.close();
            return false;
        }
        else
        {
            results.close();
            return true;
        }
    }

    /**
     * Runs every page's check, even after a failure, and returns the index of the first failing
     * page or -1; for example, if pages 1 and 2 both fail, 1 is returned.
     */
    private int checkAllPflichtfelderFilled()
    {
        int res = -1;
        for (int i = 0; i < mPages.size(); i++)
        {
            if (!mPages.get(i).checkAllPflichtfelderFilled())
            {
                // remember only the first failed page
                if (res == -1)
                    res = i;
            }
        }
        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId())
        {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                Intent intent = new Intent(this, MainActivity.class);
                // Starting MainActivity with NEW_TASK and CLEAR_TASK drops this editor and
                // everything else on the task, without saving or cancelling.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // On a touch that starts outside the focused text field, focus moves to the bottom toolbar
        // and the keyboard is hidden; the event is still passed on, so the touched view reacts as
        // usual.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            View v = getCurrentFocus();
            if (v instanceof EditText)
            {
                // set focus to toolbar
                mBottomToolbar.requestFocus();
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY()))
                {
                    v.clearFocus();
                    mBottomToolbar.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Hook giving the Type value for a new tree in loadFeature; the base returns 0.
     */
    protected int getGroupChk()
    {
        return 0;
    }

    /**
     * Asks whether to save before leaving; yes saves and returns the Guid with RESULT_OK, no runs
     * cancel() and finishes without setting a result.
     */
    protected void showSaveQuestion()
    {
        final Intent returnIntent = new Intent();

        Resources res = getResources();
        if (res == null)
            return;

        // show question to save
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // do save
                        if (!save(true))
                            return;
                        returnIntent.putExtra("Guid", mTreeId);
                        setResult(RESULT_OK, returnIntent);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // cancel, no editing
                        cancel();
                        break;
                }
                finish();
                overridePendingTransition(R.anim.activity_move_in_left, R.anim.activity_move_out_right);
            }
        };

        builder.setTitle(res.getString(R.string.common_dialog_title_warning)).setMessage(res.getString(R.string.common_dialog_data_changed_should_save)).setPositiveButton(res.getString(R.string.common_dialog_yes), dialogClickListener).setNegativeButton(res.getString(R.string.common_dialog_no), dialogClickListener).show();
    }

    /**
     * Fills mTreeFeature from V_TreeDetail by mTreeId, first inserting a D_InventoryItem row when
     * mTreeId is empty; mTreeFeature is left null if the query finds no row.
     */
    protected void loadFeature() // Load tree feature, create a new one if needed
    {
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();

        if (TextUtils.isEmpty(mTreeId))
        {
            // no tree id, so we have to create a new one
            Map<String, Object> values = new HashMap<>();

            // A new tree starts active (RecordState 0) in the current project, with level, number
            // and tag from the intent and the 12‑month inspection cycle as default.
            values.put("RecordState", 0);
            values.put("Type", getGroupChk());
            values.put("ProjectGuid", CommonDao.sProjectId);
            values.put("LevelGuid", getIntent().getStringExtra(EXTRA_KEY_DETAIL_GREENAREA_ID));
            values.put("Number", getIntent().getLongExtra(EXTRA_KEY_DETAIL_NEWLAUFNUMMER_ID, -1));
            values.put("Tag", getIntent().getStringExtra(EXTRA_KEY_DETAIL_NEWPLAKETTENCODE_STR));
            values.put("InspectionCycleGuid", getDefaultControlIntervalId(12));

            // The row exists from this point on, so the token stored next is what lets cancel()
            // remove it if the user never saves.
            mTreeId = featureProvider.insert(this, "D_InventoryItem", values);
            // add new token for created tree, this will be removed on save or cancel
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(CURRENT_TEMPORARY_TREE_ID_IN_USE_TOKEN, mTreeId);
            editor.apply();

            mNewTreeCraeted = true;

        }
        // load tree data from database
        mTreeFeature = null;
        FeatureIterator results = featureProvider.queryFeatures(this, "V_TreeDetail", TreeViewDao.TREE_ATTRS_FULL, NLSearchSupport.Is("Guid", mTreeId), null, null);
        if (results.hasNext())
        {
            mTreeFeature = results.next();
        }
    }

    /**
     * Picks the project's inspection cycle whose Months equals defaultVal, else the first by
     * ascending Months, else null; with cycles of 6, 12 and 24 months it returns the 12-month
     * Guid, with 6 and 24 it returns the 6-month one.
     */
    private String getDefaultControlIntervalId(int defaultVal)
    {
        Feature found = null;
        Feature first = null;
        String[] attrs = {"Guid", "ProjectGuid", "Months"};

        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        String where = NLSearchSupport.Is("ProjectGuid", CommonDao.sProjectId);

        FeatureIterator results = featureProvider.queryFeatures(this, "L_InspectionCycle", attrs, where, " Months ASC");

        if (results == null)
            return null;

        while (results.hasNext())
        {
            Feature cycle = results.next();
            if (first == null)
                first = cycle;
            if (cycle.getAttribute("Months") != null)
            {
                // Months is assumed to be stored as an Integer; any other type fails the cast.
                int months = (Integer) cycle.getAttribute("Months");
                if (months == defaultVal)
                {
                    found = cycle;
                    break;
                }
            }
        }
        results.close();
        if (found != null)
            return found.getID();
        else if (first != null)
            return first.getID();
        else
            return null;
    }

    protected TabLayout.Tab getTabData(int index)
    {
        return mTabLayout.getTabAt(index);
    }

    protected int getSelectedTab()
    {
        return mTabLayout.getSelectedTabPosition();
    }

    /**
     * Adds a tab with active and inactive icons, shows the tooltip text on long press, and appends
     * the fragment to mPages so the tab index matches the page index.
     */
    protected void addTabData(TreeFragment fragment, int drawableActive, int drawableInActive, String tooltip)
    {
        mTabLayout.addTab(mTabLayout.newTab().setIcon(GeneralUtils.createTabSelector(this, drawableActive, drawableInActive)));
        ViewGroup tabStrip = (ViewGroup) mTabLayout.getChildAt(0);
        if (tabStrip != null)
        {
            // The new tab view is the last child of the tab strip, which is the tab layout's first
            // child.
            View v = tabStrip.getChildAt(mTabLayout.getTabCount() - 1);
            v.setTag(tooltip);

            if (v != null)
                v.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        GeneralUtils.showTooltipToast(TreeDetailBaseActivity.this, v.getId(), v.getTag() != null ? v.getTag().toString() : null);
                        return true;
                    }
                });
        }

        // All pages share one Feature instance, so a change made by one page is seen by the others
        // and by save.
        fragment.mTreeFeature = mTreeFeature;
        mPages.add(fragment);
    }

    /**
     * Serves pages straight from mPages, so page count and order always follow the list filled by
     * addTabs.
     */
    private class TreeDetailPagerAdapter extends FragmentStatePagerAdapter
    {

        public TreeDetailPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            return mPages.get(position);
        }

        @Override
        public int getCount()
        {
            return mPages.size();
        }
    }

    /**
     * Fingerprint of mTreeFeature set only by internalBaseInit and save(true), so onBackPressed
     * requires internalBaseInit to have run.
     */
    protected String mOrigHash;

    @Override
    public void onBackPressed()
    {
        boolean dependingDataChanged = false;

        // save(false) only copies page data and checks required fields; if a field is missing the
        // back press is ignored and the failing page is shown.
        if (!save(false))
            return;

        final String currentHash = GeneralUtils.getFeatureFingerprint(mTreeFeature, new String[]{"Inspector", "bdf_num_6", "InspectionDate"});

        // Related data on a page can change while the tree fingerprint stays the same, so each
        // page is asked as well; the first page that reports a change ends the loop.
        for (int i = 0; i < mPages.size(); i++)
        {
            // ask if depending data changed, this will be added to the already existing external ID list. because it must also be checked if only the depending data has changed, not the main data itself
            if (mPages.get(i).dependingDataChanged())
            {
                dependingDataChanged = true;
                break;
            }
        }

        TreeListActivity.sForceReload = true;
        // Any change to the tree, its related data, or a tree not yet saved leads to the save
        // question instead of leaving at once.
        if (!mOrigHash.equals(currentHash) || dependingDataChanged || mNewTreeCraeted)
        {
            showSaveQuestion();
        }
        else // only if both hashes are the same, finish the activity
        {
            // With no changes but changed external data the caller still gets RESULT_OK and the
            // Guid; otherwise the default back handling finishes with no result set.
            if (mForceReloadExternalDataChanged)
            {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("Guid", mTreeId);

                if (mForceReloadExternalDataChanged)
                    setResult(RESULT_OK, returnIntent);
                else
                    setResult(RESULT_CANCELED, returnIntent);
                finish();
                overridePendingTransition(R.anim.activity_move_in_left, R.anim.activity_move_out_right);
            }
            else
                super.onBackPressed();
        }
    }

    /**
     * Asks for fine location permission if it is denied; otherwise starts a location request that
     * writes the position into the tree. Always returns true.
     */
    public boolean requestGPS()
    {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
        {
            String[] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION};
            GeneralUtils.requestPermissions(this, permissions, REQUEST_CODE_GPS_PERMISSION, getString(R.string.activity_request_gps_permission));
        }
        else
            requestCurrentLocation(true);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == REQUEST_CODE_GPS_PERMISSION)
        {
            // we check only location access
            if (grantResults.length > 0)
            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // request GPS position and view the received position just in time
                    requestCurrentLocation(requestCode == REQUEST_CODE_GPS_PERMISSION);
                }

            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Enables the GPS view when location is available; when it is not, the view is disabled and
     * reset to the plain GPS image, so v must be an ImageView.
     */
    public void updateGpsIcon(View v)
    {
        if (v != null)
        {
            v.setEnabled(mGpsAvailable);
            if (!mGpsAvailable)
                ((ImageView) v).setImageResource(R.drawable.ic_action_gps);
        }
    }

    /**
     * Gets the fused location client and starts the location tasks; with save true each location
     * received is written to the tree. Returns false only when no client is obtained.
     */
    public boolean requestCurrentLocation(boolean save)
    {
        mGpsAvailable = false;
        m_fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if (m_fusedLocationClient == null)
        {
            updateGpsIcon(getGpsIcon());
            return false;
        }
        // initialize the gps icon
        mGpsAvailable = true;

        // The location tasks finish later, so the icon below reflects only whether a client
        // exists, not whether a position has arrived.
        getLastKnownLocation(save);
        updateGpsIcon(getGpsIcon());

        return true;
    }

    /**
     * Without fine or coarse permission it returns quietly. Otherwise it starts both a last-known
     * and a high-accuracy current location task; each success overwrites m_curLocation and, with
     * save, saves again, so the later result wins.
     */
    private void getLastKnownLocation(final boolean save)
    {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        m_fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>()
        {
            @Override
            public void onSuccess(Location location)
            {
                // Got last known location. In some rare situations this can be null.
                if (location != null)
                {
                    m_curLocation = location;
                    if (save)
                        saveCurrentGPSLocation();
                }
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                m_curLocation = null;
            }
        });

        // The token never asks for cancellation, so this request runs until the provider delivers
        // a result or fails.
        m_fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, new CancellationToken()
        {
            @Override
            public boolean isCancellationRequested()
            {
                return false;
            }

            @NonNull
            @Override
            public CancellationToken onCanceledRequested(@NonNull OnTokenCanceledListener onTokenCanceledListener)
            {
                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Location>()
        {
            @Override
            public void onSuccess(Location location)
            {
                // Got current location. In some rare situations this can be null.
                if (location != null)
                {
                    m_curLocation = location;
                    if (save)
                        saveCurrentGPSLocation();
                }
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                m_curLocation = null;
            }
        });
    }

    /**
     * Returns the GPS view of the first page that has one, or null when no page does, for example
     * before any tabs are added.
     */
    public View getGpsIcon()
    {
        View v;
        for (int i = 0; i < mPages.size(); i++)
        {
            v = mPages.get(i).getGpsIcon();
            if (v != null)
                return v;
        }
        return null;
    }

    /**
     * Writes m_curLocation into the shared feature and into the D_InventoryItem row, then toasts
     * the outcome; trees of Type 1 are skipped and height is written only when the fix has an
     * altitude.
     */
    private void saveCurrentGPSLocation()
    {
        if (mTreeFeature == null)
            return;

        int t = mTreeFeature.getInteger("Type");
        if (t == 1)
            return;


        mTreeFeature.setAttribute("GpsLongitude", m_curLocation.getLongitude());
        mTreeFeature.setAttribute("GpsLatitude", m_curLocation.getLatitude());
        if (m_curLocation.hasAltitude())
            mTreeFeature.setAttribute("GpsHeight", m_curLocation.getAltitude());
        // The in-memory feature is updated first so the location icon reflects the new position
        // whether or not the database write succeeds.
        updateVerortungIcon();

        Map<String, Object> map = new HashMap<>();
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();

        map.put("GpsLongitude", m_curLocation.getLongitude());
        map.put("GpsLatitude", m_curLocation.getLatitude());
        if (m_curLocation.hasAltitude())
            map.put("GpsHeight", m_curLocation.getAltitude());

        if (featureProvider.updateFeature(this, "D_InventoryItem", mTreeFeature.getID(), map, true))
        {
            Toast.makeText(this, getString(R.string.tree_detail_new_position_saved), Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.tree_detail_new_position_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hook for subclasses to refresh their location indicator after the position or geometry
     * changes; the base does nothing.
     */
    protected void updateVerortungIcon()
    {
    }

    /**
     * Stores the same geometry string as GroupGeometry on every map feature and its
     * D_InventoryItem row, logging each outcome, then refreshes the location icon.
     */
    @Override
    protected void handleNewGeometryCollection(String geometry, int requestCode, Intent data)
    {
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();

        for (int i = 0; i < mMapFeatures.size(); i++)
        {
            Feature f = mMapFeatures.get(i);
            Map<String, Object> map = new HashMap<String, Object>();

            String tableName = "D_InventoryItem"; //tree
            map.put("GroupGeometry", geometry);

            f.setAttribute("GroupGeometry", geometry);

            if (featureProvider.updateFeature(this, tableName, f.getID(), map, true))
            {
                Log.d(TAG, "Success"); //$NON-NLS-1$
            }
            else
            {
                Log.d(TAG, "Failed"); //$NON-NLS-1$
            }
        }
        updateVerortungIcon();
    }

    @Override
    protected void handleNewGeometryCollection(GeometryCollection collection, int requestCode, Intent data)
    {
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        for (int i = 0; i < mMapFeatures.size(); i++)
        {
            Feature feature = mMapFeatures.get(i);
            // With REQUEST_MAP_POLYGON the point and polygon extras from the result intent are
            // combined into one group geometry; any other code takes the geometry at index i of the
            // given collection.
            if (requestCode == Konstanten.REQUEST_MAP_POLYGON)
            {
                ArrayList<Geometry> geometries = new ArrayList<Geometry>();
                // check for points first
                GeometryCollection points = (GeometryCollection) data.getSerializableExtra("de.selvolin.intent.extra.geoms.points");
                // Only the first geometry in the points extra is used, and only if it is a
                // non-empty, valid, simple Point.
                if (points != null && points.getNumGeometries() > 0)
                {
                    Geometry point = points.getGeometryN(0);
                    if (point != null && !point.isEmpty() && point.isValid() && point.isSimple() && point instanceof Point)
                        geometries.add(point);
                }
                // now check for polygons
                GeometryCollection polygons = (GeometryCollection) data.getSerializableExtra("de.selvolin.intent.extra.geoms.polygon");
                if (polygons != null && polygons.getNumGeometries() != 0)
                {
                    Geometry polygon;
                    int count = polygons.getNumGeometries();
                    int validPolygons = 0;
                    for (int polygonIndex = 0; polygonIndex < count; polygonIndex++)
                    {
                        if ((polygon = polygons.getGeometryN(polygonIndex)) != null && !polygon.isEmpty() && polygon.isValid() && polygon instanceof Polygon)
                        {
                            validPolygons++;
                            geometries.add(polygon);
                        }
                    }
                    // all polygons valid ?
                    if (validPolygons == count)
                    {
                        Geometry[] newGeometries;
                        newGeometries = geometries.toArray(new Geometry[geometries.size()]);
                        GeometryCollection treeGroupGeom = new GeometryCollection(newGeometries, new GeometryFactory());
                        mMapFeatures.get(i).setAttribute("GroupGeometry", treeGroupGeom); //$NON-NLS-1$
                        handleZCoordinateTreegroup(treeGroupGeom, featureProvider, i);
                    }
                }
                else
                {
                    // With no polygon extra, or an empty one, the point found above, if any, is
                    // stored alone; the collection is empty when there was none.
                    Geometry[] newGeometries;
                    newGeometries = geometries.toArray(new Geometry[geometries.size()]);
                    GeometryCollection treeGroupGeom = new GeometryCollection(newGeometries, new GeometryFactory());
                    mMapFeatures.get(i).setAttribute("GroupGeometry", treeGroupGeom); //$NON-NLS-1$
                    handleZCoordinateTreegroup(treeGroupGeom, featureProvider, i);
                }
            }
            else
            {
                // Outside the polygon request the i-th geometry of the collection belongs to the
                // i-th map feature, so the collection needs at least as many geometries as
                // mMapFeatures.
                mMapFeatures.get(i).setAttribute("GroupGeometry", collection.getGeometryN(i)); //$NON-NLS-1$
                Map<String, Object> map = new HashMap<String, Object>();
                String tableName = "V_TreeDetail"; //tree
                GeoUtil.hasGeometryZCoordinates(collection, false);
                collection.getGeometryN(i);
                map.put("GroupGeometry", collection.getGeometryN(i)); //$NON-NLS-1$
                // Feature ids are parsed as int here, so a non-numeric id throws
                // NumberFormatException.
                featureProvider.updateFeature(this, tableName, Integer.parseInt(mMapFeatures.get(i).getID()), map, true);

            }
        }

        updateVerortungIcon();
    }

    /**
     * Writes the group geometry and its area, rounded to two decimals, to the i-th map feature's
     * row; an area of 12.3456 becomes 1234.56, rounds to 1235 and is stored as 12.35.
     */
    private void handleZCoordinateTreegroup(GeometryCollection treeGroupGeom, LocalFeatureProvider featureProvider, int i)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        String tableName = "V_TreeDetail"; //tree
        GeoUtil.hasGeometryZCoordinates(treeGroupGeom, false);
        map.put("GroupGeometry", treeGroupGeom); //$NON-NLS-1$
        map.put("grp_flaeche", Math.round(treeGroupGeom.getArea() * 100d) / 100d); //$NON-NLS-1$
        if (featureProvider.updateFeature(this, tableName, Integer.parseInt(mMapFeatures.get(i).getID()), map, true))
        {
            // After a successful write the area field on the first page is updated too, which
            // requires that page to be a TreeGroupDetailGeneralFragment, else the cast throws.
            TreeGroupDetailGeneralFragment genPage = (TreeGroupDetailGeneralFragment) mPages.get(0);
            if (genPage.etFlaeche != null)
                genPage.etFlaeche.setText(Double.toString(Math.round(treeGroupGeom.getArea() * 100d) / 100d));
        }
    }

    /**
     * Keeps the scroll state of the measures list found under the tab layout's third child, so
     * loadCurrentListState can restore it later.
     */
    public void saveCurrentListState()
    {
        // save tree measure list view state
        LinearLayout tabs = (LinearLayout) mTabLayout.getChildAt(2);
        if (tabs != null)
        {
            ListView listView = (ListView) tabs.findViewById(R.id.tree_detail_measures_list);
            if (listView != null)
            {
                mListState = listView.onSaveInstanceState();
            }
        }
    }

    /**
     * Restores the measures list state kept by saveCurrentListState; nothing happens if the list
     * view is not found.
     */
    public void loadCurrentListState()
    {
        // restore tree measure list view state
        LinearLayout tabs = (LinearLayout) mTabLayout.getChildAt(2);
        if (tabs != null)
        {
            ListView listView = (ListView) tabs.findViewById(R.id.tree_detail_measures_list);
            if (listView != null)
            {
                listView.onRestoreInstanceState(mListState);
            }
        }
    }

    public Float getCurrentLocationAccuracy()
    {
        return m_curLocationAccuracy;
    }

    public Float getCurrentLocationAccuracyLimit()
    {
        return m_curentLocationAccuracyLimit;
    }

    // pass through all the featurechanged events to the tabfragments
    public void featureChanged(String attr, int val)
    {
        // Each page receives the same attribute name and value in mPages order.
        for (int i = 0; i < mPages.size(); i++)
        {
            mPages.get(i).featureChanged(attr, val);
        }
    }

}
