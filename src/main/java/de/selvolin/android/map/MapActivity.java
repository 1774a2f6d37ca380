/*
 * Shows trees and tree groups from the local feature store on a Mapbox map and, in the edit modes,
 * lets the user place or change them and returns the result. onCreate builds an opacity bar above
 * the MapView and configures MapBoxMapHelper with this activity as delegate and the action mode.
 * It fills the helper's point lists and mTreePositions from the intent's GUIDs, then posts
 * showTrees to fit the camera. Location fixes update the position marker, and mCameraSet, shared
 * by showTrees and onLocationChanged, lets only the first camera move happen automatically. The
 * menu offers a save in the edit modes and a background chooser that reads
 * WMSPreferencesActivity's server list; the helper calls back save, opacityValueChanged and
 * processTreeClick.
 */
package de.selvolin.android.map;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.mapbox.geojson.Point;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.ui.preferences.WMSPreferencesActivity;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.location.LocationManager;
import de.selvolin.android.permission.activity.PermissionAppCompatActivity;
import de.selvolin.android.ui.GUISupport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The map screen around MapBoxMapHelper.
 * In: EXTRA_ACTION_MODE (90 place one tree, 91 draw a tree group, 92 place a series of trees,
 * 94 move a tree, 96 edit a tree group; 95/97 show), EXTRA_TITLE, EXTRA_TREE_GUIDS (the trees, or
 * their levels with EXTRA_PROJECT_MODE 1; the edited tree in 94/96).
 * Out (RESULT_OK): see save() for the edit modes; in the show modes a tapped tree as
 * MAP_ACTIVITY_SELECTED_UID, when started for a result.
 */
public class MapActivity extends PermissionAppCompatActivity implements MapBoxMapHelper.MapBoxHelperDelegate, LocationManager.LocationListener {

    /**
     * loadTrees and addTreeGroup read Type, the two GPS columns and GroupGeometry by name from the
     * features queried with these columns.
     */
    private static final String[] TREE_ATTRS = { "Guid", "Tag", "Number", "Type", "GpsLongitude", "GpsLatitude", "GroupGeometry", "numofopenmeasures" };
    private static final int MENU_SAVE = 1;
    private static final int MENU_BACKGROUND = 2;
    /** margin in degrees around the trees when the camera is set to them */
    private static final double BOUNDS_MARGIN = 0.001;

    private MapView mMapView;
    private MapBoxMapHelper mHelper;
    /**
     * Range 0..100 percent; hidden until a background server is chosen.
     */
    private SeekBar mOpacityBar;
    private int mActionMode;
    /**
     * The first GUID of the intent, returned as EXTRA_TREE_ID when saving.
     */
    private String mTreeId;
    /**
     * All loaded tree positions and group corners; used only to fit the camera in showTrees.
     */
    private final ArrayList<Point> mTreePositions = new ArrayList<>();
    private final LocationManager mLocationManager = new LocationManager();
    /**
     * True once the camera has been moved to the trees or to the first location fix.
     */
    private boolean mCameraSet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mActionMode = intent.getIntExtra("EXTRA_ACTION_MODE", Konstanten.REQUEST_MAP_SHOW);
        String title = intent.getStringExtra("EXTRA_TITLE");
        setTitle(TextUtils.isEmpty(title) ? getModeTitle() : title);

