/*
 * These Robolectric tests drive the tree and tree-group detail screens through their pages,
 * dialogs and bottom toolbar, then count rows in the local database to check what save or cancel
 * left behind. Each test opens the zone's tree list with TreeListJobsTest.open and clicks a row to
 * start a detail screen. It then edits widgets on pages fetched by index and saves or cancels. The
 * static helpers wait through Screens.waitFor for views, adapters and dialog fragments that appear
 * asynchronously before touching them. TreeListJobsTest reuses dialogFragment from this class.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.tree.TreeTypedDamage;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.ui.general.KennungslistenActivity;
import de.selvolin.android.baumkontrolle.testutil.Screens;
import de.selvolin.android.feature.provider.LocalFeatureProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TreeDetailJobsTest {

	/**
	 * Runs after each test, because the tests change rows: closing the database and clearing
	 * TreeViewDao's cached lists keeps one test's data out of the next.
	 */
	@After
	public void tearDown() {
		DataProvider.closeDatabase();
		TreeViewDao.resetCachedLists();
	}

	@Test
	public void editGeneralDataAndSave() throws Exception {
		TreeDetailActivity detail = openTree(1); // tr2, number 2, tag 1002, Stiel-Eiche, 12 months
		View general = page(detail, 0);

		// pick succeeds only if exactly one species matches "Linde"; the saved row must then carry
		// species sp1.
		pick(general.findViewById(R.id.detail_general_treetypes), "Linde");

		// Clicking the running-number field opens a number-picker dialog fragment, which is
		// located by its tag before the value 1 is confirmed.
		general.findViewById(R.id.detail_general_laufnummer).performClick();
		DialogFragment picker = dialogFragment(detail, TreeDetailGeneralFragment.LAUFNUMMER_PICKER_FRAGMENT);
		((EditText) picker.getDialog().findViewById(R.id.fragment_number_picker_dialog_edit_text)).setText("1");
		((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		((Spinner) general.findViewById(R.id.detail_general_kontrolintervall)).setSelection(1);
		((Spinner) general.findViewById(R.id.detail_general_status)).setSelection(2);
		// The status pick at position 2 raises a question, which must be confirmed before saving.
		TreeListJobsTest.yes();

		save(detail);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertEquals("tr2", shadowOf(detail).getResultIntent().getStringExtra("Guid"));
		// Interval position 1 must be stored as cycle ic6 and status position 2 as RecordState 2,
		// and saving must set today's local date as the inspection date.
		assertEquals(1L, rows(detail, "Guid = 'tr2' and Number = 1 and PlantSpeciesGuid = 'sp1' and InspectionCycleGuid = 'ic6'"
				+ " and RecordState = 2 and date(InspectionDate) = date('now', 'localtime')"));
		// tr1 must end with number 2, the number tr2 gave up, so the two trees swap numbers and no
		// number is held twice.
		assertEquals(1L, rows(detail, "Guid = 'tr1' and Number = 2"));
	}

	@Test
	public void recordDamageCrownStateAssessmentAndPathogen() throws Exception {
		TreeDetailActivity detail = openTree(1);
		View damage = page(detail, 1);
		ListView rows = damage.findViewById(R.id.fragment_tree_detail_damage_list);

		// damageRow finds the row by its attribute name; clicking value button 4 sets StemDecay to
		// 4.
		damageRow(rows, "StemDecay").findViewById(R.id.tree_damage_sub_value_4).performClick();
		// A null attribute selects the crown-state row, whose foliage control must be stored as
		// DamageFoliage 1.
		damageRow(rows, null).findViewById(R.id.tree_damage_category_sub_kronenzustand_belaubung).performClick();
		damageRow(rows, "Vitality").findViewById(R.id.tree_damage_sub_value_5).performClick();
		TextView degree = damage.findViewById(R.id.damage_detail_toolbar_tv_schad);
		TextView total = damage.findViewById(R.id.damage_detail_toolbar_tv_gesamt);
		// The message shows both toolbar texts if the check fails; the damage degree must read 4
		// and the total 5 after these three clicks.
		assertTrue(degree.getText() + " / " + total.getText(), degree.getText().toString().contains("4") && total.getText().toString().contains("5"));

		// The pathogen action opens DamagerDialogFragment; it is found by its tag once it is
		// registered.
		damage.findViewById(R.id.generic_toolbar_action_damager).performClick();
		Dialog pathogen = dialogFragment(detail, DamagerDialogFragment.DAMAGER_DIALOG_TAG_NAME).getDialog();
		pick(pathogen.findViewById(R.id.fragment_tree_damager_dialog_autocomplete), "Halli");
		((Spinner) pathogen.findViewById(R.id.fragment_tree_damager_dialog_impact)).setSelection(1);
		((Spinner) pathogen.findViewById(R.id.fragment_tree_damager_dialog_direction)).setSelection(1);
		((AlertDialog) pathogen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Runs pending main-looper work so that the dialog's OK result reaches the activity before
		// save.
		ShadowLooper.idleMainLooper();
		save(detail);
		assertEquals(1L, rows(detail, "Guid = 'tr2' and StemDecay = 4 and DamageFoliage = 1 and Vitality = 5 and DamageDegree = 4 and TotalResult = 5"));
		// The pathogen row must be stored at index 0 with pathogen pa1, first impact pi1 and first
		// direction pd1; location pl1 is not set in the dialog.
		assertEquals(1L, new LocalFeatureProvider().count(detail, "D_TreePathogen",
				"InventoryItemGuid = 'tr2' and PathogenGuid = 'pa1' and PathogenImpactGuid = 'pi1' and PathogenDirectionGuid = 'pd1' and PathogenLocationGuid = 'pl1' and \"Index\" = 0"));
	}

	@Test
	public void customDataFieldValueIsStoredAndShownAgain() throws Exception {
		// One list serves both detail screens, so the second screen reads back what the first one
		// saved.
		TreeListActivity list = TreeListJobsTest.open();
		TreeDetailActivity detail = openTree(list, 1);
		ViewGroup fields = page(detail, 3).findViewById(R.id.fragment_tree_detail_customdata_itemcontainer);
		// The zone defines exactly one custom field, labelled "Besonderheit".
		assertEquals(1, fields.getChildCount());
		assertEquals("Besonderheit", ((TextView) fields.getChildAt(0).findViewById(R.id.custom_data_field_text_item_label)).getText().toString());
		((TextView) fields.getChildAt(0).findViewById(R.id.custom_data_field_autocomplete_value)).setText("Höhlenbaum");
		save(detail);
		LocalFeatureProvider lfp = new LocalFeatureProvider();
		// The custom data is written after the screen finishes, so the test waits until both rows
		// exist: the field value for tr2 and the same text stored as a selectable option of field
		// u1.
		Screens.waitFor(() -> lfp.count(detail, "D_UdfData", "InventoryItemGuid = 'tr2' and UdfSettingsGuid = 'u1' and Value = 'Höhlenbaum'") == 1
				&& lfp.count(detail, "D_UdfOption", "UdfSettingsGuid = 'u1' and Value = 'Höhlenbaum'") == 1);

		// Reopens tr2 to check that the stored value is loaded into the field again.
		TreeDetailActivity again = openTree(list, 1);
		ViewGroup shown = page(again, 3).findViewById(R.id.fragment_tree_detail_customdata_itemcontainer);
		assertEquals(1, shown.getChildCount());
		assertEquals("Höhlenbaum", ((TextView) shown.getChildAt(0).findViewById(R.id.custom_data_field_autocomplete_value)).getText().toString());
	}

	@Test
	public void treeGroupGeneralDataAndSpeciesComposition() throws Exception {
		TreeListActivity list = TreeListJobsTest.open();
		// Row index 2 of the list is the group tg1.
		shadowOf(list.getListView()).performItemClick(2); // tg1: Winter-Linde 5, Stiel-Eiche 5
		TreeGroupDetailActivity group = Screens.open(list, TreeGroupDetailActivity.class);
		// tg1 has no image, so the "at least one image" rule is switched off before saving.
		imagesOptional(group);
		View general = page(group, 0);
		((TextView) general.findViewById(R.id.detail_general_hoehe)).setText("12,5");
		((TextView) general.findViewById(R.id.detail_general_oindex)).setText("0,7");
		((TextView) general.findViewById(R.id.detail_general_flaeche)).setText("250,5");
		// Damage value 3 on the group's general page must be stored as TotalResult 3.
		general.findViewById(R.id.detail_general_damage).findViewById(R.id.tree_damage_sub_value_3).performClick();
		((Spinner) general.findViewById(R.id.detail_general_group_status)).setSelection(2);
		TreeListJobsTest.yes(); // fell the group?

		View speciesPage = page(group, 1);
		ListView species = speciesPage.findViewById(R.id.treegroup_detail_treelist_list);
		// The species list fills asynchronously; both species rows must be present before the
		// first one is clicked.
		Screens.waitFor(() -> species.getAdapter() != null && species.getAdapter().getCount() == 2);
		// Clicking the first row opens the species dialog for editing, so share passes no species
		// name and only changes the count to 7.
		shadowOf(species).performItemClick(0);
		share(group, null, "7");
		// Ticks the checkbox of the second species row so that the delete action below removes gs2
		// once it is confirmed.
		species.getAdapter().getView(1, null, species).findViewById(R.id.treegroup_tree_checkbox_button).performClick();
		speciesPage.findViewById(R.id.treegroup_delete_tree).performClick();
		TreeListJobsTest.yes();
		// Adding opens an empty species dialog; "Eiche" has to match one species only, which must
		// be stored as sp2 with count 3.
		speciesPage.findViewById(R.id.treegroup_add_new_tree).performClick();
		share(group, "Eiche", "3");

		save(group);
		// The comma decimals typed above must be stored as 12.5, 0.7 and 250.5.
		assertEquals(1L, rows(group, "Guid = 'tg1' and Height = 12.5 and grp_kronenueberdeckung = 0.7 and grp_flaeche = 250.5 and TotalResult = 3 and RecordState = 2"));
		LocalFeatureProvider lfp = new LocalFeatureProvider();
		assertEquals(1L, lfp.count(group, "D_InventoryItemGroupSpecies", "Guid = 'gs1' and Count = 7"));
		assertEquals(0L, lfp.count(group, "D_InventoryItemGroupSpecies", "Guid = 'gs2'"));
		assertEquals(1L, lfp.count(group, "D_InventoryItemGroupSpecies", "InventoryItemGuid = 'tg1' and PlantSpeciesGuid = 'sp2' and Count = 3"));
	}

	@Test
	public void codeListEntriesAppearInThePickers() throws Exception {
		TreeListActivity list = TreeListJobsTest.open();
		TreeDetailActivity detail = openTree(list, 1);
		View general = page(detail, 0);
		// The list action on the general page opens the species code list; returnResult hands its
		// result back to the detail screen so that the picker reloads.
		general.findViewById(R.id.tree_detail_general_top_toolbar).findViewById(R.id.generic_toolbar_action_list).performClick();
		// The two values fill the code list's fields in their view order.
		Screens.returnResult(detail, addToCodeList(detail, "Feld-Ahorn", "Acer campestre"));
		AutoCompleteTextView species = general.findViewById(R.id.detail_general_treetypes);
		species.setText("Ahorn");
		// The new entry must be the only species that matches "Ahorn".
		Screens.waitFor(() -> species.getAdapter().getCount() == 1);

		View damage = page(detail, 1);
		damage.findViewById(R.id.generic_toolbar_action_list).performClick();
		// For the pathogen code list no result is handed back, yet the new pathogen must still be
		// offered in the dialog.
		addToCodeList(detail, "Eichenprozessionsspinner");
		damage.findViewById(R.id.generic_toolbar_action_damager).performClick();
		AutoCompleteTextView pathogen = dialogFragment(detail, DamagerDialogFragment.DAMAGER_DIALOG_TAG_NAME).getDialog()
				.findViewById(R.id.fragment_tree_damager_dialog_autocomplete);
		pathogen.setText("prozession");
		Screens.waitFor(() -> pathogen.getAdapter().getCount() == 1);

		page(detail, 2).findViewById(R.id.generic_toolbar_action_list).performClick();
		// The measure code list has three fields, filled with a code, a name and a description in
		// that order.
		Screens.returnResult(detail, addToCodeList(detail, "20", "Kronenpflege", "Kronenpflege nach ZTV"));
		// The new measure type is checked in the tree list's filter dialog, where filter position
		// 2 shows the subtype field.
		list.getTopToolbar().findViewById(R.id.generic_toolbar_action_filter).performClick();
		Dialog filter = dialogFragment(list, "TREEFILTER_TAG_NAME").getDialog();
		((Spinner) filter.findViewById(R.id.fragment_tree_filter_dialog_filtering_spinner)).setSelection(2);
		AutoCompleteTextView measureType = filter.findViewById(R.id.fragment_tree_filter_dialog_subtype_autocomplete);
		Screens.waitFor(measureType::isShown);
		measureType.setText("Kronenpflege");
		Screens.waitFor(() -> measureType.getAdapter().getCount() == 1);
	}

	@Test
	public void saveNeedsMandatoryFieldsAnImageAndATagUniqueInTheZone() throws Exception {
		TreeListActivity list = TreeListJobsTest.open();
		// With this project setting the height becomes a mandatory field.
		PreferenceManager.getDefaultSharedPreferences(list).edit()
				.putBoolean(list.getString(R.string.project_settings_preference_hoehe_key), true).commit();
		TreeDetailActivity detail = openTree(list, 1);
		View general = page(detail, 0);
		TextView height = general.findViewById(R.id.detail_general_hoehe);
		TextView tag = general.findViewById(R.id.detail_general_arbotag);
		height.setText("");
		// An empty height must refuse the save with the mandatory-fields message and keep the
		// general page (0) shown.
		refused(detail, R.string.tree_detail_toast_fill_pflichtfelder, 0);
		height.setText("21");
		tag.setText("1001");
		// Tag 1001 is already used by another tree of the zone, so save is refused as not unique.
		refused(detail, R.string.tree_detail_toast_unique_plakettencode, 0);
		tag.setText("1009"); // the tag of the deleted tree tr9 is free again
		save(detail);
		assertEquals(1L, rows(detail, "Guid = 'tr2' and Tag = '1009' and Height = 21"));

		refused(openTree(list, 0), R.string.tree_detail_toast_fill_pflichtfelder, 4); // tr1 has no image
	}

	@Test
	public void cancelKeepsTheStoredDataBackAsksToSave() throws Exception {
		TreeListActivity list = TreeListJobsTest.open();
		TreeDetailActivity detail = openTree(list, 1);
		((TextView) page(detail, 0).findViewById(R.id.detail_general_bemerkung)).setText("Pilzbefall");
		// a new tree left unsaved by an interrupted session is undone, the measures of tr2 stay
		PreferenceManager.getDefaultSharedPreferences(detail).edit()
				.putString(TreeDetailBaseActivity.CURRENT_TEMPORARY_TREE_ID_IN_USE_TOKEN, "gone").commit();
		// Cancel is triggered through the bottom toolbar menu, the same path the toolbar button
		// takes.
		detail.mBottomToolbar.getMenu().performIdentifierAction(R.id.common_dialog_cancel, 0);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
		// The comment was never written to any row, so the stored data is unchanged.
		assertEquals(0L, rows(detail, "Comments = 'Pilzbefall'"));
		// Both measures of tr2 must still be active (RecordState 0) after the cancel clears the
		// stale temporary-tree token.
		assertEquals(2L, new LocalFeatureProvider().count(detail, "D_Work", "InventoryItemGuid = 'tr2' and RecordState = 0"));

		TreeDetailActivity again = openTree(list, 1);
		((TextView) page(again, 0).findViewById(R.id.detail_general_bemerkung)).setText("Pilzbefall");
		// Back with unsaved changes asks whether to save; confirming saves and finishes with
		// RESULT_OK.
		again.onBackPressed();
		TreeListJobsTest.yes();
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertEquals(1L, rows(again, "Guid = 'tr2' and Comments = 'Pilzbefall'"));
	}

	/** Save is refused with this message, and the screen stays open on the page that needs input. */
	static void refused(TreeDetailBaseActivity detail, int message, int page) {
		// The menu must accept the save action, yet the screen must not finish.
		assertTrue(detail.mBottomToolbar.getMenu().performIdentifierAction(R.id.common_dialog_save, 0));
		assertEquals(detail.getString(message), ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());
		// The pager must have jumped to the page that needs input: 0 for the general page, 4 for
		// the media page.
		assertEquals(page, detail.mPager.getCurrentItem());
	}

	/** Opens the code list the screen started, types the values into its fields in order and adds the entry. */
	static KennungslistenActivity addToCodeList(Activity from, String... values) {
		// Waits for the code list activity that the screen started and creates it.
		KennungslistenActivity codes = Screens.open(from, KennungslistenActivity.class);
		List<EditText> fields = new ArrayList<>();
		// Collects the fields from the fragment in android.R.id.content in depth-first view order;
		// passing more values than there are fields throws IndexOutOfBoundsException.
		collectEditTexts(codes.getSupportFragmentManager().findFragmentById(android.R.id.content).getView(), fields);
		for (int i = 0; i < values.length; i++)
			fields.get(i).setText(values[i]);
		// Robolectric fires the menu item with id 1, which must add the entry and set RESULT_OK.
		shadowOf(codes).clickMenuItem(1);
		assertEquals(Activity.RESULT_OK, shadowOf(codes).getResultCode());
		// Closes the code list; the returned activity lets callers hand its result back with
		// Screens.returnResult.
		codes.onBackPressed();
		return codes;
	}

	/**
	 * Walks the view tree depth-first and collects every EditText in order; AutoCompleteTextView
	 * extends EditText, so such fields are collected too.
	 */
	static void collectEditTexts(View view, List<EditText> into) {
		if (view instanceof EditText)
			into.add((EditText) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectEditTexts(((ViewGroup) view).getChildAt(i), into);
	}

	@Test
	public void groupSharesInPercentStayWithinTheFreeShare() throws Exception {
		TreeListActivity list = TreeListJobsTest.open();
		// With this setting group species are entered as percentages instead of counts.
		PreferenceManager.getDefaultSharedPreferences(list).edit()
				.putBoolean(list.getString(R.string.project_settings_common_treegroup_use_percent_key), true).commit();
		shadowOf(list.getListView()).performItemClick(2); // tg1: 50 % Winter-Linde, 50 % Stiel-Eiche
		TreeGroupDetailActivity group = Screens.open(list, TreeGroupDetailActivity.class);
		imagesOptional(group);
		View speciesPage = page(group, 1);
		ListView species = speciesPage.findViewById(R.id.treegroup_detail_treelist_list);
		Screens.waitFor(() -> species.getAdapter() != null && species.getAdapter().getCount() == 2);
		shadowOf(species).performItemClick(0);
		share(group, null, "30"); // the row keeps its own 50 % to give: 30 % is taken
		speciesPage.findViewById(R.id.treegroup_add_new_tree).performClick();
		share(group, "Linde", "40"); // only 20 % are free
		save(group);
		LocalFeatureProvider lfp = new LocalFeatureProvider();
		assertEquals(1L, lfp.count(group, "D_InventoryItemGroupSpecies", "Guid = 'gs1' and Anteil = 30"));
		// The 40 % asked for must be stored as 20 %: the free share after 30 % for gs1 against a
		// total of 100.
		assertEquals(1L, lfp.count(group, "D_InventoryItemGroupSpecies", "InventoryItemGuid = 'tg1' and Guid <> 'gs1' and PlantSpeciesGuid = 'sp1' and Anteil = 20"));
	}

	/** Fills the open species dialog: a species (unless editing) and the share, then OK. */
	static void share(FragmentActivity group, String speciesName, String share) {
		// Waits until the species dialog fragment is registered under its tag.
		Dialog dialog = dialogFragment(group, TreeTypeDialogFragment.TREETYPE_DIALOG_TAG_NAME).getDialog();
		if (speciesName != null) {
			pick(dialog.findViewById(R.id.fragment_tree_type_dialog_autocomplete), speciesName);
		}
		((TextView) dialog.findViewById(R.id.fragment_tree_type_dialog_edit_anzahl)).setText(share);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the dialog's result reach the species list before the next step.
		ShadowLooper.idleMainLooper();
	}

	/** The setting "Mindestens ein Bild" (on by default) switched off, as for a tree without images. */
	static void imagesOptional(Activity screen) {
		// commit writes synchronously, so the setting applies before the next save check.
		PreferenceManager.getDefaultSharedPreferences(screen).edit()
				.putBoolean(screen.getString(R.string.project_settings_preference_image_key), false).commit();
	}

	/** Types into a species or pathogen field and taps the only matching entry of its list. */
	static void pick(AutoCompleteTextView field, String text) {
		field.setText(text);
		Screens.waitFor(() -> field.getAdapter().getCount() == 1);
		// Calls the listener directly with position 0 and null views, which is valid only because
		// the adapter holds exactly one entry.
		field.getOnItemClickListener().onItemClick(null, null, 0, 0);
	}

	/**
	 * Counts D_InventoryItem rows; the where text is passed as an SQL condition.
	 */
	static long rows(Context ctx, String where) {
		return new LocalFeatureProvider().count(ctx, "D_InventoryItem", where);
	}

	/** The row control of a damage attribute, or of the crown state for null, as the list shows it. */
	static View damageRow(ListView rows, String attribute) {
		// Searches the damage adapter's items in order and returns a freshly inflated row view for
		// the first match.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			TreeTypedDamage item = (TreeTypedDamage) rows.getAdapter().getItem(i);
			// A null attribute matches the crown-state item type; otherwise the item's attribute
			// name must equal the one given.
			if (attribute == null ? item.mType == TreeTypedDamage.TYPE_ITEM_KRONENZUSTAND : attribute.equals(item.mAttribute))
				return rows.getAdapter().getView(i, null, rows);
		}
		// If no row matches, the test fails with the attribute as the message.
		throw new AssertionError(attribute);
	}

	static TreeDetailActivity openTree(int row) throws Exception {
		// Builds a fresh tree list for each call, so two screens opened this way do not share a
		// list.
		return openTree(TreeListJobsTest.open(), row);
	}

	static TreeDetailActivity openTree(TreeListActivity list, int row) {
		shadowOf(list.getListView()).performItemClick(row);
		TreeDetailActivity detail = Screens.open(list, TreeDetailActivity.class);
		if (row == 1) // tr2 has images; the media page loads them in the background
			Screens.waitFor(() -> detail.mPages.get(4).checkAllPflichtfelderFilled());
		return detail;
	}

	static View page(TreeDetailBaseActivity detail, int index) {
		TreeFragment page = detail.mPages.get(index);
		// A page's view exists only after its fragment is created, so the helper waits for it
		// before returning.
		Screens.waitFor(() -> page.getView() != null);
		return page.getView();
	}

	static DialogFragment dialogFragment(FragmentActivity detail, String tag) {
		// Waits until a fragment with this tag is added; a fragment of another type under the tag
		// fails the cast.
		Screens.waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag(tag);
	}

	static void save(TreeDetailBaseActivity detail) {
		// The save is counted as accepted only if the menu handled it and the activity is
		// finishing.
		assertTrue(detail.mBottomToolbar.getMenu().performIdentifierAction(R.id.common_dialog_save, 0));
		assertTrue(detail.isFinishing());
	}
}
