package de.selvolin.android.baumkontrolle.ui.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.tree.TreeTypedDamage;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.testutil.AppHost;
import de.selvolin.android.baumkontrolle.testutil.DeviceSpinner;
import de.selvolin.android.baumkontrolle.testutil.Screens;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSpinner.class)
public class TreeDetailJobsTest {

	@After
	public void tearDown() {
		DataProvider.closeDatabase();
		TreeViewDao.resetCachedLists();
	}

	@Test
	public void j15_editGeneralDataAndSave() throws Exception {
		TreeDetailActivity detail = openTree(1); // tr2, number 2, tag 1002, Stiel-Eiche, 12 months
		TreeFragment general = page(detail, 0);

		AutoCompleteTextView species = general.getRootView().findViewById(R.id.detail_general_treetypes);
		species.setText("Linde");
		Screens.waitFor(() -> species.getAdapter().getCount() == 1);
		species.getOnItemClickListener().onItemClick(null, null, 0, 0);

		general.getRootView().findViewById(R.id.detail_general_laufnummer).performClick();
		DialogFragment picker = dialogFragment(detail, TreeDetailGeneralFragment.LAUFNUMMER_PICKER_FRAGMENT);
		((EditText) picker.getDialog().findViewById(R.id.fragment_number_picker_dialog_edit_text)).setText("1");
		((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		((Spinner) general.getRootView().findViewById(R.id.detail_general_kontrolintervall)).setSelection(1);
		((Spinner) general.getRootView().findViewById(R.id.detail_general_status)).setSelection(2);
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		save(detail);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertEquals("tr2", shadowOf(detail).getResultIntent().getStringExtra("Guid"));
		Feature tr2 = tree(detail, "tr2");
		assertEquals(1, tr2.getInteger("Number"));
		assertEquals("sp1", tr2.getString("PlantSpeciesGuid"));
		assertEquals("ic6", tr2.getString("InspectionCycleGuid"));
		assertEquals(2, tr2.getInteger("RecordState"));
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals(day.format(new Date()), day.format(tr2.getDate("InspectionDate")));
		assertEquals(2, tree(detail, "tr1").getInteger("Number"));
	}

	@Test
	public void j16_recordDamageCrownStateAssessmentAndPathogen() throws Exception {
		TreeDetailActivity detail = openTree(1);
		TreeFragment damage = page(detail, 1);
		ListView rows = damage.getRootView().findViewById(R.id.fragment_tree_detail_damage_list);

		damageRow(rows, "StemDecay").findViewById(R.id.tree_damage_sub_value_4).performClick();
		damageRow(rows, null).findViewById(R.id.tree_damage_category_sub_kronenzustand_belaubung).performClick();
		damageRow(rows, "Vitality").findViewById(R.id.tree_damage_sub_value_5).performClick();
		TextView degree = damage.getRootView().findViewById(R.id.damage_detail_toolbar_tv_schad);
		TextView total = damage.getRootView().findViewById(R.id.damage_detail_toolbar_tv_gesamt);
		assertTrue(degree.getText() + " / " + total.getText(), degree.getText().toString().contains("4") && total.getText().toString().contains("5"));

		damage.getRootView().findViewById(R.id.generic_toolbar_action_damager).performClick();
		Dialog pathogen = dialogFragment(detail, DamagerDialogFragment.DAMAGER_DIALOG_TAG_NAME).getDialog();
		AutoCompleteTextView name = pathogen.findViewById(R.id.fragment_tree_damager_dialog_autocomplete);
		name.setText("Halli");
		Screens.waitFor(() -> name.getAdapter().getCount() == 1);
		name.getOnItemClickListener().onItemClick(null, null, 0, 0);
		((Spinner) pathogen.findViewById(R.id.fragment_tree_damager_dialog_impact)).setSelection(1);
		((Spinner) pathogen.findViewById(R.id.fragment_tree_damager_dialog_direction)).setSelection(1);
		((AlertDialog) pathogen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		ShadowLooper.idleMainLooper();
		save(detail);
		Feature tr2 = tree(detail, "tr2");
		assertEquals(4, tr2.getInteger("StemDecay"));
		assertEquals(1, tr2.getInteger("DamageFoliage"));
		assertEquals(5, tr2.getInteger("Vitality"));
		assertEquals(4, tr2.getInteger("DamageDegree"));
		assertEquals(5, tr2.getInteger("TotalResult"));
		assertEquals(1L, new LocalFeatureProvider().count(detail, "D_TreePathogen",
				"InventoryItemGuid = 'tr2' and PathogenGuid = 'pa1' and PathogenImpactGuid = 'pi1' and PathogenDirectionGuid = 'pd1' and PathogenLocationGuid = 'pl1' and \"Index\" = 0"));
	}

	@Test
	public void j17_customDataFieldValueIsStoredAndShownAgain() throws Exception {
		TreeListActivity list = TreeListJobsTest.open();
		TreeDetailActivity detail = openTree(list, 1);
		ViewGroup fields = page(detail, 3).getRootView().findViewById(R.id.fragment_tree_detail_customdata_itemcontainer);
		assertEquals(1, fields.getChildCount());
		assertEquals("Besonderheit", ((TextView) fields.getChildAt(0).findViewById(R.id.custom_data_field_text_item_label)).getText().toString());
		((TextView) fields.getChildAt(0).findViewById(R.id.custom_data_field_autocomplete_value)).setText("Höhlenbaum");
		save(detail);
		LocalFeatureProvider lfp = new LocalFeatureProvider();
		Screens.waitFor(() -> lfp.count(detail, "D_UdfData", "InventoryItemGuid = 'tr2' and UdfSettingsGuid = 'u1' and Value = 'Höhlenbaum'") == 1
				&& lfp.count(detail, "D_UdfOption", "UdfSettingsGuid = 'u1' and Value = 'Höhlenbaum'") == 1);

		TreeDetailActivity again = openTree(list, 1);
		ViewGroup shown = page(again, 3).getRootView().findViewById(R.id.fragment_tree_detail_customdata_itemcontainer);
		assertEquals(1, shown.getChildCount());
		assertEquals("Höhlenbaum", ((TextView) shown.getChildAt(0).findViewById(R.id.custom_data_field_autocomplete_value)).getText().toString());
	}

	/** The row control of a damage attribute, or of the crown state for null, as the list shows it. */
	static View damageRow(ListView rows, String attribute) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			TreeTypedDamage item = (TreeTypedDamage) rows.getAdapter().getItem(i);
			if (attribute == null ? item.mType == TreeTypedDamage.TYPE_ITEM_KRONENZUSTAND : attribute.equals(item.mAttribute))
				return rows.getAdapter().getView(i, null, rows);
		}
		throw new AssertionError(attribute);
	}

	static TreeDetailActivity openTree(int row) throws Exception {
		return openTree(TreeListJobsTest.open(), row);
	}

	static TreeDetailActivity openTree(TreeListActivity list, int row) {
		shadowOf(list.getListView()).performItemClick(row);
		TreeDetailActivity detail = Screens.open(list, TreeDetailActivity.class);
		Screens.waitFor(() -> detail.mPages.get(4).checkAllPflichtfelderFilled() || row != 1);
		return detail;
	}

	static TreeFragment page(TreeDetailBaseActivity detail, int index) {
		TreeFragment page = detail.mPages.get(index);
		Screens.waitFor(() -> page.getRootView() != null);
		return page;
	}

	static DialogFragment dialogFragment(TreeDetailBaseActivity detail, String tag) {
		Screens.waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag(tag);
	}

	static void save(TreeDetailBaseActivity detail) {
		assertTrue(detail.mBottomToolbar.getMenu().performIdentifierAction(R.id.common_dialog_save, 0));
		assertTrue(detail.isFinishing());
	}

	static Feature tree(Activity ctx, String guid) {
		FeatureIterator fi = new LocalFeatureProvider().queryFeatures(ctx, "V_TreeDetail", TreeViewDao.TREE_ATTRS_FULL,
				"Guid = '" + guid + "'", null, null);
		Feature f = fi.next();
		fi.close();
		return f;
	}
}
