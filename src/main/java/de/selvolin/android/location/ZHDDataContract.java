/*
 * Names the Bundle extras a ZHD receiver broadcast carries and supplies two BroadcastReceiver
 * subclasses that pass those extras to a listener. Each receiver reads the intent's extras and
 * calls its DataListener only when both the listener and the extras are non-null, so an empty
 * broadcast or a receiver without a listener does nothing. The listener can be given in the
 * constructor or set later, and replacing it affects only later broadcasts. onReceive runs on the
 * thread that delivers the broadcast, so a listener that touches views must switch to the UI
 * thread itself, as LocationManager does.
 */
package de.selvolin.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

@SuppressWarnings("deprecation")
public class ZHDDataContract {
	
  /**
   * Extra keys; LocationManager reads PLANE_E, PLANE_N, PLANE_H, HDOP, XRMS and YRMS from them.
   */
  public static final String LONGITUDE = "longitude";
  public static final String LATITUDE = "latitude";
  public static final String PLANE_E = "plane_e";
  public static final String PLANE_N = "plane_n";
  public static final String ALTITUDE = "altitude";
  public static final String PLANE_H = "plane_h";
  public static final String SOLVE_TYPE = "solve_type";
  public static final String HDOP = "hdop";
  public static final String XRMS = "xrms";
  public static final String YRMS = "yrms";
  public static final String HRMS = "hrms";
  public static final String STATION_ID = "station_id";
  public static final String DIFF_AGE = "diff_age";
  public static final String GPS_TIME = "gps_time";
  public static final String AZIMUTH = "azimuth";
  public static final String SPEED = "speed";
  public static final String SATELLITE_NUMBER = "satellite_number";
  public static final String SATELLITE_PRNS = "satellite_prns";
  public static final String SATELLITE_ELEVATIONS = "satellite_elevations";
  public static final String SATELLITE_AZIMUTHS = "satellite_azimuths";
  public static final String SATELLITE_SNRS = "satellite_snrs";
  public static final String SATELLITE_TYPES = "satellite_types";
  public static final String SATELLITE_12SNRS = "satellite_12snrs";
  
	
	/**
	 * Same forwarding pattern as GpsReceiver but typed for satellite data bundles.
	 */
	public final static class SatelliteReceiver extends BroadcastReceiver {

		private DataListener dataListener = null;
		
		/**
		 * The no-argument constructor leaves dataListener null, so broadcasts are ignored until
		 * setDataListener is called.
		 */
		public SatelliteReceiver() {
			super();
		}

		public SatelliteReceiver(DataListener listener) {
			super();
			this.dataListener = listener;
		}

		public void setDataListener(DataListener listener){
			this.dataListener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Bundle b = intent.getExtras();
			
			if(dataListener!=null && b!=null){
				dataListener.onReceived(b);
			}
			
		} 
		
	    public interface DataListener{
	    	void onReceived(Bundle sateliteData);	    	
	    }
	}

	public final static class GpsReceiver extends BroadcastReceiver {

		private DataListener dataListener = null;
		
		/**
		 * Without a listener, broadcasts are ignored until setDataListener is called.
		 */
		public GpsReceiver() {
			super();
		}

		public GpsReceiver(DataListener listener) {
			super();
			this.dataListener = listener;
		}
		
		public void setDataListener(DataListener listener){
			this.dataListener = listener;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Bundle b = intent.getExtras();
			
			// Both checks are needed because an intent may have no extras and the listener may not
			// be set yet.
			if(dataListener!=null && b!=null){
				dataListener.onReceived(b);
			}
		}

	    public interface DataListener{
	    	void onReceived(Bundle data);	    	
	    }

	}

}
