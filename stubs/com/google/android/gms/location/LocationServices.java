// Stand-in for Google Play services location (com.google.android.gms.location.LocationServices), whose fused
// location client needs the Google Play services app on the device: this client answers from the last known
// GPS position of android.location.LocationManager. A current-location request whose token is already
// cancelled is cancelled, as by the service; other requests are not supported.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;

public class LocationServices {
	public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
		return getFusedLocationProviderClient((Context) activity);
	}

	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
				new Class<?>[] { FusedLocationProviderClient.class }, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getCurrentLocation":
							// The priority in args[0] is ignored.
							if (((CancellationToken) args[1]).isCancellationRequested()) {
								return Tasks.forCanceled();
							}
							// falls through
						case "getLastLocation":
							return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
						default:
							throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
