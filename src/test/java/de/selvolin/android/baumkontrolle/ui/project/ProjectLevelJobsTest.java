/*
 * Tests the project and level screens under Robolectric on the sample data that ZoneHost opens.
 * The tests cover browsing, search, the info dialog, adding, renaming and deleting levels and
 * projects, control interval and control date on zones, and badge code search and assignment. Each
 * test moves through screens with the private helpers: openProjectList loads the first list, open
 * taps a row and returns the next screen once it has rows, and check ticks a row by its name.
 * Toolbar actions are fired, and their dialogs are found through ShadowDialog or by fragment tag.
 * Results are read from adapters, action bar titles and toasts, or by querying D_InventoryItem
 * through the content resolver.
 */
package de.selvolin.android.baumkontrolle.ui.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.client.android.Intents;

import de.selvolin.android.Constants;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.testutil.AppHost;
import de.selvolin.android.baumkontrolle.testutil.Screens;
import de.selvolin.android.baumkontrolle.testutil.ZoneHost;
import de.selvolin.android.baumkontrolle.ui.GenericToolbarActivity;
import de.selvolin.android.baumkontrolle.ui.MainActivity;
import de.selvolin.android.baumkontrolle.ui.OrientationChangeCaptureActivity;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.tree.TreeGroupDetailActivity;
import de.selvolin.android.baumkontrolle.ui.tree.TreeListActivity;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.provider.LocalFeatureProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Project and level lists: browse, search, info, edit, control interval, badge search. */
@RunWith(RobolectricTestRunner.class)
public class ProjectLevelJobsTest {

	/**
	 * Class of every project and level screen, so open(x, i, LIST) expects a tap to start another
	 * list of the same kind.
	 */
	private static final Class<ProjectGenericDataListActivity> LIST = ProjectGenericDataListActivity.class;

	@Test
	public void browseProjectToDeepestLevel() throws Exception {
		ProjectGenericDataListActivity projects = openProjectList();
		// The current latest dialog is kept so that the wait below ends only when the info button
		// has shown a new one.
		Dialog before = ShadowDialog.getLatestDialog();
		row(projects, 0).findViewById(R.id.project_generic_list_item_right_button).performClick();
		Screens.waitFor(() -> ShadowDialog.getLatestDialog() != before);
		String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		assertTrue(info, info.contains("Beispielprojekt") && info.contains("Musterkreis"));

		// Descends from project to top level, then to district, then to a zone, and each tap takes
		// row 0; the zone's tree list title chains the names from zone up to project with " < ".
		ProjectGenericDataListActivity top = open(projects, 0, LIST);
		ProjectGenericDataListActivity district = open(top, 0, LIST);
		assertEquals("Bereich", district.getSupportActionBar().getSubtitle());
		TreeListActivity zone = open(district, 0, TreeListActivity.class);
		assertEquals("Parkweg < Nord < Beispielpark", zone.getSupportActionBar().getTitle());

		// a search hit opens the same screen as browsing does
		SearchView search = top.getTopToolbar().findViewById(R.id.generic_toolbar_action_search);
		// The query is not submitted (false), and the wait ends when the first adapter row is the
		// hit.
		search.setQuery("weg", false);
		Screens.waitFor(() -> "Parkweg".equals(top.getAdapter().getItem(0).getString("Name")));
		// The zone hit starts TreeListActivity with zone guid l2, which is the same extra browsing
		// passes.
		assertEquals("l2", open(top, 0, TreeListActivity.class).getIntent().getStringExtra("EXTRA_KEY_CONTROL_ZONE"));
		search.setQuery("Nor", false);
		Screens.waitFor(() -> "Nord".equals(top.getAdapter().getItem(0).getString("Name")));
		assertEquals("Bereich", open(top, 0, LIST).getSupportActionBar().getSubtitle());
	}

	@Test
	public void createEditAndDeleteLevels() throws Exception {
		// The returned text is the name prefilled in the edit screen; the add action is expected
		// to show no old name, while the edit action shows the ticked row's name.
		ProjectGenericDataListActivity top = open(openProjectList(), 0, LIST);
		edit(top, R.id.generic_toolbar_action_add, "Süd");
		Screens.waitFor(() -> names(top).equals("Nord,Süd"));
		// Ticking Süd makes it the row the following edit action renames.
		check(top, "Süd");
		assertEquals("Süd", edit(top, R.id.generic_toolbar_action_edit, "Südost"));
		Screens.waitFor(() -> names(top).equals("Nord,Südost"));

		// Nord still has a zone and is kept
		check(top, "Nord");
		// Both rows are ticked, yet the expected list keeps Nord, so delete drops only levels
		// without a zone below them.
		check(top, "Südost");
		deleteChecked(top);
		Screens.waitFor(() -> names(top).equals("Nord"));
	}

