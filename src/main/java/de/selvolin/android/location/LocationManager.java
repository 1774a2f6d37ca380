/*
 * Connects the app to one of three position sources and hands each reading to a single registered
 * LocationListener: the platform GPS provider, an external GNSS content provider observed through
 * DataPTL, or a ZHD broadcast receiver. A preference read by getPreferedExtGps picks the source;
 * check then verifies that source's requirements and returns an error map (or null) before
 * registerForUpdates stores activity, appId and listener and starts updates. External readings
 * pass a dilution-of-precision gate against PDOP_LIMIT before being reported. unregister tears
 * down whichever source was started and must run before the activity is discarded.
 */
package de.selvolin.android.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import de.selvolin.android.Constants;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.location.GNSSDataContract.DataGGA;
import de.selvolin.android.location.GNSSDataContract.DataGSA;
import de.selvolin.android.location.GNSSDataContract.DataGST;
import de.selvolin.android.location.GNSSDataContract.DataPTL;
import de.selvolin.android.permission.activity.PermissionActivity;

import java.util.HashMap;

public class LocationManager implements android.location.LocationListener {
	
	/**
	 * Error codes are the keys of the map returned by check and registerForUpdates; each value is
	 * the localized message for that failure.
	 */
	public static final int ERR_NO_INTERNAL_GPS_DEVICE=1;
	public static final int ERR_NO_EXTTERNAL_GPS_DEVICE=2;
	public static final int ERR_PROVIDER_DISABLED=3;
	public static final int ERR_SRID_MISSING=4;
	public static final int ERR_EXTERNAL_PROVIDER_MISSING=5;
	public static final int ERR_EXTERNAL_PROVIDER_PERMISSION_MISSING=6;
	public static final int ERR_EXTERNAL_PROVIDER_WRONG_DEVICE=7;
	
	/**
	 * Dilution-of-precision ceiling: an external reading above it is reported as NO_FIX instead of
	 * a position, e.g. 7.6 fails and 7.5 passes.
	 */
	public static final float PDOP_LIMIT = 7.5f; 
	
	/**
	 * On a fix, coord is in the source's plane or transformed coordinates and stddev is compared
	 * by the receiver against stddevLimit; on NO_FIX, coord is null and stddev, stddevLimit and
	 * hasAltitude are zero or false.
	 */
	public interface LocationListener{
		 void onLocationChanged(boolean noFix, Coordinate coord, float stddev, String fixDescription, float stddevLimit, boolean hasAltitude);
	}

	/**
	 * Preference values selecting an external source; any other stored value, including empty,
	 * falls through to the internal GPS provider.
	 */
	private static final String ZHD = "de.garverex.extgps.zhd";
	private static final String GNSSCOM = "de.garverex.extgps.gnsscom";
	private static final String internalProvider = android.location.LocationManager.GPS_PROVIDER;
	private static final String EXTERNAL_PROVIDER_PERMISSION_GNSSCOM = "de.pilablu.provider.gnssdata.permission.READ"; 
	
	private String appId; 
	private Activity activity;
	private ContentObserver contentObserver;
	private ZHDDataContract.GpsReceiver gpsReceiver;
	private LocationListener listener;
	private android.location.LocationManager locationManager;
	
	/**
	 * Remembers which preference store applies; read later by the ZHD callback and the internal
	 * provider callback when they fetch the accuracy limit.
	 */
	private boolean isMapAppProcess=false;
	
	public LocationManager() {
	}
	
	/**
	 * Equivalent to the full overload with calledFromMapApp set to false.
	 */
	public HashMap<Integer,String> registerForUpdates(Activity pActivity, String pAppId, int updateMinTimeSec, LocationListener pListener){
		return registerForUpdates(pActivity, false, pAppId, updateMinTimeSec, pListener);				
	}

