/*
 * Builds an alert dialog where the user picks sort order, sort type and a filter mode for the task
 * tree list, then hands the choice back to the host activity as a FilterDialogSelection.
 * onCreateDialog inflates the layout, registers this fragment as the item listener of both
 * spinners, and seeds the widgets either from a selection passed in the arguments or from
 * defaults. Each change of the filtering spinner runs updateTreelistSubtypeFilter, which shows the
 * input matching the mode, fills its adapter and then clears the stored argument selection so it
 * is applied only once. onStart replaces the positive button handler so that onClick can refuse
 * invalid input and keep the dialog open; otherwise onClick assembles the selection from whichever
 * input is visible, passes it to the listener set in onAttach, and dismisses.
 */
package de.selvolin.android.baumkontrolle.ui.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.measure.MeasureDataAdapter;
import de.selvolin.android.baumkontrolle.adapter.tree.TreeTypeAdapter;
import de.selvolin.android.baumkontrolle.dao.measure.MeasureDao;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.ui.helper.IdListInterface;
import de.selvolin.android.baumkontrolle.ui.tree.TreeFilterDialogSelection;
import de.selvolin.android.ui.GUISupport;

/**
 * Provides filter options for the tree listing
 *
 */
public class TaskTreeListFilterDialogFragment extends DialogFragment
		implements OnItemSelectedListener, DialogInterface.OnClickListener {

    public static final String TASK_FILTER_TAG_NAME = "TASK_FILTER_TAG_NAME";

	/**
	 * Widget references below are looked up in onCreateDialog and are null until it has run.
	 */
	private RadioGroup mSortOrderRadioGroup;
	private Spinner mSortTypeSpinner;
	private Spinner mFilteringSpinner;
	private EditText mFromEditText;
	private EditText mToEditText;
	private View mFromToContainer;
	private AutoCompleteTextView mSubtypeAutoCompleteText;
	/**
	 * Priority spinner; its position is copied into every selection, even when another filter mode
	 * is active.
	 */
	private Spinner mMassnahmenPrios;

	/**
	 * Argument key for the current selections
	 */
	public static final String ARGUMENT_BUNDLE_SELECTION_OBJECT = "de.selvolin.android.baumkontrolle.ui.task.TaskTreeListFilterDialogFragment.selection";

	/**
	 * Contains the selection passed in the arguments, set in the
	 * onCreateDialog method
	 */
	FilterDialogSelection mBundleSelection;

    /**
     * Host activity, cast in onAttach; it receives the selection on a successful OK.
     */
    private TaskFilterDialogListener mListener;

	/**
	 * Cached in onCreateDialog and used to compare the displayed spinner text with the filter mode
	 * strings.
	 */
	private Resources mResources;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Reset first so that only the arguments of this creation seed the widgets.
		mBundleSelection = null;
		mResources = getContext().getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.treelist_filter_dialog_title)
				.setPositiveButton(R.string.common_dialog_ok, this)
				.setNegativeButton(R.string.common_dialog_cancel, this);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup contentView = (ViewGroup) inflater.inflate(
				R.layout.fragment_task_treelist_filter_dialog_view, null);
		builder.setView(contentView);

		mFilteringSpinner = (Spinner) contentView
				.findViewById(R.id.fragment_task_filter_dialog_filtering_spinner);
		// The subtype update reached through this listener reads mBundleSelection, which is
		// assigned further down before the dialog is shown.
		mFilteringSpinner.setOnItemSelectedListener(this);
		mSortTypeSpinner = (Spinner) contentView
				.findViewById(R.id.fragment_task_filter_dialog_sort_type_spinner);
		mSortTypeSpinner.setOnItemSelectedListener(this);
		
		mMassnahmenPrios = (Spinner) contentView
				.findViewById(R.id.fragment_tree_filter_dialog_subfiltering_massnahmenprio_spinner);
		mSubtypeAutoCompleteText = (AutoCompleteTextView) contentView
				.findViewById(R.id.fragment_task_filter_dialog_subtype_spinner);
		mFromToContainer = (View) contentView
				.findViewById(R.id.fragment_task_filter_dialog_from_to_container);
		mSortOrderRadioGroup = (RadioGroup) contentView
				.findViewById(R.id.fragment_task_filter_dialog_radio_sort_order);
		mFromEditText = (EditText) contentView
				.findViewById(R.id.fragment_task_filter_dialog_value_from);
		mToEditText = (EditText) contentView
				.findViewById(R.id.fragment_task_filter_dialog_value_to);
		
		Bundle arguments = this.getArguments();
		if (arguments != null && !arguments.isEmpty()
				&& arguments.containsKey(ARGUMENT_BUNDLE_SELECTION_OBJECT)) {
			// The argument is read by key and cast; if the key is absent, the defaults branch
			// below runs.
			mBundleSelection = (FilterDialogSelection) arguments
					.get(ARGUMENT_BUNDLE_SELECTION_OBJECT);
		} 
		
		if (mBundleSelection==null) {
			// we have no selections to set default values
			mSubtypeAutoCompleteText.setText("");
			mSortOrderRadioGroup
					.check(R.id.fragment_task_filter_dialog_sort_order_asc);
			mFilteringSpinner.setSelection(0);
			mSortTypeSpinner.setSelection(0);
			mMassnahmenPrios.setSelection(0);
		} else {
			// Only the visible text is restored here; the subtype update passes the same text to
			// the adapter's setSelection.
			mSubtypeAutoCompleteText.setText(mBundleSelection.mFilterVisualValue1);
			if (mBundleSelection.mSortAsc) {
				mSortOrderRadioGroup
						.check(R.id.fragment_task_filter_dialog_sort_order_asc);
			} else {
				mSortOrderRadioGroup
						.check(R.id.fragment_task_filter_dialog_sort_order_desc);
			}
			// The stored indices assume the spinner entries keep the same order as when the
			// selection was made.
			mSortTypeSpinner.setSelection(mBundleSelection.mSortTypeIndex);
			mFilteringSpinner.setSelection(mBundleSelection.mFilterTypeIndex);
			mMassnahmenPrios.setSelection(mBundleSelection.mMassnahmenPrio);
		}

		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onStart(){
		super.onStart();
	    //super.onStart() is where dialog.show() is actually called on the underlying dialog, 
		//so we have to do it after this point
		AlertDialog d = (AlertDialog)getDialog();
		if(d != null)
		{
			// A custom click listener replaces the dialog's own handler, so pressing OK no longer
			// dismisses automatically; onClick must call dismiss itself and can return early to
			// keep the dialog open.
			Button positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The dialog argument is passed as null because onClick only looks at which
					// button was pressed.
					TaskTreeListFilterDialogFragment.this.onClick(null, DialogInterface.BUTTON_POSITIVE);
				}
			});
		}
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a clearer message
            // instead of later in onClick.
            mListener = (TaskFilterDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity
					+ " must implement TaskFilterDialogListener");
        }
    }

	public interface TaskFilterDialogListener {
		void onTreeFilterDialogFinished(FilterDialogSelection selection);
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position,
			long id) {
		// Only a change of filter mode alters which inputs are shown; changing the sort type needs
		// no update.
		if (adapter == mFilteringSpinner) {
			updateTreelistSubtypeFilter();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@SuppressWarnings("unchecked")
	private void updateTreelistSubtypeFilter() {
		// The mode is chosen by comparing the displayed entry text with string resources; any
		// entry that matches none of the three named modes falls through to the from/to range
		// input.
		String selectedFilter = mFilteringSpinner.getSelectedItem().toString();
		if (TextUtils.equals(
				mFilteringSpinner.getSelectedItem().toString(), mResources
						.getString(R.string.task_dialog_filter_mode_nothing))) {
			mSubtypeAutoCompleteText.setVisibility(View.GONE);
			mFromToContainer.setVisibility(View.GONE);
			mMassnahmenPrios.setVisibility(View.GONE);
		} else if (TextUtils.equals(selectedFilter,mResources.getString(R.string.treelist_dialog_filter_mode_treetype))) {
			TreeTypeAdapter treeAdapter = new TreeTypeAdapter(getContext(),
					R.layout.tree_type_list_item, TreeViewDao
							.getTreeTypes(getContext()),
					mSubtypeAutoCompleteText);
			treeAdapter.sort(true);

			// Preselects the earlier visible value, or an empty string when no argument selection
			// is pending.
			if (mBundleSelection != null) {
				treeAdapter.setSelection(null,mBundleSelection.mFilterVisualValue1);
			} else {
				treeAdapter.setSelection(null, "");
			}
				
			mSubtypeAutoCompleteText.setAdapter(treeAdapter);
			mFromToContainer.setVisibility(View.GONE);
			mSubtypeAutoCompleteText.setVisibility(View.VISIBLE);
			mMassnahmenPrios.setVisibility(View.GONE);
		} else if (TextUtils.equals(
				selectedFilter,
				mResources
						.getString(R.string.treelist_dialog_filter_mode_measure_type))) { 
			// Same autocomplete field as tree type, but backed by the full measure group list, so
			// the adapter type differs by mode.
			MeasureDataAdapter treeAdapter = new MeasureDataAdapter(getContext(), R.layout.measure_type_list_item,
					null, MeasureDao.getFullGroupList(getContext(), null),mSubtypeAutoCompleteText);
			if (mBundleSelection != null) {
				treeAdapter.setSelection(null, mBundleSelection.mFilterVisualValue1);
			} else {
				treeAdapter.setSelection(null, "");
			}
			
			mMassnahmenPrios.setVisibility(View.GONE);
			mSubtypeAutoCompleteText.setAdapter(treeAdapter);
			mFromToContainer.setVisibility(View.GONE);
			mSubtypeAutoCompleteText.setVisibility(View.VISIBLE);
		} 
		else if (TextUtils.equals(
				selectedFilter,
				mResources
						.getString(R.string.treelist_dialog_filter_mode_measure_maxprio))) { 
			// Priority mode fills the spinner instead of the autocomplete; the autocomplete is
			// handed to the adapter but hidden below.
			MeasureDataAdapter treeAdapter = new MeasureDataAdapter(getContext(), R.layout.measure_type_list_item,
					null, MeasureDao.getMeasurePriorityList(getContext()),mSubtypeAutoCompleteText);
			mMassnahmenPrios.setAdapter(treeAdapter);
			
			if (mBundleSelection != null) {
				mMassnahmenPrios.setSelection(mBundleSelection.mMassnahmenPrio);
			} else {
				mMassnahmenPrios.setSelection(0);
			}
			mMassnahmenPrios.setVisibility(View.VISIBLE);
			mFromToContainer.setVisibility(View.GONE);
			mSubtypeAutoCompleteText.setVisibility(View.GONE);
		} else {
			mMassnahmenPrios.setVisibility(View.GONE);
			mSubtypeAutoCompleteText.setVisibility(View.GONE);
			mFromToContainer.setVisibility(View.VISIBLE);
			// Range fields are filled only from a pending selection; otherwise whatever text they
			// already hold stays.
			if (mBundleSelection != null) {
				mFromEditText.setText(mBundleSelection.mFilterValue1);
				mToEditText.setText(mBundleSelection.mFilterValue2);
			}
		}
		// Cleared so that later mode changes by the user start empty; for example, opening with a
		// tree type filter and switching to measure type preselects "" rather than the old tree
		// type text.
		mBundleSelection=null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {

			// Fields not set below keep the defaults of a fresh FilterDialogSelection.
			FilterDialogSelection selection = new FilterDialogSelection();
			selection.mSortAsc = 
					mSortOrderRadioGroup.getCheckedRadioButtonId()==R.id.fragment_task_filter_dialog_sort_order_asc 
					? true : false; 
			selection.mSortTypeIndex = mSortTypeSpinner.getSelectedItemPosition();
			selection.mFilterTypeIndex = mFilteringSpinner.getSelectedItemPosition();
			// Stored regardless of mode so that reopening the dialog restores the spinner
			// position.
			selection.mMassnahmenPrio = mMassnahmenPrios.getSelectedItemPosition();
			// The visible input decides which value fields are filled, checked in order: priority
			// spinner, then autocomplete, then range.
			if (mMassnahmenPrios.getVisibility()==View.VISIBLE) {
				MeasureDao.MeasureData md = (MeasureDao.MeasureData) mMassnahmenPrios.getSelectedItem(); 
				// The visual value becomes code in parentheses followed by the title, e.g. code A
				// and title B give "(A) B"; no id value is set in this mode.
				selection.mFilterVisualValue1=String.format("(%s) %s", md.mCode,md.mTitle);
			} else if (mSubtypeAutoCompleteText.getVisibility() == View.VISIBLE) {
				IdListInterface idList = (IdListInterface)mSubtypeAutoCompleteText.getAdapter();
				// Rejects the input only in measure type mode when the adapter holds anything
				// other than exactly one id, such as none or two; tree type mode accepts any
				// count, including zero.
				if (idList.getItemIds().size()!=1 && getContext().getResources().getString(R.string.treelist_dialog_filter_mode_measure_type).equalsIgnoreCase(TreeFilterDialogSelection.itemIndexToStringValue(getContext(),R.array.task_treelist_dialog_filter_modes,selection.mFilterTypeIndex))) {
					GUISupport.notifyError(getContext(), "Bitte wählen Sie eine Maßnahmenart aus");//TODO i18n
					// Moves focus off the autocomplete and hides the keyboard, then returns
					// without calling the listener or dismissing, so the user can correct the
					// choice.
					mFromEditText.requestFocus();
					mSubtypeAutoCompleteText.clearFocus();
					mFromEditText.requestFocus();
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mSubtypeAutoCompleteText.getWindowToken(), 0);
					return;
				}
				// Selected ids are joined with commas, e.g. ids 3 and 7 give "3,7"; an empty list
				// gives an empty string.
				selection.mFilterValue1=TextUtils.join(",", idList.getItemIds());
				selection.mFilterVisualValue1=mSubtypeAutoCompleteText.getText().toString();
			} else if (mFromToContainer.getVisibility() == View.VISIBLE) {
				// Range bounds are kept as raw text in both the value and the visual fields, with
				// no parsing or ordering check.
				selection.mFilterVisualValue1 = mFromEditText.getText().toString();
				selection.mFilterValue1 = selection.mFilterVisualValue1;
				
				selection.mFilterVisualValue2 = mToEditText.getText().toString();
				selection.mFilterValue2 = selection.mFilterVisualValue2;
			}

            // Send the positive button event back to the host activity
			mListener.onTreeFilterDialogFinished(selection);
			// Needed because the positive button's default dismissal was replaced in onStart; the
			// cancel button still relies on the dialog's own handling.
			this.dismiss();
		}
	}
}
