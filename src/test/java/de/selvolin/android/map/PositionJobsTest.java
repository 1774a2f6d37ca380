/*
 * Robolectric tests of where the map and the tree detail screen get a position: the device's GPS,
 * two external receivers chosen in the preferences, and the toasts shown when no receiver can be
 * used. startApp starts MainActivity with fine location granted and keeps the default shared
 * preferences and the external-receiver preference key, which tests set before they open a map.
 * Positions come through the LocationManager shadow or the receiver stubs, the main looper is
 * idled, and assertCentredOn then checks that the coordinate is in the middle of the MapView.
 */
package de.selvolin.android.map;

import static de.selvolin.android.map.MapScreens.mainMap;
import static de.selvolin.android.map.MapScreens.mapView;
import static de.selvolin.android.map.MapScreens.pixel;
import static de.selvolin.android.map.MapScreens.root;
import static de.selvolin.android.map.MapScreens.treeList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.mapbox.maps.MapView;
import com.mapbox.maps.ScreenCoordinate;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.testutil.AppHost;
import de.selvolin.android.baumkontrolle.testutil.SampleDb;
import de.selvolin.android.baumkontrolle.ui.MainActivity;
import de.selvolin.android.baumkontrolle.ui.tree.TreeDetailActivity;
import de.selvolin.android.baumkontrolle.ui.tree.TreeListActivity;
import de.selvolin.stub.gnss.GnssCommanderProvider;
import de.selvolin.stub.gnss.ZhdGpsBroadcaster;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PositionJobsTest {

	private MainActivity mMain;
	private SharedPreferences mPrefs;
	private String mExtGps;

	@Before
	public void startApp() {
		// Resets the converter singleton before the app starts, as MapJobsTest does.
		ReflectionHelpers.setStaticField(ShapeConverterOnline.class, "m_instance", null);
		mMain = AppHost.startMain();
		// Granted in every test; between tests, only the GPS feature and the receiver preference
		// differ.
		shadowOf(mMain.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mMain);
		// Key of the preference that selects an external receiver; its value names the receiver.
		mExtGps = mMain.getString(R.string.pref_location_extgps_key);
	}

	@Test
	public void currentPositionAndBackgroundMap() {
		// Declares a GPS receiver on the device; missingReceiversAreReportedOnTheMap leaves it out
		// and gets the no-device message.
		shadowOf(mMain.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		MapActivity map = mainMap(mMain);

		// A GPS fix at 13.41, 52.52 must move the camera so that this point is at the MapView's
		// centre.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps(13.41, 52.52));
		ShadowLooper.idleMainLooper();
		assertCentredOn(map, 13.41, 52.52);

		// Menu item 2 opens a list dialog; list item 1 adds a WMS source to the style and shows
		// the opacity SeekBar, which is child 0 of the map's root.
		shadowOf(map).clickMenuItem(2);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		assertTrue(mapView(map).getMapboxMap().getStyle().styleSourceExists("wms-source-id"));
		SeekBar opacity = (SeekBar) root(map).getChildAt(0);
		assertEquals(View.VISIBLE, opacity.getVisibility());
		// "OpenStreetMap" of the server list at 90 %
		assertEquals(90, opacity.getProgress());
	}

	@Test
	public void gpsPositionOfATree() throws Exception {
		DataProvider db = SampleDb.open(mMain);
		TreeListActivity trees = treeList(mMain);
		// Clicks the row of tree tr2 at its adapter position.
		shadowOf(trees.getListView()).performItemClick(trees.getAdapter().getPositionById("tr2"));
		TreeDetailActivity detail = Robolectric.buildActivity(TreeDetailActivity.class, AppHost.nextStarted(trees, TreeDetailActivity.class)).setup().get();
		// The fix is simulated before the GPS icon is clicked, so it is already there when the
		// detail screen asks.
		shadowOf((LocationManager) detail.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps(13.4061, 52.5213));

		detail.getGpsIcon().performClick();
		ShadowLooper.idleMainLooper();

		// The tree's new position is saved straight away and confirmed with a toast.
		assertEquals(detail.getString(R.string.tree_detail_new_position_saved), ShadowToast.getTextOfLatestToast());
		// Longitude and latitude are joined with a space in SQL, so the expected text is 13.4061
		// 52.5213.
		assertEquals("13.4061 52.5213", MapScreens.query(db, "select GpsLongitude || ' ' || GpsLatitude from D_InventoryItem where Guid = 'tr2'"));
	}

	@Test
	public void positionFromExternalReceivers() {
		mPrefs.edit().putString(mExtGps, "de.garverex.extgps.gnsscom").commit();
		// Registers the provider stub under its authority so that content URIs on it reach this
		// instance, whose setFix the test calls later.
		GnssCommanderProvider gnssCommander = Robolectric.setupContentProvider(GnssCommanderProvider.class, GnssCommanderProvider.AUTHORITY);
		ProviderInfo installed = new ProviderInfo();
		installed.authority = GnssCommanderProvider.AUTHORITY;
		installed.packageName = "de.pilablu.gnsscommander";
		installed.name = GnssCommanderProvider.class.getName();
		// Also makes the provider known to the package manager, as an installed receiver app would
		// be.
		shadowOf(mMain.getPackageManager()).addOrUpdateProvider(installed);
		// the receiver app's read permission, granted at install
		PackageInfo app = shadowOf(mMain.getPackageManager()).getInternalMutablePackageInfo(mMain.getPackageName());
		// Sets the granted bit on the app's request for the provider's read permission; indexOf
		// gives -1 if the manifest does not request it, and the array access then throws.
		app.requestedPermissionsFlags[Arrays.asList(app.requestedPermissions).indexOf("de.pilablu.provider.gnssdata.permission.READ")]
				|= PackageInfo.REQUESTED_PERMISSION_GRANTED;

		MapActivity map = mainMap(mMain);
		// a fix with a PDOP above the limit counts as no fix
		gnssCommander.setFix(13.5, 52.6, 35.2, "DGPS", 9.5f, 1.5f);
		ShadowLooper.idleMainLooper();
		// A zoom still at 0 shows that the rejected fix did not move the camera.
		assertEquals(0, mapView(map).getMapboxMap().getCameraState().getZoom(), 0);
		// An accepted fix centres the map on its coordinate.
		gnssCommander.setFix(13.4021, 52.5188, 35.2, "RTK_FIXED", 1.2f, 0.02f);
		ShadowLooper.idleMainLooper();
		assertCentredOn(map, 13.4021, 52.5188);

		// Switches to the second receiver; the device model is set before a new map is opened,
		// which then takes its position from a broadcast.
		mPrefs.edit().putString(mExtGps, "de.garverex.extgps.zhd").commit();
		ShadowBuild.setModel("Qpad X5");
		map = mainMap(mMain);
		ZhdGpsBroadcaster.sendPoint(mMain, 13.4033, 52.5191, 35.0f, 0.9f, 0.03f, 0.04f);
		ShadowLooper.idleMainLooper();
		assertCentredOn(map, 13.4033, 52.5191);
	}

	@Test
	public void missingReceiversAreReportedOnTheMap() {
		// With no receiver preference and no GPS feature, the map reports that there is no device.
		mainMap(mMain);
		assertEquals(mMain.getString(R.string.location_request_nodevice_message), ShadowToast.getTextOfLatestToast());

		// Display name of the receiver preference, filled into each message.
		String receiver = mMain.getString(R.string.pref_location_extgps);
		// With the provider receiver chosen but no provider registered, the toast joins the
		// missing-provider text and its error with " - ".
		mPrefs.edit().putString(mExtGps, "de.garverex.extgps.gnsscom").commit();
		mainMap(mMain);
		assertEquals(mMain.getString(R.string.location_request_no_external_provider_message, receiver) + " - "
				+ mMain.getString(R.string.pref_location_extgps_gnsscom_error), ShadowToast.getTextOfLatestToast());

		// With the broadcast receiver chosen and the device model left at Robolectric's default,
		// the toast reports a wrong device.
		mPrefs.edit().putString(mExtGps, "de.garverex.extgps.zhd").commit();
		mainMap(mMain);
		assertEquals(mMain.getString(R.string.location_request_wrong_device, receiver) + " - "
				+ mMain.getString(R.string.pref_location_extgps_zhd_error), ShadowToast.getTextOfLatestToast());
	}

	private static Location gps(double longitude, double latitude) {
		// Only the provider name and the two coordinates are set.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		return location;
	}

	private static void assertCentredOn(MapActivity map, double longitude, double latitude) {
		MapView view = mapView(map);
		ScreenCoordinate pixel = pixel(map, longitude, latitude);
		// Within one pixel of the centre on each axis; for example, a view 1080 pixels wide needs
		// an x between 539 and 541.
		assertEquals(view.getWidth() / 2.0, pixel.getX(), 1);
		assertEquals(view.getHeight() / 2.0, pixel.getY(), 1);
	}
}
