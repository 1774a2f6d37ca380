/*
 * Names the content URIs and column projections for reading receiver data from an external GNSS
 * app's content provider. Each nested class pairs one URI below a common base with the columns to
 * request from it.
 */
package de.selvolin.android.location;

import android.net.Uri;

/**
 * Contract of the content provider of the external GNSS receiver app (GNSS Commander): one URI per
 * NMEA data set, each with the columns read from it.
 */
public class GNSSDataContract {

	/**
	 * Every data URI below is built from this base by appending one path segment.
	 */
	private static final Uri BASE_URI = Uri.parse("content://de.pilablu.provider.gnssdata");

	public static final class DataGGA {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "gga");
		/**
		 * GGA fix data: time, position, fix quality, satellite count, height values and the
		 * differential-correction age and station.
		 */
		public static final String[] PROJECTION = { "utc_time", "latitude", "longitude", "gps_quality", "tracked_sats",
				"height", "geoid_height", "dgps_age", "dgps_station" };
	}

	public static final class DataGSA {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "gsa");
		/**
		 * GSA dilution-of-precision values: position, horizontal and vertical.
		 */
		public static final String[] PROJECTION = { "pdop", "hdop", "vdop" };
	}

	public static final class DataGST {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "gst");
		/**
		 * GST deviation columns for position and altitude.
		 */
		public static final String[] PROJECTION = { "dev_pos", "dev_alt" };
	}

	public static final class DataPTL {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "ptl");
		/**
		 * Projected coordinates (easting, northing) with height.
		 */
		public static final String[] PROJECTION = { "easting", "northing", "height" };
	}

	public static final class DataRMC {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "rmc");
		/**
		 * RMC data: time, navigation status, position, speed and course.
		 */
		public static final String[] PROJECTION = { "utc_time", "nav_status", "latitude", "longitude", "speed", "course" };
	}

	public static final class DataStatus {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "status");
		/**
		 * Connection and input state of the receiver app.
		 */
		public static final String[] PROJECTION = { "input_type", "dev_connected", "ntrip_connected", "processing_rtcm" };
	}
}
