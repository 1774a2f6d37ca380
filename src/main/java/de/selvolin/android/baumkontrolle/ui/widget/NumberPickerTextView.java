package de.selvolin.android.baumkontrolle.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import de.selvolin.android.baumkontrolle.R;

/**
 * Creates a custom TextView to take a numeric value by display of a number picker
 * 
 * Create like:
	<de.selvolin.android.baumkontrolle.ui.widget.NumberPickerTextView 
		android:id="@+id/tree_pruned" 
		android:layout_width="50dp" 
		android:layout_height="wrap_content" 
        android:inputType="number" 
        android:maxLength="5" 
        android:imeOptions="actionNext" 
        android:maxLines="1" 
        android:hint="@string/project_dialog_pruned" /> 
 
	 * Initialize like:
	 * 
		NumberPickerTextView textview = (NumberPickerTextView) v.findViewById(R.id.tree_pruned);
	
	Get result like:
	
		    int value = 0;
			if (!TextUtils.isEmpty(referenceEditText.getText()))
			{
				value = Integer.parseInt(referenceEditText.getText().toString());
			}
 */
public class NumberPickerTextView extends AppCompatTextView
		implements NumberPickerDialogFragment.NumberPickerDialogListener {
	private static final String PICKER_REQUEST = "PICKER_REQUEST";

	public NumberPickerTextView(Context context) {
		super(context);
		intInit();
	}

	public NumberPickerTextView(Context context, AttributeSet attrs)	{
		super(context, attrs);
		intInit();
	}

	public NumberPickerTextView(Context context, AttributeSet attrs,	int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		intInit();
	}

	/**
	 * Init class
	 */
	private void intInit() {
		// set on click listener (display number picker here)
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
		Bundle bundle = new Bundle ();
		NumberPickerDialogFragment dateDialog = new NumberPickerDialogFragment();
		dateDialog.setListener(this);
		if( getResources() != null )
		{
			bundle.putString(NumberPickerDialogFragment.ARGUMENT_BUNDLE_TITLE_STRING,
					getResources().getString(R.string.common_numberpicker_title));
			bundle.putString(NumberPickerDialogFragment.ARGUMENT_BUNDLE_TITLE2_STRING,
					getResources().getString(R.string.common_numberpicker_description));
		}

		bundle.putInt(NumberPickerDialogFragment.ARGUMENT_BUNDLE_MIN_INT, 0);
		// Without a list the picker shows raw values from 0 to 99999.
		bundle.putInt(NumberPickerDialogFragment.ARGUMENT_BUNDLE_MAX_INT, 99999);

		if(!TextUtils.isEmpty(this.getText())) {
			try {
				// Text that is not numeric is ignored, and the dialog starts at 0.
				int curval = Integer.parseInt(this.getText().toString());
				bundle.putInt(NumberPickerDialogFragment.ARGUMENT_BUNDLE_FEATURE_CURRENT_VALUE, curval);
			} catch (Exception e) {
				//do nothing here
			}
		}

		dateDialog.setArguments(bundle);

		// The host context must be a FragmentActivity.
		dateDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), PICKER_REQUEST);
	}

	@Override
	public void onNumberPickerDialogFinished(int value, String[] idArray, boolean clear) {
		// The clear flag is ignored, so an emptied dialog field writes "0" into this view.
		setText(value + "");
	}
}
