package de.selvolin.android.baumkontrolle.dao.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Oeffnet die Projektdatenbank {@link #DATABASE_FILE_NAME} (eine vorhandene Datei; die Tabellen
 * bringt die Datei mit) und ruft dabei {@link PhoenixManagerSQLiteOpenHelperCallbacks} auf.
 */
public class SelvoLinSQLiteOpenHelper extends SQLiteOpenHelper
{
    private static final int DATABASE_VERSION = 1;

    /**
     * Vollstaendiger Pfad der Projektdatenbank; wird vor {@link #getInstance(Context)} gesetzt.
     */
    public static String DATABASE_FILE_NAME = null;

    private static SelvoLinSQLiteOpenHelper sInstance;

    private final Context mContext;
    private final PhoenixManagerSQLiteOpenHelperCallbacks mOpenHelperCallbacks = new PhoenixManagerSQLiteOpenHelperCallbacks();

    /**
     * Shares its lock with disconnect(). The application context keeps no activity alive.
     */
    public static synchronized SelvoLinSQLiteOpenHelper getInstance(Context context)
    {
        if (sInstance == null)
        {
            // DATABASE_FILE_NAME is read only here; a new name takes effect after disconnect().
            sInstance = new SelvoLinSQLiteOpenHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Schliesst die Datenbank; der naechste {@link #getInstance(Context)} oeffnet DATABASE_FILE_NAME neu.
     */
    public static synchronized void disconnect()
    {
        if (sInstance != null)
        {
            sInstance.close();
            sInstance = null;
        }
    }

    private SelvoLinSQLiteOpenHelper(Context context)
    {
        // With version 1, onCreate runs only for a file at user_version 0, and onUpgrade does not
        // run.
        super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        mOpenHelperCallbacks.onPreCreate(mContext, db);
        mOpenHelperCallbacks.onPostCreate(mContext, db);
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        // super.onOpen runs before the callbacks see the open database.
        super.onOpen(db);
        mOpenHelperCallbacks.onOpen(mContext, db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        mOpenHelperCallbacks.onUpgrade(mContext, db, oldVersion, newVersion);
    }
}
