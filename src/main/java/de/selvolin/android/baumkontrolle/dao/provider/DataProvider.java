/*
 * Exposes the app's SQLite database as a content provider built on BaseContentProvider.
 * URI_MATCHER sorts each URI into table access, update by key, row count, table structure, raw
 * query or multi-statement execution. getQueryParams and getStructureCursor supply the table and
 * selection for the generic operations that go to the base class. Insert, bulkInsert, update and
 * delete log failures instead of throwing. After a successful change they notify observers, using
 * the bare authority URI when the values carry an "app" entry. setDatabaseFile switches the
 * database file through the static field of the helper, and correctDamageDegree and isMediaEnabled
 * run fixed domain queries.
 */
package de.selvolin.android.baumkontrolle.dao.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.provider.base.BaseContentProvider;

import java.util.Arrays;
import java.util.List;

public class DataProvider extends BaseContentProvider
{
    private final static String TAG = DataProvider.class.getSimpleName();

    private static final boolean DEBUG = false;

    public static final String AUTHORITY = "de.selvolin.android.baumkontrolle.dao.provider";
		
    public static final String CONTENT_URI_SCHEME = "content";
    
    private static final String KEY_APPDATA = "APPDATA";

    /**
     * getType returns this for every URI, so all URIs report the same item type with nothing
     * appended after the slash.
     */
    private static final String TYPE_CURSOR_ITEM = "vnd.android.cursor.item/";
 
    // Instanz, die in onCreate gesetzt wird
    public static DataProvider sDataProvider = null;
    
    /**
     * Maps each path pattern to one URI_TYPE_* code. A URI that matches none yields
     * UriMatcher.NO_MATCH, which getQueryParams rejects and getStructureCursor answers with null.
     */
    private static final UriMatcher URI_MATCHER;

    private static final int URI_TYPE_TABLE = 0;

    private static final int URI_TYPE_STRUCTURE = 1;

    private static final int URI_TYPE_TABLE_UPDATE = 2;

    private static final int URI_TYPE_TABLE_COUNT = 3;

    private static final int URI_TYPE_EXECUTE = 4;
    
    private static final int URI_TYPE_RAW_QUERY = 5;
    
    static {
        // '*' matches exactly one path segment, so /table/x and /table/x/y get different codes.
        // The '$execute' and '$rawquery' patterns match only those literal segments.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        
        /*
         * Table structure
         * content://<authority>/structure/<table>
         */
        URI_MATCHER.addURI(AUTHORITY, "/structure/*", URI_TYPE_STRUCTURE);
        
        /**
         * {@link ContentValues} table insert and table query
         * content://<authority>/table/<table>
         */
        URI_MATCHER.addURI(AUTHORITY, "/table/*", URI_TYPE_TABLE);
        
        /**
         * Table update
         * content://<authority>/table/<table>/<primary_key>
         */
        URI_MATCHER.addURI(AUTHORITY, "/table/*/*", URI_TYPE_TABLE_UPDATE);
        
        /**
         * Table count
         * content://<authority>/count/<table>
         */
        URI_MATCHER.addURI(AUTHORITY, "/count/*", URI_TYPE_TABLE_COUNT);

        
        /**
         * Execute
         * content://<authority>/$execute
         */
        URI_MATCHER.addURI(AUTHORITY, "/$execute", URI_TYPE_EXECUTE);
 
        /**
         * Raw query
         * content://<authority>/$rawquery
         */
        URI_MATCHER.addURI(AUTHORITY, "/$rawquery", URI_TYPE_RAW_QUERY);
 
        // The instance stays null until onCreate succeeds, so static callers must cope with a null
        // reference before the provider is created.
        sDataProvider = null;
    }
    
    @Override
    public boolean onCreate()
    {
       // If the base setup fails, sDataProvider is not set and the provider reports failure.
       boolean lIsOk = super.onCreate();
       if(!lIsOk)
       {
    	   return false;
       }
       
       sDataProvider = this;
       
	   return true;
    }

    protected boolean hasDebug()
    {
        return DEBUG;
    }

