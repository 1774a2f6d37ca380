/*
 * Static helpers shared by the map tests: they walk the app from the project loader down the list
 * levels into MapActivity, feed touch events to its MapView and hand its result back to the
 * calling screen. Each list step is tapRow, which clicks row 0 and picks up the intent started for
 * the next class, followed by open, which builds that activity and waits until its adapter has
 * rows. The map helpers build MapActivity with a calling activity set; save and returnResult then
 * pass its result code and intent back to that caller. Touches go straight to the MapView, and the
 * main looper is idled after each one so it is handled before the next.
 */
package de.selvolin.android.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.mapbox.geojson.Point;
import com.mapbox.maps.MapView;
import com.mapbox.maps.ScreenCoordinate;

import de.selvolin.android.Constants;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.testutil.AppHost;
import de.selvolin.android.baumkontrolle.testutil.Screens;
import de.selvolin.android.baumkontrolle.ui.GenericToolbarActivity;
import de.selvolin.android.baumkontrolle.ui.MainActivity;
import de.selvolin.android.baumkontrolle.ui.project.ProjectDBFileHandler;
import de.selvolin.android.baumkontrolle.ui.project.ProjectGenericDataListActivity;
import de.selvolin.android.baumkontrolle.ui.project.ProjectLoaderProjectData;
import de.selvolin.android.baumkontrolle.ui.tree.TreeListActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * The screens on the way to the map and the user's taps on it (through the Mapbox stand-in), for the map job tests.
 */
final class MapScreens {

	private MapScreens() {
	}

	/** The project list after opening the sample database (SampleDb) from the project loader. */
	static ProjectGenericDataListActivity projectList(MainActivity main) {
		// The loader data is made with a null argument and given only the path of the sample
		// database in the app's projects folder.
		ProjectLoaderProjectData data = new ProjectLoaderProjectData(null);
		data.m_filename = main.getFilesDir() + "/projects/sample_project.db";
		ProjectDBFileHandler.startProjectsWithDB(main, data);
		// startProjectsWithDB starts the project list; its intent is picked up here and the
		// activity built from it.
		return open(AppHost.nextStarted(main, ProjectGenericDataListActivity.class), ProjectGenericDataListActivity.class);
	}

	/** project, district, control zone */
	static TreeListActivity treeList(MainActivity main) {
		GenericToolbarActivity level = projectList(main);
		// Two more list levels below the projects, each time taking the first row, before the row
		// that opens the tree list.
		for (int depth = 0; depth < 2; depth++) {
			level = open(tapRow(level, ProjectGenericDataListActivity.class), ProjectGenericDataListActivity.class);
		}
		return open(tapRow(level, TreeListActivity.class), TreeListActivity.class);
	}

	static Intent tapRow(GenericToolbarActivity list, Class<?> next) {
		// Always the first row, position 0.
		shadowOf(list.getListView()).performItemClick(0);
		return AppHost.nextStarted(list, next);
	}

