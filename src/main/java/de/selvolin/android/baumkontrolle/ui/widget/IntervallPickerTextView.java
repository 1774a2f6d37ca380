/*
 * A text field that opens a number picker dialog when clicked and writes the chosen interval back
 * as its text. showNumberPicker pairs two resource string arrays into PickerItems: each parsed
 * value becomes a key and each title its label. It passes these to the dialog with titles, a
 * position range and, if the text parses, the current key. The field registers itself as the
 * dialog's listener, so the result comes back through onNumberPickerDialogFinished. Because
 * mClearOnZero is set, a key of 0 shows as an empty edit field, is reported as a clear and empties
 * this field.
 */
package de.selvolin.android.baumkontrolle.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.fragment.app.FragmentActivity;

import de.selvolin.android.baumkontrolle.R;

import java.util.ArrayList;

/**
 * Creates a custom TextView to take a numeric value by display of a number picker
 * 
 * Create like:
	<de.selvolin.android.baumkontrolle.ui.widget.IntervallPickerTextView
	        android:id="@+id/intervallpicker"
	        android:layout_width="65 dp"
	        android:layout_height="wrap_content"       
	        android:inputType="number"
	        android:maxLength="5"
	        android:imeOptions="actionNext" />
	
	Initialize like:

		IntervallPickerTextView textview = (IntervallPickerTextView) v.findViewById(R.id.intervallpicker);
	
	  Get result like:

 		int intervall = -1;
  		if(!TextUtils.isEmpty(textview.getText()))	{
  			value = Integer.parseInt(textview.getText().toString());
 		}
 */
public class IntervallPickerTextView extends AppCompatAutoCompleteTextView 
	implements NumberPickerDialogFragment.NumberPickerDialogListener {
	/**
	 * Tag under which the dialog fragment is added to the activity's fragment manager.
	 */
	private static final String PICKER_REQUEST = "PICKER_REQUEST";
	
	public IntervallPickerTextView(Context context) {
		super(context);
		intInit();
	}
	
	public IntervallPickerTextView(Context context, AttributeSet attrs)	{
		super(context, attrs);
		intInit();
	}
	
	public IntervallPickerTextView(Context context, AttributeSet attrs,	int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		intInit();
	}
	
	/**
	 * Init class
	 */
	private void intInit() {
        // set on click listener
       setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	showNumberPicker();    		
            }
        });
    }
	
	/**
	 * Shows the Number picker as dialog
	 */
	private void showNumberPicker() {
        // The values array is read at each title index, so it needs at least as many entries as
        // the titles array, and every entry must parse as an int.
        String[] intervallTitles = getResources().getStringArray(R.array.project_dialog_control_intervall_titles);
		String[] intervallValues = getResources().getStringArray(R.array.project_dialog_control_intervall_values);
		ArrayList<PickerItem> al = new ArrayList<PickerItem>();
		for(int i = 0; i < intervallTitles.length; i++)	{
			al.add(new PickerItem(Integer.parseInt(intervallValues[i]), intervallTitles[i]));
		}
		
		Bundle bundle = new Bundle ();
		NumberPickerDialogFragment dateDialog = new NumberPickerDialogFragment();
		// Set on the instance before show, since the dialog reads it in onCreateDialog.
		dateDialog.mClearOnZero = true;
		// With a listener set here, onAttach does not cast the host activity, so the activity need
		// not implement the listener.
		dateDialog.setListener(this);
		bundle.putString(NumberPickerDialogFragment.ARGUMENT_BUNDLE_TITLE_STRING, 
				getResources().getString(R.string.project_generic_datalist_activity_numberpicker_title));
		bundle.putString(NumberPickerDialogFragment.ARGUMENT_BUNDLE_TITLE2_STRING, 
				getResources().getString(R.string.project_generic_datalist_activity_numberpicker_title2));
		bundle.putParcelableArrayList(NumberPickerDialogFragment.ARGUMENT_BUNDLE_PICKER_LIST_ARRAY, 
				al);
		bundle.putInt(NumberPickerDialogFragment.ARGUMENT_BUNDLE_MIN_INT, 0);
		// The picker selects list positions, not interval values, so the range is 0 to the last
		// index; four entries give 0..3.
		bundle.putInt(NumberPickerDialogFragment.ARGUMENT_BUNDLE_MAX_INT, intervallValues.length - 1);
		try {
			// The text holds a key, which the dialog matches against the PickerItem keys to find
			// the position. Empty or non-numeric text throws here, no current value is put, and
			// the dialog falls back to current value 0.
			int curval = Integer.parseInt(this.getText().toString());
			bundle.putInt(NumberPickerDialogFragment.ARGUMENT_BUNDLE_FEATURE_CURRENT_VALUE, curval);
		} catch(Exception e)	{
			//do nothing
		}
		
		dateDialog.setArguments(bundle);
		
		// The view's context must be a FragmentActivity, or this cast throws ClassCastException.
		dateDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), PICKER_REQUEST);
    }

	@Override
	public void onNumberPickerDialogFinished(int value, String[] idArray, boolean clear) {
		// clear is true when the dialog's edit field was empty on OK, which includes a picked key
		// of 0.
		if(clear)
		{
			setText("");
		} else {
			setText(value + "");
		}		
	}
}
