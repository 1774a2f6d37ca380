/*
 * Robolectric tests that walk the tree-inventory app from its project lists into MapActivity and
 * check what the map's taps, drags and saves leave in the sample database. Other tests check that
 * a project's shapefile layer is converted to GeoJSON and drawn on the main map. Each test starts
 * from openSample, which resets the converter singleton, starts MainActivity and opens the sample
 * database; screen walking and touch input come from MapScreens. A map result only reaches the
 * list screen through save or returnResult, so every assertion on stored data follows one of them.
 * The shape tests need a local HTTP server, and the accepted case also needs ogr2ogr on the PATH.
 */
package de.selvolin.android.map;

import static de.selvolin.android.map.MapScreens.await;
import static de.selvolin.android.map.MapScreens.check;
import static de.selvolin.android.map.MapScreens.chooseMap;
import static de.selvolin.android.map.MapScreens.drag;
import static de.selvolin.android.map.MapScreens.mainMap;
import static de.selvolin.android.map.MapScreens.mapView;
import static de.selvolin.android.map.MapScreens.open;
import static de.selvolin.android.map.MapScreens.projectList;
import static de.selvolin.android.map.MapScreens.returnResult;
import static de.selvolin.android.map.MapScreens.save;
import static de.selvolin.android.map.MapScreens.startMap;
import static de.selvolin.android.map.MapScreens.tap;
import static de.selvolin.android.map.MapScreens.tapPixel;
import static de.selvolin.android.map.MapScreens.tapRow;
import static de.selvolin.android.map.MapScreens.treeList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.mapbox.maps.Style;
import com.sun.net.httpserver.HttpServer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.io.WKBReader;

