/*
 * Reads from the default shared preferences whether the control start date setting is active,
 * giving false when it was never stored.
 */
package de.selvolin.android.baumkontrolle.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.selvolin.android.baumkontrolle.R;

public class ProjectListLoaderUtil
{

  public static Boolean controlStartDateIsActive(Context ctx)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( ctx );
    return ( prefs.getBoolean( ctx.getString( R.string.project_settings_control_start_active ), false ) );
  }

}