        mOpacityBar = new SeekBar(this);
        mOpacityBar.setMax(100);
        mOpacityBar.setVisibility(View.GONE);
        mOpacityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are passed on. setProgress from opacityValueChanged also calls
                // this method, and without the check it would send the helper's own value back to
                // it.
                if (fromUser) {
                    // Percent to fraction, e.g. 40 → 0.4.
                    mHelper.setWMSLayerOpacity(progress / 100f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mMapView = new MapView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(mOpacityBar);
        // Height 0 with weight 1 lets the map fill all the space below the bar.
        root.addView(mMapView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        mHelper = new MapBoxMapHelper(this);
        mHelper.m_delegate = this;
        mHelper.m_actionmode = mActionMode;
        MapboxMap map = mMapView.getMapboxMap();
        mHelper.init(map.getStyle(), mMapView, map);
        ArrayList<String> ids = intent.getStringArrayListExtra("EXTRA_TREE_GUIDS");
        Feature editFeature = null;
        if (ids != null && !ids.isEmpty()) {
            mTreeId = ids.get(0);
            // new trees and groups (90-92) start without positions
            if (mActionMode != 90 && mActionMode != 91 && mActionMode != 92) {
                // With EXTRA_PROJECT_MODE 1 the ids are levels and are expanded with their
                // sub-levels; otherwise they are tree GUIDs.
                editFeature = loadTrees(ids, intent.getIntExtra("EXTRA_PROJECT_MODE", 0) == 1);
            }
        }
        // only moving a tree works on the feature itself
        mHelper.loadingDone(mActionMode == 94 ? editFeature : null);
        // Queued on the view, so it runs after onCreate has returned and the view has been laid
        // out.
        mMapView.post(this::showTrees);

        // When a permission request is needed, updates start from its callback; otherwise they
        // start at once.
        if (LocationManager.isPermissionRequestNeeded(this)) {
            LocationManager.queryPermission(this, this::startLocationUpdates);
        } else {
            startLocationUpdates();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the helper is torn down, so no further fix reaches it.
        mLocationManager.unregister();
        mHelper.onDestroy(mMapView.getMapboxMap().getStyle());
        super.onDestroy();
    }

    private boolean isEditMode() {
        // 95, 97 and any other value are show modes: no save item, and taps may return a tree.
        return mActionMode == 90 || mActionMode == 91 || mActionMode == 92 || mActionMode == 94 || mActionMode == 96;
    }

    private String getModeTitle() {
        switch (mActionMode) {
            case 90:
                return "Baum verorten";
            case 91:
                return "Baumgruppe zeichnen";
            case 92:
                return "Baumreihe verorten";
            case 94:
                return "Baum verschieben";
            case 96:
                return "Baumgruppe bearbeiten";
            default:
                return "Karte";
        }
    }

    /**
     * Puts the trees and tree groups (with position) on the map; returns the last one read.
     */
    private Feature loadTrees(ArrayList<String> ids, boolean levelIds) {
        // Builds an IN filter on LevelGuid or Guid, e.g. Guid IN (a, b) for two tree GUIDs.
        String filter = NLSearchSupport.createInFilter(levelIds ? "LevelGuid" : "Guid", levelIds ? withSubLevels(ids) : ids);
        FeatureIterator trees = new LocalFeatureProvider().queryFeatures(this, TreeViewDao.TREE_VIEW_EXTENDED_TABLE, TREE_ATTRS, filter, false, null);
        Feature tree = null;
        while (trees.hasNext()) {
            tree = trees.next();
            // Integer.equals also copes with a null Type; such a feature is treated as a tree
            // below.
            if (Integer.valueOf(TreeViewDao.TREE_ATTR_INVENTORY_TYPE_TREEGROUP).equals(tree.getAttribute("Type"))) {
                addTreeGroup(tree);
            } else if (tree.getAttribute("GpsLongitude") != null && tree.getAttribute("GpsLatitude") != null) {
                TreeData data = new TreeData(Point.fromLngLat(tree.getDouble("GpsLongitude"), tree.getDouble("GpsLatitude")));
                data.m_tcFeature = tree;
                mHelper.m_treePoints.add(data);
                mTreePositions.add(data.m_point);
            }
        }
        // Closed after the loop, so the query's source is released before returning.
        trees.close();
        // The last feature read, with or without a position; null when nothing matched. For mode
        // 94 with one GUID this is the moved tree.
        return tree;
    }

    /**
     * The levels and all levels below them, which hold the trees of a district.
     */
    private ArrayList<String> withSubLevels(ArrayList<String> levels) {
        ArrayList<String> all = new ArrayList<>(levels);
        // The list grows while it is walked, so levels found here are queried in turn. Example: A
        // has children B and C, and B has D; the result is [A, B, C, D]. The contains check keeps
        // each level once.
        for (int i = 0; i < all.size(); i++) {
            FeatureIterator children = new LocalFeatureProvider().queryFeatures(this, "D_Level", new String[] { "Guid" }, NLSearchSupport.Is("ParentGuid", all.get(i)), false, null);
            while (children.hasNext()) {
                String child = children.next().getID();
                if (!all.contains(child)) {
                    all.add(child);
                }
            }
            children.close();
        }
        return all;
    }

    /**
     * The group's polygon (GroupGeometry: hex WKB, lon/lat): its outline and a marker in its
     * centre, or its corners to drag when it is edited (96).
     */
    private void addTreeGroup(Feature group) {
        String wkb = group.getString("GroupGeometry");
        if (TextUtils.isEmpty(wkb)) {
            return;
        }
        Geometry polygon;
        try {
            // GroupGeometry holds hex text, so it is turned into bytes before JTS parses it;
            // unreadable data skips the group.
            polygon = new WKBReader().read(WKBReader.hexToBytes(wkb));
        } catch (ParseException e) {
            return;
        }
        Coordinate[] corners = polygon.getCoordinates();
        TreeGroupData data = new TreeGroupData(group);
        // the edited ring is closed again when it is saved
        int count = mActionMode == 96 ? corners.length - 1 : corners.length;
        // Example: a closed triangle ring has four coordinates with the last equal to the first;
        // in mode 96 only the three distinct corners become drag points.
        for (int i = 0; i < count; i++) {
            TreeData corner = new TreeData(Point.fromLngLat(corners[i].x, corners[i].y));
            data.m_points.add(corner);
            mTreePositions.add(corner.m_point);
        }
        mHelper.m_treeGroupPoints.add(data);
        if (mActionMode != 96) {
            // The centroid gives one tappable symbol for the group, and it carries the group
            // feature so a tap can identify it.
            com.vividsolutions.jts.geom.Point centre = polygon.getCentroid();
            TreeData symbol = new TreeData(Point.fromLngLat(centre.getX(), centre.getY()));
            symbol.m_tcFeature = group;
            mHelper.m_treeGroupCenterSymbols.add(symbol);
        }
    }

    /**
     * Sets the camera to the loaded trees, once the map view has its size.
     */
    private void showTrees() {
        if (mTreePositions.isEmpty()) {
            return;
        }
        // Each bound starts at the opposite extreme, so the first position sets all four.
        double west = 180, south = 90, east = -180, north = -90;
        for (Point position : mTreePositions) {
            west = Math.min(west, position.longitude());
            east = Math.max(east, position.longitude());
            south = Math.min(south, position.latitude());
            north = Math.max(north, position.latitude());
        }
        // The margin keeps even a single tree from giving an empty box: a tree at 13.4, 52.5 gives
        // bounds from 13.399, 52.499 to 13.401, 52.501.
        mHelper.setCameraPosition(new CoordinateBounds(Point.fromLngLat(west - BOUNDS_MARGIN, south - BOUNDS_MARGIN),
                Point.fromLngLat(east + BOUNDS_MARGIN, north + BOUNDS_MARGIN), false));
        mCameraSet = true;
    }

    private void startLocationUpdates() {
        HashMap<Integer, String> errors = mLocationManager.registerForUpdates(this, true, Konstanten.BA_APP_ID, -1, this);
        // A non-null map holds the reasons updates could not start; they are shown as one toast,
        // one per line.
        if (errors != null) {
            GUISupport.toast(this, TextUtils.join("\n", errors.values()));
        }
    }

    @Override
    public void onLocationChanged(boolean noFix, Coordinate coord, float stddev, String fixDescription, float stddevLimit, boolean hasAltitude) {
        // Updates without a fix or coordinate are ignored and leave the marker as it was.
        if (noFix || coord == null) {
            return;
        }
        // Only longitude and latitude are filled; the fix description is used as the provider
        // name.
        Location location = new Location(fixDescription);
        location.setLongitude(coord.x);
        location.setLatitude(coord.y);
        // the first position is shown when there are no trees to show
        mHelper.setCurrentPositionAnnotation(location, !mCameraSet);
        // From now on fixes only move the marker, never the camera.
        mCameraSet = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isEditMode()) {
            // Only the edit modes can return positions, so only they get the save item.
            menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, "Übernehmen").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        menu.add(Menu.NONE, MENU_BACKGROUND, Menu.NONE, "Hintergrundkarte");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            return save();
        }
        if (item.getItemId() == MENU_BACKGROUND) {
            chooseBackground();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers "none" and the servers of the WMS list (WMSPreferencesActivity) as background.
     */
    private void chooseBackground() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        JSONArray servers;
        try {
            // A missing or unparsable list, or one without an "items" array, leaves only the
            // "none" entry.
            servers = new JSONObject(prefs.getString(getString(R.string.project_settings_wmsserver_list), "")).getJSONArray("items");
        } catch (JSONException e) {
            servers = new JSONArray();
        }
        final JSONArray items = servers;
        String[] titles = new String[items.length() + 1];
        titles[0] = "Keine";
        for (int i = 0; i < items.length(); i++) {
            titles[i + 1] = items.optJSONObject(i).optString(WMSPreferencesActivity.KEY_TITLE);
        }
        new AlertDialog.Builder(this)
                .setTitle("Hintergrundkarte")
                .setItems(titles, (dialog, which) -> {
                    // Row 0 is "none"; the others are shifted by one, so row 2 selects server 1.
                    JSONObject server = which == 0 ? null : items.optJSONObject(which - 1);
                    mHelper.showWMSSource(server, mMapView.getMapboxMap().getStyle());
                    // The bar is useful only while a background is shown.
                    mOpacityBar.setVisibility(server == null ? View.GONE : View.VISIBLE);
                })
                .show();
    }

    /**
     * Ends an edit mode with the result: EXTRA_TREE_ID (the edited tree, if any) and
     * 90 EXTRA_ADDED_POINTS, 92 EXTRA_SERIAL_ADDED_TREES, 94 EXTRA_TREE_EDITIED (the positions),
     * 91/96 EXTRA_ADDED_POLYGONE (hex WKB polygon).
     */
    @Override
    public boolean save() {
        Intent result = new Intent();
        result.putExtra("EXTRA_TREE_ID", mTreeId);
        ArrayList<Point> positions = mHelper.getTreePoints();
        if (mActionMode == 91 || mActionMode == 96) {
            // For both group modes the helper builds the polygon; an empty string means too few
            // corners, and the screen stays open.
            String polygon = mHelper.calcNewGroupGeometryString();
            if (polygon.isEmpty()) {
                GUISupport.notifyError(this, "Bitte mindestens drei Eckpunkte der Baumgruppe in die Karte tippen.");
                return false;
            }
            result.putExtra("EXTRA_ADDED_POLYGONE", polygon);
        } else if (positions.isEmpty()) {
            GUISupport.notifyError(this, "Bitte die Position in die Karte tippen.");
            return false;
        } else if (mActionMode == 92) {
            result.putExtra("EXTRA_SERIAL_ADDED_TREES", positions);
        } else if (mActionMode == 94) {
            result.putExtra("EXTRA_TREE_EDITIED", positions);
        } else {
            // Mode 90, placing a single tree, returns its position here.
            result.putExtra("EXTRA_ADDED_POINTS", positions);
        }
        setResult(RESULT_OK, result);
        finish();
        return true;
    }

    @Override
    public boolean opacityValueChanged(int newValue) {
        // Reflects the opacity the helper reports; this is not a user change, so the listener does
        // not send it back.
        mOpacityBar.setProgress(newValue);
        return true;
    }

    /**
     * In the show modes a tapped tree is returned to the caller, if it waits for a result.
     */
    @Override
    public boolean processTreeClick(String uid, Point pt) {
        // Returning false leaves the screen open: in edit modes, when not started for a result, or
        // for a tap without a uid.
        if (isEditMode() || getCallingActivity() == null || TextUtils.isEmpty(uid)) {
            return false;
        }
        // The tapped tree's uid ends the screen as its result.
        setResult(RESULT_OK, new Intent().putExtra("MAP_ACTIVITY_SELECTED_UID", uid));
        finish();
        return true;
    }
}
