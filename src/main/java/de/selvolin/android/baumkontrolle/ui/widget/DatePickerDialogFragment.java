/*
 * Wraps a platform date picker dialog in a fragment and reports the chosen date, together with an
 * id array, to a DatePickerDialogListener. onCreateDialog starts from today's date and lets
 * fragment arguments override year, month, day, ids, title and view id. It builds
 * DatePickerDialogFixed with its own cancel button before Lollipop, or a themed DatePickerDialog
 * otherwise. If setDeleteButton supplied a text view beforehand, a neutral button clears that view
 * and reports -1 for all three date parts. The listener comes from setListener or, when none is
 * set at attach time, from the host activity; it is dropped on detach and after cancel or delete.
 */
package de.selvolin.android.baumkontrolle.ui.widget;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.selvolin.android.baumkontrolle.R;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
    /**
     * These are argument keys read in onCreateDialog. The month is zero-based, as in
     * Calendar.MONTH and DatePickerDialog, so 0 is January.
     */
    public static final String                        ARGUMENT_BUNDLE_YEAR             = "de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment.year";
    public static final String                        ARGUMENT_BUNDLE_MONTH            = "de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment.month";
    public static final String                        ARGUMENT_BUNDLE_DAY              = "de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment.day";
    public static final String                        ARGUMENT_BUNDLE_FEATURE_ID_ARRAY = "de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment.feature_id_array";
    public static final String                        ARGUMENT_BUNDLE_TITLE            = "de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment.title";
    public static final String                        ARGUMENT_BUNDLE_VIEW_ID          = "de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment.viewid";
    public int                                        mCallingResId                    = -1;
    /**
     * Holds the view id passed in the arguments, or -1 when none was given.
     */
    public int                                        mViewID                          = -1;
    /**
     * Holds the date last shown or picked; the month is zero-based.
     */
    public int                                        mYear;
    public int                                        mMonth;
    public int                                        mDay;
    
    public interface DatePickerDialogListener
    {
        /**
         * Receives the year, the zero-based month and the day, or -1 for all three when the delete
         * button was used, plus the id array from the arguments, which is null when none was
         * passed.
         */
        void onDialogDateSet(DatePickerDialogFragment dialog, int year, int month, int day, String[] idArray);
    }

    public DatePickerDialogListener                   mListener;
    String                                            mIDArray[];
    String                                            mTitle;

    /**
     * Holds the text view cleared by the delete button; when it is null, no delete button is
     * added.
     */
    TextView                                          mTVToDelete                      = null;

    public void setListener(DatePickerDialogListener listener)
    {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        
        Bundle bundle = getArguments();

        // Each key is optional; a missing one leaves the current-date default, or the field's
        // prior value, in place.
        if (bundle != null && !bundle.isEmpty())
        {
            if (bundle.containsKey(ARGUMENT_BUNDLE_YEAR))
            {
            	mYear = bundle.getInt(ARGUMENT_BUNDLE_YEAR);
            }
            if (bundle.containsKey(ARGUMENT_BUNDLE_MONTH))
            {
            	mMonth = bundle.getInt(ARGUMENT_BUNDLE_MONTH);
            }
            if (bundle.containsKey(ARGUMENT_BUNDLE_DAY))
            {
            	mDay = bundle.getInt(ARGUMENT_BUNDLE_DAY);
            }
            if (bundle.containsKey(ARGUMENT_BUNDLE_FEATURE_ID_ARRAY))
            {
            	mIDArray = bundle.getStringArray(ARGUMENT_BUNDLE_FEATURE_ID_ARRAY);
            }
            if (bundle.containsKey(ARGUMENT_BUNDLE_TITLE))
            {
            	mTitle = bundle.getString(ARGUMENT_BUNDLE_TITLE);
            }
            if (bundle.containsKey(ARGUMENT_BUNDLE_VIEW_ID))
            {
            	mViewID = bundle.getInt(ARGUMENT_BUNDLE_VIEW_ID,-1);
            }
        }

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog d = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {		
			d = new DatePickerDialogFixed(getActivity(), this, mYear, mMonth, mDay);
			d.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getResources().getString(R.string.common_dialog_cancel), new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {                	
                    // Clearing the listener first means that any date callback reaching this
                    // fragment after cancel reports nothing.
                    mListener = null;
                    dismiss();
                }
            });
        }
        else
        {
            d = new DatePickerDialog(getActivity(), R.style.DatePickerTheme, this, mYear, mMonth, mDay);
        }

        // Only takes effect when setDeleteButton was called before the dialog is created.
        if (mTVToDelete != null)
        {
            final TextView tvToDelete = mTVToDelete;
            d.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getResources().getString(R.string.date_picker_delete), new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {                	                	
                    tvToDelete.setText(null);
                    // Reports -1 for year, month and day so the listener can tell a deletion from
                    // a picked date. mListener must be set here; it is then cleared so that no
                    // later date callback overrides the deletion.
                    mListener.onDialogDateSet(DatePickerDialogFragment.this, -1, -1, -1, mIDArray);
                    mListener = null;
                    dismiss();
                }
            });
        }

        if (!TextUtils.isEmpty(mTitle))
        {
            d.setTitle(mTitle);
        }

        return d;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
    	// Keeps the picked date on the fragment before notifying, so it stays readable even when
    	// there is no listener.
    	mDay = dayOfMonth;
    	mMonth = monthOfYear;
    	mYear = year;
    	
        if (mListener != null)
            mListener.onDialogDateSet(DatePickerDialogFragment.this, year, monthOfYear, dayOfMonth, mIDArray);
    }

    public void setDeleteButton(TextView tv)
    {
        mTVToDelete = tv;
    }

    @Override
    public void onDetach()
    {
        // Dropping the listener on detach lets onAttach pick up the host activity again after a
        // later attach, unless setListener is called first.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // A listener given through setListener before attaching takes precedence. Otherwise
            // the activity must implement the interface, and the rethrown exception names the
            // activity.
            if (mListener == null)
                mListener = (DatePickerDialogListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity + " must implement DatePickerDialogListener");
        }
    }
}
