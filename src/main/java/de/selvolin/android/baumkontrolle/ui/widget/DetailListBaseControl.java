/*
 * Base for the damage detail rows: a FrameLayout that holds one damage record and shows a title
 * picked from the record's subtype. Every constructor calls initView, which subclasses override to
 * inflate their own layout before calling this version, so that the title lookup finds a view. On
 * its own the frame is empty and the title stays null. The integer constants are the damage type
 * and subtype codes compared against the record's fields by this class and its subclasses.
 */
package de.selvolin.android.baumkontrolle.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.tree.TreeTypedDamage;

public class DetailListBaseControl extends FrameLayout 
{
    /**
     * Type codes compared with the record's mDamageType.
     */
    public static final int DAMAGE_CATEGORY_TYPE_KRONE                  = 0;
    public static final int DAMAGE_CATEGORY_TYPE_KRONENANSATZ           = 1;
    public static final int DAMAGE_CATEGORY_TYPE_STAMM                  = 2;
    public static final int DAMAGE_CATEGORY_TYPE_STAMMFUSS              = 3;
    public static final int DAMAGE_CATEGORY_TYPE_KRONENZUSTAND          = 4;
    public static final int DAMAGE_CATEGORY_TYPE_BEWERTUNG              = 5;
    
    /**
     * Subtype codes compared with the record's mDamageSubType; setTitle maps each of these
     * thirteen values, 0 to 12, to a string.
     */
    public static final int DAMAGE_CATEGORY_SUBTYPE_ASTUNG              = 0;
    public static final int DAMAGE_CATEGORY_SUBTYPE_RINDE               = 1;
    public static final int DAMAGE_CATEGORY_SUBTYPE_FAEULE              = 2;
    public static final int DAMAGE_CATEGORY_SUBTYPE_RISSE               = 3;
    public static final int DAMAGE_CATEGORY_SUBTYPE_WACHSTUM            = 4;
    public static final int DAMAGE_CATEGORY_SUBTYPE_SCHADERREGER        = 5;
    public static final int DAMAGE_CATEGORY_SUBTYPE_STANDSICHT          = 6;
    public static final int DAMAGE_CATEGORY_SUBTYPE_TOTHOLZ             = 7;
    public static final int DAMAGE_CATEGORY_SUBTYPE_ZWIESEL             = 8;
    public static final int DAMAGE_CATEGORY_SUBTYPE_VITALITAET          = 9;
    public static final int DAMAGE_CATEGORY_SUBTYPE_SCHAEDIGUNGSGRAD    = 10;
    public static final int DAMAGE_CATEGORY_SUBTYPE_GESAMT              = 11;
    public static final int DAMAGE_CATEGORY_SUBTYPE_RSTZ                = 12;
    
    
    /**
     * Null when the inflated layout has no title view; setTitle then does nothing.
     */
    TextView                mTitle;
    public TreeTypedDamage  mDamage;

    /**
     * initView runs here, inside the constructor and before any subclass field initializers. An
     * override must therefore not rely on its own initialized fields, and any fields it assigns
     * that have initializers are reset afterwards.
     */
    public DetailListBaseControl(Context context) {
        super(context);
        initView(context);
    }

    public DetailListBaseControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DetailListBaseControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }
    
    /**
     * Subclasses inflate their layout first and then call this, so the lookup searches their
     * views.
     */
    protected void initView(Context context)
    {                
        mTitle = (TextView) findViewById(R.id.tree_damage_sub_title);   
    }
    
    /**
     * A null record is stored as well, but it leaves the title as it was.
     */
    public void setData(TreeTypedDamage data)
    {
        mDamage = data;
        if (data != null)
        {
            setTitle(data.mDamageSubType);
        }
    }
    
    public TreeTypedDamage getData()
    {
        return mDamage;
    }
    
    /**
     * Unknown subtype values match no case and leave the current title text unchanged; for
     * example, 12 shows the RSTZ string, while 13 changes nothing.
     */
    protected void setTitle(int type)
    {
        if (mTitle == null) return;
        switch (type)
        {
            case DAMAGE_CATEGORY_SUBTYPE_ASTUNG:
                mTitle.setText(getContext().getString(R.string.tree_damage_category_sub_astung));
            break;
            case DAMAGE_CATEGORY_SUBTYPE_RINDE:
                mTitle.setText(getContext().getString(R.string.tree_damage_category_sub_rinde));
            break;
            case DAMAGE_CATEGORY_SUBTYPE_FAEULE:
                mTitle.setText(getContext().getString(R.string.tree_damage_category_sub_faeulen));
            break;
            case DAMAGE_CATEGORY_SUBTYPE_RISSE:
                mTitle.setText(getContext().getString(R.string.tree_damage_category_sub_risse));
            break;
            case DAMAGE_CATEGORY_SUBTYPE_WACHSTUM:
                mTitle.setText(getContext().getString(R.string.tree_damage_category_sub_wachstum));
            break;
            case DAMAGE_CATEGORY_SUBTYPE_SCHADERREGER:
                mTitle.setText(getContext().getString(R.string.tree_damage_category_sub_schaderreger));
            break;
            case DAMAGE_CATEGORY_SUBTYPE_STANDSICHT:
                mTitle.setText(getContext().getString(R.string.tree_damage_category_sub_standsich));
            break;
            case DAMAGE_CATEGORY_SUBTYPE_TOTHOLZ:
                mTitle.setText(getContext().getString(R.string.tree_damage_category_sub_totholz));
            break;
            case DAMAGE_CATEGORY_SUBTYPE_ZWIESEL:
                mTitle.setText(getContext().getString(R.string.tree_damage_category_sub_zwiesel));
            break;
            case DAMAGE_CATEGORY_SUBTYPE_VITALITAET:
                mTitle.setText(getContext().getString(R.string.tree_damage_category_sub_vitalitaet));
            break;
            case DAMAGE_CATEGORY_SUBTYPE_SCHAEDIGUNGSGRAD:
                mTitle.setText(getContext().getString(R.string.tree_damage_category_sub_schaedigungsgrad));
            break;
            case DAMAGE_CATEGORY_SUBTYPE_GESAMT:
                mTitle.setText(getContext().getString(R.string.tree_damage_category_sub_gesamt));
            break;
            case DAMAGE_CATEGORY_SUBTYPE_RSTZ:
                mTitle.setText(getContext().getString(R.string.tree_damage_category_sub_rstz));
            break;
        }
    }
}
