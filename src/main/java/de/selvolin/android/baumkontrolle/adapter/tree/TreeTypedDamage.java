/*
 * Holds the edit state of one damage row of a tree and writes it back to the tree's Feature. mType
 * decides how saveToFeature treats the row: the crown-condition type maps four check flags to four
 * attributes, the pest type writes nothing, and any other type writes mValue to the attribute
 * named by mAttribute. readData loads the four crown flags from the feature, so it pairs with
 * saveToFeature for that type.
 */
package de.selvolin.android.baumkontrolle.adapter.tree;

import android.text.TextUtils;

import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.ui.tree.TreeFragment;
import de.selvolin.android.feature.Feature;

import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public class TreeTypedDamage
{
    public int mIndex = -1;
    public int mType = -1;
    public int mDamageType = -1;
    public int mDamageSubType = -1;
    public String mTitle = "";
    public Feature mFeature = null;
    public int mValue = 0;
    public String mValueId = "";
    public String mTreePatId = "";
    public Integer mOrigValue = null;
    public String mAttribute = "";
    public TreeFragment mTreeFragment = null;
    public boolean mChk_Belaubung = false;
    public boolean mChk_GrossAeste = false;
    public boolean mChk_StarkAeste = false;
    public boolean mChk_FeinAeste = false;

    /**
     * Values for mType; the one a row holds decides which branch saveToFeature takes.
     */
    public static final int TYPE_ITEM_DAMAGE = 0;
    public static final int TYPE_ITEM_SCHADERREGER = 1;
    public static final int TYPE_ITEM_KRONENZUSTAND = 2;
    public static final int TYPE_ITEM_AUSWERTUNG = 3;
    public static final int TYPE_ITEM_SEPARATOR = 4;

    public String m_dmgLocation;
    public String m_dmgImpact;
    public String m_dmgDirection;

    public void saveToFeature()
    {
        if (mFeature == null)
            return;

        // For each crown flag, an attribute that is still null stays null while its box is
        // unticked; once the attribute exists, or once the box is ticked, it is written as 1 or 0.
        if (mType == TYPE_ITEM_KRONENZUSTAND)
        {
            if (mFeature.getAttribute("DamageFoliage") == null && !mChk_Belaubung)
            {
                mFeature.setAttribute("DamageFoliage", null);
            } else
            {
                mFeature.setAttribute("DamageFoliage", mChk_Belaubung ? 1 : 0);
            }

            if (mFeature.getAttribute("DamageBranches") == null && !mChk_GrossAeste)
            {
                mFeature.setAttribute("DamageBranches", null);
            } else
            {
                mFeature.setAttribute("DamageBranches", mChk_GrossAeste ? 1 : 0);
            }

            if (mFeature.getAttribute("DamageScaffolds") == null && !mChk_StarkAeste)
            {
                mFeature.setAttribute("DamageScaffolds", null);
            } else
            {
                mFeature.setAttribute("DamageScaffolds", mChk_StarkAeste ? 1 : 0);
            }

            if (mFeature.getAttribute("DamageTwigs") == null && !mChk_FeinAeste)
            {
                mFeature.setAttribute("DamageTwigs", null);
            } else
            {
                mFeature.setAttribute("DamageTwigs", mChk_FeinAeste ? 1 : 0);
            }
        } else if (mType != TYPE_ITEM_SCHADERREGER)
        {
            if (TextUtils.isEmpty(mAttribute))
                return;

            // Positive values are stored as they are. A value of zero or less clears the attribute
            // when the original value was nonzero or the attribute is listed in
            // TREE_ATTRS_DAMAGE_IDS: the four *_schaderreger attributes become null and the others
            // become 0. Otherwise mOrigValue is written back. For example, mValue 0 with
            // mOrigValue null and an unlisted attribute writes null again.
            if (mValue > 0)
            {
                mFeature.setAttribute(mAttribute, mValue);
            } else
            {
                if (mOrigValue != null && mOrigValue != 0 ||
                        Arrays.asList(TreeViewDao.TREE_ATTRS_DAMAGE_IDS).contains(mAttribute) )
                {
                    if (mAttribute != null &&
                            (mAttribute.equals("id_sf_schaderreger")
                        || mAttribute.equals("id_sa_schaderreger")
                        || mAttribute.equals("id_sko_schaderreger")
                        || mAttribute.equals("id_st_schaderreger"))
                    )
                        mFeature.setAttribute(mAttribute, null);
                    else
                        mFeature.setAttribute(mAttribute, 0);
                } else
                {
                    mFeature.setAttribute(mAttribute, mOrigValue);
                }
            }
        }
    }

    public void readData()
    {
        if (mFeature == null)
            return;

        // Each flag is set only when its attribute is present, so an absent attribute leaves the
        // flag as it was. A present value must be an Integer, and only values above 0 mean ticked.
        if (mFeature.getAttribute("DamageFoliage") != null)
            mChk_Belaubung = (Integer) mFeature.getAttribute("DamageFoliage") > 0;

        if (mFeature.getAttribute("DamageBranches") != null)
            mChk_GrossAeste = (Integer) mFeature.getAttribute("DamageBranches") > 0;

        if (mFeature.getAttribute("DamageScaffolds") != null)
            mChk_StarkAeste = (Integer) mFeature.getAttribute("DamageScaffolds") > 0;

        if (mFeature.getAttribute("DamageTwigs") != null)
            mChk_FeinAeste = (Integer) mFeature.getAttribute("DamageTwigs") > 0;
    }

}
