/*
 * Shows four crown-condition check boxes and keeps them in step with the damage record held by the
 * base control. Construction inflates the layout, lets the base class find the title, then wires
 * each box so that toggling it writes the matching boolean into mDamage. setData stores the record
 * first and only then pushes its four flags into the boxes. The listeners that fire from
 * setChecked therefore write into the new record, not the previous one.
 */
package de.selvolin.android.baumkontrolle.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.tree.TreeTypedDamage;

public class DamageCategoryDetailKonenZustandListControl extends DetailListBaseControl
{
    /**
     * Java runs these null initializers after the base constructor returns, which wipes the
     * references that initView set during construction; setData looks the boxes up again for this
     * reason.
     */
    CheckBox                        m_belaubung         = null;
    CheckBox                        m_grossAeste        = null;
    CheckBox                        m_feinAeste         = null;
    CheckBox                        m_starkAeste        = null;
    
    public DamageCategoryDetailKonenZustandListControl(Context context) {
        super(context);
    }

    public DamageCategoryDetailKonenZustandListControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DamageCategoryDetailKonenZustandListControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    protected void initView(Context context)
    {
        // Inflating must come first so the base class's lookup of the title view finds it in this
        // layout.
        View.inflate(context, R.layout.view_damage_kronenzustand, this);
        super.initView(context);
        preapreCheckBoxes();
    }
    
    /**
     * Looks each box up and sets its listener; setOnCheckedChangeListener replaces any earlier
     * one, so calling this again from setData does not stack listeners. The listeners write into
     * mDamage, so they rely on setData having supplied a record.
     */
    private void preapreCheckBoxes()
    {
        m_belaubung = (CheckBox) findViewById(R.id.tree_damage_category_sub_kronenzustand_belaubung);
        m_belaubung.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
                mDamage.mChk_Belaubung = isChecked;                
            }
        });
        
        m_grossAeste = (CheckBox) findViewById(R.id.tree_damage_category_sub_kronenzustand_grossaeste);
        m_grossAeste.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
                mDamage.mChk_GrossAeste = isChecked;                
            }
        });
        
        m_feinAeste = (CheckBox) findViewById(R.id.tree_damage_category_sub_kronenzustand_feinaeste);
        m_feinAeste.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
                mDamage.mChk_FeinAeste = isChecked;                
            }
        });
        
        m_starkAeste = (CheckBox) findViewById(R.id.tree_damage_category_sub_kronenzustand_starkaeste);
        m_starkAeste.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
                mDamage.mChk_StarkAeste = isChecked;                
            }
        });
    }
    
    @Override
    public void setData(TreeTypedDamage data)
    {
        super.setData(data);
        // Restores the field references that the initializers reset after construction; the
        // listeners set in the constructor are still on the views.
        preapreCheckBoxes();
        if (m_belaubung != null)
        {
            // setChecked fires the listener above, which writes the same value back into mDamage,
            // now the same object as data.
            m_belaubung.setChecked(data.mChk_Belaubung);
        }
        if (m_grossAeste != null)
        {
            m_grossAeste.setChecked(data.mChk_GrossAeste);
        }
        if (m_feinAeste != null)
        {
            m_feinAeste.setChecked(data.mChk_FeinAeste);
        }
        if (m_starkAeste != null)
        {
            m_starkAeste.setChecked(data.mChk_StarkAeste);
        }
    }
}