	@Test
	public void deleteProjectsWithoutLevels() throws Exception {
		ProjectGenericDataListActivity projects = openProjectList();
		// Project p2 is written straight through LocalFeatureProvider, not the UI, so the open
		// list only shows it after a reload.
		Map<String, Object> project = new HashMap<>();
		project.put("Guid", "p2");
		project.put("Name", "Neu");
		new LocalFeatureProvider().insert(projects, "D_Project", project);
		// a search reloads the list
		SearchView search = projects.getTopToolbar().findViewById(R.id.generic_toolbar_action_search);
		// "e" matches both project names, so the reloaded list is expected to hold both rows.
		search.setQuery("e", false);
		Screens.waitFor(() -> names(projects).equals("Beispielpark,Neu"));

		// Beispielpark still has levels and is kept
		check(projects, "Beispielpark");
		check(projects, "Neu");
		deleteChecked(projects);
		Screens.waitFor(() -> names(projects).equals("Beispielpark"));
	}

	@Test
	public void setControlIntervalOfDeepestLevels() throws Exception {
		// Only zone Parkweg is ticked, so the interval reaches tr1 and tr2 while tr3 keeps its
		// value ic12.
		ProjectGenericDataListActivity zones = parkwegTicked();
		setInterval(zones, "6");
		Screens.waitFor(() -> "6".equals(treeValue(zones, "tr1", "InspectionCycleGuid")));
		assertEquals("6", treeValue(zones, "tr2", "InspectionCycleGuid"));
		assertEquals("ic12", treeValue(zones, "tr3", "InspectionCycleGuid"));
		// the next control moves by the interval: 1 March 2024 + 6 months
		String next = String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-09-01 09:00:00").getTime());
		assertEquals(next, treeValue(zones, "tr1", "InspectionDate"));

		// "kein Intervall" clears the interval and keeps the date
		setInterval(zones, "");
		Screens.waitFor(() -> treeValue(zones, "tr1", "InspectionCycleGuid") == null);
		assertEquals(next, treeValue(zones, "tr1", "InspectionDate"));

		// a control date set on the zone is stored as picked where there is no interval
		setControlDate(zones, 4, 15);
		Screens.waitFor(() -> "2024-05-15".equals(day(treeValue(zones, "tr1", "InspectionDate"))));

		// and moves by the interval where there is one: 20 June 2024 + 6 months
		check(zones, "Parkweg");
		setInterval(zones, "6");
		Screens.waitFor(() -> "6".equals(treeValue(zones, "tr2", "InspectionCycleGuid")));
		setControlDate(zones, 5, 20);
		Screens.waitFor(() -> "2024-12-20".equals(day(treeValue(zones, "tr2", "InspectionDate"))));
		assertEquals(null, treeValue(zones, "tr3", "InspectionDate"));
	}

