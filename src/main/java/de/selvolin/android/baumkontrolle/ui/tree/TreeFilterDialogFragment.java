/*
 * Shows a dialog for choosing the tree list's filter mode and its parameters, the sort type and
 * order, and the deleted/felled flags, and hands the result to the hosting activity as a
 * TreeFilterDialogSelection. onCreateDialog builds the view and presets it from a selection passed
 * in the fragment arguments. Each selection on the filtering spinner runs updateTreelistSubtype,
 * which compares the chosen label with string resources and shows the input controls that mode
 * needs; that first run uses up the preset selection. When OK is pressed, onClick reads the
 * visible input control, checks measure-type input, and passes the result to the listener set in
 * onAttach before dismissing.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.measure.MeasureDataAdapter;
import de.selvolin.android.baumkontrolle.adapter.tree.TreeTypeAdapter;
import de.selvolin.android.baumkontrolle.dao.measure.MeasureDao;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.helper.IdListInterface;
import de.selvolin.android.ui.GUISupport;

import java.util.Calendar;

/**
 * Liefert einen Ansichtsdialog, um die Baumliste zu filtern
 */
public class TreeFilterDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener, DialogInterface.OnClickListener {
	/**
	 * Key under which the caller stores a TreeFilterDialogSelection in the fragment arguments.
	 * onCreateDialog reads it back to preset the controls, and onClick fills the same fields, so a
	 * returned selection can be passed in again.
	 */
	public static final String ARGUMENT_BUNDLE_SELECTION_OBJECT = "de.selvolin.android.baumkontrolle.ui.widget.TreeFilterDialogFragment.selection";
	public static final String TREEFILTER_TAG_NAME = "TREEFILTER_TAG_NAME";

	/**
	 * Listener implementieren, damit die Dialogauswahl in der Activity verarbeitet wird
	 */
	public interface TreeFilterDialogListener {
		/**
		 * Called with a newly built selection only after OK passes the checks in onClick;
		 * cancelling reports nothing.
		 */
		void onTreeFilterDialogFinished(TreeFilterDialogSelection selection);
	}
	
	/**
	 * Set in onAttach by casting the host activity; onClick calls it without a null check.
	 */
	private TreeFilterDialogListener mListener;
	private Spinner mFilteringSpinner;
	private Spinner mSortTypeSpinner;
	private Spinner mMassnahmenPrios;
	private AutoCompleteTextView mSubtypeAutoCompleteText;

	private CheckBox mAvailableCheckbox;
	
	/**
	 * Parent of both the numeric from/to group and the date from/to group; the from/to edit texts,
	 * unit labels and date fields are looked up inside it.
	 */
	private View mFromToContainer;
	private View mFromToEditableGroup;
	private EditText mFromEditText;
	private TextView mFromUnitText;
	private EditText mToEditText;
	private TextView mToUnitText;
	private View mFromToDateGroup;
	private TextView mFromDate;
	private TextView mToDate;
	private CheckBox mShowDeletedCheckbox;
	private CheckBox mShowFelledCheckbox;
	
	private RadioGroup mSortOrderRadioGroup;
	/**
	 * Stays -1 until the first filtering-spinner event has been handled; updateTreelistSubtype
	 * uses it to tell the initial preset apart from a later change of mode by the user.
	 */
	private int mSelectionPosition;
	/**
	 * Cached in onCreateDialog; updateTreelistSubtype compares the spinner's label against its
	 * strings.
	 */
	private Resources mResources;
	/**
	 * Selection passed in through the arguments, or null. It feeds the first updateTreelistSubtype
	 * run and is cleared at the end of that run, so later mode changes start from empty values or
	 * today's date.
	 */
	TreeFilterDialogSelection mBundleSelection;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Clear state from any earlier build before the arguments are read again.
		mBundleSelection = null;
		mResources = getContext().getResources();
		mSelectionPosition = -1;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Both buttons are routed to this class's onClick; for OK, onStart later replaces the
		// click handler, so the dialog closes only when onClick calls dismiss.
		builder.setTitle(R.string.treelist_filter_dialog_title)
		       .setPositiveButton(R.string.common_dialog_ok, this)
		       .setNegativeButton(R.string.common_dialog_cancel, this);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because the AlertDialog takes the view through setView.
		ViewGroup dialogView = (ViewGroup) inflater.inflate(R.layout.fragment_tree_filter_dialog_view, null);
		builder.setView(dialogView);
	
