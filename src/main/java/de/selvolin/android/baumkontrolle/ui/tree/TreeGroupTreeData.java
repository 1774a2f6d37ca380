/*
 * One species row of a tree group; mFeature stays null until the row is stored.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import de.selvolin.android.feature.Feature;

public class TreeGroupTreeData {
    public Feature mFeature = null;
    public String mTreeTypeId = "";
    public String mValue = "";
    public int mAnzahl = 0;
    public double mAnteil = 0;
    public boolean mChecked = false;
}