	public static boolean isPermissionRequestNeeded(Context context){
		return ContextCompat.checkSelfPermission(context, 
				 				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED; 		
	}
	 
	 public static void queryPermission(Activity activity){
		String permissions[] = { Manifest.permission.ACCESS_FINE_LOCATION };
		// request code for the location permission
		ActivityCompat.requestPermissions(activity, permissions, 4);
	}

	 /**
	  * The runnable is stored on the activity before the request so it can run once the permission
	  * result arrives.
	  */
	 public static void queryPermission(PermissionActivity activity, Runnable test){
		 activity.setExecuteWhenPermissionGranted(test);
		 String permissions[] = { Manifest.permission.ACCESS_FINE_LOCATION };
		 ActivityCompat.requestPermissions((Activity) activity, permissions, 4);
	}
	
	/**
	 * Returns null on success, otherwise the error map from check or a single
	 * ERR_PROVIDER_DISABLED entry; a negative updateMinTimeSec means the interval comes from
	 * preferences.
	 */
	public HashMap<Integer,String> registerForUpdates(Activity pActivity, boolean calledFromMapApp, String pAppId, int updateMinTimeSec, LocationListener pListener){
		String gps = getPreferedExtGps(pActivity, calledFromMapApp);
		switch(gps){
		case LocationManager.GNSSCOM:
		case LocationManager.ZHD:
			// Fields are assigned only after check passes, so a failed call leaves any previous
			// registration state untouched.
			HashMap<Integer,String> errors = check(pActivity, pAppId, true, calledFromMapApp);
			if(errors!=null && !errors.isEmpty()){
				return errors;
			}else{
				
				isMapAppProcess = calledFromMapApp;
				appId = pAppId;				
				activity=pActivity;
				listener=pListener;
				
				if(gps.equals(LocationManager.GNSSCOM)){
					contentObserver = createGNSSObserver(pActivity, calledFromMapApp);
					pActivity
						.getContentResolver()
						.registerContentObserver(DataPTL.CONTENT_URI, false, contentObserver);				
				}else{
					gpsReceiver = createZHDGpsReceiver(pActivity);
				}
			}						
			break;

		default:
			
			errors = check(pActivity, pAppId, false, calledFromMapApp);
			if(errors!=null && !errors.isEmpty()){
				return errors;
			}else{		
				// check does not test the permission, so the caller must have obtained
				// ACCESS_FINE_LOCATION (see queryPermission) before reaching this point.
				if(ContextCompat.checkSelfPermission(pActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
					throw new RuntimeException("Should never reach here. No Permission ACCESS_FINE_LOCATION is granted."); 
				
				// The system service is fetched once and cached; isInternalProviderEnabled shares
				// the same field.
				if(locationManager == null)
					locationManager = (android.location.LocationManager) pActivity.getSystemService(Context.LOCATION_SERVICE);
				if(locationManager!=null && locationManager.isProviderEnabled(internalProvider)){
					isMapAppProcess = calledFromMapApp;
					appId = pAppId;				
					activity=pActivity;
					listener=pListener;
					if(updateMinTimeSec<0){
						updateMinTimeSec = getUpdateMinTimeSec(pActivity, calledFromMapApp);	
					}
					// Seconds become milliseconds for the platform call, e.g. 5 gives 5000; a
					// minimum distance of 0 means movement never filters updates.
					locationManager.requestLocationUpdates(internalProvider, updateMinTimeSec*1000, 0, this);
				}else{
					errors = new HashMap<Integer, String>(0);
					errors.put(ERR_PROVIDER_DISABLED, pActivity.getString(R.string.location_request_provider_disabled));
					return errors;
				}
			}
			
		}
		return null;
	}

	/**
	 * The observer has no Handler, so onChange arrives on whatever thread delivers it; all cursor
	 * work and listener calls are moved onto the UI thread.
	 */
	private ContentObserver createGNSSObserver(final Activity pActivity, final boolean calledFromMapApp){
		return new ContentObserver(null) {					
			@Override 
			public void onChange(boolean selfChange, final Uri uri) {
				// Once unregister has nulled listener, contentObserver or activity, a late change
				// notification is dropped.
				if(listener!=null && contentObserver!=null && activity!=null && !activity.isFinishing()){
					activity.runOnUiThread(new Runnable() {
		
					public void run() {
						try{							
							// Reads the first row of three tables in sequence: position from the
							// changed URI, pdop from GSA, then dev_pos and gps_quality only when
							// pdop is within the limit.
							Cursor cursor = activity.getContentResolver().query(uri,DataPTL.PROJECTION, null, null, null);
							if(cursor==null) throw new Exception("no ptl cursor") ;
							else cursor.moveToFirst();
							double newEasting = cursor.getDouble(cursor.getColumnIndex("easting"));
							double newNorthing = cursor.getDouble(cursor.getColumnIndex("northing"));
							double newHeight = cursor.getDouble(cursor.getColumnIndex("height"));
							cursor.close();
							cursor = activity.getContentResolver().query(DataGSA.CONTENT_URI,DataGSA.PROJECTION, null, null, null);
							if(cursor==null) throw new Exception("no gsa cursor"); 
							else cursor.moveToFirst();
							float pdop = cursor.getFloat(cursor.getColumnIndex("pdop"));
							cursor.close();
							// Example: pdop 3.2 leads to a fix with dev_pos as stddev; pdop 9.0
							// leads to a NO_FIX callback without querying GST or GGA.
							if(pdop<=PDOP_LIMIT){
								cursor = activity.getContentResolver().query(DataGST.CONTENT_URI,DataGST.PROJECTION, null, null, null);
								if(cursor==null) throw new Exception("no gst cursor");
								else cursor.moveToFirst();
								float posdev = cursor.getFloat(cursor.getColumnIndex("dev_pos"));
								cursor.close();
								// The GGA query is optional: without a cursor the description
								// stays "UNDEFINED", whereas missing PTL, GSA or GST cursors raise
								// an exception and end the update with no callback.
								String quality="UNDEFINED";
								cursor = activity.getContentResolver().query(DataGGA.CONTENT_URI,GNSS_GGA_GPS_QUAL_COL, null, null, null);
								if(cursor!=null) {
									cursor.moveToFirst();
									quality = cursor.getString(cursor.getColumnIndex(GNSS_GGA_GPS_QUAL_COL[0]));
									cursor.close();
								}
								if(listener!=null){	
									Coordinate coordinate = new Coordinate(newEasting, newNorthing, newHeight);
									listener.onLocationChanged(false, coordinate, posdev, quality, getAccuracyLimit(activity, calledFromMapApp), true);
								}
							}else{
								if(listener!=null){
									listener.onLocationChanged(true, null, 0.0f, "NO_FIX", 0.0f, false);
								}
							}							
						}catch (Exception e) {
						}
					}
				});
			}
		}
		@Override
		public void onChange(boolean selfChange) { 
			onChange(selfChange, DataPTL.CONTENT_URI);
		}

	};}

	/**
	 * Registers the receiver on the given activity for one broadcast action, so unregister must
	 * remove it from that same activity.
	 */
	private ZHDDataContract.GpsReceiver createZHDGpsReceiver(final Activity activity){   
		ZHDDataContract.GpsReceiver gpsReceiver = new ZHDDataContract.GpsReceiver(new ZHDDataContract.GpsReceiver.DataListener() {

			@Override
			public void onReceived(final Bundle data) {
				activity.runOnUiThread(new Runnable() {

					public void run() {						
						try{
							if(data==null) throw new Exception("no ptl data");
							double newEasting = data.getDouble(ZHDDataContract.PLANE_E);
							double newNorthing = data.getDouble(ZHDDataContract.PLANE_N);
							float newHeight = data.getFloat(ZHDDataContract.PLANE_H);
							// The ZHD bundle carries hdop, which is gated against the same limit
							// the GNSS path applies to pdop.
							float hdop = data.getFloat(ZHDDataContract.HDOP);
							if(hdop<=PDOP_LIMIT){  
								float xrms = data.getFloat(ZHDDataContract.XRMS);
								float yrms = data.getFloat(ZHDDataContract.YRMS);
								// Horizontal deviation is the mean of the two axis RMS values,
								// e.g. xrms 0.02 and yrms 0.04 give 0.03.
								float posdev = (xrms + yrms) / 2;
								String quality = "UNDEFINED";
								if(listener!=null){
									Coordinate coordinate = new Coordinate(newEasting, newNorthing, newHeight);
									listener.onLocationChanged(false, coordinate, posdev, quality, getAccuracyLimit(activity, isMapAppProcess), true);
								}
							}else{
								if(listener!=null){
									listener.onLocationChanged(true, null, 0.0f, "NO_FIX", 0.0f, false);
								}
							}
						}catch (Exception e) {
						}
					}
				});
			}
		});   
		activity.registerReceiver(gpsReceiver, new IntentFilter("com.zhd.gis.broadcast.gpspoint"));
		return gpsReceiver;
	}

	/**
	 * Defaults to calledFromMapApp false, matching the two-argument registerForUpdates overload.
	 */
	public HashMap<Integer,String> check(Context context, String appId){
		return check(context, false, appId);
	}

	public HashMap<Integer,String> check(Context context, boolean calledFromMapApp, String appId){
		String gps = getPreferedExtGps(context, calledFromMapApp);
		switch (gps) {
			case LocationManager.GNSSCOM:
			case LocationManager.ZHD:{
					return check(context, appId, true, calledFromMapApp);
				}
			default: return check(context, appId, false, calledFromMapApp);
		}	
	}
	
	/**
	 * Returns null when nothing is wrong. The internal branch reports only the first failing test,
	 * in the order device, SRID, provider enabled; the external branch re-reads the preference to
	 * pick its tests.
	 */
	public HashMap<Integer,String> check(Context context, String appId, boolean isExternalDevice, boolean calledFromMapApp){

		HashMap<Integer,String> errors = new HashMap<Integer, String>(0);		
		
		if(isExternalDevice){
			
			String gps = getPreferedExtGps(context, calledFromMapApp);
			
			switch(gps){
			case LocationManager.GNSSCOM:
					// The GNSSCOM source needs the data provider installed first; its read
					// permission is checked only when the provider resolves.
					if(!hasContentProvider(context)) {
						errors.put(ERR_EXTERNAL_PROVIDER_MISSING, context.getString(R.string.location_request_no_external_provider_message, context.getString(R.string.pref_location_extgps))
							+ " - " + context.getString(R.string.pref_location_extgps_gnsscom_error));
					}else{
						if(context.getPackageManager().checkPermission(LocationManager.EXTERNAL_PROVIDER_PERMISSION_GNSSCOM, context.getPackageName())!=PackageManager.PERMISSION_GRANTED) {
							String msg = context.getString(R.string.location_request_no_provider_permission); 
							errors.put(ERR_EXTERNAL_PROVIDER_PERMISSION_MISSING, msg);
						}	
					}
					break;				
				
			// ZHD data is accepted only when the device model name contains a fixed substring.
			case LocationManager.ZHD: if(!Build.MODEL.contains("Qpad")) {
					errors.put(ERR_EXTERNAL_PROVIDER_WRONG_DEVICE, context.getString(R.string.location_request_wrong_device, context.getString(R.string.pref_location_extgps)) + " - " + context.getString(R.string.pref_location_extgps_zhd_error));
				}
			break;
			}
		}else{	
			if(!hasInternalGPS(context)) {
				errors.put(ERR_NO_INTERNAL_GPS_DEVICE, context.getString(R.string.location_request_nodevice_message));
			}
			else if(getSrid(context, appId)==null) {			
				errors.put(ERR_SRID_MISSING, context.getString(R.string.location_request_no_srid)); 
			}
			else if(!isInternalProviderEnabled(context)) {
				errors.put(ERR_PROVIDER_DISABLED, context.getString(R.string.location_request_provider_disabled)); 
			}			
		}
		return errors.isEmpty() ? null : errors;
	}
	
	private Integer getSrid(Context context, String appId){
		// the app keeps positions as WGS84 longitude/latitude
		return 4326;
	}
	
	private boolean hasInternalGPS(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}
	
	private boolean hasContentProvider(Context context) {
		return hasContentProvider(context, "de.pilablu.provider.gnssdata");
	}
	
	/**
	 * Resolves the authority without flags; null means no installed app publishes it.
	 */
	private boolean hasContentProvider(Context context, String providerName) {		
		ProviderInfo pi = context.getPackageManager().resolveContentProvider(providerName, 0);
		return (pi != null);
	}
	
	private boolean isInternalProviderEnabled(Context context){
		// The hardware feature is tested before the system service so a device without GPS never
		// fetches it.
		if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) return false;
		if(locationManager==null)
			locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if(locationManager == null || !locationManager.isProviderEnabled(internalProvider))
			return false;
		else return true;
	}
	
	/**
	 * Clearing listener first makes callbacks already queued on the UI thread skip delivery.
	 * activity is dereferenced only when an observer or receiver exists, which registerForUpdates
	 * sets together with it.
	 */
	public void unregister(){
		
		listener = null;

		if(locationManager!=null) 
			locationManager.removeUpdates(this);
		
		// Errors from unregistering the observer are ignored so the remaining teardown still runs.
		if(contentObserver!=null) try{
			activity.getContentResolver().unregisterContentObserver(contentObserver);
		}catch (Exception e) {}
		contentObserver = null;
		
		if(gpsReceiver!=null)
			activity.unregisterReceiver(gpsReceiver);
		gpsReceiver = null;
		
		activity = null;
		appId = null;
		
	}

	@Override
	public void onLocationChanged(Location location) {
		if(listener==null) return;
		float accuracy = location.getAccuracy();
		GPSLocationTransformer transformer = new GPSLocationTransformer(location, true); 
		
		Coordinate modelCoord = null;
		Integer srid = getSrid(activity, appId);
		if(srid!=null){
			Geometry geom = transformer.transform(activity, srid);
			modelCoord = geom==null || geom.isEmpty() ? null : geom.getCoordinate();
		}
		if(listener!=null){
			float accuracyLimit = getAccuracyLimit(activity, isMapAppProcess);
			listener.onLocationChanged(false, modelCoord, accuracy, "GPS_FIX", accuracyLimit, location.hasAltitude() && true);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if(locationManager!=null) 
			locationManager.removeUpdates(this);
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * The map app process reads the default shared preferences, others read through
	 * LocalFeatureProvider; null or empty becomes "" so the string switches in callers never get
	 * null.
	 */
	private String getPreferedExtGps(Context context, boolean isMapAppProcess){
		String prefKey = context.getString(R.string.pref_location_extgps_key);
		String value;
		if(isMapAppProcess){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			value = prefs.getString(prefKey, "");
		}else{
			value = LocalFeatureProvider.getStringPreference(context, prefKey);
			if(TextUtils.isEmpty(value)) value="";
		}
		return value;		
	}

	private int getUpdateMinTimeSec(Context context, boolean isMapAppProcess){
		String prefKey = context.getString(R.string.pref_location_key);
		int value;
		if(isMapAppProcess){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing value in the map app store gives 0, i.e. the shortest interval the
			// platform allows.
			value = prefs.getInt(prefKey, 0);
		}else{
			value = LocalFeatureProvider.getIntPreference(context, prefKey);
		}
		return value;		
	}

	private float getAccuracyLimit(Context context, boolean isMapAppProcess){
		String prefKey = context.getString(R.string.pref_location_stddev_key);
		float value;
		if(isMapAppProcess){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			value = prefs.getFloat(prefKey, Constants.DEFAULT_GPS_STDDEV_LIMIT);
		}else{
			value = LocalFeatureProvider.getFloatPreference(context, prefKey);
			// NaN from the feature provider counts as unset and falls back to the same default the
			// map app path uses.
			if(Float.isNaN(value)) value=Constants.DEFAULT_GPS_STDDEV_LIMIT;
		}
		return value;		
	}
	
	/**
	 * Single-column projection for the GGA query; the column is read by name through index 0.
	 */
	private static final String [] GNSS_GGA_GPS_QUAL_COL = new String [] {"gps_quality"}; 
}
