/*
 * These Robolectric tests cover the zone's tree list: sorting, filtering and list mode, adding
 * trees and groups and cancelling them, bulk delete, fell, revert and duplicate, setting the
 * control date, and renumbering. Each test starts the list with open(), which builds the activity
 * from ZoneHost's intent and waits for the adapter to fill. It then acts through the toolbars,
 * rows and dialogs, and checks the result in two ways: the order of the adapter's tags, compared
 * as a string by await, and row counts in the local database. TreeDetailJobsTest reuses open, yes,
 * select, rows and count.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.testutil.AppHost;
import de.selvolin.android.baumkontrolle.testutil.Screens;
import de.selvolin.android.baumkontrolle.testutil.ZoneHost;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TreeListJobsTest {

	@After
	public void tearDown() {
		DataProvider.closeDatabase();
		TreeViewDao.resetCachedLists();
	}

	@Test
	public void listFilterSortAndListMode() throws Exception {
		TreeListActivity list = open();
		// Initial order of the tags of the trees and groups that are neither deleted nor felled.
		assertEquals("[1001, 1002, 1003]", tags(list).toString());

		list.getTopToolbar().findViewById(R.id.treelist_toolbar_action_sortorder).performClick();
		// The sort-order action reverses the list.
		await(list, "[1003, 1002, 1001]");

		list.getTopToolbar().findViewById(R.id.generic_toolbar_action_filter).performClick();
		Dialog filter = TreeDetailJobsTest.dialogFragment(list, "TREEFILTER_TAG_NAME").getDialog();
		((Spinner) filter.findViewById(R.id.fragment_tree_filter_dialog_filtering_spinner)).setSelection(1); // species
		AutoCompleteTextView species = filter.findViewById(R.id.fragment_tree_filter_dialog_subtype_autocomplete);
		Screens.waitFor(species::isShown);
		species.setText("Linde");
		Screens.waitFor(() -> species.getAdapter().getCount() == 1);
		((AlertDialog) filter).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Only the tree whose species matches "Linde" remains, and the filter text becomes
		// visible.
		await(list, "[1001]");
		assertTrue(list.findViewById(R.id.activity_treelist_filter_text).isShown());

		list.getTopToolbar().findViewById(R.id.treelist_toolbar_action_listmode).performClick();
		ListView rows = list.getListView();
		// In list mode each row shows its geometry container.
		assertEquals(View.VISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.tree_list_item_container_item_geom).getVisibility());
	}

	@Test
	public void addTreeAndGroupWithoutMapCancelRemovesTheRow() throws Exception {
		TreeListActivity list = open();
		bottom(list, R.id.treelist_toolbar_action_add_tree);
		Intent add = AppHost.nextStarted(list, TreeDetailActivity.class);
		// A new tree receives the next free number, 10, and tag 1010 through extras of the started
		// intent.
		assertEquals(10L, add.getLongExtra("EXTRA_KEY_DETAIL_NEWLAUFNUMMER_ID", 0));
		assertEquals("1010", add.getStringExtra("EXTRA_KEY_DETAIL_NEWPLAKETTENCODE_STR"));
		TreeDetailActivity tree = Robolectric.buildActivity(TreeDetailActivity.class, add).setup().get();
		// The detail screen inserts the tree row when it is created, with Type 0 and inspection
		// cycle ic12; cancel has to delete it again.
		assertEquals(1L, rows(list, "Guid = '" + tree.mTreeId + "' and Type = 0 and Number = 10 and Tag = '1010' and InspectionCycleGuid = 'ic12'"));
		tree.mBottomToolbar.getMenu().performIdentifierAction(R.id.common_dialog_cancel, 0);
		assertTrue(tree.isFinishing());
		assertEquals(0L, rows(list, "Guid = '" + tree.mTreeId + "'"));

		bottom(list, R.id.treelist_toolbar_action_add_treegroup);
		TreeGroupDetailActivity group = Screens.open(list, TreeGroupDetailActivity.class);
		// A new group is inserted the same way, with Type 1.
		assertEquals(1L, rows(list, "Guid = '" + group.mTreeId + "' and Type = 1 and Number = 10"));
		group.mBottomToolbar.getMenu().performIdentifierAction(R.id.common_dialog_cancel, 0);
		assertEquals(0L, rows(list, "Guid = '" + group.mTreeId + "'"));
	}

	@Test
	public void bulkDeleteFellRevertDuplicateAndControlDate() throws Exception {
		TreeListActivity list = open();
		select(list, "1001");
		bottom(list, R.id.generic_toolbar_action_delete);
		yes();
		await(list, "[1002, 1003]");
		select(list, "1002");
		Screens.more(list, R.id.treelist_toolbar_action_fell_tree_treegroup);
		yes();
		await(list, "[1003]");
		// Felling tr2 sets its RecordState to 2 and the RecordState of its measure m1 to 1.
		assertEquals(1L, count(list, "D_Work", "Guid = 'm1' and RecordState = 1"));
		assertEquals(1L, rows(list, "Guid = 'tr2' and RecordState = 2"));

		// Feeds the filter result straight to the list; the deleted tree tr9 then appears with tag
		// 1009 after the other rows.
		list.onTreeFilterDialogFinished(showDeletedAndFelled());
		await(list, "[1001, 1002, 1003, 1009]");
		select(list, "1001");
		// waitForReload runs the action and waits until the list reloads, so the next selection
		// uses fresh rows.
		Screens.waitForReload(list.getListView(), () -> Screens.more(list, R.id.treelist_toolbar_action_revert_deleted));
		Screens.waitFor(() -> rows(list, "Guid = 'tr1' and RecordState = 0") == 1);
		select(list, "1002");
		Screens.waitForReload(list.getListView(), () -> Screens.more(list, R.id.treelist_toolbar_action_revert_felled));
		Screens.waitFor(() -> rows(list, "Guid = 'tr2' and RecordState = 0") == 1);
		assertEquals(1L, count(list, "D_Work", "Guid = 'm1' and RecordState = 0"));
		// After the revert, m1 is active again while m5 has RecordState 1.
		assertEquals(1L, count(list, "D_Work", "Guid = 'm5' and RecordState = 1"));

		select(list, "1001", "1002");
		bottom(list, R.id.treelist_toolbar_action_duplicate);
		yes();
		// The copies get the next tags, 1010 and 1011, and the next numbers, 4 and 5; they keep
		// the species of their sources.
		await(list, "[1001, 1002, 1003, 1010, 1011, 1009]");
		assertEquals(1L, rows(list, "Tag = '1010' and Number = 4 and PlantSpeciesGuid = 'sp1' and RecordState = 0"));
		assertEquals(1L, rows(list, "Tag = '1011' and Number = 5 and PlantSpeciesGuid = 'sp2'"));

		select(list, "1003");
		Screens.more(list, R.id.generic_toolbar_action_set_control_date);
		Screens.waitFor(() -> list.getSupportFragmentManager().findFragmentByTag(GeneralUtils.CONTROL_DATE_PICKER_FRAGMENT) != null);
		DatePickerDialog date = (DatePickerDialog) ((DialogFragment) list.getSupportFragmentManager()
				.findFragmentByTag(GeneralUtils.CONTROL_DATE_PICKER_FRAGMENT)).getDialog();
		// DatePickerDialog months count from 0, so month index 4 is May, as the check below
		// expects.
		date.updateDate(2025, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> "2025-05-20".equals(day(list, "tg1")));
	}

	@Test
	public void renumberOneTreeThenTheWholeZone() throws Exception {
		TreeListActivity list = open();
		ListView rows = list.getListView();
		// The right-hand button of the first row (tr1) opens the running-number picker.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.tree_list_item_right_button).performClick();
		Screens.waitFor(() -> list.getSupportFragmentManager().findFragmentByTag(TreeListActivity.LAUFNUMMER_PICKER_FRAGMENT) != null);
		Dialog picker = ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag(TreeListActivity.LAUFNUMMER_PICKER_FRAGMENT)).getDialog();
		((TextView) picker.findViewById(R.id.fragment_number_picker_dialog_edit_text)).setText("5");
		((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// tr1 now has number 5, so it moves to the end of the order.
		await(list, "[1002, 1003, 1001]");
		assertEquals(1L, rows(list, "Guid = 'tr1' and Number = 5"));

		Screens.more(list, R.id.treelist_toolbar_action_new_numbering);
		yes();
		// Renumbering gives numbers 1, 2 and 3 in the list's current order.
		Screens.waitFor(() -> rows(list, "Guid = 'tr2' and Number = 1") == 1 && rows(list, "Guid = 'tg1' and Number = 2") == 1
				&& rows(list, "Guid = 'tr1' and Number = 3") == 1);
		assertEquals(1L, rows(list, "Guid = 'tr9' and Number = 9")); // deleted trees keep their number
	}

	/**
	 * Turns on showing deleted and felled items; every other filter field keeps its default.
	 */
	static TreeFilterDialogSelection showDeletedAndFelled() {
		TreeFilterDialogSelection selection = new TreeFilterDialogSelection();
		selection.mShowDeleted = true;
		selection.mShowFelled = true;
		return selection;
	}

	static String day(Context ctx, String guid) {
		// Reads the inspection date of one item from the V_TreeDetail view; next() is called
		// without a check, so the guid must exist.
		FeatureIterator fi = new LocalFeatureProvider().queryFeatures(ctx, "V_TreeDetail", new String[] {"InspectionDate"}, "Guid = '" + guid + "'", null, null);
		// Formats the day in the default time zone, as yyyy-MM-dd.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(fi.next().getDate("InspectionDate"));
		fi.close();
		return day;
	}

	/** Ticks the row checkboxes of these tags, as the user does before a bulk action. */
	static void select(TreeListActivity list, String... tags) {
		ListView rows = list.getListView();
		// The row position is the tag's index in the adapter; a tag that is not shown gives -1 and
		// the lookup fails.
		for (String tag : tags)
			rows.getAdapter().getView(tags(list).indexOf(tag), null, rows).findViewById(R.id.tree_list_item_checkbox_button).performClick();
	}

	/** Confirms the question the last action asked. */
	static void yes() {
		// Idles first so that the question dialog is shown, then handles both the framework and
		// the AppCompat AlertDialog, because actions use either kind.
		ShadowLooper.idleMainLooper();
		Dialog question = ShadowDialog.getLatestDialog();
		if (question instanceof android.app.AlertDialog)
			((android.app.AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		else
			((AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles again so that the confirmed action runs before the caller checks anything.
		ShadowLooper.idleMainLooper();
	}

	static long count(Context ctx, String table, String where) {
		return new LocalFeatureProvider().count(ctx, table, where);
	}

	static long rows(Context ctx, String where) {
		return count(ctx, "D_InventoryItem", where);
	}

	static void bottom(TreeListActivity list, int itemId) {
		// Fails if the bottom menu does not handle the item.
		assertTrue(list.getBottomToolbar().getMenu().performIdentifierAction(itemId, 0));
	}

	static TreeListActivity open() throws Exception {
		Intent zone = ZoneHost.treeListIntent();
		TreeListActivity list = Robolectric.buildActivity(TreeListActivity.class, zone).setup().get();
		// The list loads asynchronously; waiting for at least one row prevents reading an empty
		// adapter.
		Screens.waitFor(() -> list.getAdapter().getCount() > 0);
		return list;
	}

	static void await(TreeListActivity list, String tags) {
		// Compares the tags in adapter order, so both the membership and the order must match.
		Screens.waitFor(() -> tags.equals(tags(list).toString()));
	}

	static List<String> tags(TreeListActivity list) {
		List<String> tags = new ArrayList<>();
		for (Feature f : list.getAdapter().getAllFeatures())
			tags.add(f.getString("Tag"));
		return tags;
	}
}
