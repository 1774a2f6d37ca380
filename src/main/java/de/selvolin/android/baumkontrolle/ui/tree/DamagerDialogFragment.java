/*
 * Builds an edit dialog for one damager entry: an auto-complete field picks the damager type, and
 * three spinners pick impact, location and direction. If the fragment arguments carry a
 * DamagerDialogSelection, those values are preselected, and a non-empty mTreePatId switches the
 * title to edit mode. When OK is pressed, onClick reads the type adapter and the spinners back
 * into a new DamagerDialogSelection and passes it to mListener. The caller must set mListener
 * before OK is pressed, or the result is dropped.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.tree.TreeTypeAdapter;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.selectionlist.SelectionListItem;

public class DamagerDialogFragment extends DialogFragment
		implements DialogInterface.OnClickListener {
	/**
	 * Tagname for dialog
	 */
	final static public String DAMAGER_DIALOG_TAG_NAME = "DAMAGER_DIALOG_TAG_NAME";
	/**
	 * Bundle parameter id for selection object
	 */
	final static public String ARGUMENT_BUNDLE_SELECTION_OBJECT = "de.selvolin.android.baumkontrolle.ui.tree.DamagerDialogFragment.selection";
	
	// Dialog interface listener
	public DamagerDialogListener mListener = null;

	// Internal object for type selection
	DamagerDialogSelection mSelection = null;

	// Dialog listener for callback
	public interface DamagerDialogListener {
		/**
		 * Dialog finished
		 * 
		 * @param selection the values chosen in the dialog
		 */
		public void onDamagerDialogFinished(DamagerDialogSelection selection);
	}

	/**
	 * Created in onCreateDialog and read again in onClick; its mSelectedItem is the only source of
	 * the chosen damager id.
	 */
	private TreeTypeAdapter mDamagerTypeAdapter;
	
	/**
	 * Kept as fields so onClick can turn each spinner's selected position back into its
	 * SelectionListItem and read that item's Guid.
	 */
	ArrayAdapter<SelectionListItem> m_impactAdapter;
	ArrayAdapter<SelectionListItem> m_locationAdapter;
	ArrayAdapter<SelectionListItem> m_directionAdapter;

	/**
	 * Set in onCreateDialog; onClick needs them to read the selected positions.
	 */
	Spinner m_impactSpinner;
	Spinner m_locationSpinner;
	Spinner m_directionSpinner;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// check for new or edit
		String dialogTitle = getContext()
				.getString(R.string.tree_detail_add_damager_dialog_title_new);
		// mSelection is reset on every dialog creation, so arguments without the selection key
		// always open a blank "new" dialog.
		Bundle args = getArguments();
		mSelection = null;
		if (args != null && !args.isEmpty()) {
			if (args.containsKey(ARGUMENT_BUNDLE_SELECTION_OBJECT)) {
				// The Bundle stores the value as a Serializable, so the caller must have put a
				// DamagerDialogSelection under this key or the cast fails.
				mSelection = (DamagerDialogSelection) args
						.get(ARGUMENT_BUNDLE_SELECTION_OBJECT);
				// An empty mTreePatId means a new entry; any non-empty id means an existing record
				// is being edited.
				if (!TextUtils.isEmpty(mSelection.mTreePatId))
					dialogTitle = getContext()
							.getString(R.string.tree_detail_add_damager_dialog_title_edit);
			}

		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(dialogTitle)
				.setPositiveButton(R.string.common_dialog_ok, this)
				.setNegativeButton(R.string.common_dialog_cancel, this);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent because AlertDialog.Builder.setView places the view in the
		// dialog's own container.
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_tree_damager_dialog_view, null);
		builder.setView(rootView);

		// Auto complete field for "Kategorie"
		AutoCompleteTextView mAutoCompleteText = (AutoCompleteTextView) rootView
				.findViewById(R.id.fragment_tree_damager_dialog_autocomplete);

		// The adapter also receives the text view it serves, and it holds the selected item that
		// onClick later reads.
		this.mDamagerTypeAdapter = new TreeTypeAdapter(this.getContext(),
				R.layout.tree_type_list_item,
				TreeViewDao.getTreeDamagerTypes(getContext()),
				mAutoCompleteText);

		mAutoCompleteText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// nix tun
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// nix tun
			}

			@Override
			public void afterTextChanged(Editable s) {
				// nix tun
			}
		});

		mAutoCompleteText.setAdapter(this.mDamagerTypeAdapter);

		// Impactspinner
		m_impactAdapter = new ArrayAdapter<SelectionListItem>(getActivity(),
				R.layout.tree_type_list_item,
				TreeViewDao.getTreeDamagerImpacts(getActivity()));
		m_impactSpinner = (Spinner) rootView
				.findViewById(R.id.fragment_tree_damager_dialog_impact);
		m_impactSpinner.setAdapter(m_impactAdapter);

		// Locationspinner
		m_locationAdapter = new ArrayAdapter<SelectionListItem>(getActivity(),
				R.layout.tree_type_list_item,
				TreeViewDao.getTreeDamagerLocations(getActivity()));
		m_locationSpinner = (Spinner) rootView
				.findViewById(R.id.fragment_tree_damager_dialog_location);
		m_locationSpinner.setAdapter(m_locationAdapter);

		// Directionspinner
		m_directionAdapter = new ArrayAdapter<SelectionListItem>(getActivity(),
				R.layout.tree_type_list_item,
				TreeViewDao.getTreeDamagerDirections(getActivity()));
		m_directionSpinner = (Spinner) rootView
				.findViewById(R.id.fragment_tree_damager_dialog_direction);
		m_directionSpinner.setAdapter(m_directionAdapter);

		// The dialog is created before the preselection; the views already belong to it through
		// setView, so the changes below still show.
		AlertDialog mDialog = builder.create();

		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// nix tun
			}
		});

		// Logic for maybe already selected item
		if (mSelection == null) {
			// New entry: the type field starts empty and the spinners keep their first items.
			mAutoCompleteText.setText("");
		} else {
			// Looks up the stored damager id in the type adapter and makes that item the adapter's
			// selection, so OK returns the same id even if the field is not touched.
			this.mDamagerTypeAdapter.setSelection(mDamagerTypeAdapter
					.getItemById(mSelection.mDamagerId), null);
			// Puts the cursor at the start of the text. For each spinner, the stored id is matched
			// against a freshly fetched list from TreeViewDao, and ArrayAdapter.getPosition then
			// finds that item by equals in the adapter's own list.
			mAutoCompleteText.setSelection(0);
			// Set impact
			m_impactSpinner
					.setSelection(m_impactAdapter
							.getPosition(TreeViewDao
									.getSelectionListItemById(
											TreeViewDao
													.getTreeDamagerImpacts(getContext()),
											mSelection.mImpactId)));
			// Set location
			m_locationSpinner
					.setSelection(m_locationAdapter
							.getPosition(TreeViewDao
									.getSelectionListItemById(
											TreeViewDao
													.getTreeDamagerLocations(getContext()),
											mSelection.mLocationId)));
			// Set direction
			m_directionSpinner
					.setSelection(m_directionAdapter
							.getPosition(TreeViewDao
									.getSelectionListItemById(
											TreeViewDao
													.getTreeDamagerDirections(getContext()),
											mSelection.mDirectionId)));

		}

		return mDialog;
	}

	/**
	 * Both buttons route here; only the positive button builds a result, and the dialog closes on
	 * either button.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// get values
			DamagerDialogSelection result = new DamagerDialogSelection();

			// No damager type selected gives the id "-1" rather than an empty string.
			if (this.mDamagerTypeAdapter.mSelectedItem != null)
				result.mDamagerId = this.mDamagerTypeAdapter.mSelectedItem
						.getGuid();
			else
				result.mDamagerId = "-1";

			// Each spinner value is the Guid of the adapter item at the spinner's current
			// position.
			result.mImpactId = m_impactAdapter.getItem(
					m_impactSpinner.getSelectedItemPosition()).getGuid();
			result.mLocationId = m_locationAdapter.getItem(
					m_locationSpinner.getSelectedItemPosition()).getGuid();
			result.mDirectionId = m_directionAdapter.getItem(
					m_directionSpinner.getSelectedItemPosition()).getGuid();

			// If edit -> Set tree_damage guid
			if (mSelection != null && !TextUtils.isEmpty(mSelection.mTreePatId))
				result.mTreePatId = mSelection.mTreePatId;

			// Without a listener the selection is built but not delivered.
			if (this.mListener != null)
				mListener.onDamagerDialogFinished(result);
		}
	}

}
