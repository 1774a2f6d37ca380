package de.selvolin.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.mapbox.geojson.Point;
import com.mapbox.maps.MapView;
import com.mapbox.maps.ScreenCoordinate;
import com.sun.net.httpserver.HttpServer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.io.WKBReader;

import de.selvolin.android.Constants;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.testutil.AppHost;
import de.selvolin.android.baumkontrolle.testutil.SampleDb;
import de.selvolin.android.baumkontrolle.ui.GenericToolbarActivity;
import de.selvolin.android.baumkontrolle.ui.MainActivity;
import de.selvolin.android.baumkontrolle.ui.project.ProjectDBFileHandler;
import de.selvolin.android.baumkontrolle.ui.project.ProjectGenericDataListActivity;
import de.selvolin.android.baumkontrolle.ui.project.ProjectLoaderProjectData;
import de.selvolin.android.baumkontrolle.ui.tree.TreeDetailActivity;
import de.selvolin.android.baumkontrolle.ui.tree.TreeListActivity;
import de.selvolin.stub.ogre.OgreStubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private MainActivity mMain;
	private DataProvider mDb;

	@Before
	public void openSample() throws Exception {
		// the converter keeps the context it was first made with, as in one app process
		ReflectionHelpers.setStaticField(ShapeConverterOnline.class, "m_instance", null);
		mMain = AppHost.startMain();
		mDb = SampleDb.open(mMain);
	}

	@Test
	@Config(shadows = ShadowStackBuilder.class)
	public void j25_treeTappedOnTheProjectMapOpens() {
		ProjectGenericDataListActivity projects = projectList();
		// the only project is checked when the list is loaded
		projects.getTopToolbar().findViewById(R.id.generic_toolbar_action_map).performClick();
		MapActivity map = startMap(projects, await(() -> AppHost.nextStarted(projects, MapActivity.class)));

		tap(map, 13.4050, 52.5200);
		returnResult(projects, map);
		Intent detail = AppHost.nextStarted(projects, TreeDetailActivity.class);
		assertEquals("tr1", detail.getStringExtra("EXTRA_KEY_DETAIL_TREE_ID"));
	}

	@Test
	public void j26_placeATreeAndASeries() {
		TreeListActivity trees = treeList();
		MapActivity map = chooseMap(trees, 1);
		tapPixel(map, 100, 100);
		save(trees, map);
		// "continue with the highest tag"
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNotNull(AppHost.nextStarted(trees, TreeDetailActivity.class));

		map = chooseMap(trees, 0);
		tapPixel(map, 100, 100);
		tapPixel(map, 150, 100);
		save(trees, map);
		android.app.AlertDialog tag = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(tag).getView()).setText("2001");
		tag.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("3", query("select count(*) from D_InventoryItem where LevelGuid = 'l2' and Number >= 10 and GpsLongitude is not null"));
		assertEquals("2001,2002", query("select group_concat(Tag) from (select Tag from D_InventoryItem where Tag like '200_' order by Tag)"));
	}

	@Test
	public void j26_drawAndEditAGroupPolygonMoveATree() throws Exception {
		TreeListActivity trees = treeList();
		check(trees, "tg1");
		// a group without polygon goes straight to drawing it
		MapActivity map = chooseMap(trees, -1);
		tapPixel(map, 100, 100);
		tapPixel(map, 200, 100);
		tapPixel(map, 150, 200);
		save(trees, map);
		String drawn = query("select GroupGeometry from D_InventoryItem where Guid = 'tg1'");
		Coordinate corner = new WKBReader().read(WKBReader.hexToBytes(drawn)).getCoordinates()[0];

		map = chooseMap(trees, 1);
		drag(map, corner, 0, 40);
		save(trees, map);
		assertNotEquals(drawn, query("select GroupGeometry from D_InventoryItem where Guid = 'tg1'"));

		check(trees, "tg1");
		check(trees, "tr1");
		map = chooseMap(trees, 1);
		tapPixel(map, 100, 100);
		save(trees, map);
		assertNotEquals("13.405", query("select GpsLongitude from D_InventoryItem where Guid = 'tr1'"));
	}

	@Test
	public void j28_projectShapesAreConvertedOnOpenAndShownOnTheMap() throws Exception {
		ContentValues settings = new ContentValues();
		settings.put("MapSettings", "<MapSettings><ShapefileLayer><Crs>25833</Crs>" + color("StrokeColor") + color("FillColor")
				+ "<FillOpacity>40</FillOpacity><VectorFile>" + zippedShapefile() + "</VectorFile></ShapefileLayer></MapSettings>");
		mDb.update(Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/table/D_ProjectSettings/p1"), settings, null, null);
		HttpServer ogre = OgreStubServer.start(0);
		System.setProperty("ogre.url", "http://127.0.0.1:" + ogre.getAddress().getPort() + "/convert");
		try {
			tapRow(projectList(), ProjectGenericDataListActivity.class);
			String done = mMain.getString(R.string.shapefille_convertion_done);
			await(() -> done.equals(ShadowToast.getTextOfLatestToast()) ? done : null);
		} finally {
			System.clearProperty("ogre.url");
			ogre.stop(0);
		}
		String geojson = new String(Files.readAllBytes(new File(mMain.getFilesDir(), "shapes/p1_0.geojson").toPath()), StandardCharsets.UTF_8);
		assertTrue(geojson, geojson.contains("[13.41,52.525]") || geojson.contains("[ 13.41, 52.525 ]"));

		mMain.findViewById(R.id.butMap).performClick();
		MapActivity map = startMap(mMain, AppHost.nextStarted(mMain, MapActivity.class));
		assertNotNull(mapView(map).getMapboxMap().getStyle().getStyleLayer("project-shape-layer-id-0"));
	}

	private static String color(String name) {
		return "<" + name + "><a>255</a><r>0</r><g>128</g><b>0</b><ScA>1</ScA><ScR>1</ScR><ScG>1</ScG><ScB>1</ScB></" + name + ">";
	}

	/** The park's outline as a zipped shapefile in UTM 33N (EPSG:25833), made with ogr2ogr. */
	private String zippedShapefile() throws Exception {
		File dir = mTmp.newFolder();
		File park = new File(dir, "park.geojson");
		Files.write(park.toPath(), ("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"name\":\"Park\"},"
				+ "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[13.40,52.515],[13.41,52.515],[13.41,52.525],[13.40,52.515]]]}}]}")
				.getBytes(StandardCharsets.UTF_8));
		Process ogr2ogr = new ProcessBuilder("ogr2ogr", "-f", "ESRI Shapefile", "-s_srs", "EPSG:4326", "-t_srs", "EPSG:25833",
				new File(dir, "park.shp").getPath(), park.getPath()).inheritIO().start();
		assertEquals(0, ogr2ogr.waitFor());
		park.delete();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (File file : dir.listFiles()) {
				out.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), out);
			}
		}
		return Base64.getEncoder().encodeToString(zip.toByteArray());
	}

	@Test
	public void j29_gpsPositionOfATree() {
		TreeListActivity trees = treeList();
		shadowOf(trees.getListView()).performItemClick(trees.getAdapter().getPositionById("tr2"));
		TreeDetailActivity detail = Robolectric.buildActivity(TreeDetailActivity.class, AppHost.nextStarted(trees, TreeDetailActivity.class)).setup().get();
		shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setLongitude(13.4061);
		gps.setLatitude(52.5213);
		shadowOf((LocationManager) detail.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);

		detail.getGpsIcon().performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(detail.getString(R.string.tree_detail_new_position_saved), ShadowToast.getTextOfLatestToast());
		assertEquals("13.4061 52.5213", query("select GpsLongitude || ' ' || GpsLatitude from D_InventoryItem where Guid = 'tr2'"));
	}

	/** Robolectric records Context.startActivities, but not startActivitiesAsUser, which TaskStackBuilder uses. */
	@Implements(TaskStackBuilder.class)
	public static class ShadowStackBuilder {
		@RealObject
		private TaskStackBuilder mReal;

		@Implementation
		protected void startActivities(Bundle options, UserHandle user) {
			Context source = ReflectionHelpers.getField(mReal, "mSourceContext");
			source.startActivities(mReal.getIntents(), options);
		}
	}

	private ProjectGenericDataListActivity projectList() {
		ProjectLoaderProjectData data = new ProjectLoaderProjectData(null);
		data.m_filename = mMain.getFilesDir() + "/projects/sample_project.db";
		ProjectDBFileHandler.startProjectsWithDB(mMain, data);
		return open(AppHost.nextStarted(mMain, ProjectGenericDataListActivity.class), ProjectGenericDataListActivity.class);
	}

	/** project, district, control zone */
	private TreeListActivity treeList() {
		GenericToolbarActivity level = projectList();
		for (int depth = 0; depth < 2; depth++) {
			level = open(tapRow(level, ProjectGenericDataListActivity.class), ProjectGenericDataListActivity.class);
		}
		return open(tapRow(level, TreeListActivity.class), TreeListActivity.class);
	}

	private static Intent tapRow(GenericToolbarActivity list, Class<?> next) {
		shadowOf(list.getListView()).performItemClick(0);
		return AppHost.nextStarted(list, next);
	}

	private static <T extends GenericToolbarActivity> T open(Intent intent, Class<T> cls) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		return await(() -> activity.getAdapter().getCount() > 0 ? activity : null);
	}

	/** Checks the row of the tree in the list. */
	private static void check(GenericToolbarActivity list, String guid) {
		ListView view = list.getListView();
		int position = list.getAdapter().getPositionById(guid);
		view.getChildAt(position - view.getFirstVisiblePosition()).findViewById(R.id.tree_list_item_checkbox_button).performClick();
	}

	/** The map button of the tree list and, if it offers a choice, the entry at that index. */
	private static MapActivity chooseMap(TreeListActivity trees, int choice) {
		trees.getTopToolbar().findViewById(R.id.generic_toolbar_action_map).performClick();
		ShadowLooper.idleMainLooper();
		if (choice >= 0) {
			shadowOf(latestDialog().getListView()).performItemClick(choice);
		}
		return startMap(trees, await(() -> AppHost.nextStarted(trees, MapActivity.class)));
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static MapActivity startMap(Activity caller, Intent intent) {
		MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		shadowOf(map).setCallingActivity(new ComponentName(caller, caller.getClass()));
		ShadowLooper.idleMainLooper();
		return map;
	}

	/** "Übernehmen": the map's result goes back to the caller. */
	private static void save(Activity caller, MapActivity map) {
		shadowOf(map).clickMenuItem(1);
		returnResult(caller, map);
	}

	private static void returnResult(Activity caller, MapActivity map) {
		shadowOf(caller).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private static MapView mapView(MapActivity map) {
		ViewGroup root = (ViewGroup) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
		return (MapView) root.getChildAt(1);
	}

	private static void tap(MapActivity map, double longitude, double latitude) {
		ScreenCoordinate pixel = mapView(map).getMapboxMap().pixelForCoordinate(Point.fromLngLat(longitude, latitude));
		tapPixel(map, (float) pixel.getX(), (float) pixel.getY());
	}

	/** Drags the marker at the coordinate by dx, dy pixels. */
	private static void drag(MapActivity map, Coordinate from, float dx, float dy) {
		ScreenCoordinate pixel = mapView(map).getMapboxMap().pixelForCoordinate(Point.fromLngLat(from.x, from.y));
		float x = (float) pixel.getX();
		float y = (float) pixel.getY();
		touch(map, MotionEvent.ACTION_DOWN, x, y);
		touch(map, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(map, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	private static void tapPixel(MapActivity map, float x, float y) {
		touch(map, MotionEvent.ACTION_DOWN, x, y);
		touch(map, MotionEvent.ACTION_UP, x, y);
	}

	private static void touch(MapActivity map, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		mapView(map).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
	}

	private String query(String sql) {
		try (Cursor cursor = mDb.query(Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/$rawquery"), null, sql, null, null)) {
			cursor.moveToFirst();
			return cursor.getString(0);
		}
	}

	private static <T> T await(Supplier<T> result) {
		long end = System.currentTimeMillis() + 5000;
		T value;
		while ((value = result.get()) == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		assertNotNull("timed out", value);
		return value;
	}
}
