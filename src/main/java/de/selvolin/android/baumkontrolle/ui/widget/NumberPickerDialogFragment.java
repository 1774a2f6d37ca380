/*
 * Builds an AlertDialog holding a NumberPicker wheel and an EditText, set up from the argument
 * bundle keys, and reports the edit field's number to a NumberPickerDialogListener on OK. With a
 * PickerItem list, the wheel selects list positions and shows each item's text, while the edit
 * field shows the item's key. Without a list, the wheel position is the value itself.
 * onValueChange keeps the edit field in step with the wheel, and onClick parses the edit field.
 * Callers set the listener and mClearOnZero before show; otherwise onAttach takes the host
 * activity as listener.
 */
package de.selvolin.android.baumkontrolle.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.selvolin.android.baumkontrolle.R;

import java.util.ArrayList;

/**
 * Shows a number picker dialog with title and a entry text field
 * 
 *  You should use not a fragment to instantiate this!
 *  
 */
public class NumberPickerDialogFragment extends DialogFragment implements 
	DialogInterface.OnClickListener, NumberPicker.OnValueChangeListener {
	
	private static final String LOG_TAG = NumberPickerDialogFragment.class.getSimpleName();
	
	/**
	 * Arguments for setting up the Dialog fragment bundle
	 */
	public static final String ARGUMENT_BUNDLE_TITLE_STRING = "de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.title";
	public static final String ARGUMENT_BUNDLE_TITLE2_STRING = "de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.title2";
	public static final String ARGUMENT_BUNDLE_PICKER_LIST_ARRAY = "de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.pickerlistarray";
	public static final String ARGUMENT_BUNDLE_MIN_INT = "de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.min";
	public static final String ARGUMENT_BUNDLE_MAX_INT = "de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.max";
	/**
	 * With a picker list this value is matched against item keys; without one it is used directly
	 * as the wheel position.
	 */
	public static final String ARGUMENT_BUNDLE_FEATURE_CURRENT_VALUE = "de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.feature_current_value";
	public static final String ARGUMENT_BUNDLE_FEATURE_DESCRIPTION = "de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.feature_description";
	/**
	 * Passed back unchanged to the listener as idArray.
	 */
	public static final String ARGUMENT_BUNDLE_FEATURE_ID_ARRAY = "de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.feature_id_array";
	
	/**
	 * Set by setListener or, failing that, by onAttach; onClick calls it on OK.
	 */
	private NumberPickerDialogListener mListener;
	/**
	 * Read by onClick; its text, not the wheel position, is the reported result.
	 */
	private EditText mEditText;
	
	/**
	 * value is the parsed edit text, or 0 with clear true when the edit field was empty.
	 */
	public interface NumberPickerDialogListener {
		public void onNumberPickerDialogFinished(int value, String[] idArray, boolean clear);
	 }
	
	/**
	 * Read from the arguments in onCreateDialog and used again in onValueChange to map positions
	 * to keys.
	 */
	private ArrayList<PickerItem> mArrayList;	
	String[] mFeatureIDArray;
	
	/**
	 * If you set this to true it a value of 0 will result in empty field instead of 0
	 */
	public boolean mClearOnZero = false;
	
	/**
	 * Runs before onCreateDialog. A listener from setListener is kept; otherwise the activity must
	 * implement the interface or a ClassCastException with an explanatory message is thrown.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Verify that the host activity implements the callback interface
        try {
            // Use the activity as listener unless one was set before
        	if(mListener == null)
        	{
        		mListener = (NumberPickerDialogListener) activity;
        	}
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NumberPickerDialogListener");
        }
	}
	
	public void setListener(NumberPickerDialogListener listener)	{
		this.mListener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = null;
		String title2 = null;
		String description = null;
		// -1 marks min and max as not given, so -1 itself cannot be requested as a bound.
		int min = -1;
		int max = -1;
		int mCurrentValue =  0;
		
		Bundle arguments = this.getArguments();
		//set data if available
		if (arguments != null && !arguments.isEmpty()) {
			if (arguments.containsKey(ARGUMENT_BUNDLE_TITLE_STRING)) {
				title = arguments.getString(ARGUMENT_BUNDLE_TITLE_STRING);
			}
			if (arguments.containsKey(ARGUMENT_BUNDLE_TITLE2_STRING)) {
				title2 = arguments.getString(ARGUMENT_BUNDLE_TITLE2_STRING);
			}
			if (arguments.containsKey(ARGUMENT_BUNDLE_PICKER_LIST_ARRAY)) {
				mArrayList = arguments.getParcelableArrayList(ARGUMENT_BUNDLE_PICKER_LIST_ARRAY);
			}
			if (arguments.containsKey(ARGUMENT_BUNDLE_FEATURE_ID_ARRAY)) {
				mFeatureIDArray = arguments.getStringArray(ARGUMENT_BUNDLE_FEATURE_ID_ARRAY);
			}
			if (arguments.containsKey(ARGUMENT_BUNDLE_FEATURE_CURRENT_VALUE)) {
				mCurrentValue = arguments.getInt(ARGUMENT_BUNDLE_FEATURE_CURRENT_VALUE);
			}
			if (arguments.containsKey(ARGUMENT_BUNDLE_MIN_INT)) {
				min = arguments.getInt(ARGUMENT_BUNDLE_MIN_INT);
			}
			if (arguments.containsKey(ARGUMENT_BUNDLE_MAX_INT)) {
				max = arguments.getInt(ARGUMENT_BUNDLE_MAX_INT);
			}
			if (arguments.containsKey(ARGUMENT_BUNDLE_FEATURE_DESCRIPTION)) {
				description = arguments.getString(ARGUMENT_BUNDLE_FEATURE_DESCRIPTION);
			}
		}
		
		//create the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_number_picker_dialog_view, null);
		
		mEditText = (EditText) view.findViewById(R.id.fragment_number_picker_dialog_edit_text);
		NumberPicker mPicker = (NumberPicker) view.findViewById(R.id.fragment_number_picker_dialog_picker);
		
		mPicker.setOnValueChangedListener(this);
		
		if(min != -1)
		{
			mPicker.setMinValue(min);
		} else {
			mPicker.setMinValue(0);
		}
		
		if(max != -1)
		{
			mPicker.setMaxValue(max);
		} else {
			// Without a max the upper bound is the last list index, e.g. five items give 0..4.
			mPicker.setMaxValue(mArrayList.size() - 1);
		}
		
		mPicker.setWrapSelectorWheel(false);
		
		// Check whether we do have some values in the arraylist parcelable to use
		if(mArrayList != null)
		{
			// NumberPicker needs at least max - min + 1 displayed strings, so the list size must
			// cover the given range.
			String[] displayedValues = new String[mArrayList.size()];
			
			//push string to arrays
			int hc = 0;
			for (PickerItem item: mArrayList)
			{
				displayedValues[hc++] = item.mValue; 
			}
			mPicker.setDisplayedValues(displayedValues);
			
			/*
			 * display current value by finding the picked item position
			 */
			int currentpos = -1;
			// Linear search for the current key; on duplicate keys the last match wins, and no
			// match leaves the wheel at position 0. Keys 0, 3, 6, 12 with current value 6 select
			// position 2.
			for(int i = 0; i < mArrayList.size(); i++)
			{
				if(mArrayList.get(i).mKey == mCurrentValue) currentpos = i;
			}
			if(currentpos == -1)
			{
				mPicker.setValue(0);
			} else {
				mPicker.setValue(currentpos);
			}
		} else {
			// We do not so lets use the values that are set in min and max
			mPicker.setValue(mCurrentValue);
		}
		
		// Display the value of the numberpicker in the edittext
		mEditText.setText("");
		// The edit field shows the key, not the wheel position; 0 with mClearOnZero stays empty,
		// so OK then reports a clear.
		if(mCurrentValue == 0 && mClearOnZero)
		{
			mEditText.setText("");
		} else {
			updateEditMaxLength(mCurrentValue);
			mEditText.setText(Integer.toString(mCurrentValue));
		}
		
		//build the rest
		builder.setView(view);
		
		if(!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		
		// title2 is set even when null, which leaves the text view empty.
		TextView tv = (TextView) view.findViewById(R.id.fragment_number_picker_dialog_titleedit);
		if (tv != null) {
			tv.setText(title2);
		}
		
		tv = (TextView) view.findViewById(R.id.fragment_number_picker_dialog_description);
		if (tv != null) {
			if( TextUtils.isEmpty(description) ) {
				// An empty description hides its view instead of leaving a blank line.
				tv.setVisibility(ViewGroup.GONE);
			} else {
				tv.setText(description);
			}
		}
		
		// Both buttons share this click listener; onClick reacts only to the positive button, so
		// cancel sends no callback.
		builder.setPositiveButton(getContext().getResources().getString(R.string.common_dialog_ok), this);
		builder.setNeutralButton(getContext().getResources().getString(R.string.common_dialog_cancel), this);
		
		return builder.create();
	}
	
	/**
	 * Update the max length for the edit field
	 */
	private void updateEditMaxLength(int value)
	{
		// Only values longer than nine characters change the limit; 1234567890 gives a filter of
		// length 10. The new filter array replaces all existing filters, including one from
		// android:maxLength.
		String valueText = value + "";
		
		if( valueText.length() <= 9 )
		{
			return;
		}
		
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(valueText.length()); 
		mEditText.setFilters(FilterArray);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// An empty edit field reports 0 with clear true; otherwise the text is parsed with
		// Integer.parseInt.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if(!TextUtils.isEmpty(mEditText.getText())) {
				mListener.onNumberPickerDialogFinished(Integer.parseInt(mEditText.getText().toString()), mFeatureIDArray, false);
			} else {
				mListener.onNumberPickerDialogFinished(0, mFeatureIDArray, true);
			}
		}
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		if(mArrayList != null)
		{
			// newVal is a list position; keys 0, 3, 6, 12 and newVal 2 put 6 into the edit field.
			int val = mArrayList.get(newVal).mKey;
			if(val == 0 && mClearOnZero)
			{
				mEditText.setText("");
			} else {
				updateEditMaxLength(newVal);
				mEditText.setText(Integer.toString(val));
			}
		} else {
			// Without a list the wheel position is the value, so it is written as is unless it is
			// 0 with mClearOnZero.
			if(newVal == 0 && mClearOnZero)
			{
				mEditText.setText("");
			} else {
				updateEditMaxLength(newVal);
				mEditText.setText(Integer.toString(newVal));
			}
		}
	}
}
