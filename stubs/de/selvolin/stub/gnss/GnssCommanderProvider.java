// Stand-in for the content provider of the GNSS Commander app (authority de.pilablu.provider.gnssdata, read
// permission de.pilablu.provider.gnssdata.permission.READ), which serves the last fix of an external GNSS
// receiver: one row per data set (ptl, gga, gsa, gst) with the requested columns. A run registers it as the
// installed app's provider and sets fixes; each fix notifies the observers of the ptl data set.
package de.selvolin.stub.gnss;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class GnssCommanderProvider extends ContentProvider {
	public static final String AUTHORITY = "de.pilablu.provider.gnssdata";

	private final Map<String, Map<String, Object>> mDataSets = new HashMap<>();

	/** Position in the receiver's plane coordinate system, fix quality, PDOP and position deviation (m). */
	public void setFix(double easting, double northing, double height, String quality, float pdop, float devPos) {
		put("ptl", "easting", easting, "northing", northing, "height", height);
		put("gga", "gps_quality", quality);
		put("gsa", "pdop", pdop);
		put("gst", "dev_pos", devPos);
		getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/ptl"), null);
	}

	private void put(String dataSet, Object... namesAndValues) {
		Map<String, Object> row = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			row.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		mDataSets.put(dataSet, row);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The data set named by the last path segment, or null before its first fix. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Map<String, Object> row = mDataSets.get(uri.getLastPathSegment());
		if (row == null) {
			return null;
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		Object[] values = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			values[i] = row.get(projection[i]);
		}
		cursor.addRow(values);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** The receiver's data is read-only. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
