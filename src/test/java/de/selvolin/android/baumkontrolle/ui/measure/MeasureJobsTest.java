/*
 * Runs measure jobs through the screens as a user does, on the sample database, going from the
 * project list down to control zone l2 and its trees. It covers adding, editing, finishing,
 * reopening and deleting the measures of one tree, and giving one measure to all trees of a zone
 * or to a tree group. It also checks the measure lists the editor offers for the opened project.
 * Each screen is built from the intent the previous one started, and results go back through
 * Screens.returnResult. Changes are checked by reading the V_Massnahmen view directly.
 */
package de.selvolin.android.baumkontrolle.ui.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.baumkontrolle.dao.measure.MeasureDao;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.testutil.SampleDb;
import de.selvolin.android.baumkontrolle.testutil.Screens;
import de.selvolin.android.baumkontrolle.ui.GenericToolbarActivity;
import de.selvolin.android.baumkontrolle.ui.project.ProjectGenericDataListActivity;
import de.selvolin.android.baumkontrolle.ui.task.TaskFinishMeasuringActivity;
import de.selvolin.android.baumkontrolle.ui.tree.TreeDetailActivity;
import de.selvolin.android.baumkontrolle.ui.tree.TreeListActivity;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeasureJobsTest {

	private Context ctx;

	@Before
	public void setUp() throws Exception {
		// Drops singletons a previous test's app left behind, then builds and opens a fresh sample
		// database.
		Screens.newProcess();
		ctx = RuntimeEnvironment.getApplication();
		SampleDb.open(ctx);
	}

	@After
	public void tearDown() {
		// Closes the provider's database, so the next test's open works on its own rebuilt file.
		DataProvider.closeDatabase();
	}

	private static void clickRow(GenericToolbarActivity a, int position) {
		// Loaders fill the adapter in the background, so the tap waits until a row exists at this
		// position.
		Screens.waitFor(() -> a.getAdapter() != null && a.getAdapter().getCount() > position);
		shadowOf(a.getListView()).performItemClick(position);
	}

	/** The opened project -> district "Nord": the list of the deepest level, control zones l2 and l3. */
	private ProjectGenericDataListActivity openZones() {
		// Starts the project list directly, with the extra that makes it list projects, rather
		// than going through MainActivity.
		Intent projects = new Intent(ctx, ProjectGenericDataListActivity.class).putExtra(ProjectGenericDataListActivity.EXTRA_KEY_PROJECT_DATA_TYPE,
				ProjectGenericDataListActivity.PROJECT_DATA_TYPE_PROJECT);
		ProjectGenericDataListActivity list = Robolectric.buildActivity(ProjectGenericDataListActivity.class, projects).setup().get();
		clickRow(list, 0);
		ProjectGenericDataListActivity districts = Screens.open(list, ProjectGenericDataListActivity.class);
		clickRow(districts, 0);
		ProjectGenericDataListActivity zones = Screens.open(districts, ProjectGenericDataListActivity.class);
		Screens.waitFor(() -> zones.getAdapter().getCount() == 2);
		return zones;
	}

	private TreeListActivity openTrees() {
		ProjectGenericDataListActivity zones = openZones();
		clickRow(zones, 0);
		TreeListActivity trees = Screens.open(zones, TreeListActivity.class);
		// Zone l2 has three rows: two trees and one tree group.
		Screens.waitFor(() -> trees.getAdapter().getCount() == 3);
		return trees;
	}

	private static ListView measureList(Activity detail) {
		return detail.findViewById(R.id.tree_detail_measures_list);
	}

	private static void measureAction(Activity detail, int id) {
		detail.findViewById(R.id.tree_detail_measures_top_toolbar).findViewById(id).performClick();
	}

	/** The measure shown in this row of the measures tab. */
	private static Feature row(Activity detail, int position) {
		return (Feature) measureList(detail).getAdapter().getItem(position);
	}

	private static void check(ListView list, int position) {
		// Builds the row view for this position through the adapter and taps its checkbox, so the
		// tick goes through the adapter's own click handling without needing the list's laid-out
		// child.
		list.getAdapter().getView(position, null, list).findViewById(R.id.task_measure_list_item_checkbox_button).performClick();
	}

	private static void save(MeasureActivity editor) {
		// Fires the save item of the editor's bottom toolbar, as a tap on it does.
		editor.mBottomToolbar.getMenu().performIdentifierAction(R.id.common_dialog_save, 0);
	}

	private String stored(String filter, String column) {
		FeatureIterator fi = new LocalFeatureProvider().queryFeatures(ctx, "V_Massnahmen", new String[] {column}, filter, null);
		// Returns "none" when no row matches, which the delete check relies on.
		String value = fi.hasNext() ? fi.next().getString(column) : "none";
		fi.close();
		return value;
	}

	/**
	 * On the measures tab of a tree a measure is added, edited, finished, reopened and
	 * deleted.
	 */
	@Test
	public void measuresOfOneTree() {
		TreeListActivity trees = openTrees();
		clickRow(trees, 0);
		TreeDetailActivity detail = Screens.open(trees, TreeDetailActivity.class);
		// Row 0 of the tree list is tree tr1, which starts with one measure, m1.
		Screens.waitFor(() -> measureList(detail).getAdapter() != null && measureList(detail).getAdapter().getCount() == 1);

		measureAction(detail, R.id.generic_toolbar_action_add);
		MeasureActivity editor = Screens.open(detail, MeasureActivity.class);
		// Type code 10 resolves to measure type t1, which is what the stored row is checked for.
		editor.mMeasureTypeCode.setText("10");
		((EditText) editor.findViewById(R.id.measure_measure_bemerkung_edit)).setText("Kronenpflege");
		save(editor);
		Screens.returnResult(detail, editor);
		Screens.waitFor(() -> measureList(detail).getAdapter().getCount() == 2);
		assertEquals("t1", stored("fid_baum = 'tr1' and Comments = 'Kronenpflege'", "id_massnahmetyp"));

		// Row 0 is the sample's open measure m1, whose comment the editor shows.
		shadowOf(measureList(detail)).performItemClick(0);
		editor = Screens.open(detail, MeasureActivity.class);
		assertEquals("offene Massnahme", ((EditText) editor.findViewById(R.id.measure_measure_bemerkung_edit)).getText().toString());
		((EditText) editor.findViewById(R.id.measure_measure_bemerkung_edit)).setText("Totholz entfernt");
		save(editor);
		Screens.returnResult(detail, editor);
		Screens.waitFor(() -> "Totholz entfernt".equals(row(detail, 0).getString("Comments")));
		// Editing only the comment leaves the stored priority unchanged.
		assertEquals("the stored priority is kept", "pr3", stored("Guid = 'm1'", "id_massn_prio"));

		// Ticks m1 and finishes it through the finish screen by choosing acceptance and then OK.
		check(measureList(detail), 0);
		measureAction(detail, R.id.generic_toolbar_action_finish);
		TaskFinishMeasuringActivity finish = Screens.open(detail, TaskFinishMeasuringActivity.class);
		finish.findViewById(R.id.task_finish_measuring_action_abnahme).performClick();
		((Toolbar) finish.findViewById(R.id.task_finish_measuring_bottom_toolbar)).getMenu().performIdentifierAction(R.id.task_finish_ok, 0);
		// The finish screen closes only after its work ends, so the result is handed back once it
		// is finishing.
		Screens.waitFor(finish::isFinishing);
		Screens.returnResult(detail, finish);
		// A finished measure moves below the open one, so m1 is now row 1 and its stored closed
		// state is 1.
		Screens.waitFor(() -> "m1".equals(row(detail, 1).getID()));
		assertEquals("1", stored("Guid = 'm1'", "id_massn_abgeschl"));

		check(measureList(detail), 1);
		// Reopening sets the closed state to 2 and brings m1 back to row 0.
		measureAction(detail, R.id.generic_toolbar_action_reopen);
		Screens.waitFor(() -> "m1".equals(row(detail, 0).getID()));
		assertEquals("2", stored("Guid = 'm1'", "id_massn_abgeschl"));

		// Row 1 is now the measure added above. Deleting it after confirmation leaves one row,
		// leaves no stored measure with its comment, and flags the tree list for a reload.
		check(measureList(detail), 1);
		measureAction(detail, R.id.generic_toolbar_action_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> measureList(detail).getAdapter().getCount() == 1);
		assertEquals("none", stored("fid_baum = 'tr1' and Comments = 'Kronenpflege'", "Guid"));
		assertTrue(TreeListActivity.sForceReload);
	}

	private static void checkRow(GenericToolbarActivity a, int position, int checkbox) {
		// Works like check, for list screens whose checkbox has a different id.
		ListView list = a.getListView();
		list.getAdapter().getView(position, null, list).findViewById(checkbox).performClick();
	}

	/**
	 * On the list of the deepest level a zone is selected and one measure is assigned: each
	 * tree of the zone gets it (the group, not fit for a tree measure, does not), and the list
	 * stays open.
	 */
	@Test
	public void oneMeasureForAllTreesOfAZone() {
		ProjectGenericDataListActivity zones = openZones();
		// Ticks zone l2 on the zone list before choosing assign from the more menu.
		checkRow(zones, 0, R.id.project_generic_list_item_checkbox_button);
		MeasureActivity editor = newMeasure(zones, R.id.assign_action, "10", "Lichtraumprofil");
		// The editor receives the ids of every tree and group in the zone, and a TreeSet sorts
		// them so their order in the extra does not matter.
		assertEquals("[tg1, tr1, tr2]", new TreeSet<>(editor.getIntent().getStringArrayListExtra(MeasureActivity.EXTRA_KEY_MEASURE_TREE_IDS_ARRAY)).toString());
		assertEquals("Die Maßnahme wurde für die Bäume angelegt.", ShadowToast.getTextOfLatestToast());
		// Only the two trees got the tree measure; the string has a space after each id.
		assertEquals("tr1 tr2 ", measuresOf("Lichtraumprofil"));
		assertFalse(zones.isFinishing());

		// a group measure is offered as well, and the group of the zone gets it
		newMeasure(zones, R.id.assign_action, "88", "auslichten");
		// Code 88 is a group measure, so of the same three ids only tg1 gets it.
		assertEquals("tg1 ", measuresOf("auslichten"));
	}

	/**
	 * Chooses the "more" action that opens the measure editor, types the type code and the comment,
	 * saves and hands the result back to the list.
	 */
	private static MeasureActivity newMeasure(GenericToolbarActivity list, int action, String code, String comment) {
		Screens.more(list, action);
		MeasureActivity editor = Screens.open(list, MeasureActivity.class);
		editor.mMeasureTypeCode.setText(code);
		((EditText) editor.findViewById(R.id.measure_measure_bemerkung_edit)).setText(comment);
		save(editor);
		// The editor may finish only after its save work completes, and waiting for that keeps the
		// isFinishing check in returnResult from failing.
		Screens.waitFor(editor::isFinishing);
		Screens.returnResult(list, editor);
		return editor;
	}

	/** The "done by" list of the measure editor holds the companies of the opened project only. */
	@Test
	public void executorsFollowTheOpenedProject() {
		CommonDao.sProjectId = SampleDb.PROJECT_ID;
		// The executor list is cached, so the cache is cleared after each change of project id so
		// that the list is read for the new project.
		MeasureDao.resetCacheListe();
		assertEquals("[Max Muster]", Arrays.toString(MeasureDao.getMeasureExecutorArray(ctx)));
		CommonDao.sProjectId = "p2";
		MeasureDao.resetCacheListe();
		// Project p2 has no companies in the sample, so the list is empty.
		assertEquals("[]", Arrays.toString(MeasureDao.getMeasureExecutorArray(ctx)));
	}

	/** The trees that have a measure with this comment, in tree order. */
	private String measuresOf(String comment) {
		// Rows are ordered by tree id and each id is followed by a space, so two trees read as
		// "tr1 tr2 ".
		FeatureIterator fi = new LocalFeatureProvider().queryFeatures(ctx, "V_Massnahmen", new String[] {"fid_baum"},
				"Comments = '" + comment + "'", "fid_baum");
		StringBuilder trees = new StringBuilder();
		while (fi.hasNext())
			trees.append(fi.next().getString("fid_baum")).append(' ');
		fi.close();
		return trees.toString();
	}

	/** The tree filter leaves out the excluded codes; the measure editor's list still has them. */
	@Test
	public void excludedCodesStayInTheMeasureTypeList() {
		CommonDao.sProjectId = SampleDb.PROJECT_ID;
		MeasureDao.resetCacheListe();
		// Excluding code 10 leaves one group, while the full list for the editor keeps both.
		assertEquals(1, MeasureDao.getFullGroupListWithoutCodes(ctx, null, new String[] { "10" }).size());
		assertEquals(2, MeasureDao.getFullGroupList(ctx, true).size());
	}

	/**
	 * On the tree list trees and groups cannot be given one measure together; a group alone is
	 * given a group measure.
	 */
	@Test
	public void treeListGivesGroupsGroupMeasuresOnly() {
		TreeListActivity trees = openTrees();
		// Row 0 is a tree and row 2 is the group tg1, so ticking both makes the new-measure action
		// warn that trees and groups cannot be mixed.
		checkRow(trees, 0, R.id.tree_list_item_checkbox_button);
		checkRow(trees, 2, R.id.tree_list_item_checkbox_button);
		Screens.more(trees, R.id.treelist_toolbar_action_new_measure);
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(trees.getString(R.string.treelist_activity_warning_only_trees_or_only_treegroups),
				((TextView) warning.findViewById(android.R.id.message)).getText().toString());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Tapping row 0 again removes its tick, leaving only the group in row 2 ticked.
		checkRow(trees, 0, R.id.tree_list_item_checkbox_button);
		newMeasure(trees, R.id.treelist_toolbar_action_new_measure, "88", "auslichten");
		assertEquals("Die Maßnahme wurde für die Baumgruppe angelegt.", ShadowToast.getTextOfLatestToast());
		// Only the group got the group measure.
		assertEquals("tg1 ", measuresOf("auslichten"));
	}
}
