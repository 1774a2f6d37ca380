package de.selvolin.android.baumkontrolle.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * DatePickerDialog for Android before 5.0: there the dialog reports the date again from onStop,
 * so it arrived twice and also after Cancel or Back. Here only the Set button reports it.
 */
public class DatePickerDialogFixed extends DatePickerDialog {

    /**
     * Same arguments as DatePickerDialog; monthOfYear is 0-based, so 0 is January.
     */
    public DatePickerDialogFixed(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, listener, year, monthOfYear, dayOfMonth);
    }

    @Override
    protected void onStop() {
        // DatePickerDialog.onStop is the one that reported the date; it is left out on purpose.
    }
}
