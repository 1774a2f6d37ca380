/*
 * Lists the trees of one area, or of an explicit set of tree ids, and lets the user attach a
 * scanned badge code to each tree. Tapping a row stores that tree's id in mCurrentScanTreeId,
 * clears its check mark and launches the ZXing scanner. The scan comes back through
 * onActivityResult, which passes a non-empty code to setArboTag. That method refuses a code
 * already used by another live tree in the same area; otherwise it writes the code to the tree's
 * Tag column and marks the row as done. The pending tree id is kept across recreation, so a result
 * that arrives after a rotation still targets the right tree.
 */
package de.selvolin.android.baumkontrolle.ui.project;

import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.project.ProjectIsiTagTreeAdapter;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.loader.tree.TreeListSimpleLoader;
import de.selvolin.android.baumkontrolle.ui.GenericToolbarActivity;
import de.selvolin.android.baumkontrolle.ui.OrientationChangeCaptureActivity;
import de.selvolin.android.baumkontrolle.ui.widget.ToggleImageButton;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectGenericIsITagActivity
    extends GenericToolbarActivity
{

  private static final String      LOG_TAG                                    = ProjectGenericIsITagActivity.class
                                                                                  .getSimpleName();

  /**
   * Key for the area id, passed as a String; it filters the tree list and limits the uniqueness
   * check to that area.
   */
  public static final String       EXTRA_KEY_ISITAG_AREA_DATA_ID_STRING       = "EXTRA_KEY_PROJECT_AREA_DATA_ID_INT";

  public static final String       EXTRA_KEY_ISITAG_DATA_TITLE_STR            = "EXTRA_KEY_ISITAG_DATA_TITLE_STR";

  public static final String       EXTRA_KEY_ISITAG_DATA_SUB_TITLE_STR        = "EXTRA_KEY_ISITAG_DATA_SUB_TITLE_STR";

  /**
   * Optional String array of tree Guids; when it is present it replaces the area filter in
   * onCreateLoader.
   */
  public static final String       EXTRA_KEY_ISITAG_DATA_TREE_IDS_STR_ARRAY   = "EXTRA_KEY_ISITAG_DATA_TREE_IDS_STR_ARRAY";

  /**
   * Put into the scanner intent as the tapped tree's number, or -1 when the tree has none.
   */
  public static final String       EXTRA_KEY_ISITAG_TREE_NUMBER_LONG          = "EXTRA_KEY_ISITAG_TREE_NUMBER_LONG";

  /**
   * Put into the scanner intent with the tree's current tag, or an empty string when it has none.
   */
  public static final String       EXTRA_KEY_ISITAG_ARBO_STR                  = "EXTRA_KEY_ISITAG_ARBO_STR";

  private static final String      LOADER_BUNDLE_SEARCH_QUERY                 = "LOADER_BUNDLE_SEARCH_QUERY";

  private static final String      STATE_CURRENT_SCAN_TREE_ID                 = "STATE_CURRENT_SCAN_TREE_ID";

  private final int                REQUEST_CODE_SCAN_TAG                      = 1;

  private String                   mAreaDataId                                = "";

  String[]                         mTreeIds                                   = null;

  /**
   * Guid of the tree whose badge is being scanned. It is set in startBadgeScan before the scanner
   * opens and read when the result arrives, and it stays empty until the first tap.
   */
  private String                   mCurrentScanTreeId                         = "";

  /*****************************************************************************
   * 
   * Overrides
   * 
   ****************************************************************************/

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Assigned before super.onCreate so the layout choice is already in place when the base
    // class's creation runs.
    mLayoutRes = R.layout.activity_generic_toolbar_isitag;
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null)
    {
      // Restores the tree that awaits a scan result, because the scanner can outlive this
      // instance, for example across a rotation.
      mCurrentScanTreeId = savedInstanceState.getString(STATE_CURRENT_SCAN_TREE_ID, "");
    }

    Intent intent = getIntent();

    // Load Extras
    mAreaDataId = intent
        .getStringExtra(EXTRA_KEY_ISITAG_AREA_DATA_ID_STRING);
    // May be null, which makes onCreateLoader fall back to the area filter.
    mTreeIds = intent
        .getStringArrayExtra(EXTRA_KEY_ISITAG_DATA_TREE_IDS_STR_ARRAY);

    // Setup Adapter
    setAdapter(
        new ProjectIsiTagTreeAdapter(this, null));

    // BottomToolbar
    inflateBottomToolbarMenu(R.menu.common_dialog_cancel, true);

    // Action Bar
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.setTitle(getString(R.string.treelist_toolbar_action_plakettencode));
    }

    // Data Loading
    getLoaderManager().initLoader(-1, null, this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putString(STATE_CURRENT_SCAN_TREE_ID, mCurrentScanTreeId);
  }

  @Override
  public boolean onBottomToolbarMenuItemClick(int itemId)
  {
    super.onBottomToolbarMenuItemClick(itemId);

    // Only the cancel item is handled here; any other id returns false after the base class has
    // seen it.
    if (itemId == R.id.common_dialog_cancel)
    {
      this.finish();
      return true;
    }
    return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {

    // Only the scanner's own request code with RESULT_OK is handled. A cancelled scan leaves the
    // row unchecked, because startBadgeScan already cleared it.
    if (requestCode == IntentIntegrator.REQUEST_CODE
        && resultCode == RESULT_OK)
    {
      IntentResult res = IntentIntegrator.parseActivityResult(requestCode,
          resultCode, data);
      if (!TextUtils.isEmpty(res.getContents()))
      {
        setArboTag(res.getContents());
      }
    }
  }

  /*****************************************************************************
   * 
   * Local Methods
   * 
   ****************************************************************************/

  private void setArboTag(String resultTag)
  {
    // A duplicate only shows a toast and leaves the database and the row unchanged, so the user
    // can tap the tree again.
    if (!isArboTagUnique(resultTag, mCurrentScanTreeId, mAreaDataId))
    {
      Toast.makeText(this,
          getResources().getString(R.string.tree_detail_toast_unique_plakettencode),
          Toast.LENGTH_LONG).show();
    }
    else
    {
      LocalFeatureProvider featureProvider = new LocalFeatureProvider();
      Map<String, Object> updateValues = new HashMap<String, Object>();
      // The tag lives in the Tag column of D_InventoryItem, and the row is keyed by the tree's
      // Guid.
      String tableName = "D_InventoryItem";
      updateValues.put("Tag", resultTag);

      // The list row is marked and the success toast shown only when the update reports success.
      if (featureProvider.updateFeature(this, tableName, mCurrentScanTreeId,
          updateValues, true))
      {
        setScannedOk(mCurrentScanTreeId, resultTag);
        Toast.makeText(this,
            getResources().getString(R.string.badge_scan_success_toast)
                + resultTag,
            Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Returns true when no tree of the same area other than treeId, and not in RecordState 2,
   * already carries arbotag. For tag A1, tree T and area G the filter is Tag = 'A1', the LevelGuid
   * test for G, Guid <> 'T' and the RecordState test. A single matching row is enough to return
   * false.
   */
  private boolean isArboTagUnique(String arbotag, String treeId,
      String greenareaid)
  {
    LocalFeatureProvider featureProvider = new LocalFeatureProvider();

    // quotes are doubled so scanned text cannot break out of the SQL literal
    String filter = "Tag = '" + arbotag.replace("'", "''") + "' and "
        + NLSearchSupport.Is("LevelGuid", greenareaid) + " and "
        + "Guid <> '" + treeId.replace("'", "''") + "'";

    // Rows with RecordState 2 are left out, so they do not block reuse of their tag.
    filter += " and " + NLSearchSupport.IsNot("RecordState", 2);

    FeatureIterator result = featureProvider.queryFeatures(this,
        "V_TreeDetail", TreeViewDao.TREE_ATTRS, filter, null,
        null);
    // Only the existence of a row matters, so the iterator is closed on both branches without
    // reading anything.
    if (result.hasNext())
    {
      result.close();
      return false;
    }
    else
    {
      result.close();
      return true;
    }
  }


  /**
   * Marks the tree's list entry as scanned. The Feature in the adapter gets isChecked and the new
   * Tag, and the visible row, if there is one, is patched directly without reloading the list.
   */
  private void setScannedOk(String treeId, String result)
  {

    int position = ((ProjectIsiTagTreeAdapter) getAdapter())
        .getTreePosition(treeId);
    // -1 means the tree is not in the adapter's current data, and nothing is changed then.
    if (position == -1)
    {
      return;
    }
    Feature feature = getAdapter().getItem(position);
    feature.setExtraAttribute("isChecked",
        true);
    feature.setAttribute("Tag", result);

    // Pruefen ob Item sichtbar ist
    if (position >= getListView().getFirstVisiblePosition()
        && position <= getListView().getLastVisiblePosition())
    {

      // ListView children cover only the visible rows, so the child index is offset by the first
      // visible position: row 12 with row 10 at the top is child 2.
      View v = getListView().getChildAt(
          position - getListView().getFirstVisiblePosition());

      // Checkbox - nur updaten wenn im Dialog visible
      ToggleImageButton tib = (ToggleImageButton) v
          .findViewById(R.id.project_isitag_list_item_haken_button);
      if (tib != null)
      {
        tib.setChecked(true, false);
      }

      // Titel - nur updaten wenn im Dialog visible
      TextView tv = (TextView) v
          .findViewById(R.id.project_isitag_list_item_title);
      if (tv != null)
      {
        // The title is rebuilt from the feature, which now carries the new Tag.
        tv.setText(getAdapter().getTitle(feature));
      }
    }
  }


  /**
   * Counterpart of setScannedOk that runs before each scan. It clears isChecked on the feature and
   * on the visible check button, but it keeps the old Tag.
   */
  private void resetVisualCheck(String treeId)
  {
    int position = ((ProjectIsiTagTreeAdapter) getAdapter())
        .getTreePosition(treeId);
    if (position == -1)
    {
      return;
    }
    Feature feature = getAdapter().getItem(position);
    feature.setExtraAttribute("isChecked",
        false);

    // Pruefen ob Item sichtbar ist
    if (position >= getListView().getFirstVisiblePosition()
        && position <= getListView().getLastVisiblePosition())
    {

      View v = getListView().getChildAt(
          position - getListView().getFirstVisiblePosition());

      // Checkbox - nur updaten wenn im Dialog visible
      ToggleImageButton tib = (ToggleImageButton) v
          .findViewById(R.id.project_isitag_list_item_haken_button);
      if (tib != null)
      {
        tib.setChecked(false, true);
      }

    }
  }

  /*****************************************************************************
   * 
   * Data Load
   * 
   ****************************************************************************/

  @Override
  public Loader<List<Feature>> onCreateLoader(int id, Bundle args)
  {
    super.onCreateLoader(id, args);

    String filter = null;
    String orderBy = "Number";

    if (mTreeIds != null)
    {
      // Restricts the list to the given Guids; the ordering by Number applies in both branches.
      filter = "Guid"
          + NLSearchSupport.createInFilterWithHyphens(mTreeIds);
    }
    else
    {
      // Without explicit ids, every tree whose LevelGuid equals the area id is listed.
      filter = NLSearchSupport.Is("LevelGuid", mAreaDataId);
    }

    return new TreeListSimpleLoader(this, filter, orderBy);

  }

  /*****************************************************************************
   * 
   * Listener
   * 
   ****************************************************************************/

  // LIST ITEM CLICK
  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id)
  {

    Feature item = getAdapter().getItem(position);
    // The Guid is read as text so it can serve both as the update key and as the pending scan id.
    String treeID = String.valueOf(item
        .getAttribute("Guid"));

    startBadgeScan(treeID, position);
  }

  /*****************************************************************************
   * 
   * Local Methods
   * 
   ****************************************************************************/

  private void startBadgeScan(String treeId, int position)
  {
    IntentIntegrator scanIntent = new IntentIntegrator(this);

    scanIntent.setPrompt(getResources().getString(R.string.badge_scan_prompt));

    if (getAdapter().getItem(position).getAttribute("Number") != null)
    {
      // Number is read through toString and parsed, so it must hold an integral value or parseLong
      // throws.
      scanIntent.addExtra(
          EXTRA_KEY_ISITAG_TREE_NUMBER_LONG,
          Long.parseLong(getAdapter().getItem(position)
              .getAttribute("Number").toString()));
    }
    else
    {
      scanIntent.addExtra(EXTRA_KEY_ISITAG_TREE_NUMBER_LONG, -1);
    }

    if (getAdapter().getItem(position).getAttribute("Tag") != null)
    {
      scanIntent.addExtra(
          EXTRA_KEY_ISITAG_ARBO_STR,
          getAdapter().getItem(position).getAttribute(
              "Tag"));
    }
    else
    {
      scanIntent.addExtra(EXTRA_KEY_ISITAG_ARBO_STR, "");
    }

    // Stored before the scan starts, because the result arrives later in onActivityResult without
    // any tree reference of its own.
    mCurrentScanTreeId = treeId;
    resetVisualCheck(treeId);
    // A custom capture activity is used instead of the library's default one.
    scanIntent.setCaptureActivity(OrientationChangeCaptureActivity.class);
    scanIntent.initiateScan();
  }
}
