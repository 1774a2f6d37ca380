package de.selvolin.android.baumkontrolle.ui.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.testutil.AppHost;
import de.selvolin.android.baumkontrolle.testutil.DeviceSpinner;
import de.selvolin.android.baumkontrolle.testutil.ZoneHost;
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
		ZoneHost.await(() -> species.getAdapter().getCount() == 1);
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

	static TreeDetailActivity openTree(int row) throws Exception {
		TreeListActivity list = TreeListJobsTest.open();
		shadowOf(list.getListView()).performItemClick(row);
		TreeDetailActivity detail = Robolectric.buildActivity(TreeDetailActivity.class,
				AppHost.nextStarted(list, TreeDetailActivity.class)).setup().get();
		ZoneHost.await(() -> detail.mPages.get(4).checkAllPflichtfelderFilled() || row != 1);
		return detail;
	}

	static TreeFragment page(TreeDetailBaseActivity detail, int index) {
		TreeFragment page = detail.mPages.get(index);
		ZoneHost.await(() -> page.getRootView() != null);
		return page;
	}

	static DialogFragment dialogFragment(TreeDetailBaseActivity detail, String tag) {
		ZoneHost.await(() -> detail.getSupportFragmentManager().findFragmentByTag(tag) != null);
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
