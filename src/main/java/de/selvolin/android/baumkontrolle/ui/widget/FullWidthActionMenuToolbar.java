/*
 * Toolbar whose action menu view spans the full width, with absolute left and right content insets
 * of 25 pixels set in every constructor.
 */
package de.selvolin.android.baumkontrolle.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

public class FullWidthActionMenuToolbar extends Toolbar
{
    public FullWidthActionMenuToolbar(Context context)
    {
        super(context);
        init();
    }

    public FullWidthActionMenuToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public FullWidthActionMenuToolbar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init()
    {
        setContentInsetsAbsolute(25,25);
    }
    

    /**
     * Only this overload is intercepted; the caller's params object is changed in place before
     * being passed on.
     */
    public void addView(View child, ViewGroup.LayoutParams params) 
    {
        if (child instanceof ActionMenuView) 
        {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        super.addView(child, params);
    }
}
