package de.selvolin.android.baumkontrolle.dao.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Hooks around creating, opening and upgrading the database; each is empty apart from debug
 * logging, which stays off while DEBUG is false.
 */
public class PhoenixManagerSQLiteOpenHelperCallbacks
{
    private static final String TAG = PhoenixManagerSQLiteOpenHelperCallbacks.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Wird vor den Create-Statements aufgerufen.
     */
	public void onPreCreate(Context context, SQLiteDatabase db)
	{
        if (DEBUG) Log.d(TAG, "onPreCreate");
	}

    /**
     * Wird nach den Create-Statements aufgerufen.
     */
	public void onPostCreate(Context context, SQLiteDatabase db)
	{
        if (DEBUG) Log.d(TAG, "onPostCreate");
	}
    
	/**
	 * Wird beim Oeffnen der Datenbank aufgerufen.
	 * 
	 * @param context
	 * @param db
	 */
    public void onOpen(Context context, SQLiteDatabase db)
    {
        if (DEBUG) Log.d(TAG, "onOpen");
    }

    /**
     * Updates the underlying databases after a version change.
     */
    public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
