package de.selvolin.android.baumkontrolle.ui.helper;

import de.selvolin.android.feature.Feature;

/**
 * Receives clicks on the buttons inside list rows (check box, info button ...); feature is the
 * row's feature, or null when the adapter has none to give.
 */
public interface CommonListItemsBtnClickHandler {
    void CommonListItemBtnClicked(int buttonId, Feature feature);
}