	/** Picks the day of 2024 (month zero-based) in the control date dialog of the bottom toolbar; the update reloads the list. */
	private static void setControlDate(ProjectGenericDataListActivity zones, int month, int day) {
		// performIdentifierAction runs the menu action, and idling the main looper lets the
		// DialogFragment be added so that findFragmentByTag finds it.
		zones.getBottomToolbar().getMenu().performIdentifierAction(R.id.generic_toolbar_action_set_control_date, 0);
		ShadowLooper.idleMainLooper();
		DatePickerDialog date = (DatePickerDialog) ((DialogFragment) zones.getSupportFragmentManager()
				.findFragmentByTag(GeneralUtils.CONTROL_DATE_PICKER_FRAGMENT)).getDialog();
		// The date dialog takes a zero-based month, the same as the month parameter.
		date.updateDate(2024, month, day);
		// The OK click is handed to waitForReload together with the list view, because confirming
		// the date updates the data and reloads the list.
		Screens.waitForReload(zones.getListView(), () -> date.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
	}

	/**
	 * Turns the millisecond string from InspectionDate into a yyyy-MM-dd day in the default time
	 * zone; Long.parseLong needs a non-null value.
	 */
	private static String day(String millis) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(millis)));
	}

	@Test
	public void findTreeByBadgeCodeTypedOrScanned() throws Exception {
		ProjectGenericDataListActivity top = open(openProjectList(), 0, LIST);
		// Code 1002 belongs to tr2; a typed hit starts the whole chain of screens from
		// MainActivity down to the tree detail.
		badgeDialog(top, "1002").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("MainActivity ProjectLoaderActivity ProjectGenericDataListActivity ProjectGenericDataListActivity "
				+ "ProjectGenericDataListActivity TreeListActivity TreeDetailActivity:tr2", startedStack());

		// The neutral button starts the scanner screen, OrientationChangeCaptureActivity, and its
		// result is fed back as if scan 1001 had been read.
		badgeDialog(top, "").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Intent scan = AppHost.nextStarted(top, OrientationChangeCaptureActivity.class);
		shadowOf(top).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "1001"));
		// Code 1001 matches two records, so a chooser with two rows appears; it is a platform
		// AlertDialog, not the appcompat one. Row 1 opens tr3.
		ListView chooser = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(2, chooser.getCount());
		shadowOf(chooser).performItemClick(1);
		assertTrue(startedStack().endsWith("TreeListActivity TreeDetailActivity:tr3"));

		badgeDialog(top, "9999").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// An unknown code shows a toast and starts no screen.
		assertEquals("Plakettencode '9999' nicht gefunden", ShadowToast.getTextOfLatestToast());

		ContentValues deleted = new ContentValues();
		// RecordState 1 is written straight into level l3; the expected chain below then has one
		// list screen fewer for tr3.
		deleted.put("RecordState", 1);
		top.getContentResolver().update(Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/table/D_Level"), deleted, "Guid = 'l3'", null);
		badgeDialog(top, "1001").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		assertEquals("MainActivity ProjectLoaderActivity ProjectGenericDataListActivity ProjectGenericDataListActivity "
				+ "TreeListActivity TreeDetailActivity:tr3", startedStack()); // its zone Teich is deleted
	}

	@Test
	public void badgeCodeOfTreeGroupOnProjectAndTreeList() throws Exception {
		ProjectGenericDataListActivity projects = openProjectList();
		// Code 1003 belongs to tree group tg1; from the project list it leads through
		// TreeListActivity to TreeGroupDetailActivity.
		badgeDialog(projects, "1003").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(startedStack().endsWith("TreeListActivity TreeGroupDetailActivity:tg1"));

		TreeListActivity trees = open(open(open(projects, 0, LIST), 0, LIST), 0, TreeListActivity.class);
		badgeDialog(trees, "1003").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// From a tree list the same code starts TreeGroupDetailActivity directly, with tg1 as
		// EXTRA_KEY_DETAIL_TREE_ID.
		assertEquals("tg1", AppHost.nextStarted(trees, TreeGroupDetailActivity.class).getStringExtra("EXTRA_KEY_DETAIL_TREE_ID"));
	}

	@Test
	public void assignBadgeCodesUniqueWithinTheLevel() throws Exception {
		ProjectGenericDataListActivity zones = parkwegTicked();
		// The badge screen is reached through the badge_function item by way of Screens.more.
		Screens.more(zones, R.id.badge_function);
		ProjectGenericIsITagActivity tags = loaded(Screens.open(zones, ProjectGenericIsITagActivity.class));

		// tr2: the code of tr1 is refused, a new one is written
		for (String code : new String[] { "1001", "2002" }) {
			// Row 1 is tr2, which the scan intent carries as tree number 2; the -1 default makes a
			// missing extra fail the check.
			shadowOf(tags.getListView()).performItemClick(1);
			Intent scan = AppHost.nextStarted(tags, OrientationChangeCaptureActivity.class);
			assertEquals(2L, scan.getLongExtra(ProjectGenericIsITagActivity.EXTRA_KEY_ISITAG_TREE_NUMBER_LONG, -1));
			shadowOf(tags).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
			// 1001 is already the code of tr1 in the same level, so it is refused with a toast,
			// and the loop scans again with 2002.
			if (code.equals("1001"))
				assertEquals("Der Plakettencode ist im Bereich bereits vergeben.", ShadowToast.getTextOfLatestToast());
		}
		assertEquals("Plakette erfasst: 2002", ShadowToast.getTextOfLatestToast());
		assertEquals("2002", treeValue(tags, "tr2", "Tag"));
	}

	/** District Nord's zone list with zone Parkweg ticked. */
	private static ProjectGenericDataListActivity parkwegTicked() throws Exception {
		// Project row 0, then level row 0, then that level's child list with Parkweg in it.
		ProjectGenericDataListActivity zones = open(open(openProjectList(), 0, LIST), 0, LIST);
		check(zones, "Parkweg");
		return zones;
	}

	/** Types the months into the control interval picker and confirms. */
	private static void setInterval(ProjectGenericDataListActivity zones, String months) {
		Screens.more(zones, R.id.generic_toolbar_action_set_control_interval);
		// The picker is found by its fragment tag; the months go in as text, and an empty string
		// is a valid input.
		Dialog picker = ((DialogFragment) zones.getSupportFragmentManager()
				.findFragmentByTag(ProjectGenericDataListActivity.CONTROL_INTERVAL_PICKER_FRAGMENT)).getDialog();
		((EditText) picker.findViewById(R.id.fragment_number_picker_dialog_edit_text)).setText(months);
		((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Opens the badge code dialog from the top toolbar and types the code. */
	private static AlertDialog badgeDialog(GenericToolbarActivity list, String code) {
		list.getTopToolbar().findViewById(R.id.generic_toolbar_action_bar_code_search).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(code);
		return dialog;
	}

	/** The activities started since the last call, as "Name Name ... Detail:treeId". */
	private static String startedStack() {
		// Idles first so that started activities still queued on the main looper are recorded.
		ShadowLooper.idleMainLooper();
		StringBuilder stack = new StringBuilder();
		Intent next, detail = null;
		// Robolectric hands back started intents newest first, so each name is inserted at the
		// front to give oldest-first order, and the first intent drained (the newest) gives the
		// tree id. Each drained intent is removed, so the next call sees only later starts.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// Strips everything up to the last dot, so ".ui.tree.TreeListActivity" becomes
			// "TreeListActivity".
			stack.insert(0, next.getComponent().getShortClassName().replaceAll(".*\\.", "") + " ");
			detail = detail == null ? next : detail;
		}
		// Needs at least one started activity, since detail is read unchecked.
		return stack.toString().trim() + ":" + detail.getStringExtra("EXTRA_KEY_DETAIL_TREE_ID");
	}

	private static String treeValue(Context ctx, String guid, String column) {
		// Reads one column of the D_InventoryItem row with that Guid, and gives null when no row
		// matches.
		try (Cursor c = ctx.getContentResolver().query(Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/table/D_InventoryItem"),
				new String[] { column }, "Guid = ?", new String[] { guid }, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** Runs the edit/create screen from the bottom toolbar action, types the name and saves; returns the name shown first. */
	private static String edit(ProjectGenericDataListActivity list, int action, String name) {
		list.getBottomToolbar().getMenu().performIdentifierAction(action, 0);
		ProjectGenericDataEditCreateActivity edit = Screens.open(list, ProjectGenericDataEditCreateActivity.class);
		// The name field is taken as the first child of the first child of the content root.
		EditText nameEdit = (EditText) ((ViewGroup) ((ViewGroup) edit.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		String before = nameEdit.getText().toString();
		nameEdit.setText(name);
		shadowOf(edit).clickMenuItem(R.id.common_dialog_save);
		// Passes the edit screen's result back to the list, which then reloads with the saved
		// name.
		Screens.returnResult(list, edit);
		return before;
	}

	/** The delete action of the bottom toolbar, confirmed. */
	private static void deleteChecked(ProjectGenericDataListActivity list) {
		list.getBottomToolbar().getMenu().performIdentifierAction(R.id.generic_toolbar_action_delete, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Joins the adapter's names in list order with commas, giving e.g. "Nord,Süd"; tests compare
	 * against this string, and check splits it again.
	 */
	private static String names(ProjectGenericDataListActivity list) {
		StringBuilder names = new StringBuilder();
		for (Feature f : list.getAdapter().getAllFeatures())
			names.append(names.length() > 0 ? "," : "").append(f.getString("Name"));
		return names.toString();
	}

	/** Ticks the row's check box as the user does. */
	private static void check(ProjectGenericDataListActivity list, String name) {
		// The adapter index is used as the ListView child index, which holds only while every row
		// is laid out as a child.
		int position = Arrays.asList(names(list).split(",")).indexOf(name);
		row(list, position).findViewById(R.id.project_generic_list_item_checkbox_button).performClick();
	}

	/** The project list as ProjectDBFileHandler.startProjectsWithDB opens it for the sample database. */
	private static ProjectGenericDataListActivity openProjectList() throws Exception {
		return loaded(ZoneHost.projectList());
	}

	private static <T extends GenericToolbarActivity> T loaded(T activity) {
		// Waits for at least one row, so open and loaded cannot be used on a list that stays
		// empty.
		Screens.waitFor(() -> activity.getAdapter().getCount() > 0);
		return activity;
	}

	private static View row(GenericToolbarActivity activity, int position) {
		// Idles so that pending layout creates the row views before getChildAt reads them.
		ShadowLooper.idleMainLooper();
		return activity.getListView().getChildAt(position);
	}

	/** Taps the row and opens the screen it starts. */
	private static <T extends GenericToolbarActivity> T open(GenericToolbarActivity from, int position, Class<T> next) {
		// The row click starts the next screen, and Screens.open returns the started activity of
		// class next.
		shadowOf(from.getListView()).performItemClick(position);
		return loaded(Screens.open(from, next));
	}
}
