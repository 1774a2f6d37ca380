package de.selvolin.android.baumkontrolle.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;

import de.selvolin.android.Constants;
import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.helper.TaskStackBuilderHelper;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.ui.GUISupport;

public class MapSelectionHelper
{
  /** Request code for WRITE_EXTERNAL_STORAGE permission */
  public static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL = 96;

  /**
   * Loads the tree with the given Guid from V_TreeDetail and opens it; returns silently when no
   * row matches.
   */
  private static void startDeatilViewWithID( String itemid, Activity act )
  {
    LocalFeatureProvider featureProvider = new LocalFeatureProvider();
    Feature feature = null;
    // The id is passed through sqlEscapeString so it is quoted as an SQL literal.
    FeatureIterator results = featureProvider.queryFeatures( act, "V_TreeDetail", TreeViewDao.TREE_ATTRS_FULL, "Guid" + " = " + DatabaseUtils.sqlEscapeString( itemid ), null );
    if ( results.hasNext() )
    {
      feature = results.next();
    }
    if ( null == feature )
    {
      return;
    }
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( act );
    // The preference picks between opening the detail view directly and building a tree task
    // stack.
    boolean prefsCall = prefs.getBoolean( act.getResources().getString( R.string.project_settings_key_map_behaviour_close ), false );
    if ( !prefsCall )
    {
      GeneralUtils.startDetailView( act, feature, Konstanten.REQUEST_CODE_DETAILVIEW_FROM_MAP );
    }
    else
    {
      TaskStackBuilderHelper tSBH = new TaskStackBuilderHelper();
      tSBH.createTreeTaskStackBuilder( act, feature );
    }

  }

  public static void selectSingleTree( Activity act )
  {
  }

  /**
   * try to differentiate between allowed results (tree selection) and notifying error messages (no tree could be selected).
   * 
   * @param act
   * @param resultCode
   * @param data
   * @return the resulting message, empty if there is none
   */
  public static String startMapFromActivityAsSingleSelect( Activity act, int resultCode, Intent data )
  {
    String message = "";
    // the envelope extent is read but not evaluated
    if ( data != null )
    {
      data.getDoubleArrayExtra( "de.selvolin.intent.extra.envelope" );
    }
    // On an error result the error extra is shown, falling back to a generic message when absent
    // or empty.
    if ( resultCode == Constants.RESULT_ERROR )
    {
      message = data != null ? data.getStringExtra( "de.selvolin.intent.extra.error" ) : "";
      if ( message == null || message.isEmpty() )
      {
        message = act.getString( R.string.error_on_result );
      }
      GUISupport.notifyError( act, message );
      return message;
    }
    else if ( resultCode == Activity.RESULT_CANCELED )
    {
      // does nothing
    }
    else if ( resultCode == Activity.RESULT_OK )
    {
      if ( data != null )
      {
        // The layerkey extra must be a String array; a missing extra or other type fails at the
        // loop's cast.
        Object layerkey = data.getExtras().get( "de.selvolin.intent.extra.layerkey" );
        boolean isInsideOfKeys = false;
        // Selection is accepted only if at least one returned layer key is among the offline
        // selection layers; the first match ends both loops.
        for ( String selectable : (String[])layerkey )
        {
          for ( String isContained : Konstanten.OFFLINE_SELECTION_LAYERS )
          {
            if ( isContained.equals( selectable ) )
            {
              isInsideOfKeys = true;
              break;
            }
          }
          if ( isInsideOfKeys )
          {
            break;
          }
        }
        if ( isInsideOfKeys )
        {
          // handle selected trees
          String[] fids = data.getStringArrayExtra( "de.selvolin.extra.fid" );
          if ( fids == null || fids.length == 0 )
          {
            GUISupport.notifyError( act, R.string.error_no_fid );
            return message;
          }
          else
          {
            // allow a single selection of ONE Tree if allowed and if tree is matching the layer of the trees
            if ( fids.length > 1 )
            {
              GUISupport.notifyError( act, "Es wurde mehr als ein Baum selektiert" );
              return message;
            }
            String itemid = "";
            if ( fids.length > 0 )
            {
              String fid = fids[0];
              itemid += fid;
            }
            // start the detail view and leave the map without selection of a specific value
            startDeatilViewWithID( itemid, act );
          }
        }
      }
      else
      {
        message = "result ok but data is null!? ";
      }
    }
    else
    {
      message = "unhandled result code " + resultCode;
    }
    return message;
  }

}