    /**
     * setDatabaseFile calls this again after changing DATABASE_FILE_NAME, to obtain a helper for
     * the new file.
     */
    protected SQLiteOpenHelper createSqLiteOpenHelper()
    {
        return SelvoLinSQLiteOpenHelper.getInstance(getContext());
    }
    /**
     * Media counts as enabled only when the first MultimediaStorageType row parses to 0. For
     * example, "0" gives true, while "1", a non-numeric text, a null value (parseInt throws) or no
     * row at all give false.
     */
    public boolean isMediaEnabled()
    {
		SQLiteDatabase sqlDatabase = mSqLiteOpenHelper.getWritableDatabase();
		Cursor result = sqlDatabase.rawQuery("SELECT Value from I_DatabaseSettings WHERE [Key] = 'MultimediaStorageType'", null);
		if (result == null)
		{
			return false;
		}
		boolean lEnabled = false;
		if(result.moveToFirst())
		{
			String lValue = result.getString(0);
			try
			{
				int lSetting = Integer.parseInt(lValue);
				lEnabled = (lSetting == 0);
			}
			catch (Exception exc)
			{
				// ungueltiger Wert: Medien bleiben deaktiviert
			}
		}

		result.close();

		return lEnabled;
    }
    
    /**
     * Returns the largest of twenty damage columns, five kinds for each of root, stem, crown base
     * and crown, starting from 0. For example, StemDecay 3 and CrownCracks 2 with the rest 0 give
     * 3, and an all-zero row gives 0. The cursor must be on a row that contains all twenty
     * columns.
     */
    private static int getSchadenMax(Cursor result)
    {
    	int lSchaden = 0;
    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("RootWounds")));
    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("RootBarkDamage")));
    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("RootDecay")));
    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("RootCracks")));
    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("RootGrowthDeficits")));
    	
    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("StemWounds")));
    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("StemBarkDamage")));
    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("StemDecay")));
    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("StemCracks")));
    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("StemGrowthDeficits")));

    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("CrownbaseWounds")));
    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("CrownbaseBarkDamage")));
    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("CrownbaseDecay")));
    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("CrownbaseCracks")));
    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("CrownbaseGrowthDeficits")));

    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("CrownWounds")));
    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("CrownBarkDamage")));
    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("CrownDecay")));
    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("CrownCracks")));
    	lSchaden = Math.max(lSchaden, result.getInt(result.getColumnIndex("CrownGrowthDeficits")));
    	return lSchaden;
    }
    
    /**
     * Recomputes DamageDegree for each row returned by the db_correction_select resource, writing
     * getSchadenMax's value into the D_InventoryItem row with that Guid. The query must return
     * Guid and the twenty damage columns. All updates share one transaction, which is marked
     * successful only after the loop finishes.
     */
    public void correctDamageDegree(Context context)
    {
    	String correctionSelect = context.getString(R.string.db_correction_select);

		SQLiteDatabase sqlDatabase = mSqLiteOpenHelper.getWritableDatabase();
		sqlDatabase.beginTransaction();

		Cursor cr = mSqLiteOpenHelper.getWritableDatabase().rawQuery(correctionSelect, null);
		if(cr != null)
		{
			try
			{
				cr.getCount();
				Integer btd = Integer.valueOf(0);
				String lGuid = null;
				while(cr.moveToNext())
				{
	    			btd = Integer.valueOf(getSchadenMax(cr));
	    			lGuid = cr.getString(cr.getColumnIndex("Guid"));
	    			ContentValues vals = new ContentValues();
	    			vals.put("DamageDegree", btd);
	                mSqLiteOpenHelper.getWritableDatabase().update("D_InventoryItem", vals, NLSearchSupport.Is("Guid", lGuid), null);
				}

				cr.close();
				sqlDatabase.setTransactionSuccessful();
			}
			catch(Exception exc)
			{
			}
		}

		// Runs on every path. Without setTransactionSuccessful, a null cursor or an exception in
		// the loop rolls back every DamageDegree update.
		sqlDatabase.endTransaction();
	}

    /**
     * Gibt die Datenbank wieder frei.
     */
	public static void closeDatabase()
	{
        // Only the shared helper is disconnected; this instance's mSqLiteOpenHelper is not reset
        // here, unlike in setDatabaseFile.
        SelvoLinSQLiteOpenHelper.disconnect();
	}
	/**
	 * Setzt eine Neue Datenbankverbindung auf eine gegebene Datei
	 * 
	 * @param pDatabaseFile
	 * 			Datenbank welche geoeffnet werden soll
	 * @param context
	 *   		Kontext zum Laden der View-Definitionen
	 */
	public void setDatabaseFile(String pDatabaseFile, Context context)
	{
		// Drops the current connection so the helper created below opens the new file. On a call
		// with no helper yet, this step is skipped.
		if(mSqLiteOpenHelper != null)
		{
			SelvoLinSQLiteOpenHelper.disconnect();
			mSqLiteOpenHelper = null;
		}

        // A static field, so it changes the file for every later helper, not just this provider.
        // It must be set before createSqLiteOpenHelper.
        SelvoLinSQLiteOpenHelper.DATABASE_FILE_NAME = pDatabaseFile;
		String[] populateScript = null;
		mSqLiteOpenHelper = createSqLiteOpenHelper();

		mSqLiteOpenHelper.getWritableDatabase().beginTransaction();

		// The resource holds several statements separated by ';', and each piece runs on its own.
		// A failing piece is only logged, so the rest still run. A ';' inside one statement's text
		// would cut it in two.
		populateScript = context.getString(R.string.create_db_views).split(";");
		for(int i=0;i<populateScript.length;i++)
		{
			try
			{
				mSqLiteOpenHelper.getWritableDatabase().execSQL(populateScript[i]);
			}
			catch (Exception exc)
			{
				Log.d(TAG, "Failed execute: "+exc.getMessage());
			}
		}
		
		// Committed without condition, because errors from single statements are caught above.
		mSqLiteOpenHelper.getWritableDatabase().setTransactionSuccessful();
		mSqLiteOpenHelper.getWritableDatabase().endTransaction();

	}
	
    /**
     * Matched or not, every URI gets the same type; the switch does not change the result.
     */
    public String getType(Uri uri)
	{
        switch (URI_MATCHER.match(uri))
		{
			case URI_TYPE_TABLE: {
				return TYPE_CURSOR_ITEM;
			}
		}

        return TYPE_CURSOR_ITEM;
	}

    
    /**
     * Returns null instead of throwing when the insert fails. Observers are notified only after
     * super.insert returns without an exception.
     */
    public Uri insert(Uri uri, ContentValues values)
    {
    	Uri result = null;
    	try {
    		result = super.insert(uri, values);
			getContext().getContentResolver().notifyChange(getAppModifiedUri(uri, values), null);
    	} catch(Exception exc) {
    		Log.e(TAG, "Error insert values: "+exc.getMessage());
    	}

		return result;
    }

    /**
     * Returns -1 on failure. On success it notifies once, choosing the URI from the first row's
     * values, and does not notify for an empty array.
     */
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
    	int result = -1;
    	
    	try {
			result = super.bulkInsert(uri, values);
			if(values.length > 0) {
				getContext().getContentResolver().notifyChange(getAppModifiedUri(uri, values[0]), null);
			}
    	} catch (Exception exc) {
    		Log.e(TAG, "Error bulkInsert values: "+exc.getMessage());
    	}

		return result;
    }
    
    /**
     * The $execute URI bypasses the base class. Selection carries ';'-separated SQL run one
     * statement after another with no transaction and no notification, and the result is 1
     * whatever the rows touched. A failing statement throws to the caller, and earlier ones stay
     * applied. Other URIs go to the base update, which returns -1 on failure.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
    	int result = -1;

    	int type = URI_MATCHER.match(uri);
		if(type == URI_TYPE_EXECUTE)
		{
			String[] executes = selection.split(";");
			for(int i = 0; i < executes.length; i++)
			{
				mSqLiteOpenHelper.getWritableDatabase().execSQL(executes[i]);
			}
			result = 1;
		}
     	else
     	{
        	try {
        		result = super.update(uri, values, selection, selectionArgs);
            	getContext().getContentResolver().notifyChange(getAppModifiedUri(uri, values), null);
        	} catch (Exception exc) {
        		Log.e(TAG, "Error update values: "+exc.getMessage());
        	}
     	}

		return result;
    }

    /**
     * getAppModifiedUri gets null values here, so the notification always targets the request URI
     * itself.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
    	int result = -1;
    	
    	try {
			result = super.delete(uri, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(getAppModifiedUri(uri, null), null);
    	} catch(Exception exc) {
    		Log.e(TAG, "Error delete values: "+exc.getMessage());
    	}
    	
		return result;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder)
    {
        // Logged on every call at debug level, regardless of the DEBUG flag.
        Log.d(TAG, "query uri=" + uri + " selection=" + selection + " selectionArgs="
                + Arrays.toString(selectionArgs) + " sortOrder=" + sortOrder + " groupBy="
                + uri.getQueryParameter("QUERY_GROUP_BY") + " having="
                + uri.getQueryParameter("QUERY_HAVING")
                + " limit=" + uri.getQueryParameter("QUERY_LIMIT"));

        // Tabelle zaehlen
		if (URI_MATCHER.match(uri) == URI_TYPE_TABLE_COUNT)
		{
			// For count/<table> the segments are ["count", table], so index 1 is the table.
			// Projection and sortOrder are ignored, and the table needs a Guid column. With
			// QUERY_GROUP_BY set, one count row comes back per group.
			List<String> lMatches = uri.getPathSegments();
			String lGroupBy = uri.getQueryParameter("QUERY_GROUP_BY");
			String lHaving = uri.getQueryParameter("QUERY_HAVING");
			String lLimit = uri.getQueryParameter("QUERY_LIMIT");

			String[] lAllColumns = new String[] { "COUNT(Guid)" };
			return mSqLiteOpenHelper.getWritableDatabase().query(lMatches.get(1), lAllColumns, selection, selectionArgs, lGroupBy, lHaving, null, lLimit);
		}
		else if (URI_MATCHER.match(uri) == URI_TYPE_RAW_QUERY)
		{
			// Selection is the full SQL text, and selectionArgs binds its '?' placeholders.
			// Projection and sortOrder are ignored.
			return mSqLiteOpenHelper.getWritableDatabase().rawQuery(selection, selectionArgs);
		}

        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
		
    private Uri getNoNotificationUri(Uri uri)
    {
        String lNewTable = uri.getPath();
    	Uri.Builder lNewUri = new Uri.Builder();
        lNewUri.scheme(uri.getScheme())
            .authority(uri.getAuthority())
            .appendPath(lNewTable);
        
        lNewUri.appendQueryParameter("QUERY_NOTIFY", "false");
        return lNewUri.build();
    }

    private Uri getAppModifiedUri(Uri uri, ContentValues values) 
    {
    	if(values== null) 
    		return uri;

    	Integer apptype = values.getAsInteger("app");
    	if(apptype==null) 
    		return uri;

    	Uri.Builder lNewUri = new Uri.Builder();
    	lNewUri.scheme(CONTENT_URI_SCHEME)
    	.authority(AUTHORITY);
    	
    	uri = lNewUri.build();

    	return uri;
    }
    
	/**
	 * Returns null for every URI except the structure pattern.
	 */
	@Override
	protected Cursor getStructureCursor(Uri uri)
	{
		int match = URI_MATCHER.match(uri);
		if(match == UriMatcher.NO_MATCH)
    	{
    		return null;
    	}
    	else if(match == URI_TYPE_STRUCTURE)
    	{
    		String selection = uri.getPath().substring(11);
    		return mSqLiteOpenHelper.getWritableDatabase().rawQuery("PRAGMA table_info(" + selection + ")", null);
    	}

		return null;
	}

	/**
	 * Supplies table, ordering and selection for the base class; both table patterns order by
	 * Guid. Every other code, including count, structure, execute, raw query and NO_MATCH, throws
	 * IllegalArgumentException.
	 */
	@Override
	protected QueryParams getQueryParams(Uri uri, String selection, String[] projection)
    {
        QueryParams res = new QueryParams();
        List<String> lMatches = uri.getPathSegments();
        switch (URI_MATCHER.match(uri)) {
            case URI_TYPE_TABLE: {
                // Segment 0 is "table" and segment 1 the table name. No joins are used, so
                // tablesWithJoins is just the table.
                res.table = lMatches.get(1);
                res.tablesWithJoins = res.table;
                res.orderBy = "Guid";
            	res.selection = selection;
                break;
            }
            case URI_TYPE_TABLE_UPDATE: {
                res.table = lMatches.get(1);
                res.tablesWithJoins = res.table;
                res.orderBy = "Guid";
                // The third segment is taken as the Guid and replaces the caller's selection. For
                // example, /table/D_Attachment/abc selects the row whose Guid is abc through
                // NLSearchSupport.Is.
                res.selection = NLSearchSupport.Is("Guid", lMatches.get(2));
                break;
            }

            default: {
                throw new IllegalArgumentException("The uri '"+uri+"' is not supported by this ContentProvider");
            }

        }
        
        return res;
    }

}