		mFilteringSpinner = (Spinner) dialogView.findViewById(R.id.fragment_tree_filter_dialog_filtering_spinner);
		// The filtering spinner is the only spinner with a listener; its selection decides which
		// parameter controls updateTreelistSubtype shows.
		mFilteringSpinner.setOnItemSelectedListener(this);

		mSortTypeSpinner = (Spinner) dialogView.findViewById(R.id.fragment_tree_filter_dialog_sort_type_spinner);
		mMassnahmenPrios = (Spinner) dialogView.findViewById(R.id.fragment_tree_filter_dialog_subfiltering_massnahmenprio_spinner);
		mSubtypeAutoCompleteText = (AutoCompleteTextView) dialogView.findViewById(R.id.fragment_tree_filter_dialog_subtype_autocomplete);

		mFromToContainer = dialogView.findViewById(R.id.fragment_tree_filter_dialog_from_to_container);
		mFromToEditableGroup = dialogView.findViewById(R.id.fragment_tree_filter_dialog_from_to_editable);
		mFromEditText = (EditText) mFromToContainer.findViewById(R.id.fragment_tree_filter_dialog_from_edit_value);
		mFromUnitText = (TextView) mFromToContainer.findViewById(R.id.fragment_tree_filter_dialog_from_unit);
		mToEditText = (EditText) mFromToContainer.findViewById(R.id.fragment_tree_filter_dialog_to_edit_value);
		mToUnitText = (TextView) mFromToContainer.findViewById(R.id.fragment_tree_filter_dialog_to_unit);
		
		mFromToDateGroup = mFromToContainer.findViewById(R.id.fragment_tree_filter_dialog_from_to_date);
		mFromDate = (TextView)mFromToContainer.findViewById(R.id.fragment_tree_filter_dialog_from_date);
		mToDate = (TextView)mFromToContainer.findViewById(R.id.fragment_tree_filter_dialog_to_date);
		mShowDeletedCheckbox = (CheckBox) dialogView.findViewById(R.id.fragment_tree_filter_dialog_show_deleted);
		mShowFelledCheckbox = (CheckBox) dialogView.findViewById(R.id.fragment_tree_filter_dialog_show_felled);

		mSortOrderRadioGroup = (RadioGroup) dialogView.findViewById(R.id.fragment_tree_filter_dialog_radio_sort_order);
		
		mAvailableCheckbox = (CheckBox) dialogView.findViewById(R.id.fragment_tree_filter_dialog_only_column_filter_checkbox);
		
		// Hole die übergebenen Argumente, die gesetzte Auswahl
		Bundle argBundle = getArguments();
		// The selection is read only when the key is present; otherwise mBundleSelection stays
		// null and the defaults below apply.
		if (argBundle != null && !argBundle.isEmpty() && argBundle.containsKey(ARGUMENT_BUNDLE_SELECTION_OBJECT)) {
			mBundleSelection = (TreeFilterDialogSelection)argBundle.get(ARGUMENT_BUNDLE_SELECTION_OBJECT);
		}
		// Setze die Anzeige zurück, initial ist das Filter-Listen-Control noch nicht initialisiert
		mFromEditText.setText("");
		mToEditText.setText("");

