/*
 * Turns the rows of an Android database Cursor, one per next call, into BasicFeatures whose
 * attributes follow the schema's order and classes. hasNext moves the cursor at most once per
 * element and caches the answer; next either uses that move or moves itself, reads the current row
 * column by column, and always resets the flag so the following hasNext advances again. Geometry
 * columns are decoded from WKB blobs by one shared reader, and close closes the cursor.
 */
package de.selvolin.android.feature.iterators;

import android.database.Cursor;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKBReader;

import de.selvolin.android.feature.BasicFeature;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.FeatureSchema;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CursorFeatureIterator implements FeatureIterator {
	private final WKBReader wkbReader = new WKBReader();

	private final Cursor cursor;
	private final FeatureSchema fSchema;
	/**
	 * True while the cursor already sits on the row the next call to next will read, so repeated
	 * hasNext calls do not skip rows.
	 */
	private boolean nextCalled = false;
	private boolean hasNext = false;

	public CursorFeatureIterator(FeatureSchema fSchema, Cursor cursor) {
		this.cursor = cursor;
		this.fSchema = fSchema;
	}
	public FeatureSchema getFeatureSchema() {
		return fSchema;
	}
	public boolean hasNext() {
		if (!nextCalled) {
			nextCalled = true;
			// moveToNext returns false once past the last row; the cached result is returned by
			// later hasNext calls without moving.
			hasNext = cursor.moveToNext();
		}
		return hasNext;
	}
	public Feature next() {
		BasicFeature feat = null;
		try {
			if (!nextCalled) {
				// next() did not call hasNext() first, have to move to the 'next' entry
				boolean moveOk = cursor.moveToNext();
				if (!moveOk) {
					throw new RuntimeException("Next called, but end is already reached.");
				} else {
					nextCalled = true;
				}
			}
			// The feature id is read from the Guid column of the current row.
			feat = new BasicFeature(cursor.getString(cursor.getColumnIndex("Guid")), fSchema);
			Class<?> fSchemaAttrClass;
			String fSchemaAttrName;
			String t;
			for (int i=0;i<fSchema.getAttributeCount();i++){
				fSchemaAttrClass = fSchema.getAttributeClass(i);
				fSchemaAttrName = fSchema.getAttributeName(i);
				// Columns are matched to attributes by name, so each schema attribute needs a
				// result column of the same name.
				int cursorColumnIndex = cursor.getColumnIndex(fSchemaAttrName);
				if (cursor.isNull(cursorColumnIndex)) {
					feat.setAttribute(i, null);
				} else if (fSchemaAttrClass.equals(String.class)) {
					feat.setAttribute(i, cursor.getString(cursorColumnIndex));
				} else if (Number.class.isAssignableFrom(fSchemaAttrClass)) {
					if (fSchemaAttrClass.equals(Byte.class)) {
						// Cursor has no byte getter, so the value is read as a short and narrowed,
						// e.g. 300 becomes 44.
						feat.setAttribute(i, new Byte((byte) cursor.getShort(cursorColumnIndex)));
					} else if (fSchemaAttrClass.equals(Short.class)) {
						feat.setAttribute(i, cursor.getShort(cursorColumnIndex));
					} else if (fSchemaAttrClass.equals(Integer.class)) {
						feat.setAttribute(i, cursor.getInt(cursorColumnIndex));
					} else if (fSchemaAttrClass.equals(Long.class) | 
							fSchemaAttrClass.equals(BigInteger.class)) {
						// BigInteger attributes receive a Long value here.
						feat.setAttribute(i, cursor.getLong(cursorColumnIndex));
					} else if (fSchemaAttrClass.equals(Float.class)) {
						feat.setAttribute(i, cursor.getFloat(cursorColumnIndex));
					} else {
						feat.setAttribute(i, cursor.getDouble(cursorColumnIndex));
					} 
				} else if (Date.class.isAssignableFrom(fSchemaAttrClass)) {
					if (cursor.isNull(cursorColumnIndex)) {
						feat.setAttribute(i, null);
					} else {
						cursor.getType(cursorColumnIndex);
						t = cursor.getString(cursorColumnIndex);
						// A dash, space or dot marks a textual timestamp, which loses everything
						// from its last dot before being parsed as yyyy-MM-dd HH:mm:ss in the US
						// locale.
						if (t.contains("-") || t.contains(" ") || t.contains(".")) {
							// Textual date, fractional seconds are cut off
							if (t.contains(".")) {
								t = t.substring(0, t.lastIndexOf('.'));
							}
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
							Date d;
							try {
								d = sdf.parse(t);
								feat.setAttribute(i, d);
							} catch (ParseException e) {
								// An unparsable date is left unset (null), like an empty column.
								feat.setAttribute(i, null);
							}
						} else { 						
							// Numeric timestamp in milliseconds
							long time = cursor.getLong(cursorColumnIndex);
							feat.setAttribute(i, new Date(time));
						}
					}
				} else if (Geometry.class.isAssignableFrom(fSchemaAttrClass)) {
					byte[] arrGeomData = cursor.getBlob(cursorColumnIndex);
					Geometry geom = null;
					if (arrGeomData != null) {
						// Malformed bytes make read throw a JTS ParseException, rethrown below as
						// an unchecked exception.
						geom = wkbReader.read(arrGeomData);
					}
					feat.setAttribute(i, geom);
				} else if (byte[].class.isAssignableFrom(fSchemaAttrClass)) {
					byte[] data = cursor.getBlob(cursorColumnIndex);
					feat.setAttribute(i, data);
				}
			}
		} catch (com.vividsolutions.jts.io.ParseException pe) {
			throw new RuntimeException(
					"Error parsing wkb geometry: " + pe.getMessage(), pe);
		} finally {
			// Runs even on failure, so the following hasNext advances to a new row instead of
			// reporting the current one again.
			nextCalled = false;
		}
		return feat;
	}
	public void close() {
		cursor.close();
	}
	public boolean cursorIsNull() {
		return cursor == null;
	}
}
