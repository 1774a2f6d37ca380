/*
 * Tree detail screen with five tab pages held in the base class's mPages and addressed by fixed
 * index constants. onCreate starts one loader for the tree's measures. When it finishes, the
 * measures page receives the list and the media page is refreshed, both on the main thread.
 * onActivityResult sends each request code's result to the page at the matching index. For media
 * results, it can also remove external attachments and reset the storage setting. The list state
 * is saved on pause while the measures tab is selected and restored on every resume.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;

import de.selvolin.android.Constants;
import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.loader.tree.TreeMeasureListLoader;
import de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.provider.LocalFeatureProvider;

import java.util.List;
import java.util.UUID;

public class TreeDetailActivity
		extends
		TreeDetailBaseActivity
		implements LoaderManager.LoaderCallbacks<List<Feature>>, NumberPickerDialogFragment.NumberPickerDialogListener {
	private static final String TAG = TreeDetailActivity.class.getSimpleName();
	public static String sIDToDeleteIfCancel = "";
	
	/**
	 * These indices must match the order of the addTabData calls in addTabs; moving a tab means
	 * changing every use of its constant.
	 */
	private static final int PAGE_DETAIL_GENERAL = 0;
	private static final int PAGE_DETAIL_DAMAGE = 1;
	private static final int PAGE_DETAIL_MEASURES = 2;
	private static final int PAGE_DETAIL_CUSTOM_DATA = 3;
	private static final int PAGE_DETAIL_MEDIA = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is set first; the base init and the loader start after it. The loader id is
		// -1, and onCreateLoader ignores the id.
		setContentView(R.layout.activity_tree_detail);

		//outsourced to superClass
		super.internalBaseInit();

		// Init loader
		getLoaderManager().initLoader(-1, null, this);
	}


	@Override
	protected void onResume(){
		super.onResume();
		// Restored on every resume, including the first one after onCreate.
		loadCurrentListState();
	}


	@Override
	protected void onPause(){
		// The state is saved only when the measures tab is active at pause, and before
		// super.onPause runs.
		if (getSelectedTab() == PAGE_DETAIL_MEASURES) saveCurrentListState();
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Media results: without media storage, external attachments are dropped and storage is reset to internal
		if (requestCode == TreeFragment.REQUEST_CODE_TAKEIMAGE || requestCode == TreeFragment.REQUEST_CODE_PICKIMAGE) {
			if (resultCode == RESULT_OK) {
				// When media is not enabled, attachment rows that have a disk file name or no
				// inline data are deleted, and the storage type is forced back to 0.
				if(!DataProvider.sDataProvider.isMediaEnabled()){
					LocalFeatureProvider lfp = new LocalFeatureProvider();
					lfp.doDelete(this, "D_Attachment",
							" (DiskStorageFileName is not null OR Data is null) ");
					Log.d(TAG, "External images deleted");

					Uri saveTarget = Uri.withAppendedPath(
							Constants.SPATIALCONTENTURI,
							"/table/I_DatabaseSettings");
					ContentValues sdVals = new ContentValues();
					sdVals.put("Guid", UUID.randomUUID().toString());
					sdVals.put("[Key]", "MultimediaStorageType");
					sdVals.put("Value", 0);
					
					// The old MultimediaStorageType row is deleted before the insert, so only one
					// row for that key remains; the insert gets a fresh random Guid each time.
					getContentResolver().delete(saveTarget,
												NLSearchSupport.Is("[Key]", "MultimediaStorageType"), null);
					getContentResolver().insert(saveTarget, sdVals);
					// The MultimediaPath entry is removed with no replacement.
					getContentResolver().delete(saveTarget,
												NLSearchSupport.Is("[Key]", "MultimediaPath"), null);
				}
				// Only runs if at least five pages exist, so index 4 is valid;
				// m_newInsertedMediaId comes from the base class.
				if (mPages.size() > PAGE_DETAIL_MEDIA) {
					mPages.get(PAGE_DETAIL_MEDIA).setPageData(m_newInsertedMediaId, this);
				}
			}
		} else if (requestCode == TreeFragment.REQUEST_CODE_MEASURE) {
			if (resultCode == RESULT_OK){
				// Forwarded without a size check; index 2 must exist whenever a measure result
				// arrives.
				mPages.get(PAGE_DETAIL_MEASURES).onActivityResult(requestCode, resultCode, data);
			}

		} else if (requestCode == TreeFragment.REQUEST_CODE_IMAGEVIEWER) {
			if (resultCode == RESULT_OK && mPages.size() > PAGE_DETAIL_MEDIA) {
				mPages.get(PAGE_DETAIL_MEDIA).onActivityResult(requestCode, resultCode, data);
			}
		} else if (requestCode == TreeFragment.REQUEST_TREE_KENNLISTE_UPDATED) {
			if (resultCode == RESULT_OK) {
				mPages.get(PAGE_DETAIL_GENERAL).onActivityResult(requestCode, resultCode, data);
			}
		} else if (requestCode == 90) {
			if (resultCode == RESULT_OK) {
				// The result Intent is handed unchanged to the general page's updateGPSFeature.
				mPages.get(PAGE_DETAIL_GENERAL).updateGPSFeature(data);
			}
		}
	}

	@Override
	protected int getActionbarId(){
		return R.id.tree_detail_toolbar_actionbar;
	}

	/**
	 * Pages are adressed with their position.
	 * If you want to change the position of some fragment you
	 * have to change all the places where one page is used
	 * - result/request codes
	 * - onComplete methods
	 * - other code
	 */
	@Override
	protected void addTabs(){
		addTabData(new TreeDetailGeneralFragment(),
				R.drawable.tab_detail_general_a,
				R.drawable.tab_detail_general_ia,
				getString(R.string.tree_detail_tooltip_general));
		addTabData(new TreeDetailDamageFragment(),
				R.drawable.tab_detail_damage_a,
				R.drawable.tab_detail_damage_ia,
				getString(R.string.tree_detail_tooltip_damage));
		addTabData(new TreeDetailMeasuresFragment(),
				R.drawable.tab_detail_measure_a,
				R.drawable.tab_detail_measure_ia,
				getString(R.string.tree_detail_tooltip_measures));
		addTabData(new TreeDetailCustomDataFragment(),
				R.drawable.tab_detail_customdata_a,
				R.drawable.tab_detail_customdata_ia,
				getString(R.string.tree_detail_tooltip_custom_data));
		addTabData(new TreeDetailMediaFragment(),
				R.drawable.tab_detail_media_a,
				R.drawable.tab_detail_media_ia,
				getString(R.string.tree_detail_tooltip_medias));
	}

	@Override
	public Loader<List<Feature>> onCreateLoader(int id, Bundle args) {
		String sort = "";
		// Loads only the rows whose fid_baum equals this tree's id; the empty sort string adds no
		// ordering.
		String where = NLSearchSupport.Is("fid_baum", this.mTreeId);
		return new TreeMeasureListLoader(this, where, sort, true);

	}

	/**
	 * The data is final so the posted Runnable can capture it; posting to the main looper makes
	 * the page updates run on the UI thread.
	 */
	@Override
	public void onLoadFinished(Loader<List<Feature>> loader, final List<Feature> data) {
		// Update fragment data
		Handler mainHandler = new Handler(Looper.getMainLooper());

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				mPages.get(PAGE_DETAIL_MEASURES).setPageData(data, TreeDetailActivity.this);
				// The media page is called with null data and this activity.
				mPages.get(PAGE_DETAIL_MEDIA).setPageData(null, TreeDetailActivity.this);
			}
		};
		mainHandler.post(myRunnable);
		

	}

	@Override
	public void onLoaderReset(Loader<List<Feature>> loader) {

	}


	@Override
	protected void updateVerortungIcon() {
		// The cast relies on index 0 being the TreeDetailGeneralFragment, which addTabs adds
		// first.
		TreeDetailGeneralFragment genPage =
				(TreeDetailGeneralFragment) mPages.get(PAGE_DETAIL_GENERAL);
		genPage.updateVerortungIcon();

	}


	@Override
	public void onNumberPickerDialogFinished(int value, String[] idArray, boolean changed) {
		// The value is written only when idArray has entries; the changed flag is not checked. For
		// example, 7 becomes the text "7" in the laufnummer field.
		if(idArray!=null && idArray.length>0){
			EditText et = (EditText)findViewById(R.id.detail_general_laufnummer);
			
			et.setText("" + value);
			
		}
	}

}
