// Stand-in for the GNSS app of ZHD Qpad devices, which broadcasts each position of its receiver as
// com.zhd.gis.broadcast.gpspoint: plane coordinates and height, HDOP and the x/y RMS errors (m).
package de.selvolin.stub.gnss;

import android.content.Context;
import android.content.Intent;

public class ZhdGpsBroadcaster {
	public static final String ACTION_GPS_POINT = "com.zhd.gis.broadcast.gpspoint";

	public static void sendPoint(Context context, double planeE, double planeN, float planeH, float hdop, float xrms, float yrms) {
		context.sendBroadcast(new Intent(ACTION_GPS_POINT).putExtra("plane_e", planeE).putExtra("plane_n", planeN)
				.putExtra("plane_h", planeH).putExtra("hdop", hdop).putExtra("xrms", xrms).putExtra("yrms", yrms));
	}
}
