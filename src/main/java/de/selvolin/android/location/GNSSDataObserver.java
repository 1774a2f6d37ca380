/*
 * Reacts to content change notifications by checking which of six GNSS data URIs changed, querying
 * that URI with its contract projection, reading the first row's columns into local values and
 * then closing the cursor. The single-argument onChange passes a null URI to the two-argument one,
 * which returns at once, so nothing is read for such notifications.
 */
package de.selvolin.android.location;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

public class GNSSDataObserver extends ContentObserver {

	/**
	 * Supplies the content resolver for every query and must be non-null before a notification for
	 * a known URI arrives.
	 */
	private Context		m_Context	= null;

	/**
	 * The handler given to ContentObserver decides which thread onChange runs on, so the queries
	 * below run on that thread.
	 */
	public GNSSDataObserver(Handler handler, Context act) {
		super(handler);
		m_Context = act;
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		// without a URI there is no data set to read
		if (uri == null) {
			return;
		}

		String utcTime = null;

		// The URI must equal a contract URI exactly. A URI with an extra path segment or id
		// matches none of the branches, and nothing is queried.
		if (uri.equals(GNSSDataContract.DataGGA.CONTENT_URI)) {
			// If the resolver returns a null cursor, the whole branch is skipped without any log
			// entry.
			Cursor gga = m_Context.getContentResolver().query(uri, GNSSDataContract.DataGGA.PROJECTION, null, null, null);
			if (gga != null) {
				// On an empty cursor moveToFirst returns false and there is no row to read.
				if (!gga.moveToFirst()) {
					gga.close();
					return;
				}
				String quality = gga.getString(gga.getColumnIndex("gps_quality"));
				// The stored value is treated as radians and converted to degrees. For example,
				// 0.7854 (about π/4) becomes about 45.0.
				double lat = gga.getDouble(gga.getColumnIndex("latitude")) / Math.PI * 180.0;
				double lon = gga.getDouble(gga.getColumnIndex("longitude")) / Math.PI * 180.0;
				double height = gga.getDouble(gga.getColumnIndex("height"));
				short numberSat = gga.getShort(gga.getColumnIndex("tracked_sats"));
				double diffAge = gga.getDouble(gga.getColumnIndex("dgps_age"));
				// The short is widened to float, so the station number keeps its exact integer
				// value.
				float dgpsStation = gga.getShort(gga.getColumnIndex("dgps_station"));
				double geoidalSeparation = gga.getDouble(gga.getColumnIndex("geoid_height"));
				utcTime = gga.getString(gga.getColumnIndex("utc_time"));
				gga.close();
			}
		} else if (uri.equals(GNSSDataContract.DataGSA.CONTENT_URI)) {
			Cursor gsa = m_Context.getContentResolver().query(uri, GNSSDataContract.DataGSA.PROJECTION, null, null, null);
			if (gsa != null) {
				if (!gsa.moveToFirst()) {
					gsa.close();
					return;
				}
				float hdop = gsa.getFloat(gsa.getColumnIndex("hdop"));
				float vdop = gsa.getFloat(gsa.getColumnIndex("vdop"));
				float pdop = gsa.getFloat(gsa.getColumnIndex("pdop"));
				gsa.close();
			}
		} else if (uri.equals(GNSSDataContract.DataGST.CONTENT_URI)) {
			Cursor gst = m_Context.getContentResolver().query(uri, GNSSDataContract.DataGST.PROJECTION, null, null, null);
			if (gst != null) {
				if (!gst.moveToFirst()) {
					gst.close();
					return;
				}
				float devAlt = gst.getFloat(gst.getColumnIndex("dev_alt"));
				float devPos = gst.getFloat(gst.getColumnIndex("dev_pos"));
				gst.close();
			}
		} else if (uri.equals(GNSSDataContract.DataPTL.CONTENT_URI)) {
			Cursor ptl = m_Context.getContentResolver().query(uri, GNSSDataContract.DataPTL.PROJECTION, null, null, null);
			if (ptl != null) {
				if (!ptl.moveToFirst()) {
					ptl.close();
					return;
				}
				// Values are read with getFloat and then widened to double, so they carry only
				// float precision.
				double easting = ptl.getFloat(ptl.getColumnIndex("easting"));
				double northing = ptl.getFloat(ptl.getColumnIndex("northing"));
				double height = ptl.getFloat(ptl.getColumnIndex("height"));
				ptl.close();
			}
		} else if (uri.equals(GNSSDataContract.DataRMC.CONTENT_URI)) {
			Cursor rmc = m_Context.getContentResolver().query(uri, GNSSDataContract.DataRMC.PROJECTION, null, null, null);
			if (rmc != null) {
				if (!rmc.moveToFirst()) {
					rmc.close();
					return;
				}
				// The UTC time comes from the RMC row here, just as the GGA branch takes it from
				// its own row.
				utcTime = rmc.getString(rmc.getColumnIndex("utc_time"));
				short navStatus = rmc.getShort(rmc.getColumnIndex("nav_status"));
				double lat = rmc.getDouble(rmc.getColumnIndex("latitude")) / Math.PI * 180.0;
				double lon = rmc.getDouble(rmc.getColumnIndex("longitude")) / Math.PI * 180.0;
				float speed = rmc.getFloat(rmc.getColumnIndex("speed"));
				float course = rmc.getFloat(rmc.getColumnIndex("course"));
				rmc.close();
			}
		} else if (uri.equals(GNSSDataContract.DataStatus.CONTENT_URI)) {
			Cursor status = m_Context.getContentResolver().query(uri, GNSSDataContract.DataStatus.PROJECTION, null, null, null);
			if (status != null) {
				if (!status.moveToFirst()) {
					status.close();
					return;
				}
				String inputType = status.getString(status.getColumnIndex("input_type"));
				// The connection and processing flags are read as plain ints, with no conversion
				// to boolean.
				int devConnected = status.getInt(status.getColumnIndex("dev_connected"));
				int ntripConnected = status.getInt(status.getColumnIndex("ntrip_connected"));
				int processedRtcm = status.getInt(status.getColumnIndex("processing_rtcm"));
				status.close();
			}
		}
	}

	@Override
	public void onChange(boolean selfChange) {
		Log.d("onChange", "without URI");
		// Passing null reuses the two-argument handler, whose null check makes this call a logged
		// no-op.
		onChange(selfChange, null);
	}

}
