package de.selvolin.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.mapbox.geojson.Point;
import com.mapbox.maps.MapView;
import com.mapbox.maps.ScreenCoordinate;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.testutil.AppHost;
import de.selvolin.android.baumkontrolle.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PositionJobsTest {

	@Test
	public void j27_currentPositionAndBackgroundMap() {
		MainActivity main = AppHost.startMain();
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		main.findViewById(R.id.butMap).performClick();
		MapActivity map = Robolectric.buildActivity(MapActivity.class, AppHost.nextStarted(main, MapActivity.class)).setup().get();

		Location gps = new Location(android.location.LocationManager.GPS_PROVIDER);
		gps.setLongitude(13.41);
		gps.setLatitude(52.52);
		shadowOf((android.location.LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);
		ShadowLooper.idleMainLooper();
		assertCentredOn(map, 13.41, 52.52);

		shadowOf(map).clickMenuItem(2);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		assertTrue(mapView(map).getMapboxMap().getStyle().styleSourceExists("wms-source-id"));
		SeekBar opacity = (SeekBar) root(map).getChildAt(0);
		assertEquals(View.VISIBLE, opacity.getVisibility());
		// "OpenStreetMap" of the server list at 90 %
		assertEquals(90, opacity.getProgress());
	}

	private static ViewGroup root(MapActivity map) {
		return (ViewGroup) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static MapView mapView(MapActivity map) {
		return (MapView) root(map).getChildAt(1);
	}

	private static void assertCentredOn(MapActivity map, double longitude, double latitude) {
		MapView view = mapView(map);
		ScreenCoordinate pixel = view.getMapboxMap().pixelForCoordinate(Point.fromLngLat(longitude, latitude));
		assertEquals(view.getWidth() / 2.0, pixel.getX(), 1);
		assertEquals(view.getHeight() / 2.0, pixel.getY(), 1);
	}
}
