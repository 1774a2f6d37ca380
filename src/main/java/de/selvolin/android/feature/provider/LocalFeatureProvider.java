package de.selvolin.android.feature.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKBWriter;

import de.selvolin.android.Constants;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.FeatureSchema;
import de.selvolin.android.feature.FeatureUtil;
import de.selvolin.android.feature.iterators.CursorFeatureIterator;
import de.selvolin.android.search.SearchSupport;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LocalFeatureProvider {

	private static final String TAG = LocalFeatureProvider.class.getSimpleName();


	private static final Uri CONTENTURI = Constants.SPATIALCONTENTURI;
	
    public static final int NaN = -1;

    public static final String COL_ID = "Guid";
    public static final String COL_EXTERNAL_ID = "_extid";   
    public static final String COL_DATE_MODIFIED = "LastChange";
    public static final String COL_DATE_SYNCHRONIZED = "_synchronized";
    public static final String COL_DATE_DELETED = "RecordState";
    
    private final WKBWriter wkbwriter;
    
    public LocalFeatureProvider() {
    	wkbwriter = new WKBWriter();
    }
    
    
    
    /**
     * Prefix of the provider path for schema queries; structureUri appends the request kind and an
     * optional argument, e.g. "structuregeomcol/Trees".
     */
    private static final String STRUCTURE="structure";    
    /**
     * Builds a schema query uri under CONTENTURI; with is added after a slash only when it is not
     * null.
     */
    private Uri structureUri(String what, String with) {
    	StringBuilder uriPath = new StringBuilder(72);
    	uriPath.append(STRUCTURE);
    	uriPath.append(what);
    	if (with != null) {
    		uriPath.append("/");
    		uriPath.append(with);
    	}
    	Uri ourUri = Uri.withAppendedPath(CONTENTURI, uriPath.toString());
    	return ourUri;
    }
    
    
    /**
     * deletes a single feature from D_Work if its schema is V_Massnahmen, from D_InventoryItem otherwise
     * @param ctx 
     * @param f the feature to delete
     * @return true if exactly one record was deleted, false in every other case
     */
    public boolean deleteFeature(Context ctx, Feature f) {
    	Uri uri;
    	if (f.getSchema().getName().equals("V_Massnahmen")) {
    		uri = Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/table/D_Work/" + f.getID());
    	} else {
    		uri = Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/table/D_InventoryItem/" + f.getID());
    	}
        ContentResolver cr = ctx.getContentResolver();
        int count = cr.delete(uri, null, null);
        return count == 1;
    }

    public boolean delete(Context ctx, Feature f) {
    	// Records without an external id were never exported and are removed for good; exported
    	// ones are only marked deleted so the deletion can still be exported.
    	if(f.getAttribute("_extid") == null) {	//special case if the feature has not been exported yet, the record is removed from the database
    		return deleteFeature(ctx, f);
    	} else { //else the feature is already exported and we only change the delete state to deleted
    		return deleteUpdatingDeleteStamp(ctx, f.getSchema().getName(), f.getID());
    	}
    }
    
    public boolean delete(Context ctx, String table, String id) {
    	Uri uri = Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/table/" + table + "/" + id);
    	ContentResolver cr = ctx.getContentResolver();
    	int count = cr.delete(uri, null, null);
    	return count == 1;
    }
    
    /**
     * deletes all records of table matching the where clause
     * @param ctx 
     * @param table the table to delete from
     * @param where the where clause
     * @return number of deleted records
     */
    public int doDelete(Context ctx, String table, String where) {
    	Uri uri = Uri.withAppendedPath(CONTENTURI, "/table/" + table + "/");
    	ContentResolver cr = ctx.getContentResolver();
    	return cr.delete(uri, where, null);
    }

    /**
     *  marks a feature as deleted by setting the delete stamp to the current time
     */
	public boolean deleteUpdatingDeleteStamp(Context ctx, String table, String fid) {
        // Only the RecordState column is written; the modified stamp is not touched (false).
        Map<String, Object> attributes = new HashMap<String, Object>(1);
        attributes.put(COL_DATE_DELETED, System.currentTimeMillis());
        return updateFeature(ctx, table, fid, attributes, false);
    }

	/**
	 * convenience method that forwards to updateFeature(Context ctx, Feature f, final List<String> attributes) with a null value for the list of attributes
	 */
    public boolean updateFeature(Context ctx, Feature f) {
        return updateFeature(ctx, f, null);
    }
    
    /**
     * writes all attributes of the feature to the record with the feature's id in table tablename
     */
    public boolean updateFeature(Context ctx, String tablename, Feature f) {
    	FeatureSchema fSchema = f.getSchema();
    	ContentValues cv = new ContentValues(fSchema.getAttributeCount());
            for (int i=0; i<fSchema.getAttributeCount(); i++) {
                    putObjectInContentValues(cv, fSchema.getAttributeName(i), fSchema.getAttributeClass(i), f.getAttribute(i));
            }
            Uri uri = Uri.withAppendedPath(CONTENTURI, "/table/" + tablename + "/" + f.getID());
            ctx.getContentResolver().update(uri, cv, null, null);
    	
    	return true;
    }
    
    /**
     * update the feature as it is in the feature schema, if there are attributes write these in the db as columns 
     * @param ctx context
     * @param f feature
     * @param attributes list of the attributes which should be contained in the query which is only important if there are more attributes in the schema than there are in the database
     */
    public boolean updateFeature(Context ctx, Feature f, final List<String> attributes) {
        FeatureSchema fSchema = f.getSchema();
        int addSize = 0;
        Object attribute = f.getAttribute(LocalFeatureProvider.COL_EXTERNAL_ID);
        boolean updateModDate = false;
        // Only exported features get LastChange set, so new records stay out of the modified set
        // used in retrieveModifiedFeatures.
        if (attribute != null) { //there is a external id so this has been exported at some point and lastchange has to be updated      
            updateModDate = true;
            ++addSize;
        }        
        ContentValues cv;
        if (attributes == null) {
        	cv = new ContentValues(fSchema.getAttributeCount() + addSize);
        	for (int i=0; i<fSchema.getAttributeCount(); i++) {
        		putObjectInContentValues(cv, fSchema.getAttributeName(i), fSchema.getAttributeClass(i), f.getAttribute(i));
        	}
        } else {
        	cv = new ContentValues(attributes.size() + addSize);
        	// Only columns named in both the schema and the list are written; list names not in
        	// the schema are ignored.
        	for (int i = 0; i < fSchema.getAttributeCount(); i++) {
        		String schemaAttr = fSchema.getAttributeName(i);
        		for (String updateAttr : attributes) {
        			if (updateAttr.equals(schemaAttr)) {
        				putObjectInContentValues(cv, schemaAttr, fSchema.getAttributeClass(i), f.getAttribute(i));
        			}
        		}
        	}
        }
        
        if (updateModDate) {
            // The same database time is also set on the feature so the in-memory feature matches
            // the stored row.
            cv.put(LocalFeatureProvider.COL_DATE_MODIFIED, DataProvider.getCurDBTime());
            f.setAttribute(LocalFeatureProvider.COL_DATE_MODIFIED, DataProvider.getCurDBTime());            
        }

        boolean ok = false;
        
        Uri uri = Uri.withAppendedPath(CONTENTURI, "/table/" + fSchema.getName() + "/" + f.getID());
        int count = ctx.getContentResolver().update(uri, cv, null, null);
        if (count == 1) {
                ok = true;
        }
        return ok;
    }

    /**
     * update attributes as defined in the attributes parameter to feature referenced by fid in table
     */
	public boolean updateFeature(Context ctx, String table, String fid, Map<String, Object> attributes, boolean udpateModifiedStamp) {
        // Unlike the int overload, this one does not write LastChange even when
        // udpateModifiedStamp is true; the flag only keeps the call going with no attributes.
        boolean ok = false;
        if (attributes == null) {
            attributes = new HashMap<String, Object>(0);
        }
        // Nothing to write, so no update is sent and false is returned.
        if (attributes.size() == 0 && !udpateModifiedStamp) {
            return ok;
        }
        int cvSize = attributes.size();
        if (udpateModifiedStamp) {
            ++cvSize;
        }
        ContentValues cv = new ContentValues(cvSize);
        Set<Entry<String, Object>> entries = attributes.entrySet();
        Class<?> clazz;
        Object value;
        for (Entry<String, Object> entry : entries) {
            clazz = null;
            value = entry.getValue();
            if (value != null) {
                clazz = value.getClass();
            }
            putObjectInContentValues(cv, entry.getKey(), clazz, value);
        }
        Uri uri = Uri.withAppendedPath(CONTENTURI, "/table/" + table + "/" + fid);
        int count = ctx.getContentResolver().update(uri, cv, null, null);
        if (count == 1) {
             ok = true;
        }
        return ok;
	}

    /**
     * update attributes as defined in the attributes parameter to feature referenced by fid in table
     */
	public boolean updateFeature(Context ctx, String table, int fid, Map<String, Object> attributes, boolean udpateModifiedStamp) {
        boolean ok = false;
        if (attributes == null) {
            attributes = new HashMap<String, Object>(0);
        }
        if (attributes.size() == 0 && !udpateModifiedStamp) {
            return ok;
        }
        int cvSize = attributes.size();
        if (udpateModifiedStamp) {
            ++cvSize;
        }
        ContentValues cv = new ContentValues(cvSize);
        Set<Entry<String, Object>> entries = attributes.entrySet();
        Class<?> clazz;
        Object value;
        for (Entry<String, Object> entry : entries) {
            clazz = null;
            value = entry.getValue();
            if (value != null) {
                clazz = value.getClass();
            }
            putObjectInContentValues(cv, entry.getKey(), clazz, value);
        }
        // The modified stamp here is the current time in milliseconds, not the database time used
        // by updateFeature(Context, Feature, List).
        if (udpateModifiedStamp) {
            long time = System.currentTimeMillis();
            cv.put(LocalFeatureProvider.COL_DATE_MODIFIED, time);
        }
        // This uri has no "/table/" segment, unlike the String id overload.
        Uri uri = Uri.withAppendedPath(CONTENTURI, "/" + table + "/" + fid);
        int count = ctx.getContentResolver().update(uri, cv, null, null);
        if (count == 1) {
             ok = true;
        }
        return ok;
	}
	/**
	 * starts a database transaction
	 * @param ctx context
	 */
    public void beginTransaction(Context ctx) {
    	// Transactions are driven through insert calls on special uris; begin, commit and rollback
    	// must be paired by the caller.
    	Uri uri = Uri.withAppendedPath(CONTENTURI, "$transaction/$begin/tc");
    	ctx.getContentResolver().insert(uri, new ContentValues(0));
    }

    /**
     * commits a database transaction
     * @param ctx context
     */
    public void commitTransaction(Context ctx) {
    	Uri uri = Uri.withAppendedPath(CONTENTURI, "$transaction/$commit/tc");
    	ctx.getContentResolver().insert(uri, new ContentValues(0));
    }
    
    /**
     * rolls back a database transaction
     * @param ctx context
     */
    public void rollbackTransaction(Context ctx) {
    	Uri uri = Uri.withAppendedPath(CONTENTURI, "$transaction/$rollback/tc");
    	ctx.getContentResolver().insert(uri, new ContentValues(0));
    }
    
    /**
     * execute a sql statement within a database transaction 
     * @param ctx context
     * @param sql sql statement to execute 
     */
	public void executeSqlWithinTransaction(Context ctx, String sql) {
		Uri uri = Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "$execute");
	    // The sql statement is passed in the selection argument of an update call on the $execute
	    // uri.
	    ctx.getContentResolver().update(uri, new ContentValues(0), sql, null);
	}

	/**
	 * inserts into database table table all attributes and their values in the second parameter
	 * @param ctx
	 * @param table
	 * @param attributes
	 * @return last path segment of the inserted uri if insert succeeded, null otherwise
	 */
	public String insert(Context ctx, String table, Map<String, Object> attributes) {
        int attrCount = attributes.size();
        ContentValues cv = new ContentValues(attrCount);
        Set<Entry<String, Object>> es = attributes.entrySet();
        Class<?> clazz;
        Object value;
        for (Entry<String, Object> entry : es) {
            clazz = null;
            value = entry.getValue();
            if (value != null) {
                clazz = value.getClass();
            }
            putObjectInContentValues(cv, entry.getKey(), clazz, value);
        }
        Uri uri = Uri.withAppendedPath(CONTENTURI, "/table/" + table);
        List<String> segs = uri.getPathSegments();
        Uri insertUri = ctx.getContentResolver().insert(uri, cv);
        String result;
        // A null result uri from insert throws here and is turned into a null return.
        try {
        	result = insertUri.getLastPathSegment();
        } catch (Exception e) {
        	result = null;
        }
		return result;
	}
	
	/**
	 * retrieves a string preference from the database
	 */
	public static String getStringPreference(Context ctx, String prefKey) {
		Uri uri = Uri.withAppendedPath(CONTENTURI, "$preference/string/" + prefKey);
		Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
		String returnValue = null;
		// A null or empty cursor gives null.
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					returnValue  = cursor.getString(0);
				}
			}
			cursor.close();
		}
		return returnValue;
	}
	
	/**
	 * retrieves a boolean preference from the database
	 */
	public static boolean getBooleanPreference(Context ctx, String prefKey) {
		Uri uri = Uri.withAppendedPath(CONTENTURI, "$preference/boolean/" + prefKey);
		Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
		short value = 0;		
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					value  = cursor.getShort(0);
				}
			}
			cursor.close();
		}
		// Only a stored value of exactly 1 counts as true; a missing preference gives false.
		return value == 1;
	}
	
	/**
	 * retrieves an int preference from the database
	 * @param prefKey preference key
	 * @return preference value or 0 if there is none
	 */
	public static int getIntPreference(Context ctx, String prefKey) {
		Uri uri = Uri.withAppendedPath(CONTENTURI, "$preference/int/" + prefKey);
		Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
		int value = 0;		
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					value  = cursor.getInt(0);
				}
			}
			cursor.close();
		}
		return value;
	}
	
	/**
	 * retrieves a float preference from the database
	 */
	public static float getFloatPreference(Context ctx, String prefKey) {
		Uri uri = Uri.withAppendedPath(CONTENTURI, "$preference/float/" + prefKey);
		Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
		// A missing preference gives Float.NaN, unlike getIntPreference which gives 0.
		float value = Float.NaN;		
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					value  = cursor.getFloat(0);
				}
			}
			cursor.close();
		}
		return value;
	}
	
	/**
	 * tells data provider whether an import is running
	 * @param ctx
	 * @param appId id to identify importing application
	 * @param b whether some import is running
	 */
	public static void setImportRunning(Context ctx, String appId, boolean b) {
		String path = "$importing/" + appId + "/" + b;
    	Uri uri = Uri.withAppendedPath(CONTENTURI, path);
		ctx.getContentResolver().update(uri, new ContentValues(0), null, null);	
	}
	
	/**
	 * tells whether any import process is running
	 * @return true if if any import process is running, false in every other case
	 */
	public static boolean isSomeImportRunning(Context ctx, String appId) {
		String path = "$importing/" + appId + "/getstate";
    	Uri uri = Uri.withAppendedPath(CONTENTURI, path);
		// The provider reports the import state through the update count; any positive count means
		// an import is running.
		int returnStatus = ctx.getContentResolver().update(uri, new ContentValues(0), null, null);	
		return returnStatus > 0;
	}	

	/**
	 * find the most relevant geometry column to a table, a column named geom is preferred, otherwise the first one is taken
	 * @param queryData queryData which contains table info which is then checked for its geometry column
	 * @return a geometry column which has the best chances of fitting the needs, may return null, if there is no suitable geometry column
	 */
	public String getGeomColumn(Context ctx, QueryData queryData) {
		String geomCol = null;
		Uri uri = structureUri("geomcol", queryData.getTable());
		Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			String firstGeomCol = null;
			int count = cursor.getCount();
			// With a single geometry column that one is returned; with several, "geom" wins if
			// present, otherwise the first row is kept.
			while (cursor.moveToNext()) {
				geomCol = cursor.getString(0);
				if (count > 1) {
					if (firstGeomCol == null) {
						firstGeomCol = geomCol;
					}						
					if ("geom".equalsIgnoreCase(geomCol)) {
						break;
					} else {
						geomCol = firstGeomCol;
					}					
				}
			}
		}
		// A null cursor throws here.
		cursor.close();
		return geomCol;
	}
	
	/**
	 * get the metadata for the geometry of the view
	 * @param view name of the view whose geometry is to be returned
	 * @param viewGeomCol name of the geometry column to be queried
	 * @return array of strings with the following elements from index 0 to 2
	 * 0: geom table - name of the geometry table which defines the datatype and the srid
	 * 1: geom column - name of the geometry column in table geom table
	 * 2: associated primary key - this has to have the same value as base view primary key
	 */
	public String[] getViewGeomMetadata(Context ctx, String view, String viewGeomCol) {
		Uri uri = structureUri("viewgeom", view + "/" + viewGeomCol);
		Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
		String[] result = null;
		// If several rows come back, the last one wins; no row gives null.
		while (cursor.moveToNext()) {
			result = new String[] {cursor.getString(0), cursor.getString(1), cursor.getString(2)};
		}
		cursor.close();
		return result;
	}
	
	/**
	 * open the read only database
	 * @param ctx context of the programm, if this is null the method does nothing
	 */
	public static void openReadOnlyDatabase(Context ctx) {
		try {
			Uri uri = Uri.withAppendedPath(CONTENTURI, "$openRoDb");
	    	ctx.getContentResolver().query(uri, null, null, null, null);
		} catch (Exception e) {
			// errors are ignored
		}
	}
	
	/**
	 * close the read only database
	 * @param ctx context of the programm, if this is null the method does nothing, see #openReadOnlyDatabase
	 */
	public static void closeReadOnlyDatabase(Context ctx) {
		try {
			Uri uri = Uri.withAppendedPath(CONTENTURI, "$closeRoDb");
	    	ctx.getContentResolver().query(uri, null, null, null, null);
		} catch (Exception e) {
			// errors are ignored
		}
	}
    
    /**
     * Queries the provider and returns all not deleted features matching the filter.
     * @param typeName Name of the layer to select
     * @param arrCols which can be null (to select all) or a subset of the defined fields
     */
    public FeatureIterator queryFeatures(Context ctx, String typeName, String[] arrCols, String strWhere, String strOrderBy) {
        return queryFeatures(ctx, typeName, arrCols, strWhere, false, strOrderBy);
    }
    
    /**
     * Queries the provider using table, attributes, filter and order of the given QueryData.
     * @param queryData the query data
     */
    public FeatureIterator queryFeatures(Context ctx, QueryData queryData) {
        return queryFeatures(ctx, queryData.getTable(), queryData.getAttributes(), queryData.getFilter(), queryData.getOrderBy());
    }
    
    /**
     * Queries the provider and returns all features. This method should be used if the layername does exist
     * and has the same fields every time.
     * @param typeName Name of the layer to select
     * @param arrCols which can be null (to select all) or a subset of the defined fields
	 * @param retrieveDeleted Used for switching between deleted and not deleted data<br>
	 * If set to <code>false</code> you will get every not deleted feature matching the filter.<br>
	 * If set to <code>true</code> you will get every deleted feature, the filter is not used.<br>
	 * If set to <code>null</code> you will get every feature purely based on the filter expression.<br>
     */
    public FeatureIterator queryFeatures(Context ctx, String typeName, String[] arrCols, String strWhere, Boolean retrieveDeleted, String strOrderBy) {
        Uri uri = structureUri("", typeName);
        // A single null or "*" column means all columns.
        if (arrCols != null && arrCols.length == 1 && (arrCols[0] == null || arrCols[0].equals("*"))) {
        	arrCols = null;
        }
        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = ctx.getContentResolver().query(uri, arrCols, strWhere, null, null);
        FeatureSchema fSchema = new FeatureSchema();
        fSchema.setName(typeName);
        
        Map<String, Class<?>> mapName2Type = new HashMap<String, Class<?>>();
        String colname;
        String coltype;
        // The first query reads the table structure; each row gives a column name and its type.
        while (cursor.moveToNext()) {
        	colname = cursor.getString(cursor.getColumnIndex("name"));
        	coltype = cursor.getString(cursor.getColumnIndex("type"));
        	// This column is always typed Integer, whatever the declared type.
        	if (colname.equalsIgnoreCase("numofopenmeasures")) {
        		mapName2Type.put(colname, Integer.class);
        	} else {
        		Class<?> clazz = LocalFeatureProvider.getClassBySQLiteTypename(coltype);
        		mapName2Type.put(colname, clazz);
        	}
        }
        String[] s = cursor.getColumnNames();
        cursor.close();
        
        StringBuilder typeErrors = null;
        int errorColCount = 0;
        if (arrCols == null) {
	        arrCols = mapName2Type.keySet().toArray(new String[mapName2Type.keySet().size()]);
        }
        Class<?> clazz;
        for (String strCol : arrCols) {
	        // Requested columns that the table lacks are logged and left out of the schema, but
	        // still passed to the data query.
	        if (!mapName2Type.containsKey(strCol)) {
	        	Log.e(TAG, String.format("Error querying features. Column with name '%s' does not exist in table '%s'.", strCol, typeName));	
	        } else {	        
		        clazz = mapName2Type.get(strCol);
		        if (clazz == null) {
		        	++errorColCount;
		        	if (typeErrors == null) {
		        		typeErrors = new StringBuilder();
		        	}
		        	typeErrors.append("unknown class for ");
		        	typeErrors.append(typeName);
		        	typeErrors.append(".");
		        	typeErrors.append(strCol);
		        	typeErrors.append(", type map size ");
		        	typeErrors.append(mapName2Type.size());
		        	// The full type map and column list are appended only for the first bad
		        	// column, to keep the message short.
		        	if (errorColCount == 1) {
			        	if (mapName2Type.size() > 0) {
			        		typeErrors.append(", entries: ");
			        		Set<Entry<String, Class<?>>> entries = mapName2Type.entrySet();
			        		for (Entry<String, Class<?>> entry : entries) {
								typeErrors.append(entry.getKey());
			        			typeErrors.append(":");
			        			typeErrors.append(entry.getValue());
			        			typeErrors.append(" ");
							}
			        	}
			        	typeErrors.append(", all parameter columns: ");
			        	for (String c : arrCols) {
			        		typeErrors.append(c);
			        		typeErrors.append(" ");
			        	}
		        	}
		        }
		        fSchema.addAttribute(strCol, clazz);
	        }
        }
        
        uri = Uri.withAppendedPath(CONTENTURI, "/table/" + typeName);

        // Add the Guid on top
        List<String> lstCols = new ArrayList<String>(Arrays.asList(arrCols));
        lstCols.remove(COL_ID);
        lstCols.add(0, COL_ID);
        arrCols = lstCols.toArray(arrCols);
        
        // Enhance where statement for deleted flag
        if (retrieveDeleted != null) {
        	// When retrieving deleted rows the caller's filter is replaced, not combined.
        	if (retrieveDeleted) {
        		strWhere = COL_DATE_DELETED + " <> 0";
        	} else {
        		if (StringUtils.isNotBlank(strWhere)) {
        			StringBuilder sb = new StringBuilder(strWhere.length()+23);
        			// The caller's filter is bracketed so an "or" in it cannot bypass the deleted
        			// check, e.g. "(a=1 or b=2) and RecordState = 0".
        			sb.append("(").append(strWhere).append(")").append(" and ");
        			sb.append(COL_DATE_DELETED).append(" = 0 ");
        			strWhere = sb.toString();
        		} else {
        			strWhere = COL_DATE_DELETED + " = 0 ";
        		}
        	}
        }
        cursor = ctx.getContentResolver().query(uri, arrCols, strWhere, null, strOrderBy);    
        return new CursorFeatureIterator(fSchema, cursor);
    }
    
    /**
     * Queries the provider and returns all features. This method should be used if the layername does exist
     * and has the same fields every time.
     * @param typeName Name of the layer to select
     * @param arrCols which can be null (to select all) or a subset of the defined fields
	 * @param retrieveDeleted Used for switching between deleted and not deleted data<br>
	 * If set to <code>false</code> you will get every not deleted feature matching the filter.<br>
	 * If set to <code>true</code> you will get every deleted feature, the filter is not used.<br>
     */
    public FeatureIterator queryFeatures(Context ctx, String typeName, String[] arrCols, String strWhere, boolean retrieveDeleted, String strOrderBy) {
    	return queryFeatures(ctx, typeName, arrCols, strWhere, Boolean.valueOf(retrieveDeleted), strOrderBy);
    }
    
    /**
     * Queries the provider and returns the feature with the given id.
     * @param typeName Name of the layer to select
     * @param arrCols the list of columns to be returned
     * @param featureId the featureId to be returned
     * @return the feature, null if there is none, more than one or an error occurred
     */
    public Feature retrieveFeatureWithId(Context ctx, String typeName, String[] arrCols, Integer featureId) {
        Feature feature = null;
        // Passing null for retrieveDeleted means deleted rows are found too.
        String where = "Guid = "+featureId;
        
        try {
            FeatureIterator fit = queryFeatures(ctx, typeName, arrCols, where, null, null);
            if (fit.hasNext()) {
                feature = fit.next();
                // More than one match is treated as no match.
                if (fit.hasNext()) {
                    feature = null;
                }
            }
            fit.close();
        } catch (Exception ex) {        	
        }
        
        return feature;
    }
    
    /**
     * returns whether table table in the database contains any records
     * @param ctx context
     * @param table whose records should be counted
     * @return true if count(Guid) > 0 (absolute value in database required), false on every other case (= count(Guid) == 0)
     */
    public boolean exists(Context ctx, String table) {
    	return exists(ctx, table, LocalFeatureProvider.COL_ID);
    }
    
    /**
     * returns whether table table in the database contains an element with a non null value in column
     * @param ctx context
     * @param table whose records should be counted
     * @return true if count(Guid) > 0 (absolute value in database required), false on every other case (= count(Guid) == 0)
     */
    public boolean exists(Context ctx, String table, String column) {
    	Uri uri = structureUri("table", table);
    	int count = 0;
    	String[] arrCols = new String[] {column};
    	Cursor cursor = ctx.getContentResolver().query(uri, arrCols, null, null, null);
    	if (cursor != null) {
    		count = cursor.getCount();
    		cursor.close();
    	}
    	return count > 0;
    }
    
    /**
     * returns the number of records in table table
     * @param ctx context
     * @param table which records should be counted
     * @return -1 in case of an error, the absolute number of records in table otherwise
     */
    public long count(Context ctx, String table) {
    	return count(ctx, table, null);
    }
    
    /**
     * returns the number of records in table table
     * @param ctx context
     * @param table which records should be counted
     * @param where filter for the records to count, may be null
     * @return -1 in case of an error, the absolute number of records in table otherwise
     */
    public long count(Context ctx, String table, String where) {
    	Uri uri = Uri.withAppendedPath(CONTENTURI, "/count/" + table);
    	Cursor cursor = ctx.getContentResolver().query(uri, null, where, null, null);
    	long count = -1;
    	if (cursor != null) {
    		// -1 is kept when the cursor has no columns or rows.
    		if (cursor.getColumnCount() > 0) {
    			if (cursor.getCount() > 0) {
    				if (cursor.moveToFirst()) {
    					count = cursor.getLong(0);
    				}
    			}
    		}
    	}
    	// A null cursor throws here.
    	cursor.close();
    	
    	return count;
    }
    
	/**
	 * This method returns the values of idAttributeToReturn of all not deleted features
	 * of typeName whose Guid is contained in typeNameIds.
	 *  
	 * @param typeNameIds the Guids to look for
	 * @param idAttributeToReturn the attribute whose values are returned
	 * @return A set of ids, empty if typeNameIds is null or empty.
	 */
	public Set<Integer> retrieveAllIds(Context ctx, String typeName, Set<Integer> typeNameIds, String idAttributeToReturn) {
		Set<Integer> ids = new HashSet<Integer>();

		// Empty input returns an empty set without querying.
		if (typeNameIds == null || typeNameIds.size() == 0) {
			return ids;
		}
                
		String filter = SearchSupport.createInFilter(COL_ID, typeNameIds);
		FeatureIterator fit = queryFeatures(ctx, typeName, new String[]{idAttributeToReturn}, filter, null, null);
		while (fit.hasNext()) {
			Feature f = fit.next();
			ids.add((Integer) f.getAttribute(idAttributeToReturn));
		}
		closeQuietly(fit);

		return ids;
	}

	/**
	 * This method returns the feature ids of all new, modified and deleted features of typeName.
	 *  
	 * @return A set of ids
	 */
	public Set<Integer> retrieveAllModifiedIds(Context ctx, String typeName) {
		Set<Integer> ids = new HashSet<Integer>();

		// new ids
		String[] columns = new String[] {LocalFeatureProvider.COL_EXTERNAL_ID};
		FeatureIterator fit =  retrieveNewFeatures(ctx, typeName, columns);
		addIds(fit, ids);
		closeQuietly(fit);

		// modified ids
		fit =  retrieveModifiedFeatures(ctx, typeName, columns);
		addIds(fit, ids);
		closeQuietly(fit);

		// deleted ids
		fit =  retrieveDeletedFeatures(ctx, typeName, columns);
		addIds(fit, ids);
		closeQuietly(fit);

		return ids;
	}

	/**
	 * This method returns the values of idAttribute of all new, modified and deleted features of typeName.
	 *  
	 * @return A set of ids
	 */
    public Set<Integer> retrieveAllModifiedIds(Context ctx, String typeName, String idAttribute) {
        Set<Integer> ids = new HashSet<Integer>();

        // new ids
        String[] columns = new String[] { idAttribute };
        FeatureIterator fit =  retrieveNewFeatures(ctx, typeName, columns);
        addIds(fit, ids, idAttribute);
        closeQuietly(fit);

        // modified ids
        fit =  retrieveModifiedFeatures(ctx, typeName, columns);
        addIds(fit, ids, idAttribute);
        closeQuietly(fit);

        // deleted ids
        fit =  retrieveDeletedFeatures(ctx, typeName, columns);
        addIds(fit, ids, idAttribute);
        closeQuietly(fit);

        return ids;
    }
	
    private static void closeQuietly(FeatureIterator fit) {
    	try {
    		fit.close();
    	} catch (Exception e) {
    		// errors are ignored
    	}
    }

    /**
     * add all ids returned by iterator to ids
     * @param fit FeatureIterator to iterate ids from
     * @param ids Set<Integer> to add retrieved ids to
     */
    public void addIds(FeatureIterator fit, Set<Integer> ids) {
    	while (fit.hasNext()) {
    		Feature f = fit.next();
    		String idString = FeatureUtil.getFeatureIDWithoutTable(f);
    		// Throws NumberFormatException if the id part is not numeric.
    		Integer id = Integer.valueOf(idString);
    		ids.add(id);
		}
    }

    /**
     * add all ids returned by iterator to ids
     * @param fit FeatureIterator to iterate ids from
     * @param ids Set<Integer> to add retrieved ids to
     */
    public void addIds(FeatureIterator fit, Set<Integer> ids, String idAttribute) {
        while (fit.hasNext()) {
            Feature f = fit.next();
            Integer id = (Integer) f.getAttribute(idAttribute);
            ids.add(id);
        }
    }


	/**
	 * Retrieve all new features.
	 * In this case new means they have no external id, i.e. they were not yet exported.
	 * @return FeatureIterator of the newly created but not yet exported features 
	 */
	public FeatureIterator retrieveNewFeatures(Context ctx, String typeName, String[] columns) {
		return queryFeatures(ctx, typeName, columns, COL_EXTERNAL_ID+" is null", null);
	}
	
	/**
	 * Retrieve all modified features.
	 * In this case modified means they have an external id and a modification date.
	 * @return FeatureIterator of the modified features 
	 */
	public FeatureIterator retrieveModifiedFeatures(Context ctx, String typeName, String[] columns) {
		return queryFeatures(ctx, typeName, columns, COL_DATE_MODIFIED+" is not null and "+COL_EXTERNAL_ID+" is not null", null);
	}
	
	/**
	 * Retrieve all deleted features with the external id and the delete stamp as columns.
	 * @return FeatureIterator of deleted features 
	 */
	public FeatureIterator retrieveDeletedFeatures(Context ctx, String typeName) {
		String[] columns = new String[] {COL_EXTERNAL_ID,COL_DATE_DELETED};
		return retrieveDeletedFeatures(ctx, typeName, columns);
	}
	
	/**
	 * Retrieve all deleted features.
	 * @return FeatureIterator of deleted features 
	 */
	public FeatureIterator retrieveDeletedFeatures(Context ctx, String typeName, String[] columns) {
		// Only deleted rows that were exported are returned; deleted rows never exported are not.
		return queryFeatures(ctx, typeName, columns, COL_EXTERNAL_ID+" is not null", true, null);
	}
	
	/**
	 * Retrieve all features with deletion marked.
	 */
	public FeatureIterator retrieveAllDeletedFeatures(Context ctx, String typeName) {
		String[] columns = new String[] {COL_EXTERNAL_ID,COL_DATE_DELETED};
		return queryFeatures(ctx, typeName, columns, null, true, null);
	}

	/**
	 * Retrieve the FeatureSchema of the given type
	 * @param typeName The name of the table 
	 * @return The FeatureSchema
	 */
	@SuppressWarnings("resource")
	public FeatureSchema getFeatureSchema(Context context, String typeName) {
		// The filter "1=0" matches no rows, so only the schema is built.
		FeatureIterator fi = queryFeatures(context, typeName, null, "1=0", null);
		FeatureSchema schema = fi.getFeatureSchema();
		closeQuietly(fi);
		return schema;
	}

    private static Class<?> getClassBySQLiteTypename(String sqliteTypename){
        // Missing or empty type names map to String.
        if (sqliteTypename == null || sqliteTypename.isEmpty()) {
            // assuming string if not known
        	return String.class;
        }
        
        if (sqliteTypename.equalsIgnoreCase("TEXT")) {
        	return String.class;
        } 
        if (sqliteTypename.equalsIgnoreCase("LONG")) {
        	return Long.class;
        }
        if (sqliteTypename.equalsIgnoreCase("BIGINT")) {
        	return Long.class;
        }
        if (sqliteTypename.equalsIgnoreCase("INTEGER")) {
            return Integer.class;
        } 
        if (sqliteTypename.equalsIgnoreCase("SMALLINT")) {
            return Short.class;
        } 
        if (sqliteTypename.equalsIgnoreCase("TINYINT")) {
            return Byte.class;
        } 
        if (sqliteTypename.equalsIgnoreCase("FLOAT")) {
        	return Float.class;
        }
        if (sqliteTypename.equalsIgnoreCase("REAL")) {
            return Double.class;
        } 
        if (sqliteTypename.equalsIgnoreCase("DOUBLE")) {
            return Double.class;
        } 
        if (sqliteTypename.equalsIgnoreCase("NUMERIC")) {
            return BigDecimal.class;
        }
        if (sqliteTypename.equalsIgnoreCase("GEOMETRY")) {
            return Geometry.class;
        } 
        if (sqliteTypename.equalsIgnoreCase("DATE")) {
            return Date.class;
        }
        if (sqliteTypename.equalsIgnoreCase("TIMESTAMP")) {
            return Date.class;
        }
        if (sqliteTypename.equalsIgnoreCase("BLOB")) {
            return byte[].class;
        } 
        
        // Any type not listed throws, which aborts the schema query.
        throw new ClassCastException("Unknown sqliteTypename: "+sqliteTypename); //$NON-NLS-1$ //$NON-NLS-2$
    }

	private static int retrieveNumericFeatureId(Feature f) {
                String id = f.getID();

                // Ids like "Table.12" are cut at the first dot, giving 12; non-numeric ids give
                // NaN (-1).
                int intDot = id.indexOf(".");
                if (intDot > -1) {
                    id = id.substring(intDot+1);
                }

		try {
			return Integer.parseInt(id);
		} catch (NumberFormatException e) {
			return LocalFeatureProvider.NaN;
		}
	}
    
    /**
     * insert calls to fill the content values calls the appropriate methods
     * @param cv
     * @param strName
     * @param clazz
     * @param obj
     */
    private void putObjectInContentValues(ContentValues cv, String strName, Class<?> clazz, Object obj) {
        // Null values are written as explicit SQL NULL before clazz is looked at, so clazz may be
        // null here (the map-based callers pass null for null values).
        if (obj == null) {
            cv.putNull(strName);
        } else if (clazz.equals(String.class)) {
        	String value = obj.toString();
        	// An empty string is stored as NULL, not as '', so a column never holds an empty text
        	// value written through this method.
        	if (value.length() == 0) {
        		cv.putNull(strName);
        	} else {
        		cv.put(strName, value);
        	}
        } else if (Number.class.isAssignableFrom(clazz)) {
        	try {
        		if (clazz.equals(Byte.class)) {
        			cv.put(strName, ((Number) obj).byteValue());
        		} else if (clazz.equals(Short.class)) {
        			cv.put(strName, ((Number) obj).shortValue());
        		} else if (clazz.equals(Integer.class)) {
        			cv.put(strName, ((Number) obj).intValue());
        		} else if (clazz.equals(Long.class) || clazz.equals(BigInteger.class)) {
        			cv.put(strName, ((Number)obj).longValue());
        		} else if (clazz.equals(Float.class)) {
        			cv.put(strName, ((Number) obj).floatValue());
        		} else if (clazz.equals(Double.class) || clazz.equals(BigDecimal.class)) {
        			cv.put(strName, ((Number) obj).doubleValue());
        		}
        	} catch (Exception e) {
        		String str = obj.toString();
        		if (clazz.equals(Float.class) || clazz.equals(Double.class)) {
        			try {
        				Float f = Float.parseFloat(str);
        				cv.put(strName, f);
        			} catch (Exception e1) {
                        Log.e(TAG, "!!!!!!!!!! push content float failed");
					}
        			
        		} else {
        			try {
        				Integer i = Integer.parseInt(str);
        				cv.put(strName, i);
        			} catch (Exception e1) {
                        Log.e(TAG, "!!!!!!!!!! push content int failed");
					}        			
        		}
        	}
        } else if (java.util.Date.class.isAssignableFrom(clazz)) {
        	String dateString;
        	// A String value for a date column is passed through unchanged; only a real Date is
        	// formatted, e.g. "2000-01-31 13:05:00", with ASCII digits in any locale.
        	try {
        		dateString = (String) obj;
        	} catch (Exception e) {
	        	java.util.Date d = (java.util.Date) obj;
	            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
	            dateString = sdf.format(d);
        	}
            cv.put(strName, dateString);
        } else if (Geometry.class.isAssignableFrom(clazz)) {
			// Geometries are stored as WKB bytes; the writer is shared per provider instance.
			byte[] wkb = wkbwriter.write((Geometry) obj);
			cv.put(strName, wkb);
        } else if (byte[].class.isAssignableFrom(clazz)) {
			cv.put(strName, (byte []) obj);
        } else {
        	// Any other class makes the whole update or insert fail, because this exception is not
        	// caught by the callers.
        	throw new ClassCastException("Class "+clazz+" is not supported in FeatureProvider for "+strName);
        }
    }	
	
}
