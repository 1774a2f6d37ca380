package de.selvolin.android.baumkontrolle.ui.helper;

import java.util.ArrayList;

/**
 * Adapter that gives the ids of the items it currently offers.
 */
public interface IdListInterface {
    ArrayList<String> getItemIds();
}