		// Anzeigeelemente
		String nowTimeAsString = GeneralUtils.getCalendarAsString(Calendar.getInstance());
		// Both date fields start at today, so the date picker has a parseable date to open on even
		// before a date mode is chosen.
		mFromDate.setText(nowTimeAsString);
		mToDate.setText(nowTimeAsString);
		
		if (mBundleSelection == null) {
			mSubtypeAutoCompleteText.setText("");
			mShowDeletedCheckbox.setChecked(false);
			mShowFelledCheckbox.setChecked(false);
			mSortOrderRadioGroup.check(R.id.fragment_tree_filter_dialog_sort_order_asc);
			// Position 0 is reported through onItemSelected, which sets up the visible controls
			// for the first mode.
			mFilteringSpinner.setSelection(0);
			mSortTypeSpinner.setSelection(0);
			mMassnahmenPrios.setSelection(0);
			mAvailableCheckbox.setChecked(false);
		}
		else {
			// Restores the text shown in the autocomplete field; the adapter built in
			// updateTreelistSubtype also receives this text.
			mSubtypeAutoCompleteText.setText(mBundleSelection.mFilterVisualValue1);
			mShowDeletedCheckbox.setChecked(mBundleSelection.mShowDeleted);
			mShowFelledCheckbox.setChecked(mBundleSelection.mShowFelled);
			if (mBundleSelection.mSortAsc)
				mSortOrderRadioGroup.check(R.id.fragment_tree_filter_dialog_sort_order_asc);
			else
				mSortOrderRadioGroup.check(R.id.fragment_tree_filter_dialog_sort_order_desc);
			mAvailableCheckbox.setChecked(mBundleSelection.mOnlyColumnFilter);
			mSortTypeSpinner.setSelection(mBundleSelection.mSortTypeIndex);
			mFilteringSpinner.setSelection(mBundleSelection.mFilterTypeIndex);
			// The maxprio branch of updateTreelistSubtype installs the priority list adapter and
			// applies this index again from mBundleSelection.
			mMassnahmenPrios.setSelection(mBundleSelection.mMassnahmenPrio);
		}
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
		AlertDialog d = (AlertDialog)getDialog();
		if(d != null) {
			// This listener replaces the AlertDialog's own handler, which would dismiss after
			// every press. onClick now decides, and it returns early on invalid input so the
			// dialog stays open.
			Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					// Passes null as the dialog, since onClick never reads its first parameter.
					TreeFilterDialogFragment.this.onClick(null, DialogInterface.BUTTON_POSITIVE);
				}
			});
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Prüfe, ob die Activity das Listener-Interface implementiert hat
		try {
			// The host activity must implement TreeFilterDialogListener. Otherwise the cast fails
			// and a ClassCastException naming the activity is thrown, so the fragment cannot
			// attach.
			mListener = (TreeFilterDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement TreeFilterDialogListener");
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (parent == mFilteringSpinner) {
			// updateTreelistSubtype runs before mSelectionPosition is updated, so on the first
			// event it still sees -1 and leaves the only-column checkbox as preset. From the
			// second event on, switching to crown, tree group or verortet checks it.
			updateTreelistSubtype();
			mSelectionPosition = position;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Nichts
	}
	
	/**
	 * Setze das Filtersteuerelement zurück für treelist_dialog_filter_modes
	 */
	private void updateTreelistSubtype() {
		// Dispatches on the selected item's text, not its position, so each spinner label must
		// equal one of the mode strings below. A label that matches none leaves the controls
		// unchanged, but the preset selection is still cleared.
		String selValue = mFilteringSpinner.getSelectedItem().toString();
		// In this mode and the total-rating mode no parameter control is shown.
		if (TextUtils.equals(selValue, mResources.getString(R.string.treelist_dialog_filter_mode_nothing))) {
			mSubtypeAutoCompleteText.setVisibility(View.GONE);
			mMassnahmenPrios.setVisibility(View.GONE);
			mFromToContainer.setVisibility(View.GONE);
			mAvailableCheckbox.setVisibility(View.GONE);
			mShowDeletedCheckbox.setEnabled(true);
			mShowFelledCheckbox.setEnabled(true);
		}
		else if (TextUtils.equals(selValue, mResources.getString(R.string.treelist_dialog_filter_mode_total_rating))) {
			mSubtypeAutoCompleteText.setVisibility(View.GONE);
			mMassnahmenPrios.setVisibility(View.GONE);
			mFromToContainer.setVisibility(View.GONE);
			mAvailableCheckbox.setVisibility(View.GONE);
			mShowDeletedCheckbox.setEnabled(true);
			mShowFelledCheckbox.setEnabled(true);
		}
		else if (TextUtils.equals(selValue, mResources.getString(R.string.treelist_dialog_filter_mode_treetype))) {
			// Tree types come from TreeViewDao and are sorted with sort(true). The adapter
			// receives the preset text when a bundle selection is pending and an empty string
			// otherwise.
			TreeTypeAdapter aa = new TreeTypeAdapter(getContext(), R.layout.tree_type_list_item, TreeViewDao.getTreeTypes(getContext()), mSubtypeAutoCompleteText);
			aa.sort(true);
			if (mBundleSelection != null) {
				aa.setSelection(null, mBundleSelection.mFilterVisualValue1);
			}
			else {
				aa.setSelection(null, "");
			}
			mSubtypeAutoCompleteText.setAdapter(aa);
			mMassnahmenPrios.setVisibility(View.GONE);
			mFromToContainer.setVisibility(View.GONE);
			mSubtypeAutoCompleteText.setVisibility(View.VISIBLE);
			mAvailableCheckbox.setVisibility(View.GONE);
			mShowDeletedCheckbox.setEnabled(true);
			mShowFelledCheckbox.setEnabled(true);
		}
		else if (TextUtils.equals(selValue, mResources.getString(R.string.treelist_dialog_filter_mode_measure_type))) {
			// Alle Maßnahmen ohne die Code '-'
			String[] excludes = new String[]{"-"};
			// Measure groups are loaded with the codes in excludes left out; the preset text is
			// passed on as for tree types.
			MeasureDataAdapter aa = new MeasureDataAdapter(getContext(), R.layout.measure_type_list_item, null, MeasureDao.getFullGroupListWithoutCodes(getContext(), null, excludes), mSubtypeAutoCompleteText);
			if (mBundleSelection != null) {
				aa.setSelection(null, mBundleSelection.mFilterVisualValue1);
			}
			else {
				aa.setSelection(null, "");
			}
			mSubtypeAutoCompleteText.setAdapter(aa);
			mFromToContainer.setVisibility(View.GONE);
			mMassnahmenPrios.setVisibility(View.GONE);
			mSubtypeAutoCompleteText.setVisibility(View.VISIBLE);
			mAvailableCheckbox.setVisibility(View.GONE);
			mShowDeletedCheckbox.setEnabled(true);
			mShowFelledCheckbox.setEnabled(true);
		}
		else if (TextUtils.equals(selValue, mResources.getString(R.string.treelist_dialog_filter_mode_measure_maxprio))) {
			// The priority list fills mMassnahmenPrios; onClick later formats its selected
			// MeasureData into the visual value.
			MeasureDataAdapter aa = new MeasureDataAdapter(getContext(), R.layout.measure_type_list_item, null, MeasureDao.getMeasurePriorityList(getContext()), mSubtypeAutoCompleteText);
			mMassnahmenPrios.setAdapter(aa);
			if (mBundleSelection != null) {
				// Applies the preset index again now that the spinner holds the priority list.
				mMassnahmenPrios.setSelection(mBundleSelection.mMassnahmenPrio);
			}
			else {
				mMassnahmenPrios.setSelection(0);
			}
			mSubtypeAutoCompleteText.setAdapter(aa);
			mMassnahmenPrios.setVisibility(View.VISIBLE);
			mFromToContainer.setVisibility(View.GONE);
			mSubtypeAutoCompleteText.setVisibility(View.GONE);
			mAvailableCheckbox.setVisibility(View.GONE);
			mShowDeletedCheckbox.setEnabled(true);
			mShowFelledCheckbox.setEnabled(true);
		}
		else if (TextUtils.equals(selValue, mResources.getString(R.string.treelist_dialog_filter_mode_stammumfang))) {
			if (mBundleSelection != null) {
				// The stored data values go straight into the edit texts; onClick copies the typed
				// text back into both the visual and the data fields, so they come back unchanged.
				mFromEditText.setText(mBundleSelection.mFilterDataValue1);
				mToEditText.setText(mBundleSelection.mFilterDataValue2);
			}
			else {
				mFromEditText.setText("");
				mToEditText.setText("");
			}
			// The to-label copies the from-label, so both show the same unit; only the unit
			// resource differs between the stammumfang, height and control-interval branches.
			mFromUnitText.setText(getResources().getString(R.string.centimeter_short));
			mToUnitText.setText(mFromUnitText.getText());
			mFromToContainer.setVisibility(View.VISIBLE);
			mFromToEditableGroup.setVisibility(View.VISIBLE);
			mMassnahmenPrios.setVisibility(View.GONE);
			mFromToDateGroup.setVisibility(View.GONE);
			mSubtypeAutoCompleteText.setVisibility(View.GONE);
			mAvailableCheckbox.setVisibility(View.GONE);
			mShowDeletedCheckbox.setEnabled(true);
			mShowFelledCheckbox.setEnabled(true);
		}
		else if (TextUtils.equals(selValue, mResources.getString(R.string.treelist_dialog_filter_mode_hight))) {
			if (mBundleSelection != null) {
				mFromEditText.setText(mBundleSelection.mFilterDataValue1);
				mToEditText.setText(mBundleSelection.mFilterDataValue2);
			}
			else {
				mFromEditText.setText("");
				mToEditText.setText("");
			}
			mFromUnitText.setText(getResources().getString(R.string.meter_short));
			mToUnitText.setText(mFromUnitText.getText());
			mFromToContainer.setVisibility(View.VISIBLE);
			mFromToEditableGroup.setVisibility(View.VISIBLE);
			mMassnahmenPrios.setVisibility(View.GONE);
			mFromToDateGroup.setVisibility(View.GONE);
			mSubtypeAutoCompleteText.setVisibility(View.GONE);
			mAvailableCheckbox.setVisibility(View.GONE);
			mShowDeletedCheckbox.setEnabled(true);
			mShowFelledCheckbox.setEnabled(true);
		}
		else if (TextUtils.equals(selValue, mResources.getString(R.string.treelist_dialog_filter_mode_control_interval))) {
			if (mBundleSelection != null) {
				mFromEditText.setText(mBundleSelection.mFilterDataValue1);
				mToEditText.setText(mBundleSelection.mFilterDataValue2);
			}
			else {
				mFromEditText.setText("");
				mToEditText.setText("");
			}
			mFromUnitText.setText(getResources().getString(R.string.month_short));
			mToUnitText.setText(mFromUnitText.getText());
			mFromToContainer.setVisibility(View.VISIBLE);
			mFromToEditableGroup.setVisibility(View.VISIBLE);
			mMassnahmenPrios.setVisibility(View.GONE);
			mFromToDateGroup.setVisibility(View.GONE);
			mSubtypeAutoCompleteText.setVisibility(View.GONE);
			mAvailableCheckbox.setVisibility(View.GONE);
			mShowDeletedCheckbox.setEnabled(true);
			mShowFelledCheckbox.setEnabled(true);
		}
		else if (TextUtils.equals(selValue, mResources.getString(R.string.treelist_dialog_filter_mode_date))) {
			if (mBundleSelection != null) {
				// Dates are kept as the displayed strings in the format
				// GeneralUtils.getCalendarAsString produces, which the click listener below parses
				// back.
				mFromDate.setText(mBundleSelection.mFilterDataValue1);
				mToDate.setText(mBundleSelection.mFilterDataValue2);
			}
			else {
				String today = GeneralUtils.getCalendarAsString(Calendar.getInstance());
				mFromDate.setText(today);
				mToDate.setText(today);
			}
			
			// One listener serves both date fields. It uses the clicked view to know which field
			// to update, opens a DatePickerDialog on the date parsed from that field's text, and
			// writes the picked date back in the same string format.
			View.OnClickListener oc = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final TextView tv = (TextView)v;
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(GeneralUtils.getStringTimeInMilliSeconds(tv.getText().toString()));
					new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							Calendar cal = Calendar.getInstance();
							// DatePicker months are zero-based like Calendar's: picking 5 March
							// gives monthOfYear 2, which is Calendar.MARCH. The time of day stays
							// that of the moment the date is picked.
							cal.set(year, monthOfYear, dayOfMonth);
							tv.setText(GeneralUtils.getCalendarAsString(cal));
						}
					}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
				}
			};
			mFromDate.setOnClickListener(oc);
			mToDate.setOnClickListener(oc);
			
			mFromToContainer.setVisibility(View.VISIBLE);
			mFromToEditableGroup.setVisibility(View.GONE);
			mMassnahmenPrios.setVisibility(View.GONE);
			mFromToDateGroup.setVisibility(View.VISIBLE);
			mSubtypeAutoCompleteText.setVisibility(View.GONE);
			mAvailableCheckbox.setVisibility(View.GONE);
			mShowDeletedCheckbox.setEnabled(true);
			mShowFelledCheckbox.setEnabled(true);
			
		}
		else if (TextUtils.equals(selValue, mResources.getString(R.string.treelist_dialog_filter_mode_nextdate))) {
			// Handled like the date mode above, using the same from/to date fields.
			if (mBundleSelection != null) {
				mFromDate.setText(mBundleSelection.mFilterDataValue1);
				mToDate.setText(mBundleSelection.mFilterDataValue2);
			}
			else {
				String today = GeneralUtils.getCalendarAsString(Calendar.getInstance());
				mFromDate.setText(today);
				mToDate.setText(today);
			}
			
			View.OnClickListener oc = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final TextView tv = (TextView)v;
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(GeneralUtils.getStringTimeInMilliSeconds(tv.getText().toString()));
					new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							Calendar cal = Calendar.getInstance();
							cal.set(year, monthOfYear, dayOfMonth);
							tv.setText(GeneralUtils.getCalendarAsString(cal));
						}
					}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
				}
			};
			mFromDate.setOnClickListener(oc);
			mToDate.setOnClickListener(oc);
			
			mFromToContainer.setVisibility(View.VISIBLE);
			mFromToEditableGroup.setVisibility(View.GONE);
			mFromToDateGroup.setVisibility(View.VISIBLE);
			mMassnahmenPrios.setVisibility(View.GONE);
			mSubtypeAutoCompleteText.setVisibility(View.GONE);
			mAvailableCheckbox.setVisibility(View.GONE);
			mShowDeletedCheckbox.setEnabled(true);
			mShowFelledCheckbox.setEnabled(true);
		}
		else if (TextUtils.equals(selValue, mResources.getString(R.string.treelist_dialog_filter_mode_crown))) {
			mFromToContainer.setVisibility(View.GONE);
			mFromToEditableGroup.setVisibility(View.GONE);
			mFromToDateGroup.setVisibility(View.GONE);
			mMassnahmenPrios.setVisibility(View.GONE);
			mSubtypeAutoCompleteText.setVisibility(View.GONE);
			mAvailableCheckbox.setVisibility(View.VISIBLE);

			// The checkbox is forced on only after the first spinner event (see onItemSelected),
			// so a preset mOnlyColumnFilter of false survives opening the dialog in this mode.
			if (mSelectionPosition != -1) {
				mAvailableCheckbox.setChecked(true);
			}
			mShowDeletedCheckbox.setEnabled(true);
			mShowFelledCheckbox.setEnabled(true);
		}
		else if (TextUtils.equals(selValue, mResources.getString(R.string.treelist_dialog_filter_mode_tree_group))) {
			mFromToContainer.setVisibility(View.GONE);
			mFromToEditableGroup.setVisibility(View.GONE);
			mFromToDateGroup.setVisibility(View.GONE);
			mMassnahmenPrios.setVisibility(View.GONE);
			mSubtypeAutoCompleteText.setVisibility(View.GONE);
			mAvailableCheckbox.setVisibility(View.VISIBLE);
			if (mSelectionPosition != -1) {
				mAvailableCheckbox.setChecked(true);
			}
			mShowDeletedCheckbox.setEnabled(true);
			mShowFelledCheckbox.setEnabled(true);
		}
		else if (TextUtils.equals(selValue, mResources.getString(R.string.treelist_dialog_filter_mode_verortet))) {
			mFromToContainer.setVisibility(View.GONE);
			mFromToEditableGroup.setVisibility(View.GONE);
			mFromToDateGroup.setVisibility(View.GONE);
			mMassnahmenPrios.setVisibility(View.GONE);
			mSubtypeAutoCompleteText.setVisibility(View.GONE);
			mAvailableCheckbox.setVisibility(View.VISIBLE);
			if (mSelectionPosition != -1) {
				mAvailableCheckbox.setChecked(true);
			}
			mShowDeletedCheckbox.setEnabled(true);
			mShowFelledCheckbox.setEnabled(true);
		}
		// Gefällte/gelöschte Bäume: die Checkboxen für gelöscht/gefällt deaktivieren
		else if (TextUtils.equals(selValue, mResources.getString(R.string.treelist_dialog_filter_mode_felled_trees)) ||
				TextUtils.equals(selValue, mResources.getString(R.string.treelist_dialog_filter_mode_deleted_trees))
				) {
			// Both checkboxes are disabled here; the last branch of onClick uses a disabled
			// checkbox as its signal to set mOnlyColumnFilter.
			mFromToContainer.setVisibility(View.GONE);
			mFromToEditableGroup.setVisibility(View.GONE);
			mFromToDateGroup.setVisibility(View.GONE);
			mMassnahmenPrios.setVisibility(View.GONE);
			mSubtypeAutoCompleteText.setVisibility(View.GONE);
			mAvailableCheckbox.setVisibility(View.GONE);
			mShowDeletedCheckbox.setEnabled(false);
			mShowFelledCheckbox.setEnabled(false);
		}

		// Die Argument einmalig auswerten
		mBundleSelection = null;
	}

	/**
	 * Methode, die das Ergebnis holt und an die aufrufende Activity durch einen Listener übergibt
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		 // Only OK is handled here; the negative button also reaches this method, and the
		 // AlertDialog then closes itself.
		 if (which == DialogInterface.BUTTON_POSITIVE) {
			 TreeFilterDialogSelection selection = new TreeFilterDialogSelection();
			 // Sort order, flags and spinner indices are filled unconditionally; the filter values
			 // below depend on which control is visible.
			 selection.mSortAsc = (mSortOrderRadioGroup.getCheckedRadioButtonId() == R.id.fragment_tree_filter_dialog_sort_order_asc); 
			 selection.mShowDeleted = mShowDeletedCheckbox.isChecked();
			 selection.mShowFelled = mShowFelledCheckbox.isChecked();
			 selection.mSortTypeIndex = mSortTypeSpinner.getSelectedItemPosition();
			 selection.mFilterTypeIndex = mFilteringSpinner.getSelectedItemPosition();
			 selection.mMassnahmenPrio = mMassnahmenPrios.getSelectedItemPosition();
			 // The branches test each control's own visibility flag in this order, and the first
			 // visible one decides which filter values are written. mOnlyColumnFilter keeps the
			 // value the new selection object starts with unless one of the last two branches sets
			 // it.
			 if (mMassnahmenPrios.getVisibility() == View.VISIBLE) {
				 MeasureDao.MeasureData md = (MeasureDao.MeasureData)mMassnahmenPrios.getSelectedItem();
				 // For example, a MeasureData with code X and title Y yields "(X) Y".
				 selection.mFilterVisualValue1 = String.format("(%s) %s", md.mCode, md.mTitle);
			 }
			else if (mSubtypeAutoCompleteText.getVisibility() == View.VISIBLE) {
				IdListInterface i = (IdListInterface)mSubtypeAutoCompleteText.getAdapter();
				// A measure-type filter needs exactly one resolved id. With zero or several, an
				// error is shown, focus moves off the autocomplete, the keyboard is hidden, and
				// the method returns without notifying the listener or dismissing. Other
				// autocomplete modes accept any number of ids.
				if (i.getItemIds().size() != 1) {
					// The mode label is looked up from its index in the filter-mode array and
					// compared, ignoring case, with the measure-type label.
					String filterModes = TreeFilterDialogSelection.itemIndexToStringValue(getContext(), R.array.treelist_dialog_filter_modes, selection.mFilterTypeIndex);
					if (getContext().getResources().getString(R.string.treelist_dialog_filter_mode_measure_type).equalsIgnoreCase(filterModes)) {
						GUISupport.notifyError(getContext(), getContext().getString(R.string.tree_list_filter_choose_measure));
						mFromEditText.requestFocus();
						mSubtypeAutoCompleteText.clearFocus();
						mFromEditText.requestFocus();
						InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mSubtypeAutoCompleteText.getWindowToken(), 0);
						return;
					}
				}
				// The ids are joined with commas: two ids a and b give "a,b".
				selection.mFilterDataValue1 = NLSearchSupport.joinGuids(",", i.getItemIds());
				selection.mFilterVisualValue1 = mSubtypeAutoCompleteText.getText().toString();
			}
			else if (mFromToEditableGroup.getVisibility() == View.VISIBLE) {
				// The text is taken as typed, without parsing, and the same string becomes both
				// the visual and the data value.
				selection.mFilterVisualValue1 = mFromEditText.getText().toString();
				selection.mFilterDataValue1 = selection.mFilterVisualValue1;
				selection.mFilterVisualValue2 = mToEditText.getText().toString();
				selection.mFilterDataValue2 = selection.mFilterVisualValue2;
			 }
			else if (mFromToDateGroup.getVisibility() == View.VISIBLE) {
				// Date strings are passed on in the display format written by the date picker
				// listener.
				selection.mFilterVisualValue1 = mFromDate.getText().toString();
				selection.mFilterDataValue1 = selection.mFilterVisualValue1;
				selection.mFilterVisualValue2 = mToDate.getText().toString();
				selection.mFilterDataValue2 = selection.mFilterVisualValue2;
			 }
			else if (mAvailableCheckbox.getVisibility() == View.VISIBLE) {
				// In the crown, tree group and verortet modes the checkbox state is passed
				// through.
				selection.mOnlyColumnFilter = mAvailableCheckbox.isChecked();
			}
			else if (!mShowDeletedCheckbox.isEnabled() || !mShowFelledCheckbox.isEnabled()) {
				// In the felled and deleted modes both checkboxes are disabled, and this branch
				// marks the selection with mOnlyColumnFilter set to true.
				selection.mOnlyColumnFilter = true;
			}

			// The listener is notified before dismiss(), while the fragment is still attached.
			mListener.onTreeFilterDialogFinished(selection);
			dismiss();
		 }
	}
}
