/*
 * Shows the measures of one tree or tree group as a selectable list, with a top toolbar to add,
 * edit, finish, reopen or delete measures, open the identifier lists and toggle the selection. The
 * host activity delivers rows through setPageData, which builds a new adapter and sets which
 * toolbar buttons are enabled; buttons inside a row report back through CommonListItemBtnClicked
 * so the toolbar follows the selection. Deleting, reopening, or a RESULT_OK from the measure
 * editor or finish screen restarts the host's loader with id -1 and shows the progress bar until
 * setPageData runs again. The click handlers use mAdapter directly, so setPageData must have run
 * before the user can act.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.tree.TreeDetailMeasureAdapter;
import de.selvolin.android.baumkontrolle.ui.general.KennungslistenActivity;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.measure.MeasureActivity;
import de.selvolin.android.baumkontrolle.ui.task.TaskFinishMeasuringActivity;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.ui.GUISupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeDetailMeasuresFragment extends TreeFragment implements CommonListItemsBtnClickHandler {
	/**
	 * Replaced by a new instance on every setPageData call and null until the first one.
	 */
	TreeDetailMeasureAdapter mAdapter;
	ListView mListView;
	ProgressBar mProgress;

	private String LOADER_SELECT_ID;

	/**
	 * The toolbar container found after inflation; updateToolbarButtons stops early while it is
	 * null.
	 */
	View mToolbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_tree_detail_measures_page, container, false);

		mProgress = (ProgressBar)rootView.findViewById(R.id.tree_detail_measures_progress);

		mListView = (ListView)rootView.findViewById(R.id.tree_detail_measures_list);
		// A plain row tap opens the measure editor for that row's feature id, whatever the
		// selection is.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Feature feature = mAdapter.getItem(position);
				startMeasureActivity(feature.getID());
			}
		});

		GeneralUtils.inflateToolbar(rootView, R.id.tree_detail_measures_top_toolbar,
				R.layout.tree_detail_measures_toolbar_top,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each toolbar action is chosen by the clicked view's id; an id not listed
						// here does nothing.
						if (v.getId() == R.id.generic_toolbar_action_add) {
							startMeasureActivity(null);
						} else if (v.getId() == R.id.generic_toolbar_action_edit) {
							// Edit proceeds only with exactly one selected feature, the same rule
							// that enables the edit button.
							ArrayList<Feature> list = mAdapter.getSelectedFeatures();
							if (list == null) { return; }
							if (list.size() != 1) { return; }

							startMeasureActivity(list.get(0).getID());
						} else if (v.getId() == R.id.generic_toolbar_action_finish) {
							// The finish screen gets the ids of the selected open measures, a
							// title and data type 2, and reports back under REQUEST_CODE_MEASURE.
							final ArrayList<String> measuringsToFinish = mAdapter.getSelectedOpenMeasures();

							Intent intent = new Intent(getActivity(), TaskFinishMeasuringActivity.class);
							intent.putExtra("EXTRA_KEY_TASK_FINISH_MEASURING_TITLE",
									getResources().getString(R.string.task_finish_measuring_title_norm));
							intent.putExtra("EXTRA_KEY_TASK_FINISH_MEASURING_DATA_TYPE_INT",
									2);
							intent.putExtra(
									"EXTRA_KEY_TASK_FINISH_MEASURING_DATA_ARRAYLIST_STR",
									measuringsToFinish);
							getActivity().startActivityForResult(intent, REQUEST_CODE_MEASURE);
							getActivity().overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
						} else if (v.getId() == R.id.generic_toolbar_action_reopen) {
							reopenMeasuring();
						} else if (v.getId() == R.id.generic_toolbar_action_delete) {
							deleteMeasuresWithConfirmation();
						} else if (v.getId() == R.id.generic_toolbar_action_list) {
							Intent intent = new Intent(getActivity(), KennungslistenActivity.class);
							intent.putExtra("EXTRA_KEY_KENNUNGSLISTE_TYPE",
									2);

							// Group mode is passed only when the host is TreeGroupDetailActivity;
							// otherwise the extra is left out.
							if (getBaseActivity() instanceof TreeGroupDetailActivity) {
								intent.putExtra("EXTRA_KEY_KENNUNGSLISTE_GROUP_MODE", true);
							}
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
						} else if (v.getId() == R.id.tree_detail_toolbar_measures_action_list_select) {
							toggleSelection();
						}
					}
				});
		mToolbar = rootView.findViewById(R.id.tree_detail_measures_top_toolbar);

		return rootView;
	}

	/**
	 * Asks before deleting and does nothing if the selection is null or empty. The message uses a
	 * plural resource chosen by the count, so three selected measures pick the quantity form for
	 * 3.
	 */
	private void deleteMeasuresWithConfirmation() {
		final ArrayList<Feature> selectedMeasures = mAdapter.getSelectedFeatures();
		if ((selectedMeasures == null) || (selectedMeasures.size() == 0)) {
			return;
		}

		Resources res = getResources();
		if (res == null) { return; }

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the Yes button deletes; No just closes the dialog.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					deleteMeasures(selectedMeasures);
				}
			}
		};
		builder.setTitle(res.getString(R.string.common_dialog_title_warning))
				.setMessage(res.getQuantityString(
						R.plurals.common_dialog_delete_entry_warning, selectedMeasures.size()))
				.setPositiveButton(res.getString(R.string.common_dialog_yes), dialogClickListener)
				.setNegativeButton(res.getString(R.string.common_dialog_no), dialogClickListener).show();
	}

	/**
	 * Deletes the features one at a time without a transaction, then reloads the page through the
	 * host's loader if the host is one of the two detail activities.
	 */
	private void deleteMeasures(ArrayList<Feature> selectedMeasures) {
		LocalFeatureProvider featureProvider = new LocalFeatureProvider();
		for (int i = 0; i < selectedMeasures.size(); i++) {
			featureProvider.delete(getContext(), selectedMeasures.get(i));
		}

		if (getActivity() instanceof TreeDetailActivity) {
			if (null != mProgress) mProgress.setVisibility(View.VISIBLE);
			getActivity().getLoaderManager()
					.restartLoader(-1, null,
								(TreeDetailActivity)getActivity());
		} else if (getActivity() instanceof TreeGroupDetailActivity) {
			if (null != mProgress) mProgress.setVisibility(View.VISIBLE);
			getActivity().getLoaderManager()
					.restartLoader(-1, null,
							(TreeGroupDetailActivity)getActivity());
		}
		// Set after any delete, whichever activity hosts the fragment.
		TreeListActivity.sForceReload = true;
	}

	/**
	 * A null measureid opens the editor for a new measure; otherwise the id selects the existing
	 * one. The tree's tag, number, id and group flag are passed along, and mTreeFeature must be
	 * set.
	 */
	public void startMeasureActivity(String measureid) {
		Intent intent = new Intent(getActivity(), MeasureActivity.class);
		if (null != measureid) {
			intent.putExtra("EXTRA_KEY_MEASURE_DATA_MEASURE_ID", measureid);
		}

		if (null != mTreeFeature.getAttribute("Tag")) {
			String tag = mTreeFeature.getAttribute("Tag").toString();
			intent.putExtra("EXTRA_KEY_TASK_MEASURE_DATA_PLAKETTENCODE_STR", tag);
		}

		if (null != mTreeFeature.getAttribute("Number")) {
			String number = mTreeFeature.getAttribute("Number").toString();
			intent.putExtra("EXTRA_KEY_TASK_MEASURE_DATA_TREE_LAUFNUMMER", number);
		}

		String treeFeatureId = mTreeFeature.getID();
		intent.putExtra("EXTRA_KEY_MEASURE_TREE_ID_STR", treeFeatureId);

		if (null != mTreeFeature.getAttribute("Type")) {
			// The Type attribute must be an Integer. A value above 0 marks a group, and 0 or below
			// leaves the group extra out.
			int type = ((Integer)mTreeFeature.getAttribute("Type")).intValue();
			if (type > 0) {
				intent.putExtra("EXTRA_KEY_MEASURE_TREE_IS_GROUP", Boolean.TRUE);
			}
		}

		intent.putExtra("EXTRA_KEY_MEASURE_SHOW_MEDIA", Boolean.FALSE);

		getActivity().startActivityForResult(intent, REQUEST_CODE_MEASURE);
		getActivity().overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
	}

	/**
	 * Clears AcceptanceDate in D_Work for the selected measures inside one transaction. If any
	 * update returns false or throws, the loop stops, everything is rolled back and an error toast
	 * is shown.
	 */
	private void reopenMeasuring() {
		boolean reloadNeeded = false;

		ArrayList<Feature> measuringsToReOpen = mAdapter.getSelectedFeatures();
		if (measuringsToReOpen == null) { return; }
		if (measuringsToReOpen.size() == 0) { return; }

		LocalFeatureProvider featureProvider = new LocalFeatureProvider();
		boolean ok = true;

		Map<String, Object> map = new HashMap<String, Object>();
		String tableName = "D_Work";
		map.put("AcceptanceDate", null);

		featureProvider.beginTransaction(getActivity());

		for (int i = 0; i < measuringsToReOpen.size(); i++) {
			// Rows with id_massn_abgeschl equal to 2 are skipped. With statuses 1, 2 and 1
			// selected, two rows are updated.
			if (measuringsToReOpen.get(i).getInteger("id_massn_abgeschl") != 2) {
				reloadNeeded = true;
				try {
					String fid = measuringsToReOpen.get(i).getID();
					if (!featureProvider.updateFeature(getActivity(), tableName, fid, map, true)) {
						ok = false;
						break;
					}
				} catch (Exception e) {
					ok = false;
					break;
				}
			}
		}

		if (ok) {
			featureProvider.commitTransaction(getActivity());
		} else {
			featureProvider.rollbackTransaction(getActivity());
			GUISupport.toast(getActivity(), R.string.project_data_edit_create_error);
		}

		// The page reloads whenever at least one update was attempted, even after a rollback.
		if (reloadNeeded) {
			if (getActivity() instanceof TreeDetailActivity) {
				if (null != mProgress) mProgress.setVisibility(View.VISIBLE);
				getActivity().getLoaderManager()
						.restartLoader(-1,
									null, (TreeDetailActivity)getActivity());
			} else if (getActivity() instanceof TreeGroupDetailActivity) {
				if (null != mProgress) mProgress.setVisibility(View.VISIBLE);
				getActivity().getLoaderManager()
						.restartLoader(-1,
									null, (TreeGroupDetailActivity)getActivity());
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setPageData(Object data, Context ctx) {
		// The data is expected to be the list of measure features for this tree.
		List<Feature> features = (List<Feature>)data;

		// A null context throws here, so the list is never left without an adapter.
		if (ctx != null) {
			mAdapter = new TreeDetailMeasureAdapter(ctx,
					R.layout.task_measure_list_item_extended, this);
			mAdapter.setData(features);
			mListView.setAdapter(mAdapter);
			updateToolbarButtons();

			// Loading completed
			if (null != mProgress) mProgress.setVisibility(View.GONE);
		} else {
			throw new RuntimeException("Should never reach here. No context available");
		}
	}

	// Implementation of CommonListItemsBtnClickHandler
	@Override
	public void CommonListItemBtnClicked(int buttonId, Feature feature) {
		// Any button inside a row, such as its check box, only triggers a refresh of the toolbar
		// state.
		updateToolbarButtons();
	}

	private void updateToolbarButtons() {
		ArrayList<Feature> list = mAdapter.getSelectedFeatures();

		// no tool buttons
		if (null == mToolbar) {
			return;
		}

		// Updates the select icon with the selected and total counts before the buttons are
		// checked one by one.
		updateTopToolbarSelectedIcon(mAdapter.getSelectedFeaturesCount(), mAdapter.getCount());

		mToolbar.findViewById(R.id.generic_toolbar_action_add).setEnabled(true);

		View item = mToolbar.findViewById(R.id.generic_toolbar_action_edit);
		// Edit needs exactly one selected feature and delete at least one.
		item.setEnabled(list.size() == 1);
		item = mToolbar.findViewById(R.id.generic_toolbar_action_delete);
		item.setEnabled(list.size() > 0);

		item = mToolbar.findViewById(R.id.generic_toolbar_action_finish);
		// Finish starts disabled and is enabled if any selected feature has status 2. Values that
		// are missing or not numeric make parseInt throw and are skipped.
		item.setEnabled(false);
		for (int i = 0; i < list.size(); i++) {
			try {
				String o = list.get(i).getString("id_massn_abgeschl");
				int val = Integer.parseInt(o);
				if (val == 2) {
					item.setEnabled(true);
				}
			} catch (Exception e) {

			}
		}

		item = mToolbar.findViewById(R.id.generic_toolbar_action_reopen);
		// Reopen is enabled if any selected feature has status 1. With statuses "1" and "2"
		// selected, both finish and reopen are enabled.
		item.setEnabled(false);
		for (int i = 0; i < list.size(); i++) {
			try {
				String o = list.get(i).getString("id_massn_abgeschl");
				int val = Integer.parseInt(o);
				if (val == 1) {
					item.setEnabled(true);
					break;
				}
			} catch (Exception e) {

			}
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// REQUEST_CODE_MEASURE is the one used both for the measure editor and for the finish
		// screen, so either one returning RESULT_OK reloads the page.
		if ((requestCode == REQUEST_CODE_MEASURE) && (resultCode == Activity.RESULT_OK)) {
			// Sets the host's mForceReloadExternalDataChanged and passes the adapter's last
			// clicked item in the loader arguments before restarting the load.
			if (getActivity() instanceof TreeDetailActivity) {
				if (null != mProgress) mProgress.setVisibility(View.VISIBLE);
				((TreeDetailBaseActivity)getActivity()).mForceReloadExternalDataChanged = true;
				Bundle bundle = new Bundle();
				bundle.putString(LOADER_SELECT_ID, mAdapter.getLastClickedItem());
				getActivity().getLoaderManager()
						.restartLoader(-1,
								bundle, (TreeDetailActivity)getActivity());
			} else if (getActivity() instanceof TreeGroupDetailActivity) {
				if (null != mProgress) mProgress.setVisibility(View.VISIBLE);
				((TreeDetailBaseActivity)getActivity()).mForceReloadExternalDataChanged = true;
				Bundle bundle = new Bundle();
				bundle.putString(LOADER_SELECT_ID, mAdapter.getLastClickedItem());
				getActivity().getLoaderManager()
						.restartLoader(-1,
								bundle, (TreeGroupDetailActivity)getActivity());
			}
		}
	}

	private void toggleSelection() {
		// With nothing selected, every row is checked; with any selection, every row is cleared.
		// Two of five selected clears all five, and none of five checks all five.
		boolean select = mAdapter.getSelectedFeaturesCount() <= 0;

		for (int i = 0; i < mAdapter.getCount(); i++) {
			Feature feature = mAdapter.getItem(i);
			if (feature != null) {
				// The selection is stored on each feature as an extra attribute, not in the list
				// view.
				feature.setExtraAttribute("isChecked", select);
			}
		}

		mAdapter.notifyDataSetChanged();
		// Only the select icon is refreshed here; edit, delete, finish and reopen keep their
		// previous enabled state.
		updateTopToolbarSelectedIcon(mAdapter.getSelectedFeaturesCount(), mAdapter.getCount());
	}

	/**
	 * Hands the select, delete and edit button ids together with the counts to GeneralUtils, which
	 * updates these buttons in mToolbar.
	 */
	protected void updateTopToolbarSelectedIcon(int selectedItems, int totalItems) {
		GeneralUtils.updateToolbarSelectedIcon(mToolbar, R.id.tree_detail_toolbar_measures_action_list_select,
				R.id.generic_toolbar_action_delete, R.id.generic_toolbar_action_edit, selectedItems, totalItems);
	}
}
