/*
 * Delegates all table access to a subclass-supplied open helper and Uri-to-table mapping. onCreate
 * builds the helper once, and every later call uses its writable database. insert also drives
 * transactions, while query checks for point transforms and then structure cursors before it runs
 * a table query.
 */
package de.selvolin.android.baumkontrolle.dao.provider.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.WKBWriter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Basis des Datenbank-Providers: Tabellenzugriffe ueber {@link QueryParams} der Unterklasse und
 * Transaktionen ueber insert auf content://&lt;authority&gt;/$transaction/$begin|$commit|$rollback/tc,
 * Koordinaten ueber query auf content://&lt;authority&gt;/$transform2d|$transform3d/...
 */
public abstract class BaseContentProvider extends ContentProvider
{
    /**
     * The transaction segment is compared exactly, the transform one by prefix, so both
     * $transform2d and $transform3d match.
     */
    private static final String PATH_TRANSACTION = "$transaction";
    private static final String PATH_TRANSFORM = "$transform";
    /**
     * Primary key column; insert fills it with a random UUID when missing.
     */
    private static final String COL_ID = "Guid";

    /**
     * table is the write target, tablesWithJoins the FROM clause of queries, selection the clause
     * actually used, and orderBy the default sort.
     */
    public static class QueryParams
    {
        public String table;
        public String tablesWithJoins;
        public String selection;
        public String orderBy;
    }

    /**
     * Set in onCreate; all data methods read it, so none may run earlier.
     */
    protected SQLiteOpenHelper mSqLiteOpenHelper;

    protected abstract SQLiteOpenHelper createSqLiteOpenHelper();

    protected abstract QueryParams getQueryParams(Uri uri, String selection, String[] projection);

    /**
     * @return Cursor der Tabellenstruktur oder null, wenn die Uri keine Strukturabfrage ist
     */
    protected abstract Cursor getStructureCursor(Uri uri);

    /**
     * Aktuelle Zeit im Datumsformat der Datenbank, z.B. "2024-03-05 14:30:00".
     */
    public static String getCurDBTime()
    {
        // A new SimpleDateFormat per call, since instances are not thread-safe; Locale.US keeps
        // ASCII digits on any device locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    @Override
    public boolean onCreate()
    {
        mSqLiteOpenHelper = createSqLiteOpenHelper();
        return true;
    }

    /**
     * Fuegt eine Zeile ein; ohne Guid in den Werten wird eine erzeugt.
     * 
     * @return die Uri mit der Guid der neuen Zeile als letztem Segment
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        SQLiteDatabase db = mSqLiteOpenHelper.getWritableDatabase();
        List<String> segments = uri.getPathSegments();
        // The path needs at least one segment, else get(0) throws.
        if (PATH_TRANSACTION.equals(segments.get(0)))
        {
            String action = segments.get(1);
            if ("$begin".equals(action))
            {
                db.beginTransaction();
            }
            else
            {
                // Any action other than $begin ends the transaction, and only $commit marks it
                // successful first, so $rollback or an unknown word discards the changes.
                if ("$commit".equals(action))
                {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
            }
            return uri;
        }

        // values must not be null; a generated Guid is written into the caller's ContentValues.
        String guid = values.getAsString(COL_ID);
        if (guid == null)
        {
            guid = UUID.randomUUID().toString();
            values.put(COL_ID, guid);
        }
        // insertOrThrow throws SQLException rather than returning -1.
        db.insertOrThrow(getQueryParams(uri, null, null).table, null, values);
        return Uri.withAppendedPath(uri, guid);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        QueryParams params = getQueryParams(uri, selection, null);
        // selectionArgs pass through unchanged, so they must fit the placeholders of the
        // subclass's selection.
        return mSqLiteOpenHelper.getWritableDatabase().update(params.table, values, params.selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        QueryParams params = getQueryParams(uri, selection, null);
        return mSqLiteOpenHelper.getWritableDatabase().delete(params.table, params.selection, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        List<String> segments = uri.getPathSegments();
        // Order matters: transforms first, then structure cursors, then the table query.
        if (!segments.isEmpty() && segments.get(0).startsWith(PATH_TRANSFORM))
        {
            return transform(segments);
        }
        Cursor structure = getStructureCursor(uri);
        if (structure != null)
        {
            return structure;
        }
        QueryParams params = getQueryParams(uri, selection, projection);
        // A caller's sortOrder wins; params.orderBy applies only when it is null.
        return mSqLiteOpenHelper.getWritableDatabase().query(params.tablesWithJoins, projection, params.selection,
                selectionArgs, null, null, sortOrder == null ? params.orderBy : sortOrder);
    }

    /**
     * $transform2d|$transform3d/&lt;von SRID&gt;/&lt;nach SRID&gt;/x/y[/z]: der Punkt als WKB in einer Zeile.
     * Ohne Spatialite nur innerhalb eines Koordinatensystems, sonst bleibt das Ergebnis leer.
     */
    private static Cursor transform(List<String> segments)
    {
        MatrixCursor cursor = new MatrixCursor(new String[] { "geometry" });
        if (segments.get(1).equals(segments.get(2)))
        {
            // Z depends on the segment count, not the 2d or 3d name:
            // $transform3d/25832/25832/1.5/2.5/3 has six segments, so z is 3.
            boolean hasZ = segments.size() > 5;
            Coordinate coordinate = new Coordinate(Double.parseDouble(segments.get(3)), Double.parseDouble(segments.get(4)),
                    hasZ ? Double.parseDouble(segments.get(5)) : Coordinate.NULL_ORDINATE);
            // Without z the ordinate stays NaN and the writer emits 2D WKB.
            cursor.addRow(new Object[] { new WKBWriter(hasZ ? 3 : 2).write(new GeometryFactory().createPoint(coordinate)) });
        }
        return cursor;
    }
}
