/*
 * Edits one tree damage entry as a clickable row. setData keeps the TreeTypedDamage and shows the
 * damager name as the title and the impact, location and direction labels as the value. A click
 * opens a DamagerDialogFragment seeded with the current ids; its result arrives in
 * onDamagerDialogFinished, is written into the same damage object and redrawn. A delete view
 * inside the layout passes this control to the handler given at construction.
 */
package de.selvolin.android.baumkontrolle.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.tree.TreeTypedDamage;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.ui.tree.DamagerDialogFragment;
import de.selvolin.android.baumkontrolle.ui.tree.DamagerDialogSelection;
import de.selvolin.android.selectionlist.SelectionListItem;

/**
 * Control for editing a schaderreger value.
 */
public class SchaderregerDetailListControl extends DetailListBaseControl implements DamagerDialogFragment.DamagerDialogListener
{
  /**
   * Receives delete requests; only the two-argument constructor sets it, so controls built from
   * XML keep it null and their delete button does nothing.
   */
  SchaderregerDeleteHandler m_delDelegate;

  public interface SchaderregerDeleteHandler
  {
    public void deleteSchaderregerControl( SchaderregerDetailListControl schaderreger );
  }

  public SchaderregerDetailListControl( Context c, SchaderregerDeleteHandler delHandler )
  {
    super( c );
    m_delDelegate = delHandler;
  }

  public SchaderregerDetailListControl( Context context, AttributeSet attrs )
  {
    super( context, attrs );
  }

  public SchaderregerDetailListControl( Context context, AttributeSet attrs, int defStyle )
  {
    super( context, attrs, defStyle );
  }

  @Override
  protected void initView( Context c )
  {
    LayoutInflater inflater = (LayoutInflater)c.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    // The layout children are attached to this control itself, so the findViewById lookups below
    // find the sub views inside it.
    inflater.inflate( R.layout.view_damage_schaderreger, this );
    
    super.initView(c);

    // this class is in the layout for itself, thus it is clickable itself
    setOnClickListener( new OnClickListener()
    {
      @Override
      public void onClick( View v )
      {
        showSelectDialog();
      }
    });

    // The delete view is optional in the layout; without it no delete listener is installed.
    View delete = findViewById( R.id.tree_damage_damager_sub_delete );
    if (delete != null)
    {
      delete.setOnClickListener( new OnClickListener()
      {
        @Override
        public void onClick( View v )
        {
          if (m_delDelegate != null)
          {
            m_delDelegate.deleteSchaderregerControl( SchaderregerDetailListControl.this );
          }
        }
      } );
    }
  }

  /**
   * Shows a damager selection dialog.
   */
  private void showSelectDialog()
  {
    // The dialog gets the current damager, impact, direction, location and pattern ids as a
    // serialized selection under the key it reads, and gets this control as its listener so the
    // result comes back here.
    Bundle bundle = new Bundle();
    DamagerDialogFragment filterDialog = new DamagerDialogFragment();
    filterDialog.mListener = this;
    bundle.putSerializable( "de.selvolin.android.baumkontrolle.ui.tree.DamagerDialogFragment.selection", new DamagerDialogSelection( mDamage.mValueId, mDamage.m_dmgImpact, mDamage.m_dmgDirection, mDamage.m_dmgLocation, mDamage.mTreePatId ) );
    filterDialog.setArguments( bundle );
    // Requires the context to be a FragmentActivity, otherwise the cast throws.
    filterDialog.show( ( (FragmentActivity) getContext() ).getSupportFragmentManager(), "DAMAGER_DIALOG_TAG_NAME" );
  }

  @Override
  public void setData( TreeTypedDamage dmg )
  {
    super.setData( dmg );
    mDamage = dmg;
    updateView();
  }

  private void updateView()
  {
    // update title
    TextView tv = (TextView)findViewById( R.id.tree_damage_sub_title );
    if ( tv != null )
    {
      tv.setText( TreeViewDao.getTreeDamagerName( getContext(), "" + mDamage.mValueId ) );
    }
    // update value
    tv = (TextView)findViewById( R.id.tree_damage_damager_sub_value );
    if ( tv != null )
    {

      // Each label stays empty when its id has no matching list item, so a missing value is simply
      // left out.
      String loc = "";
      String imp = "";
      String dir = "";
      // Damager locations
      SelectionListItem item = TreeViewDao.getSelectionListItemById( TreeViewDao.getTreeDamagerLocations( getContext() ), mDamage.m_dmgLocation );
      if ( item != null )
      {
        loc = item.getValue();
      }
      // Damager impacts
      item = TreeViewDao.getSelectionListItemById( TreeViewDao.getTreeDamagerImpacts( getContext() ), mDamage.m_dmgImpact );
      if ( item != null )
      {
        imp = item.getValue();
      }
      // Damager directions
      item = TreeViewDao.getSelectionListItemById( TreeViewDao.getTreeDamagerDirections( getContext() ), mDamage.m_dmgDirection );
      if ( item != null )
      {
        dir = item.getValue();
      }

      // trim removes only the outer padding: impact empty, location "A" and direction empty give "
      // A  " and then "A", while impact "X", no location and direction "Y" keep "X    Y".
      String outStr = imp + "  " + loc + "  " + dir;
      outStr = outStr.trim();

      tv.setText( outStr );

    }
  }

  @Override
  public void onDamagerDialogFinished( DamagerDialogSelection selection )
  {
    // The result changes the damage object in place, so anyone holding the same TreeTypedDamage
    // sees the new ids.
    mDamage.mValueId = selection.mDamagerId;
    mDamage.m_dmgLocation = selection.mLocationId;
    mDamage.m_dmgImpact = selection.mImpactId;
    mDamage.m_dmgDirection = selection.mDirectionId;
    updateView();

  }
}
