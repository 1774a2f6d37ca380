/*
 * Sets a name field from a date field when the watched text changes: the current user's name when
 * the date field has text, and empty text when it does not.
 */
package de.selvolin.android.baumkontrolle.ui.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import de.selvolin.android.util.SharedPreferenceHelper;

public class MeasureTextWatcher implements TextWatcher {
    private final TextView tvName;
    private final TextView tvDate;
    private final Object featureValue;

    public MeasureTextWatcher(TextView tvName, TextView tvDate, Object attribute) {
        this.tvName = tvName;
        this.tvDate = tvDate;
        featureValue = attribute;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The name is rewritten only when it is empty and there is no original value, or when it
        // still equals featureValue. A name that differs from the original is left alone.
        if (featureValue != null || tvName.getText().length() != 0) {
            if (tvName.getText() == null) {
                return;
            }

            if (featureValue == null || !featureValue.equals(tvName.getText().toString())) {
                return;
            }
        }

        if (tvDate.getText() == null || tvDate.getText().length() == 0) {
            tvName.setText("");
        } else {
            tvName.setText(SharedPreferenceHelper.getUserName(tvName.getContext()));
        }
    }
}
