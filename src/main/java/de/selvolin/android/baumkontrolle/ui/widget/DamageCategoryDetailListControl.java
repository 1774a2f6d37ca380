/*
 * Presents a damage value as a row of five mutually exclusive toggle buttons and writes the chosen
 * value into the base control's damage record. The button list is built once in initView. Pressing
 * a button unchecks the others, stores the value mapped from its position and tells the owning
 * tree fragment that the damage changed. setData runs the mapping in reverse to check the button
 * for the record's current value.
 */
package de.selvolin.android.baumkontrolle.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.tree.TreeTypedDamage;
import de.selvolin.android.baumkontrolle.ui.tree.TreeDetailDamageFragment;

import java.util.ArrayList;

public class DamageCategoryDetailListControl extends DetailListBaseControl
{   
    /**
     * Maps position to value: index 0 stands for 0, and index i from 1 to 4 stands for i + 1,
     * matching the ids value_0 and value_2 to value_5. Having no initializer, the list built
     * during the base constructor survives.
     */
    ArrayList<ToggleImageButton> mButtons;
    
    public DamageCategoryDetailListControl(Context context) {
        super(context);
    }

    public DamageCategoryDetailListControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DamageCategoryDetailListControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    protected void initView(Context context)
    {
        View.inflate(context, R.layout.view_damage_category, this);        
        super.initView(context);
        
        mButtons = new ArrayList<ToggleImageButton>();
        mButtons.add(((ToggleImageButton) findViewById(R.id.tree_damage_sub_value_0)));
        mButtons.add(((ToggleImageButton) findViewById(R.id.tree_damage_sub_value_2)));
        mButtons.add(((ToggleImageButton) findViewById(R.id.tree_damage_sub_value_3)));
        mButtons.add(((ToggleImageButton) findViewById(R.id.tree_damage_sub_value_4)));
        mButtons.add(((ToggleImageButton) findViewById(R.id.tree_damage_sub_value_5)));
        
        for (int i = 0; i < mButtons.size(); i++)
        {
            mButtons.get(i).setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() 
            {  
                @Override
                public void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked) 
                {                   
                    // Walks all buttons: the one that fired sets the value and every other is
                    // cleared; for example, pressing index 2 stores mValue 3. The value is only
                    // written when a record has been set.
                    for (int i = 0; i < mButtons.size(); i++)
                    {
                        ToggleImageButton btn = mButtons.get(i);                        
                        if (btn == buttonView)
                        {                          
                            if (mDamage != null)
                            {
                                if (i == 0)
                                {                                    
                                    mDamage.mValue = 0;
                                }
                                else
                                {
                                    mDamage.mValue = i + 1;
                                }
                            }
                        }
                        else
                        {
                            btn.setChecked(false, true, false);
                        }
                    }
                    
                    // The GESAMT and SCHAEDIGUNGSGRAD subtypes and the BEWERTUNG type pass the
                    // record itself to the fragment; every other case uses the argument-less
                    // notification. Nothing is sent when there is no record or fragment.
                    if (mDamage != null && mDamage.mTreeFragment != null)
                    {
                        if ((mDamage.mDamageSubType == DAMAGE_CATEGORY_SUBTYPE_GESAMT) || (mDamage.mDamageSubType == DAMAGE_CATEGORY_SUBTYPE_SCHAEDIGUNGSGRAD) || (mDamage.mDamageType == DAMAGE_CATEGORY_TYPE_BEWERTUNG))
                        {
                            ((TreeDetailDamageFragment) mDamage.mTreeFragment).damageChanged(mDamage);
                        }
                        else
                        {
                            ((TreeDetailDamageFragment) mDamage.mTreeFragment).damageChanged();
                        }
                    }
                }
            });
        }
    }
    
    @Override
    public void setData(TreeTypedDamage data)
    {
        super.setData(data);
        
        // Applies the inverse mapping: 0 checks index 0, and any other value v checks index v - 1,
        // so 4 checks index 3 (id value_4). A value of 1 also lands on index 0, and values above 5
        // leave every button unchecked. Reads mDamage directly, so data must not be null.
        for (int i = 0; i < mButtons.size(); i++)
        {
            ToggleImageButton btn = mButtons.get(i);
            if (mDamage.mValue == 0)
            {
                btn.setChecked((i == mDamage.mValue), true, false);
            }
            else
            {
                btn.setChecked((i == mDamage.mValue - 1), true, false);
            }
        }
    }
}
