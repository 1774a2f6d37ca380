package de.selvolin.android.baumkontrolle.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * AutoCompleteTextView that opens its whole list as soon as it gets focus or is tapped, without
 * typing first.
 */
public class InstantAutoComplete extends AppCompatAutoCompleteTextView {
    private final int mInputType;
    private boolean mClearOnFocus = false;
    private boolean mRestoreOnBack = false;
    /**
     * The text removed by clear-on-focus; back brings it back while nothing new was chosen.
     */
    private CharSequence mClearedText = null;

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Taken at construction so setKeysEnabled(true) can bring back the input type set in the
        // layout after TYPE_NULL.
        mInputType = getInputType();
    }

    public void setClearOnFocus(boolean clearOnFocus) {
        mClearOnFocus = clearOnFocus;
    }

    public void setRestoreOnBack(boolean restoreOnBack) {
        mRestoreOnBack = restoreOnBack;
    }

    /**
     * Without keys no keyboard opens, so the value can only be chosen from the list.
     */
    public void setKeysEnabled(boolean keysEnabled) {
        setInputType(keysEnabled ? mInputType : InputType.TYPE_NULL);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Reset on every focus change, so back can only restore text cleared by the latest focus
        // gain.
        mClearedText = null;
        if (focused) {
            if (mClearOnFocus && getText().length() > 0) {
                mClearedText = getText().toString();
                setText(null);
            }
            showList();
        }
    }

    @Override
    public boolean performClick() {
        // super first so click listeners still run, then the list opens.
        boolean handled = super.performClick();
        showList();
        return handled;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only on key up, so one back press restores once, and only while the field is still
        // empty, i.e. nothing was typed or chosen since.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mRestoreOnBack && mClearedText != null && getText().length() == 0) {
            // false keeps the restore from filtering and reopening the list.
            setText(mClearedText, false);
            mClearedText = null;
        }
        // Back is still passed on, e.g. to close the keyboard or the list.
        return super.onKeyPreIme(keyCode, event);
    }

    private void showList() {
        // Without an adapter, or without focus, nothing opens.
        if (getAdapter() != null && hasFocus()) {
            performFiltering(getText(), 0);
        }
    }
}