import de.selvolin.android.Constants;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.testutil.AppHost;
import de.selvolin.android.baumkontrolle.testutil.SampleDb;
import de.selvolin.android.baumkontrolle.ui.MainActivity;
import de.selvolin.android.baumkontrolle.ui.project.ProjectGenericDataListActivity;
import de.selvolin.android.baumkontrolle.ui.tree.TreeDetailActivity;
import de.selvolin.android.baumkontrolle.ui.tree.TreeListActivity;
import de.selvolin.stub.ogre.OgreStubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

	/**
	 * Gives each test a fresh folder for the files zippedShapefile builds; JUnit deletes it after
	 * the test.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * Both set anew by openSample before each test; mDb is the sample database that query and
	 * openProjectWithShapeLayer read and write.
	 */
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
	public void treeTappedOnTheDistrictMapOpens() {
		// Taps the first project, then builds the district list it starts; open returns only once
		// that list has rows.
		ProjectGenericDataListActivity districts = open(tapRow(projectList(mMain), ProjectGenericDataListActivity.class), ProjectGenericDataListActivity.class);
		// the only district, "Nord", is checked when the list is loaded
		districts.getTopToolbar().findViewById(R.id.generic_toolbar_action_map).performClick();
		// await keeps asking nextStarted until a MapActivity intent has been started by the
		// toolbar click.
		MapActivity map = startMap(districts, await(() -> AppHost.nextStarted(districts, MapActivity.class)));

		// Taps the screen pixel of 13.4050, 52.5200, where the assertion below expects tree tr1;
		// returnResult hands the map's result to the district list, which must then start
		// TreeDetailActivity for tr1.
		tap(map, 13.4050, 52.5200);
		returnResult(districts, map);
		Intent detail = AppHost.nextStarted(districts, TreeDetailActivity.class);
		assertEquals("tr1", detail.getStringExtra("EXTRA_KEY_DETAIL_TREE_ID"));
	}

	@Test
	public void placeATreeAndASeries() {
		TreeListActivity trees = treeList(mMain);
		// Choice 1 in the tree list's map dialog; one tap at pixel 100, 100 gives the single
		// position that is saved.
		MapActivity map = chooseMap(trees, 1);
		tapPixel(map, 100, 100);
		save(trees, map);
		// "continue with the highest tag"
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Saving the single tree ends in its detail screen.
		assertNotNull(AppHost.nextStarted(trees, TreeDetailActivity.class));

		// Choice 0 takes two taps, 50 pixels apart, saved together as a series.
		map = chooseMap(trees, 0);
		tapPixel(map, 100, 100);
		tapPixel(map, 150, 100);
		save(trees, map);
		// The series asks for a starting tag in a dialog whose view is an EditText; entering 2001
		// numbers the two new trees 2001 and 2002, as the second assertion checks.
		AlertDialog tag = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(tag).getView()).setText("2001");
		tag.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Three items with a position are expected under level l2: one from the first save plus
		// two from the series; query returns the count as text.
		assertEquals("3", query("select count(*) from D_InventoryItem where LevelGuid = 'l2' and Number >= 10 and GpsLongitude is not null"));
		// The tags are sorted in the subquery before group_concat joins them, so the expected text
		// is exactly 2001,2002.
		assertEquals("2001,2002", query("select group_concat(Tag) from (select Tag from D_InventoryItem where Tag like '200_' order by Tag)"));
	}

	@Test
	public void drawAndEditAGroupPolygonMoveATree() throws Exception {
		TreeListActivity trees = treeList(mMain);
		// Clicks the checkbox of tree group tg1 so the map button works on it.
		check(trees, "tg1");
		// a group without polygon goes straight to drawing it
		MapActivity map = chooseMap(trees, -1);
		// Three taps give the three corners a polygon needs; with only two the map refuses to
		// save, as theMapKeepsAnEditWithoutPositionOrPolygon shows.
		tapPixel(map, 100, 100);
		tapPixel(map, 200, 100);
		tapPixel(map, 150, 200);
		save(trees, map);
		// GroupGeometry is stored as hex WKB; the first coordinate of the parsed geometry is a
		// corner of the drawn polygon, with x as longitude and y as latitude, the order drag takes
		// them in.
		String drawn = query("select GroupGeometry from D_InventoryItem where Guid = 'tg1'");
		Coordinate corner = new WKBReader().read(WKBReader.hexToBytes(drawn)).getCoordinates()[0];

		map = chooseMap(trees, 1);
		// Drags that corner 40 pixels down the screen; after saving, the stored geometry must
		// differ from the drawn one.
		drag(map, corner.x, corner.y, 0, 40);
		save(trees, map);
		assertNotEquals(drawn, query("select GroupGeometry from D_InventoryItem where Guid = 'tg1'"));

		// Clicks tg1's checkbox again and also tr1's; choice 1 and a tap at 100, 100 then set a
		// new position for tr1.
		check(trees, "tg1");
		check(trees, "tr1");
		map = chooseMap(trees, 1);
		tapPixel(map, 100, 100);
		save(trees, map);
		// 13.405 is how tr1's longitude reads back as text (the first test finds tr1 at 13.4050),
		// so any other text shows the tree was moved.
		assertNotEquals("13.405", query("select GpsLongitude from D_InventoryItem where Guid = 'tr1'"));
	}

	@Test
	public void theMapKeepsAnEditWithoutPositionOrPolygon() {
		TreeListActivity trees = treeList(mMain);
		MapActivity map = chooseMap(trees, 1);
		// Menu item 1 is the same save action that MapScreens.save clicks; with no tap yet it only
		// shows a toast, and the map stays open.
		shadowOf(map).clickMenuItem(1);
		assertEquals("Bitte die Position in die Karte tippen.", ShadowToast.getTextOfLatestToast());
		assertFalse(map.isFinishing());

		map = chooseMap(trees, 2);
		// Two corners are one short of the three a group polygon needs.
		tapPixel(map, 100, 100);
		tapPixel(map, 200, 100);
		shadowOf(map).clickMenuItem(1);
		assertEquals("Bitte mindestens drei Eckpunkte der Baumgruppe in die Karte tippen.", ShadowToast.getTextOfLatestToast());
		assertFalse(map.isFinishing());
	}

	@Test
	public void projectShapesAreConvertedOnOpenAndShownOnTheMap() throws Exception {
		// The helper waits for the conversion to finish, so the file is complete when it is read
		// here.
		openProjectWithShapeLayer(zippedShapefile());
		// p1 is the project whose settings the helper changed, and 0 is the index of its only
		// shape layer, as in the layer id checked below.
		String geojson = new String(Files.readAllBytes(new File(mMain.getFilesDir(), "shapes/p1_0.geojson").toPath()), StandardCharsets.UTF_8);
		// back in WGS84
		assertTrue(geojson, geojson.contains("[13.41,52.525]") || geojson.contains("[ 13.41, 52.525 ]"));

		// The main map's style must then hold a layer for shape 0.
		assertNotNull(mainMapStyle().getStyleLayer("project-shape-layer-id-0"));
	}

	@Test
	public void aShapeLayerTheServerRejectsIsLeftOut() throws Exception {
		// An empty zip archive with no shapefile inside, which the server rejects.
		ByteArrayOutputStream noShapefile = new ByteArrayOutputStream();
		new ZipOutputStream(noShapefile).close();
		openProjectWithShapeLayer(Base64.getEncoder().encodeToString(noShapefile.toByteArray()));
		// The shapes folder must exist, or File.list gives null; an empty folder means nothing was
		// written for the rejected layer.
		assertEquals(0, new File(mMain.getFilesDir(), "shapes").list().length);
		// The main map gets no layer for it either.
		assertNull(mainMapStyle().getStyleLayer("project-shape-layer-id-0"));
	}

	/** A shapefile layer in the project's map settings; opening the project converts it through the Ogre stand-in. */
	private void openProjectWithShapeLayer(String vectorFile) throws Exception {
		// MapSettings is XML with one ShapefileLayer: CRS code 25833, stroke and fill colours, a
		// fill opacity of 40 and the base64 zip as VectorFile.
		ContentValues settings = new ContentValues();
		settings.put("MapSettings", "<MapSettings><ShapefileLayer><Crs>25833</Crs>" + color("StrokeColor") + color("FillColor")
				+ "<FillOpacity>40</FillOpacity><VectorFile>" + vectorFile + "</VectorFile></ShapefileLayer></MapSettings>");
		// Writes the settings into row p1 of D_ProjectSettings through the content provider,
		// before the project is opened below.
		mDb.update(Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/table/D_ProjectSettings/p1"), settings, null, null);
		// Port 0 lets the system pick a free port, which is read back for the URL.
		HttpServer ogre = OgreStubServer.start(0);
		// The ogre.url property points conversions at this server; the finally block clears it and
		// stops the server, so a failed wait leaves nothing behind for later tests.
		System.setProperty("ogre.url", "http://127.0.0.1:" + ogre.getAddress().getPort() + "/convert");
		try {
			// Opening the project starts the conversion; the wait ends on the conversion-done
			// toast, which also shows when the server rejects the file, as
			// aShapeLayerTheServerRejectsIsLeftOut relies on.
			tapRow(projectList(mMain), ProjectGenericDataListActivity.class);
			String done = mMain.getString(R.string.shapefille_convertion_done);
			// The supplier gives null until that toast is the latest one, which keeps await
			// polling.
			await(() -> done.equals(ShadowToast.getTextOfLatestToast()) ? done : null);
		} finally {
			System.clearProperty("ogre.url");
			ogre.stop(0);
		}
	}

	private Style mainMapStyle() {
		// Opens the main map through MainActivity's map button and reads the Mapbox style of its
		// MapView.
		return mapView(mainMap(mMain)).getMapboxMap().getStyle();
	}

	private static String color(String name) {
		// Builds one colour element under the given tag, with a, r, g and b child values of 255,
		// 0, 128 and 0 and Sc values of 1.
		return "<" + name + "><a>255</a><r>0</r><g>128</g><b>0</b><ScA>1</ScA><ScR>1</ScR><ScG>1</ScG><ScB>1</ScB></" + name + ">";
	}

	/** The park's outline as a zipped shapefile in UTM 33N (EPSG:25833), made with ogr2ogr. */
	private String zippedShapefile() throws Exception {
		// The GeoJSON input and the files ogr2ogr writes share this folder; everything left in it
		// is zipped.
		File dir = mTmp.newFolder();
		File park = new File(dir, "park.geojson");
		// A single polygon whose ring closes on its first point; its vertex 13.41, 52.525 is what
		// projectShapesAreConvertedOnOpenAndShownOnTheMap looks for after the round trip.
		Files.write(park.toPath(), ("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"name\":\"Park\"},"
				+ "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[13.40,52.515],[13.41,52.515],[13.41,52.525],[13.40,52.515]]]}}]}")
				.getBytes(StandardCharsets.UTF_8));
		// ogr2ogr must be on the PATH; inheritIO sends its output to the test log.
		Process ogr2ogr = new ProcessBuilder("ogr2ogr", "-f", "ESRI Shapefile", "-s_srs", "EPSG:4326", "-t_srs", "EPSG:25833",
				new File(dir, "park.shp").getPath(), park.getPath()).inheritIO().start();
		// A non-zero exit code fails the test here rather than later at the server.
		assertEquals(0, ogr2ogr.waitFor());
		// Removed so that only the shapefile's own files go into the zip.
		park.delete();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// Each file becomes a top-level entry under its bare name.
			for (File file : dir.listFiles()) {
				out.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), out);
			}
		}
		// Base64 lets the binary zip sit inside the VectorFile XML element.
		return Base64.getEncoder().encodeToString(zip.toByteArray());
	}

	private String query(String sql) {
		return MapScreens.query(mDb, sql);
	}
}