	static <T extends GenericToolbarActivity> T open(Intent intent, Class<T> cls) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Returns only once the adapter has rows, since await keeps polling while the supplier
		// gives null.
		return await(() -> activity.getAdapter().getCount() > 0 ? activity : null);
	}

	/** Checks the row of the tree in the list. */
	static void check(TreeListActivity list, String guid) {
		ListView view = list.getListView();
		int position = list.getAdapter().getPositionById(guid);
		// getChildAt counts only the row views on screen, so the first visible position is
		// subtracted; a row scrolled out of view has no child view to click.
		view.getChildAt(position - view.getFirstVisiblePosition()).findViewById(R.id.tree_list_item_checkbox_button).performClick();
	}

	/** The map button of the tree list and, if it offers a choice, the entry at that index. */
	static MapActivity chooseMap(TreeListActivity trees, int choice) {
		trees.getTopToolbar().findViewById(R.id.generic_toolbar_action_map).performClick();
		// Lets the dialog opened by the click show before a choice is made.
		ShadowLooper.idleMainLooper();
		// A negative choice clicks nothing, for cases where the map starts without a dialog.
		if (choice >= 0) {
			shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(choice);
		}
		return startMap(trees, await(() -> AppHost.nextStarted(trees, MapActivity.class)));
	}

	/** The main screen's map button. */
	static MapActivity mainMap(MainActivity main) {
		main.findViewById(R.id.butMap).performClick();
		// Runs one second of main-looper time so that the map has been started after the click.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return startMap(main, AppHost.nextStarted(main, MapActivity.class));
	}

	static MapActivity startMap(Activity caller, Intent intent) {
		MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		// Records the caller as the calling activity the map sees.
		shadowOf(map).setCallingActivity(new ComponentName(caller, caller.getClass()));
		ShadowLooper.idleMainLooper();
		return map;
	}

	/** "Übernehmen": the map's result goes back to the caller. */
	static void save(Activity caller, MapActivity map) {
		// Menu item 1 is the save action.
		shadowOf(map).clickMenuItem(1);
		returnResult(caller, map);
	}

	static void returnResult(Activity caller, MapActivity map) {
		// Hands the map's result code and data to the caller's onActivityResult as if the map had
		// finished, with the map's own intent as the request.
		shadowOf(caller).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	static ViewGroup root(MapActivity map) {
		// The first child of the content frame is the root of the map's layout.
		return (ViewGroup) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
	}

	static MapView mapView(MapActivity map) {
		// Child 1 of that root is the MapView; PositionJobsTest reads child 0 as the opacity
		// SeekBar.
		return (MapView) root(map).getChildAt(1);
	}

	static ScreenCoordinate pixel(MapActivity map, double longitude, double latitude) {
		// Converts a longitude and latitude to a screen pixel for the current camera.
		return mapView(map).getMapboxMap().pixelForCoordinate(Point.fromLngLat(longitude, latitude));
	}

	static void tap(MapActivity map, double longitude, double latitude) {
		ScreenCoordinate pixel = pixel(map, longitude, latitude);
		tapPixel(map, (float) pixel.getX(), (float) pixel.getY());
	}

	static void tapPixel(MapActivity map, float x, float y) {
		// A down and an up at one point, with no move in between, make a tap.
		touch(map, MotionEvent.ACTION_DOWN, x, y);
		touch(map, MotionEvent.ACTION_UP, x, y);
	}

	/** Drags the marker at the coordinate by dx, dy pixels. */
	static void drag(MapActivity map, double longitude, double latitude, float dx, float dy) {
		ScreenCoordinate pixel = pixel(map, longitude, latitude);
		float x = (float) pixel.getX();
		float y = (float) pixel.getY();
		touch(map, MotionEvent.ACTION_DOWN, x, y);
		// A single move event carries the whole offset; for example, dx 0 and dy 40 move the point
		// 40 pixels down.
		touch(map, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(map, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	private static void touch(MapActivity map, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Each event gets the same down time and event time, and metaState 0.
		mapView(map).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		// Ten milliseconds of main-looper time after each event let the map handle it before the
		// next one arrives.
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
	}

	/** The first column of the first row. */
	static String query(DataProvider db, String sql) {
		try (Cursor cursor = db.query(Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/$rawquery"), null, sql, null, null)) {
			// The result of moveToFirst is not checked, so the query is expected to return a row.
			cursor.moveToFirst();
			return cursor.getString(0);
		}
	}

	/** Waits (Screens.waitFor) for a result of background work and returns it. */
	static <T> T await(Supplier<T> result) {
		AtomicReference<T> value = new AtomicReference<>();
		Screens.waitFor(() -> {
			// The last value fetched is kept, so the value that ended the wait is the one
			// returned.
			value.set(result.get());
			return value.get() != null;
		});
		return value.get();
	}
}
