package de.selvolin.android.baumkontrolle.ui.helper;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Inflates a menu whose items all show as actions in the toolbar, never in an overflow menu.
 */
public class ActionAlwaysMenuInflater {

    public static void inflate(MenuInflater inflater, int menuRes, Menu menu, boolean showText) {
        inflater.inflate(menuRes, menu);
        int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
        if (showText) {
            showAsAction |= MenuItem.SHOW_AS_ACTION_WITH_TEXT;
        }
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setShowAsAction(showAsAction);
        }
    }
}
