/*
 * Tests the work order screens under Robolectric: the task list, an order's control zones, trees
 * and measures, their filters and sorting, and finishing measures with execution and acceptance.
 * setUp opens the sample database in a fresh process state and tearDown closes it, so every test
 * starts from the same data. The helpers build on one another: openTaskList is used by openZones,
 * and openZones by openTrees, and each waits for an expected row count before returning. finish
 * and confirm drive TaskFinishMeasuringActivity, and stored reads a measure's D_Work row back.
 * Some tests change L_Priority or D_Work through the content resolver before the screens are
 * opened.
 */
package de.selvolin.android.baumkontrolle.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import de.selvolin.android.Constants;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.testutil.SampleDb;
import de.selvolin.android.baumkontrolle.testutil.Screens;
import de.selvolin.android.baumkontrolle.ui.GenericToolbarActivity;
import de.selvolin.android.baumkontrolle.ui.project.ProjectGenericDataListActivity;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WorkOrderJobsTest {

	/**
	 * Today's date in German day format, to compare with the dates the finish screen prefills and
	 * stores.
	 */
	private static final String TODAY = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date());
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		// Resets the process-wide state before the sample database is opened on the application
		// context.
		Screens.newProcess();
		ctx = RuntimeEnvironment.getApplication();
		SampleDb.open(ctx);
	}

	@After
	public void tearDown() {
		// Closes the database opened in setUp, so the next test opens it again from the sample.
		DataProvider.closeDatabase();
	}

	/**
	 * The opened project (as ProjectDBFileHandler opens it) -> its level list, and that many first
	 * rows further down -> the task list icon.
	 */
	private TaskListActivity openTaskList(int down) {
		// Starts at the project list; the loop runs down + 1 times, so down 0 taps the project and
		// gets its level list, and down 1 goes on to the first level, district Nord.
		Intent projects = new Intent(ctx, ProjectGenericDataListActivity.class).putExtra(ProjectGenericDataListActivity.EXTRA_KEY_PROJECT_DATA_TYPE,
				ProjectGenericDataListActivity.PROJECT_DATA_TYPE_PROJECT);
		ProjectGenericDataListActivity list = Robolectric.buildActivity(ProjectGenericDataListActivity.class, projects).setup().get();
		for (int i = 0; i <= down; i++) {
			clickRow(list, 0);
			list = Screens.open(list, ProjectGenericDataListActivity.class);
		}
		// The task list icon of the current level list opens the orders seen from that level.
		list.getTopToolbar().findViewById(R.id.generic_toolbar_action_tasklist).performClick();
		TaskListActivity tasks = Screens.open(list, TaskListActivity.class);
		Screens.waitFor(() -> tasks.getAdapter().getCount() > 0);
		return tasks;
	}

	private static void clickRow(GenericToolbarActivity a, int position) {
		// Waits until the adapter exists and has a row at position before clicking it.
		Screens.waitFor(() -> a.getAdapter() != null && a.getAdapter().getCount() > position);
		shadowOf(a.getListView()).performItemClick(position);
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row view through the adapter with no view to reuse, so its text can be
		// read whether or not the ListView has laid it out.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The project's work orders, searched by number, and the information dialog of one. */
	@Test
	public void workOrdersListSearchAndInformation() {
		TaskListActivity tasks = openTaskList(0);
		View first = row(tasks.getListView(), 0);
		assertEquals("A-2024-01", text(first, R.id.task_list_item_title));
		assertEquals("Baumpflege GmbH", text(first, R.id.task_list_item_company));

		SearchView search = tasks.getTopToolbar().findViewById(R.id.generic_toolbar_action_search);
		// "B-" matches no order, so the count drops to zero; "2024-0" is submitted (true) and
		// leaves one order.
		search.setQuery("B-", false);
		Screens.waitFor(() -> tasks.getAdapter().getCount() == 0);
		search.setQuery("2024-0", true);
		Screens.waitFor(() -> tasks.getAdapter().getCount() == 1);

		row(tasks.getListView(), 0).findViewById(R.id.project_generic_list_item_right_button).performClick();
		// The info dialog's fields are read from its window's decor view.
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("A-2024-01", text(info, R.id.dialog_task_auftrag));
		assertEquals("Baumpflege GmbH", text(info, R.id.dialog_task_anehmer));
		assertEquals("Max Muster", text(info, R.id.dialog_task_sachbearbeiter));
		assertEquals("01.02.2024", text(info, R.id.dialog_task_vergebenam));
	}

	/** The control zones of the first work order, as a tap on it opens them. */
	private TaskControlZoneListActivity openZones() {
		TaskListActivity tasks = openTaskList(0);
		clickRow(tasks, 0);
		TaskControlZoneListActivity zones = Screens.open(tasks, TaskControlZoneListActivity.class);
		// Two rows: the district header Nord and zone Parkweg.
		Screens.waitFor(() -> zones.getListView().getAdapter().getCount() == 2);
		return zones;
	}

	/** Chooses the filter mode in the filter dialog the screen shows. */
	private static AlertDialog filter(AppCompatActivity a, int mode) {
		// Idles so the filter DialogFragment is shown and can be found by its tag, and idles again
		// after the spinner change so the dialog updates its controls.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("TASK_FILTER_TAG_NAME")).getDialog();
		((Spinner) dialog.findViewById(R.id.fragment_task_filter_dialog_filtering_spinner)).setSelection(mode);
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	/**
	 * Work order -> control zones with open measure counts -> the order's trees with their
	 * open and ordered measures, filtered by species -> the measures of a tree, filtered by priority.
	 */
	@Test
	public void workOrderZonesTreesAndMeasuresWithFilters() {
		TaskControlZoneListActivity zones = openZones();
		ListView zoneList = zones.getListView();
		assertEquals("Nord", text(row(zoneList, 0), R.id.task_control_zone_list_header_root));
		assertEquals("Parkweg", text(row(zoneList, 1), R.id.task_control_zone_list_item_title));
		// The zone row shows how many measures of the order are still open there.
		assertEquals("2 offene Maßnahmen", text(row(zoneList, 1), R.id.task_control_zone_list_item_measurecount));

		shadowOf(zoneList).performItemClick(1);
		TaskTreeListActivity trees = Screens.open(zones, TaskTreeListActivity.class);
		Screens.waitFor(() -> trees.getAdapter().getCount() == 3);
		View tr2 = row(trees.getListView(), 1);
		assertEquals("1 offen", text(tr2, R.id.task_tree_list_item_measures_open));
		assertEquals("0 im Auftrag", text(tr2, R.id.task_tree_list_item_measures_in_task));

		trees.getTopToolbar().findViewById(R.id.generic_toolbar_action_filter).performClick();
		// Mode 2 filters by species; "Stiel" narrows the suggestions to one, and after confirming
		// only one tree is left, with the filter named above the list.
		AlertDialog dialog = filter(trees, 2);
		AutoCompleteTextView species = dialog.findViewById(R.id.fragment_task_filter_dialog_subtype_spinner);
		species.setText("Stiel");
		Screens.waitFor(() -> species.getAdapter().getCount() == 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> trees.getAdapter().getCount() == 1);
		assertEquals("Baumart Stiel", text(trees.getWindow().getDecorView(), R.id.activity_task_treelist_filter_text));

		clickRow(trees, 0);
		TaskMeasureListActivity measures = Screens.open(trees, TaskMeasureListActivity.class);
		// Adapter positions include header rows: position 2 is the closed-measures header here,
		// and after the priority filter position 1 holds m2.
		Screens.waitFor(() -> measures.mMLAdapter.getDataFeaturesCount() == 2);
		assertEquals("Abgeschlossene Maßnahmen", measures.mMLAdapter.getItem(2).mHeaderTitle);
		measures.getTopToolbar().findViewById(R.id.generic_toolbar_action_filter).performClick();
		dialog = filter(measures, 2);
		((Spinner) dialog.findViewById(R.id.fragment_tree_filter_dialog_subfiltering_massnahmenprio_spinner)).setSelection(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> measures.mMLAdapter.getDataFeaturesCount() == 1);
		assertEquals("m2", measures.mMLAdapter.getItem(1).mFeature.getID());
	}

	/** Opened from district Nord's level list, the order's zones are those below Nord. */
	@Test
	public void zonesOfTheOrderBelowTheLevelListTheTaskListWasOpenedFrom() {
		// Starting from Nord's level list, the order's first zone row has Parkweg as its header.
		TaskListActivity tasks = openTaskList(1);
		clickRow(tasks, 0);
		TaskControlZoneListActivity zones = Screens.open(tasks, TaskControlZoneListActivity.class);
		Screens.waitFor(() -> zones.getListView().getAdapter().getCount() == 2);
		assertEquals("Parkweg", text(row(zones.getListView(), 0), R.id.task_control_zone_list_header_root));
	}

	/** The trees of the work order in its control zone. */
	private TaskTreeListActivity openTrees() {
		TaskControlZoneListActivity zones = openZones();
		shadowOf(zones.getListView()).performItemClick(1);
		TaskTreeListActivity trees = Screens.open(zones, TaskTreeListActivity.class);
		Screens.waitFor(() -> trees.getAdapter().getCount() == 3);
		return trees;
	}

	/** Sorted by highest priority: a tree ranks by the highest code of its measures, as a number. */
	@Test
	public void treesOfTheOrderSortedByTheirHighestPriority() {
		// Priority pr10 with code 10 is given to m1, so the trees' highest codes become 10 (tr1),
		// 3 (tr2) and 3 (tg1).
		ContentValues priority = new ContentValues();
		priority.put("Guid", "pr10");
		priority.put("Code", 10);
		priority.put("ProjectGuid", "p1");
		ctx.getContentResolver().insert(table("L_Priority"), priority);
		ContentValues work = new ContentValues();
		work.put("PriorityGuid", "pr10");
		ctx.getContentResolver().update(table("D_Work"), work, "Guid = 'm1'", null); // tr1: 10, tr2: 1 and 3, tg1: 3
		TaskTreeListActivity trees = openTrees();
		trees.getTopToolbar().findViewById(R.id.generic_toolbar_action_filter).performClick();
		AlertDialog dialog = filter(trees, 0);
		((Spinner) dialog.findViewById(R.id.fragment_task_filter_dialog_sort_type_spinner)).setSelection(3);
		dialog.findViewById(R.id.fragment_task_filter_dialog_sort_order_asc).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		String order = "";
		for (int i = 0; i < trees.getAdapter().getCount(); i++)
			order += trees.getAdapter().getItem(i).getID() + " ";
		assertEquals("tr2 tg1 tr1 ", order);
	}

	private static Uri table(String name) {
		// Content URI of a table of the spatial provider, the same form the tests use for updates
		// and queries.
		return Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/table/" + name);
	}

	private static TaskFinishMeasuringActivity finish(GenericToolbarActivity from) {
		// Runs the finish action of the bottom toolbar and returns the TaskFinishMeasuringActivity
		// it starts.
		from.getBottomToolbar().getMenu().performIdentifierAction(R.id.task_finish_measuring, 0);
		return Screens.open(from, TaskFinishMeasuringActivity.class);
	}

	private static void confirm(TaskFinishMeasuringActivity finish) {
		finish.mBottomToolbar.getMenu().performIdentifierAction(R.id.task_finish_ok, 0);
		// Waits until the finish screen closes itself after OK, so its result is ready for
		// Screens.returnResult.
		Screens.waitFor(finish::isFinishing);
	}

	/** AcceptanceDate, Acceptor, Worker, DoneDate and Comments of a measure, as stored. */
	private String stored(String measure) {
		FeatureIterator fi = new LocalFeatureProvider().queryFeatures(ctx, "D_Work",
				new String[] {"AcceptanceDate", "Acceptor", "Worker", "DoneDate", "Comments"}, "Guid = '" + measure + "'", null);
		Feature f = fi.next();
		fi.close();
		SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
		// Joins the fields with "|", with dates as dd.MM.yyyy and null written as "null", so an
		// unaccepted measure starts with "null|".
		return (f.getDate("AcceptanceDate") == null ? null : day.format(f.getDate("AcceptanceDate"))) + "|" + f.getString("Acceptor")
				+ "|" + f.getString("Worker") + "|" + (f.getDate("DoneDate") == null ? null : day.format(f.getDate("DoneDate"))) + "|" + f.getString("Comments");
	}

	/**
	 * The open measure of a tree is finished from its measure list: execution (date
	 * prefilled, by whom typed) and acceptance (today, the current user) are saved with the note.
	 */
	@Test
	public void finishAMeasureWithExecutionAndAcceptance() {
		// Sets the stored user name first, because the finish screen fills the acceptor field from
		// it.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("de.selvolin.pref.conn.usr_name", "Erika Muster").commit();
		TaskTreeListActivity trees = openTrees();
		clickRow(trees, 0);
		TaskMeasureListActivity measures = Screens.open(trees, TaskMeasureListActivity.class);
		// The measure list of the first tree preselects its one open measure, which the finish
		// action then takes.
		Screens.waitFor(() -> measures.mMLAdapter.getSelectedFeaturesCount() == 1);

		TaskFinishMeasuringActivity finish = finish(measures);
		assertEquals("offene Massnahme", finish.mMeasuringNoticeET.getText().toString());
		assertEquals(TODAY, finish.mDurchfuehrDateTV.getText().toString());
		// Execution saving is already ticked, while the acceptance box starts unticked and is
		// clicked on below.
		assertTrue(finish.mSaveDurchfuehrungCB.isChecked());
		assertEquals("Erika Muster", finish.mMeasuringWhoET.getText().toString());
		((EditText) finish.findViewById(R.id.task_finish_measuring_durchfuehrung)).setText("Baumpflege GmbH");
		finish.mSaveAbnahmeCB.performClick();
		finish.mMeasuringNoticeET.setText("erledigt");
		confirm(finish);

		Screens.returnResult(measures, finish);
		Screens.waitFor(() -> measures.mMLAdapter.areAllMeasuresFinished());
		assertEquals(TODAY + "|Erika Muster|Baumpflege GmbH|" + TODAY + "|erledigt", stored("m1"));
		// Finishing sets the static DATA_CHANGED_OUTSIDE flag of the zone list.
		assertTrue(TaskControlZoneListActivity.DATA_CHANGED_OUTSIDE);
	}

	/** Finishing the selected control zones accepts every open measure of the order there. */
	@Test
	public void finishingZonesAcceptsTheirOpenMeasuresOfTheOrder() {
		TaskControlZoneListActivity zones = openZones();
		// the select icon ticks all zones, and then none, and the finish action follows
		MenuItem finishAction = zones.getBottomToolbar().getMenu().findItem(R.id.task_finish_measuring);
		// The select icon toggles between all zones and none, and the finish action is enabled
		// only while at least one zone is ticked.
		zones.getTopToolbar().findViewById(R.id.generic_toolbar_action_list_select).performClick();
		assertTrue(finishAction.isEnabled());
		zones.getTopToolbar().findViewById(R.id.generic_toolbar_action_list_select).performClick();
		assertFalse(finishAction.isEnabled());
		row(zones.getListView(), 1).findViewById(R.id.task_control_zone_list_item_checkbox_button).performClick();
		TaskFinishMeasuringActivity finish = finish(zones);
		// Ticking zone Parkweg hands the order's open measures there, m1 and m3, to the finish
		// screen.
		assertEquals(Arrays.asList("m1", "m3"), finish.mMassnahmenTaskIds);
		finish.mSaveAbnahmeCB.performClick();
		confirm(finish);

		Screens.returnResult(zones, finish);
		Screens.waitFor(() -> "0 offene Maßnahmen".equals(text(row(zones.getListView(), 1), R.id.task_control_zone_list_item_measurecount)));
		assertTrue(stored("m3").startsWith(TODAY));
		// m4 belongs to no order, so finishing the zone leaves it without acceptance.
		assertTrue(stored("m4").startsWith("null|"));
	}

	/** In the view of all trees the selected trees' open measures are finished, also those of no order. */
	@Test
	public void finishingTreesOfAllTreesTakesMeasuresOfNoOrder() {
		TaskTreeListActivity trees = openTrees();
		// Switching to all trees also shows measures of no order; ticking tree row 1 hands m4 over
		// with an empty order id.
		trees.getTopToolbar().findViewById(R.id.generic_toolbar_action_alltrees).performClick();
		row(trees.getListView(), 1).findViewById(R.id.task_tree_list_item_checkbox_button).performClick();
		TaskFinishMeasuringActivity finish = finish(trees);
		assertEquals("", finish.mTaskId);
		assertEquals(Arrays.asList("m4"), finish.mMassnahmenTaskIds);
		finish.mSaveAbnahmeCB.performClick();
		confirm(finish);
		assertTrue(stored("m4").startsWith(TODAY));
	}
}
