/*
 * Presents a filter and sort dialog for the task measure list and hands the user's choice back to
 * the hosting activity as a FilterDialogSelection. onCreateDialog builds the view and presets it
 * either to defaults or to a selection passed in the fragment arguments. The filtering spinner's
 * selection callback then shows one of three value inputs (measure autocomplete, priority spinner
 * or from/to date range), restoring earlier values into it once. Date fields open a
 * DatePickerDialogFragment whose result returns through onDialogDateSet into mFromTime and
 * mToTime. On OK, onClick reads whichever input is visible, checks it, passes the result to the
 * listener stored in onAttach, and dismisses.
 */
package de.selvolin.android.baumkontrolle.ui.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.measure.MeasureDataAdapter;
import de.selvolin.android.baumkontrolle.dao.measure.MeasureDao;
import de.selvolin.android.baumkontrolle.ui.helper.IdListInterface;
import de.selvolin.android.baumkontrolle.ui.tree.TreeFilterDialogSelection;
import de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment;
import de.selvolin.android.ui.GUISupport;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class provides the filter dialog for the task measure list view
 *
 *
 */

public class TaskMeasureListFilterDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener,
        DialogInterface.OnClickListener, DatePickerDialogFragment.DatePickerDialogListener
{
    /**
     * Interface to broadcast the user's selected filter values
     */
    public interface TaskMeasureFilterDialogListener
    {
        /**
         * This method will be called when the user taps OK in the filter dialog.
         * @param selection List of user selection values
         */
        public void onTreeFilterDialogFinished(FilterDialogSelection selection);
    }

    /**
     * Stays null until the user picks a "from" date or one is restored from a date-range
     * selection; startDatePicker then presets today, and onClick writes an empty filter value.
     */
    Calendar mFromTime = null;
    Calendar mToTime = null;
    /**
     * Used to compare the filtering spinner's selected text against string resources, so the
     * chosen filter mode is recognised by its displayed label rather than by position.
     */
    private Resources mResources;
    /**
     * Set in onAttach from the host activity and called from onClick; onClick must not run before
     * attachment.
     */
    private TaskMeasureFilterDialogListener mListener;

    private Spinner mFilteringSpinner;
    private Spinner mSortTypeSpinner;
    private AutoCompleteTextView mSubtypeAutoCompleteText;
    private Spinner mMassnahmenPrios;
    private TextView mFromEditText;
    private TextView mToEditText;
    /**
     * Holds both date fields; it is visible only in the date-range mode, and onClick uses that
     * visibility to decide which values to read.
     */
    private View mFromToContainer;

    private RadioGroup mSortOrderRadioGroup;
    /**
     * Bundle key under which a caller passes a FilterDialogSelection to preset the dialog with an
     * earlier choice.
     */
    public static final String ARGUMENT_BUNDLE_SELECTION_OBJECT = "de.selvolin.android.baumkontrolle.ui.task.TaskTreeListFilterDialogFragment.selection";

    /**
     * Earlier selection taken from the arguments; updateTreelistSubtypeFilter reads it to restore
     * values and then clears it, so later spinner changes start empty.
     */
    FilterDialogSelection mBundleSelection;

    /**
     * Constructor
     */
    public TaskMeasureListFilterDialogFragment()
    {

    }
    public final static String TASK_FILTER_TAG_NAME = "TASK_FILTER_TAG_NAME";

    /**
     * creates the dialog.
     *
     * @param savedInstanceState bundle with activity state data
     * @return Dialog object
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction.

        mBundleSelection = null;
        // Resources must be read here, since updateTreelistSubtypeFilter relies on mResources once
        // the spinners report a selection.
        mResources = this.getContext().getResources();
        PreferenceManager.getDefaultSharedPreferences(getContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.treelist_filter_dialog_title).
                setPositiveButton(R.string.common_dialog_ok, this).
                setNegativeButton(R.string.common_dialog_cancel, this);

        // Get the layout inflater.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the AlertDialog builder takes the view and supplies the
        // window.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_task_measurelist_filter_dialog_view, null);

        builder.setView(rootView);

        mFilteringSpinner = (Spinner) rootView.findViewById(R.id.fragment_task_filter_dialog_filtering_spinner);
        mFilteringSpinner.setOnItemSelectedListener(this);
        mSortTypeSpinner = (Spinner) rootView.findViewById(R.id.fragment_task_filter_dialog_sort_type_spinner);
        mSortTypeSpinner.setOnItemSelectedListener(this);
        mMassnahmenPrios = (Spinner) rootView.findViewById(R.id.fragment_tree_filter_dialog_subfiltering_massnahmenprio_spinner);
        mSubtypeAutoCompleteText = (AutoCompleteTextView) rootView.findViewById(R.id.fragment_task_filter_dialog_subtype_spinner);

        mFromToContainer = rootView.findViewById(R.id.fragment_task_filter_dialog_from_to_container);
        mSortOrderRadioGroup = (RadioGroup) rootView.findViewById(R.id.fragment_task_filter_dialog_radio_sort_order);

        mFromEditText = (TextView) rootView.findViewById(R.id.fragment_task_filter_dialog_value_from_date);
        mFromEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startDatePicker(v);
            }
        });
        mToEditText = (TextView) rootView.findViewById(R.id.fragment_task_filter_dialog_value_to_date);
        mToEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startDatePicker(v);
            }
        });

        // check for bundle object
        Bundle argumentBundle = this.getArguments();
        // Any argument is optional; without the key the dialog falls back to defaults below.
        if (null != argumentBundle && !argumentBundle.isEmpty())
        {
            if (argumentBundle.containsKey(ARGUMENT_BUNDLE_SELECTION_OBJECT))
            {
                mBundleSelection = (FilterDialogSelection) argumentBundle.get(ARGUMENT_BUNDLE_SELECTION_OBJECT);
            }
        }

        // Defaults are ascending order, empty text and the first entry of every spinner.
        if (null == mBundleSelection)
        {
            mSubtypeAutoCompleteText.setText("");
            mSortOrderRadioGroup.check(R.id.fragment_task_filter_dialog_sort_order_asc);
            mFilteringSpinner.setSelection(0);
            mSortTypeSpinner.setSelection(0);
            mMassnahmenPrios.setSelection(0);
        }
        else
        {
            // The visual text of the earlier filter is shown again; spinner indices are restored
            // by position, so they assume the same array order as when the selection was saved.
            mSubtypeAutoCompleteText.setText(mBundleSelection.mFilterVisualValue1);
            if (mBundleSelection.mSortAsc)
            {
                mSortOrderRadioGroup.check(R.id.fragment_task_filter_dialog_sort_order_asc);
            }
            else
            {
                mSortOrderRadioGroup.check(R.id.fragment_task_filter_dialog_sort_order_desc);
            }
            mSortTypeSpinner.setSelection(mBundleSelection.mSortTypeIndex);
            // Setting the filtering position leads to onItemSelected, which shows the matching
            // value input and restores its values from mBundleSelection.
            mFilteringSpinner.setSelection(mBundleSelection.mFilterTypeIndex);
            mMassnahmenPrios.setSelection(mBundleSelection.mMassnahmenPrio);
        }

        return (builder.create());
    }

    @Override
    public void onStart()
    {
        super.onStart();


        // Done in onStart because the dialog's buttons exist only once it is shown.
        AlertDialog dlg = (AlertDialog) getDialog();
        if (null != dlg)
        {
            // Replacing the positive button's click listener stops AlertDialog from closing
            // automatically, so onClick can return early on invalid input and keep the dialog
            // open.
            Button positiveButton = dlg.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // -1 is DialogInterface.BUTTON_POSITIVE, the only value onClick acts on.
                    TaskMeasureListFilterDialogFragment.this.onClick(null, -1);
                }
            });
        }
    }

    /**
     * starts a date picker dialog. This command will be called if the user taps
     * on the "from" or "to" text field.
     *
     * @param v the clicked (or touched) view. Only from and to field should be touchable.
     */
    private void startDatePicker(View v)
    {
        Bundle b = new Bundle();
        DatePickerDialogFragment newFragment = new DatePickerDialogFragment();
        newFragment.setListener(this);
        // The clicked view's id travels with the picker so onDialogDateSet can tell which field
        // the date belongs to.
        newFragment.mCallingResId = v.getId();

        Calendar presetValue = null;
        // The picker opens on the stored date of the matching field, or on today when none has
        // been set yet.
        if (v == mFromEditText)
        {
            if (null == mFromTime)
            {
                presetValue = new GregorianCalendar();
            }
            else
            {
                presetValue = mFromTime;
            }
        }
        else if (v == mToEditText)
        {
            if (null == mToTime)
            {
                presetValue = new GregorianCalendar();
            }
            else
            {
                presetValue = mToTime;
            }
        }
        else
        {
            // Any view other than the two date fields opens no picker.
            return;
        }

        // Calendar.MONTH is zero-based, matching what onDialogDateSet passes back to the
        // GregorianCalendar constructor.
        b.putInt("de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment.year", presetValue.get(Calendar.YEAR));
        b.putInt("de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment.month", presetValue.get(Calendar.MONTH));
        b.putInt("de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment.day", presetValue.get(Calendar.DATE));
        newFragment.setArguments(b);
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * stores the calling activity as listener for the filter result.
     *
     * @param activity the calling activity object.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement TaskMeasureFilterDialogListener; otherwise
            // attachment fails with a ClassCastException naming the activity.
            mListener = (TaskMeasureFilterDialogListener) activity;
        }
        catch (ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity + " must implement TaskFilterDialogListener");
        }
    }

    /**
     * called in order to load the items for the sub filtering spinner adapter.
     *
     * @param parent adapter view object. computed and filled automatically
     * @param view adapter view object. computed and filled automatically
     * @param position computed and filled automatically
     * @param id computed and filled automatically
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // The sort type spinner shares this listener but needs no view changes, so only the
        // filtering spinner is handled.
        if (parent == mFilteringSpinner)
        {
            updateTreelistSubtypeFilter();
        }
    }

    /**
     * callback; no action here; needed for interface declaration only.
     *
     * @param parent computed and filled automatically
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    /**
     * main action for selected tree list filter items.
     */
    private void updateTreelistSubtypeFilter()
    {
        // Branches are chosen by the selected label: the "nothing" entry hides all inputs, measure
        // type shows the autocomplete, max priority shows the priority spinner, and every other
        // entry shows the date range.
        String subfilteringValue = mFilteringSpinner.getSelectedItem().toString();

        // "select ..." action item
        if (TextUtils.equals(mFilteringSpinner.getSelectedItem().toString(),
                mResources.getString(R.string.task_dialog_filter_mode_nothing)))
        {
            mSubtypeAutoCompleteText.setVisibility(View.GONE);
            mMassnahmenPrios.setVisibility(View.GONE);
            mFromToContainer.setVisibility(View.GONE);
        }
        else if (TextUtils.equals(subfilteringValue,
                mResources.getString(R.string.treelist_dialog_filter_mode_measure_type)))
        {
            // The adapter is tied to the autocomplete field and supplies the item ids onClick
            // later checks and joins.
            MeasureDataAdapter treetype = new MeasureDataAdapter(getContext(),
                    R.layout.measure_type_list_item, null,
                    MeasureDao.getFullGroupList(getContext(), null),
                    mSubtypeAutoCompleteText);

            // apply earlier selections?
            if (null != mBundleSelection)
            {
                // Restores the earlier measure by its visual text; without an earlier selection
                // the adapter starts with an empty choice.
                treetype.setSelection(null, mBundleSelection.mFilterVisualValue1);
            }
            else
            {
                treetype.setSelection(null, "");
            }
            mSubtypeAutoCompleteText.setAdapter(treetype);
            mFromToContainer.setVisibility(View.GONE);
            mSubtypeAutoCompleteText.setVisibility(View.VISIBLE);
            mMassnahmenPrios.setVisibility(View.GONE);
        }
        else if (TextUtils.equals(subfilteringValue,
                mResources.getString(R.string.treelist_dialog_filter_mode_measure_maxprio)))
        {
            // The priority list is wrapped in the same adapter type; the spinner items are
            // MeasureDao.MeasureData objects, which onClick casts back to read code and title.
            MeasureDataAdapter adapter = new MeasureDataAdapter(getContext(),
                    R.layout.measure_type_list_item, null,
                    MeasureDao.getMeasurePriorityList(getContext()),
                    mSubtypeAutoCompleteText);

            mMassnahmenPrios.setAdapter(adapter);

            // apply earlier selections?
            if (null != mBundleSelection)
            {
                mMassnahmenPrios.setSelection(mBundleSelection.mMassnahmenPrio);
            }
            else
            {
                mMassnahmenPrios.setSelection(0);
            }

            // The autocomplete receives this adapter too but stays hidden in this mode, so onClick
            // never reads it here.
            mSubtypeAutoCompleteText.setAdapter(adapter);
            mFromToContainer.setVisibility(View.GONE);
            mSubtypeAutoCompleteText.setVisibility(View.GONE);
            mMassnahmenPrios.setVisibility(View.VISIBLE);
        }
        else
        {
            mMassnahmenPrios.setVisibility(View.GONE);
            mSubtypeAutoCompleteText.setVisibility(View.GONE);
            // Date-range mode expects earlier values as epoch milliseconds in text form, as
            // written by onClick; an empty value leaves that field unset.
            mFromToContainer.setVisibility(View.VISIBLE);
            if (null != mBundleSelection)
            {
                if (!TextUtils.isEmpty(mBundleSelection.mFilterValue1))
                {
                    mFromTime = new GregorianCalendar();
                    // Long.parseLong throws a NumberFormatException for text that is not a plain
                    // number, so only values produced by onClick belong here.
                    mFromTime.setTimeInMillis(Long.parseLong(mBundleSelection.mFilterValue1));

                    mFromEditText.setText(DateFormat.getDateInstance().format(mFromTime.getTime()));
                }
                if (!TextUtils.isEmpty(mBundleSelection.mFilterValue2))
                {
                    mToTime = new GregorianCalendar();
                    mToTime.setTimeInMillis(Long.parseLong(mBundleSelection.mFilterValue2));

                    mToEditText.setText(DateFormat.getDateInstance().format(mToTime.getTime()));
                }
            }
        }

        // tmp. set to null to avoid further visual changes
        mBundleSelection = null;
    }

    /**
     * Click event listener of the dialog's button.
     *
     * @param dialog parent dialog object
     * @param which id of the clicked dialog's button.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the positive button builds a result; the negative button falls through and the
        // dialog closes without notifying the listener.
        if (which == -1)
        {
            FilterDialogSelection selection = new FilterDialogSelection();

            // The sort settings and all three spinner positions are stored in every mode, so the
            // dialog can be restored exactly on its next opening.
            selection.mSortAsc = mSortOrderRadioGroup.getCheckedRadioButtonId() == R.id.fragment_task_filter_dialog_sort_order_asc;

            selection.mSortTypeIndex = mSortTypeSpinner.getSelectedItemPosition();
            selection.mFilterTypeIndex = mFilteringSpinner.getSelectedItemPosition();
            selection.mMassnahmenPrio = mMassnahmenPrios.getSelectedItemPosition();
            if (mMassnahmenPrios.getVisibility() == View.VISIBLE)
            {
                MeasureDao.MeasureData selectedData = (MeasureDao.MeasureData) mMassnahmenPrios.getSelectedItem();
                // For a priority with code "A" and title "B" the visual value becomes "(A) B".
                selection.mFilterVisualValue1 = String.format("(%s) %s", selectedData.mCode, selectedData.mTitle);
            }
            else if (mSubtypeAutoCompleteText.getVisibility() == View.VISIBLE)
            {
                IdListInterface adapter = (IdListInterface) mSubtypeAutoCompleteText.getAdapter();
                // In measure-type mode the typed text must resolve to exactly one measure; zero or
                // several matching ids show an error and return without dismissing.
                if (adapter.getItemIds().size() != 1 && getContext().getResources().getString(R.string.treelist_dialog_filter_mode_measure_type)
                        .equalsIgnoreCase(TreeFilterDialogSelection.itemIndexToStringValue(getContext(), R.array.task_measurelist_dialog_filter_modes, selection.mFilterTypeIndex)))
                {
                    GUISupport.notifyError(getContext(), getContext().getString(R.string.task_measure_list_please_choose_measure));
                    // Focus moves to the from field and the keyboard is hidden so the error is not
                    // covered by the soft input.
                    mFromEditText.requestFocus();
                    mSubtypeAutoCompleteText.clearFocus();
                    mFromEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSubtypeAutoCompleteText.getWindowToken(), 0);
                    return;
                }

                // Ids are stored comma separated, for example ids 4 and 7 become "4,7".
                selection.mFilterValue1 = TextUtils.join(",", adapter.getItemIds());

                selection.mFilterVisualValue1 = mSubtypeAutoCompleteText.getText().toString();
            }
            else if (mFromToContainer.getVisibility() == View.VISIBLE)
            {
                if (null != mFromTime)
                {
                    // Each bound is stored as epoch milliseconds in text, or as an empty string
                    // when the user left that date unset.
                    selection.mFilterValue1 = "" + mFromTime.getTime().getTime();
                }
                else
                {
                    selection.mFilterValue1 = "";

                }
                if (null != mToTime)
                {
                    selection.mFilterValue2 = "" + mToTime.getTime().getTime();
                }
                else
                {
                    selection.mFilterValue2 = "";
                }
                selection.mFilterVisualValue1 = mFromEditText.getText().toString();
                selection.mFilterVisualValue2 = mToEditText.getText().toString();
            }

            // The listener gets the selection before the dialog is closed explicitly, since the
            // replaced button listener no longer dismisses on its own.
            mListener.onTreeFilterDialogFinished(selection);
            dismiss();
        }
    }

    /**
     * When the user selects a date, the time part of the calendar
     * will be set to day start or day end.
     *
     * @param picker see parent
     * @param year see parent
     * @param monthOfYear see parent
     * @param dayOfMonth see parent
     */
    @Override
    public void onDialogDateSet(DatePickerDialogFragment picker, int year, int monthOfYear, int dayOfMonth, String[] ids)
    {
        if (picker.mCallingResId == mFromEditText.getId())
        {
            // A "from" date starts at 00:00:00, so the range includes the whole first day.
            mFromTime = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0, 0);
            mFromEditText.setText(DateFormat.getDateInstance().format(mFromTime.getTime()));
        }
        else
        {
            // Any picker not started from the "from" field is taken as "to"; it ends at 23:59:59,
            // so choosing the same day for both bounds covers that entire day.
            mToTime = new GregorianCalendar(year, monthOfYear, dayOfMonth, 23, 59, 59);
            mToEditText.setText(DateFormat.getDateInstance().format(mToTime.getTime()));
        }
    }
}
