package de.selvolin.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static readers for values in the default shared preferences; each returns a fallback instead of
 * null.
 */
public class SharedPreferenceHelper {
    /**
     * Get the login name of the last imported user.
     *
     * @param ctx context for getting the shared preferences
     * @return login name or an empty string
     */
    public static String getLastImportedUserLoginName(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("de.selvolin.import.last.usrn", "");
    }

    /**
     * Get the first name and name of the current user, separated by a space.
     *
     * @param ctx context for getting the shared prefernces
     * @return user name or an empty string
     */
    public static String getUserName(Context ctx) {
        StringBuilder currentUser = new StringBuilder();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        // With no preferences available, an empty name is returned.
        if (sharedPreferences == null) {
            return "";
        }

        // user_first_name
        currentUser.append(sharedPreferences.getString("de.selvolin.pref.conn.usr_first_name", ""));

        // The space is added only after a non-empty first name, so a missing first name leaves no
        // leading space; a missing last name still leaves a trailing one.
        if (currentUser.length() > 0) {
            currentUser.append(" ");
        }

        // get user_name
        currentUser.append(sharedPreferences.getString("de.selvolin.pref.conn.usr_name", ""));

        return currentUser.toString();
    }

    /**
     * Get the id of the admin for the current connection
     *
     * @param ctx Context
     * @return admin id, 0 if none is stored, -1 if no preferences are available
     */
    public static int getAdminId(Context ctx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        // -1 marks missing preferences, unlike 0, which means no admin id is stored.
        if (sharedPreferences == null) {
            return -1;
        }

        return sharedPreferences.getInt("de.selvolin.pref.conn.adminid", 0);
    }

    /**
     * Get the id of the current connection.
     *
     * @param context A Context for getting the shared preferences.
     * @return The id of the current connection or 0, if no connection is
     * selected yet.
     */
    public static int getCurrentConnectionId(android.content.Context context) {
        android.content.SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences == null) {
            return 0;
        } else {
            return sharedPreferences.getInt("de.selvolin.pref.conn.connection_id", 0);
        }
    }
}
