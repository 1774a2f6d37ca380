/*
 * Draws and edits tree and tree-group positions on a Mapbox map, together with an optional WMS
 * raster overlay, stored project shapes and a marker for the user's position. A host calls init
 * once the style is loaded, fills the tree and group lists, then calls loadingDone. From then on,
 * map clicks and marker drags change those lists according to m_actionmode, and each change
 * rebuilds every marker through updateMap. updateMap turns tree points into point annotations and
 * tree groups into line and fill GeoJSON. Camera changes switch label visibility by zoom and keep
 * the position icon's rotation in step with the map bearing. The interface at the end carries tree
 * clicks and WMS opacity changes back to the host.
 */
package de.selvolin.android.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.EdgeInsets;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.Style;
import com.mapbox.maps.extension.style.layers.LayerUtils;
import com.mapbox.maps.extension.style.layers.generated.FillLayer;
import com.mapbox.maps.extension.style.layers.generated.LineLayer;
import com.mapbox.maps.extension.style.layers.generated.RasterLayer;
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer;
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor;
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap;
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin;
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility;
import com.mapbox.maps.extension.style.sources.SourceUtils;
import com.mapbox.maps.extension.style.sources.TileSet;
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource;
import com.mapbox.maps.extension.style.sources.generated.RasterSource;
import com.mapbox.maps.plugin.annotation.Annotation;
import com.mapbox.maps.plugin.annotation.AnnotationPlugin;
import com.mapbox.maps.plugin.annotation.AnnotationType;
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationDragListener;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions;
import com.mapbox.maps.plugin.gestures.GesturesPlugin;
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKBWriter;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.project.ProjectDao;
import de.selvolin.android.baumkontrolle.ui.preferences.WMSPreferencesActivity;
import de.selvolin.android.baumkontrolle.ui.project.ProjectDBFileHandler;
import de.selvolin.android.feature.Feature;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the edit state (action mode, edited feature, point lists) that the map listeners change
 * and updateMap renders, so all of it is used from the map's callbacks and the threads they post
 * to.
 */
public class MapBoxMapHelper {

    private static final String TAG = MapBoxMapHelper.class.getSimpleName();

    /**
     * Set in init and cleared in onDestroy; calls made after onDestroy see null here.
     */
    MapboxMap m_mapBoxMap;
    /**
     * Optional receiver for tree clicks and opacity changes; each callback site checks it for null
     * first.
     */
    MapBoxHelperDelegate m_delegate=null;

    /**
     * Style source and layer IDs; onDestroy and showWMSSource look layers up by these exact
     * strings, and project shapes add a "-index" suffix to the shape IDs.
     */
    private static final String PROJECT_SHAPE_SOURCE_ID = "project-shape-source-id";
    final private static String PROJECT_SHAPE_LAYER2_ID = "project-shape-layer2-id";
    private static final String PROJECT_SHAPE_LAYER_ID = "project-shape-layer-id";
    private static final String WMS_LAYER_ID = "wms-layer-id";
    private static final String WMS_SOURCE_ID = "wms-source-id";
    private static final String FILL_SOURCE_ID = "fill-source-id";
    private static final String FILL_LAYER_ID = "fill-layer-id";
    private static final String LINE_SOURCE_ID = "line-source-id";
    private static final String LINE_LAYER_ID = "line-layer-id";
    private static final String ANNOTATION_SOURCE_ID = "annotation-source-id";
    private static final String USER_POSITION_SOURCE_ID = "symbol-source-id";
    private static final String USER_POSITION_LAYER_ID = "symbol-layer-id";

    /**
     * Image IDs registered on the style in init; createSymbol and initUserPositionLayer refer to
     * them, so init must register them before any annotation is created.
     */
    static final String IMAGE_MARKER_USER_ID = "position-user";
    static final String IMAGE_MARKER_EDITABLE_ID = "position-marker-editable";
    static final String IMAGE_MARKER_TREE_ID = "position-marker-tree";
    static final String IMAGE_MARKER_TREEGROUP_ID = "position-marker-treegroup";
    static final String IMAGE_MARKER_TREE_HAS_OPEN_MEASURES_ID = "position-marker-openmeasures-tree";
    static final String IMAGE_MARKER_TREEGROUP_HAS_OPEN_MEASURES_ID = "position-marker-openmeasures-treegroup";

    MapView m_mapView;

    /**
     * Whether labels are currently shown; updateAnnotationsView compares it with the zoom to skip
     * updates that would change nothing.
     */
    boolean m_annotationTextVisible =false;
    /**
     * Zoom at the last label update; an equal zoom on a camera event returns early.
     */
    double m_lastZoom=0;

    /**
     * URL of the WMS source now shown, or empty when none is; showWMSSource rebuilds the source
     * only when the new URL differs from this one, ignoring case.
     */
    public String m_lastWMSSource="";
    /**
     * Holds at most five recent bearings, which setCurrentPositionBearing averages.
     */
    ArrayList<Double> m_bearings = new ArrayList<>();
    /**
     * Smoothed bearing in degrees; the camera listener passes it back in to re-rotate the icon
     * when the map turns.
     */
    double m_currentBearing=0;

    /**
     * Selects what map clicks and drag ends do and whether markers are draggable; -1 matches none
     * of the handled values, so clicks do nothing and markers stay fixed.
     */
    int m_actionmode=-1;

    /**
     * Tree markers in the order of their annotations; updateMap pairs index i here with the i-th
     * created annotation.
     */
    ArrayList<TreeData> m_treePoints = new ArrayList<>();
    ArrayList<TreeGroupData> m_treeGroupPoints = new ArrayList<>();
    /**
     * Center markers of tree groups, drawn only when the action mode is neither 91 nor 96.
     */
    ArrayList<TreeData> m_treeGroupCenterSymbols = new ArrayList<>();

    /**
     * ARGB color with alpha 0x55 (85 of 255, about a third opaque), used when the preference holds
     * no fill color.
     */
    public static int MAP_ACTIVITY_DEFAULT_BAUMGRUPPEN_COLOR = 0x55FF0000;
    int m_polyFillColor = MAP_ACTIVITY_DEFAULT_BAUMGRUPPEN_COLOR;

    // line color!
    int m_borderColor = Color.BLACK;
    /**
     * Weak reference so the helper does not keep the context alive; each use calls get() without a
     * null check, so the context must outlive the helper's use.
     */
    WeakReference<Context> m_context;

    /**
     * Single annotation for the user's position, created hidden in initUserPositionLayer and moved
     * by setCurrentPositionAnnotation.
     */
    private PointAnnotation m_curPositionSymbol;
    /**
     * updateMap calls deleteAll on this manager, so only tree and group markers belong here.
     */
    private PointAnnotationManager m_annotationMgr; // marker (trees, open measures)
    /**
     * Kept apart from m_annotationMgr so that the deleteAll in updateMap never removes the
     * position marker.
     */
    private PointAnnotationManager m_userLocationMgr;

    private RasterSource m_wmsSource;
    private GeoJsonSource m_fillSource;
    private GeoJsonSource m_lineSource;

    /**
     * Feature being edited; drags and clicks in modes 94 and the default branch write GpsLatitude
     * and GpsLongitude into it.
     */
    Feature m_curEditFeature;

    private static final String crlf = System.getProperty("line.separator");
    /**
     * Shared by every createSymbol call and reset with setLength(0) before each use.
     */
    private static final StringBuilder stringbuilder = new StringBuilder(); // reused builder

    /**
     * Reads the group fill color once, so a later change to the preference takes effect only in a
     * new helper.
     */
    public MapBoxMapHelper(Context ctx)
    {
        m_context = new WeakReference<>(ctx);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        this.m_polyFillColor     = sharedPreferences.getInt(ctx.getString(R.string.pref_key_mapcolor), MAP_ACTIVITY_DEFAULT_BAUMGRUPPEN_COLOR);
    }


    /**
     * Does its work only while a map view is attached and clears m_mapView, so a second call does
     * nothing; with a null style, views are detached and memory reduced but style entries stay.
     */
    public void onDestroy(Style  style) {

        if(m_mapView != null) {
            m_mapView.removeAllViews();
            m_mapView.removeAllViewsInLayout();
            m_mapView = null;

            if(style !=null) {
                style.removeStyleLayer(LINE_LAYER_ID);
                style.removeStyleLayer(PROJECT_SHAPE_LAYER_ID);
                style.removeStyleLayer(PROJECT_SHAPE_LAYER2_ID);
                style.removeStyleLayer(WMS_LAYER_ID);
                style.removeStyleSource(USER_POSITION_SOURCE_ID);
                style.removeStyleSource(WMS_SOURCE_ID);
                style.removeStyleSource(ANNOTATION_SOURCE_ID);
                style.removeStyleSource(PROJECT_SHAPE_SOURCE_ID);
                style.removeStyleSource(FILL_SOURCE_ID);
                style.removeStyleSource(LINE_SOURCE_ID);
                style.removeStyleSource(LINE_LAYER_ID);
            }
            // Must run before m_mapBoxMap is cleared, since it is called through that reference.
            m_mapBoxMap.reduceMemoryUse();
            m_mapBoxMap = null;
        }

    }

    /**
     * Must be given the loaded style: images, sources, layers and annotation managers are added to
     * it, then the click, drag and camera listeners are attached.
     */
    public void init(Style  style, MapView mapView, MapboxMap mapbox) {

        m_mapBoxMap = mapbox;
        m_mapView   = mapView;

        AnnotationPlugin ap = (AnnotationPlugin)mapView.getPlugin("MAPBOX_ANNOTATION_PLUGIN_ID");
        GesturesPlugin gest = (GesturesPlugin)m_mapView.getPlugin("MAPBOX_GESTURES_PLUGIN_ID");
        ScaleBarPlugin scaleBarPlugin = (ScaleBarPlugin) m_mapView.getPlugin("MAPBOX_SCALEBAR_PLUGIN_ID");
        // Context resources are read through the weak reference, so init must run while the
        // context is alive.
        scaleBarPlugin.setTextColor(ContextCompat.getColor(m_context.get(), R.color.white));
        scaleBarPlugin.setTextSize(40);
        scaleBarPlugin.setMetricUnits(true);
        scaleBarPlugin.setTextBarMargin(15);

        style.addImage(IMAGE_MARKER_EDITABLE_ID, BitmapFactory.decodeResource(m_context.get().getResources(), R.drawable.groupmarker));
        style.addImage(IMAGE_MARKER_TREE_ID, BitmapFactory.decodeResource(m_context.get().getResources(), R.drawable.treemarker));
        style.addImage(IMAGE_MARKER_TREEGROUP_ID, BitmapFactory.decodeResource(m_context.get().getResources(), R.drawable.treegroupmarker));
        style.addImage(IMAGE_MARKER_USER_ID, BitmapFactory.decodeResource(m_context.get().getResources(), R.drawable.peoplemarker));
        style.addImage(IMAGE_MARKER_TREE_HAS_OPEN_MEASURES_ID, BitmapFactory.decodeResource(m_context.get().getResources(), R.drawable.treemarker_withmeasuers));
        style.addImage(IMAGE_MARKER_TREEGROUP_HAS_OPEN_MEASURES_ID, BitmapFactory.decodeResource(m_context.get().getResources(), R.drawable.treegroupmarker_withmeasures));

        // Sources are created first because the fill and line layers below refer to them by ID.
        m_lineSource = initLineSource(style);  // create empty line source
        m_fillSource = initFillSource(style);  // create empty fill source

        // The WMS layer is added with no source behind it; showWMSSource later adds WMS_SOURCE_ID
        // and rebuilds the layer.
        m_wmsSource = null;
        initWMSLayer(style, 1.0F, 20F);
        initProjectShapeLayer(style);
        // initFillLayer has to run before initLineLayer, which places the line layer above
        // FILL_LAYER_ID.
        initFillLayer(style);
        initLineLayer(style);


        // Both managers must exist before initUserPositionLayer, which creates the position
        // annotation through m_userLocationMgr.
        m_annotationMgr = (PointAnnotationManager)ap.createAnnotationManager(AnnotationType.PointAnnotation, null);
        m_userLocationMgr = (PointAnnotationManager)ap.createAnnotationManager(AnnotationType.PointAnnotation, null);
        initUserPositionLayer(style);

        // Overlap and placement are turned off so that markers that are close together all stay
        // visible; updateMap sets the icon flags again on every rebuild.
        m_annotationMgr.setIconAllowOverlap(true);
        m_annotationMgr.setIconIgnorePlacement(true);
        m_annotationMgr.setTextAllowOverlap(true);
        m_annotationMgr.setTextIgnorePlacement(true);
        // The annotation data is the feature ID or index that createSymbol stored; the delegate's
        // answer decides whether the click is consumed, and with no delegate or on any read error
        // it is not.
        m_annotationMgr.addClickListener(pointAnnotation -> {
            try {
                String uid = pointAnnotation.getData().getAsString();
                Point pt = pointAnnotation.getPoint();

                if (m_delegate != null) {
                    return m_delegate.processTreeClick(uid, pt);
                }
            }
            catch(Exception e)
            {
                return false;
            }
            return false;
        });

        m_annotationMgr.addDragListener(new OnPointAnnotationDragListener() {

            @Override
            public void onAnnotationDragStarted( Annotation<?> annotation) { // find the edited feature by id
                if(m_curEditFeature == null)
                    m_curEditFeature = findFeatureById(annotation.getData().getAsString());
            }
            @Override
            public void onAnnotationDrag(Annotation<?> annotation) {
            }

            @Override
            public void onAnnotationDragFinished(Annotation<?> annotation) {

                // In modes 91 and 96 the data is the vertex index set by createSymbol, and the
                // dragged vertex replaces the same slot of the first group; other groups are not
                // edited here.
                if(m_actionmode == 91 || m_actionmode == 96 ) {

                    TreeGroupData tgd = m_treeGroupPoints.get(0);
                    int index=annotation.getData().getAsInt();

                    tgd.m_points.set(index,new TreeData((Point) annotation.getGeometry()));

                    // The rebuild is deferred by 5 ms so updateMap, which deletes all annotations,
                    // runs after this drag callback has returned rather than inside it.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateMap();
                        }
                    }, 5);
                }
                else
                if(m_actionmode == 92|| m_actionmode == 90) {

                    // Markers carry either a list index (no feature) or a feature ID; a numeric
                    // value indexes m_treePoints directly, otherwise the list is searched for a
                    // matching feature ID, ignoring case.
                    JsonPrimitive data = annotation.getData().getAsJsonPrimitive();
                    TreeData tgd = data.isNumber() ? m_treePoints.get(data.getAsInt()) : null;
                    for (int i = 0; tgd == null && i < m_treePoints.size(); i++) {
                        if (m_treePoints.get(i).m_tcFeature != null && m_treePoints.get(i).m_tcFeature.getID().equalsIgnoreCase(data.getAsString()))
                            tgd = m_treePoints.get(i);
                    }
                    if (tgd != null)
                        tgd.m_point=(Point)annotation.getGeometry();


                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateMap();
                        }
                    }, 5);
                    return ;
                }
                else
                {
                    // For other modes the dragged position is written into the edited feature and
                    // its list entry; no rebuild is queued, since the dragged annotation is
                    // already at the new place.
                    m_curEditFeature.setAttribute("GpsLatitude", ((Point) annotation.getGeometry()).latitude());
                    m_curEditFeature.setAttribute("GpsLongitude", ((Point) annotation.getGeometry()).longitude());
                    // find the point in the list belonging to the edited feature

                    for (int i = 0; i < m_treePoints.size(); i++) {
                        if (m_treePoints.get(i).m_tcFeature == m_curEditFeature) {
                            m_treePoints.get(i).m_point = (Point) annotation.getGeometry();
                            return ;
                        }
                    }
                }
            }
        });

        // Returning true consumes the click; mode 90 returns false even after placing its point.
        gest.addOnMapClickListener(point -> {
            // Moves the edited feature's tree to the tapped location; if no list entry holds that
            // feature, its attributes still change but nothing is redrawn and the click is not
            // consumed.
            if(m_actionmode==94)
            {
                m_curEditFeature.setAttribute("GpsLatitude", point.latitude());
                m_curEditFeature.setAttribute("GpsLongitude", point.longitude());
                // find the point in the list belonging to the edited feature

                for(int i=0;i<m_treePoints.size();i++)
                {
                    if(m_treePoints.get(i).m_tcFeature == m_curEditFeature)
                    {
                        m_treePoints.get(i).m_point = Point.fromLngLat( point.longitude(), point.latitude());
                        updateMap();
                        return true;
                    }
                }
            }
            else if(m_actionmode==90) { // single pointer mode, only one position
                // The first click creates the entry bound to the edited feature; later clicks only
                // move it, so the list keeps one element.
                TreeData td;
                if (m_treePoints.size() == 0) {
                    td = new TreeData();
                    td.m_tcFeature = m_curEditFeature;
                    m_treePoints.add(td);
                }
                else
                    td = m_treePoints.get(0);

                td.m_point = Point.fromLngLat(point.longitude(),point.latitude());
                updateMap();
                return false;
            }
            else if(m_actionmode == 91) {

                // Each click appends a vertex to the first group, creating that group for the
                // edited feature when the list is empty.
                TreeGroupData td;

                if (m_treeGroupPoints.size() == 0) {
                    td= new TreeGroupData(m_curEditFeature);
                    m_treeGroupPoints.add(td);
                }
                else
                    td = m_treeGroupPoints.get(0);

                td.m_points.add(new TreeData(Point.fromLngLat(point.longitude(),point.latitude())));
                updateMap();

                return true;
            }
            else if(m_actionmode == 92) {

                // Adds a point with no feature, so its marker data falls back to the list index.
                TreeData nd = new TreeData();
                nd.m_point = Point.fromLngLat(point.longitude(),point.latitude());
                m_treePoints.add(nd);
                updateMap();

                return true;
            }
            return false;
        });

        // Runs on each camera change: label visibility exits early unless the 17 zoom threshold is
        // crossed, and forcing the bearing re-rotates the icon against the new map bearing.
        m_mapView.getMapboxMap().addOnCameraChangeListener(cameraChangedEventData -> {
            updateAnnotationsView(false);
            setCurrentPositionBearing(m_currentBearing,true);
        });
    }

    /**
     * Entry point after the host has filled the lists; forcing the label update makes labels match
     * the current zoom even if it has not changed.
     */
    public void loadingDone(Feature f) {
        m_curEditFeature = f;
        updateMap();
        updateAnnotationsView(true);
    }

    /**
     * Rebuilds every tree and group marker from the lists; the line and fill sources are updated
     * as a side effect of updateTreeGroup.
     */
    public void updateMap() {

        int nofelems = m_treePoints.size()+m_treeGroupPoints.size()+m_treeGroupCenterSymbols.size();

        m_annotationMgr.deleteAll();
        // Placement is ignored and overlap allowed only below 200000 markers in total, so that
        // very large sets fall back to normal collision placement.
        m_annotationMgr.setIconIgnorePlacement(nofelems < 200000);
        m_annotationMgr.setIconAllowOverlap( nofelems < 200000);

        ArrayList<PointAnnotationOptions> groupOptionsPoints = new ArrayList<>();
        ArrayList<PointAnnotationOptions> groupOptions = new ArrayList<>();
        ArrayList<PointAnnotationOptions> options = new ArrayList<>();

        updateTrees(options);
        updateTreeGroup(groupOptionsPoints,groupOptions);

        // The loop pairs annotations with tree points by position, which holds because updateTrees
        // adds exactly one option per tree point in list order.
        List<PointAnnotation> symbols = m_annotationMgr.create(options);
        for(int i=0;i<symbols.size();i++)
        {
            m_treePoints.get(i).m_symbol = symbols.get(i);
        }

        // treegroup point marker
        m_annotationMgr.create(groupOptionsPoints);
        // center marker
        symbols= m_annotationMgr.create(groupOptions);

        // Pairs center annotations with m_treeGroupCenterSymbols by position; those options exist
        // only outside modes 91 and 96, so in those modes this list gets no annotations.
        for(int i=0;i<symbols.size();i++)
        {
            m_treeGroupCenterSymbols.get(i).m_symbol = symbols.get(i);
        }
    }


    /**
     * Sets the WMS layer's raster opacity (0 to 1) and does nothing when that layer is absent from
     * the current style.
     */
    public void setWMSLayerOpacity(float opacity) {

        Style loadedMapStyle = m_mapBoxMap.getStyle();
        RasterLayer layer = (RasterLayer)LayerUtils.getLayer(loadedMapStyle,WMS_LAYER_ID);

        if(layer == null)
            return;

        layer.rasterOpacity(opacity);
    }

    /**
     * A null argument hides the WMS layer and clears the remembered URL, so the next non-null call
     * rebuilds the source even when its URL matches the old one.
     */
    public void showWMSSource( JSONObject url, Style loadedMapStyle) {

        if (url == null) {
            RasterLayer layer = (RasterLayer)LayerUtils.getLayer(loadedMapStyle,WMS_LAYER_ID);
            layer.visibility(Visibility.NONE);
            m_lastWMSSource="";
        }
        else
        {
            // Defaults apply to every key that is missing; an exception while reading stops the
            // remaining reads, and keys not yet read keep their defaults.
            String urlStr=""; double minZ=1.0; double maxZ=20.0; double opacity=1.0d; int serverType=1;

            try {

                if (url.has(WMSPreferencesActivity.KEY_SERVER_URL)) urlStr = url.getString(WMSPreferencesActivity.KEY_SERVER_URL);
                if (url.has(WMSPreferencesActivity.KEY_MINZ))       minZ = url.getDouble(WMSPreferencesActivity.KEY_MINZ);
                if (url.has(WMSPreferencesActivity.KEY_MAXZ))       maxZ = url.getDouble(WMSPreferencesActivity.KEY_MAXZ);
                // Stored as a percentage, for example 60 becomes 0.6.
                if (url.has(WMSPreferencesActivity.KEY_OPACITY))    opacity = url.getDouble(WMSPreferencesActivity.KEY_OPACITY) / 100.0d;
                if (url.has(WMSPreferencesActivity.KEY_SERVER_TYPE))serverType= url.getInt(WMSPreferencesActivity.KEY_SERVER_TYPE);

            } catch (Exception e) {}

            RasterLayer layer = (RasterLayer)LayerUtils.getLayer(loadedMapStyle,WMS_LAYER_ID);
            layer = (RasterLayer)LayerUtils.getLayer(loadedMapStyle,WMS_LAYER_ID);
            // Visibility and zoom range are applied before the URL check, so they update even when
            // the source stays the same.
            layer.visibility(Visibility.VISIBLE);
            layer.minZoom(minZ);
            layer.maxZoom(maxZ);

            // has the source changed?
            if(m_lastWMSSource.equalsIgnoreCase(urlStr))
                return;

            // Remembers the configured URL before it may be replaced by a layer template, so later
            // calls compare against the configured value.
            m_lastWMSSource = urlStr;

            // For server types 1 and 3, the tile URL becomes the template of the first entry in
            // the layers array; if that array is missing or empty, the server URL itself is used.
            if(serverType ==1||serverType==3)
            {
                try {
                    JSONArray ar = url.getJSONArray(WMSPreferencesActivity.KEY_LAYERS);

                    if(ar!=null)
                    {

                        if(ar.length()>0)
                        {
                            JSONObject obj = ar.getJSONObject(0);
                            urlStr= obj.getString(WMSPreferencesActivity.KEY_LAYERS_TEMPLATE);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The old layer and source are removed first so the same IDs can be added again.
            loadedMapStyle.removeStyleLayer(WMS_LAYER_ID);
            loadedMapStyle.removeStyleSource(WMS_SOURCE_ID);

            ArrayList<String> tiles = new ArrayList<>();
            tiles.add(urlStr);
            TileSet tileset = new TileSet.Builder("tileset", tiles).build();

            m_wmsSource = null;
            // One tile URL with 256-pixel tiles; the layer is rebuilt with the new zoom range and
            // then bound to the source added after it.
            m_wmsSource = new RasterSource.Builder(WMS_SOURCE_ID).tileSet(tileset).tileSize(256).build();
            initWMSLayer(loadedMapStyle, (float)minZ, (float)maxZ);
            SourceUtils.addSource(loadedMapStyle, m_wmsSource);

            layer = (RasterLayer)LayerUtils.getLayer(loadedMapStyle,WMS_LAYER_ID);
            layer.rasterOpacity(opacity);

            if(m_delegate != null)
            {
                // Tells the host the opacity as a whole percentage, for example 0.6 becomes 60.
                m_delegate.opacityValueChanged((int)(opacity*100));
            }
        }

    }

    /**
     * Adds an empty GeoJSON source for group polygons; updateTreeGroup replaces its features on
     * each rebuild.
     */
    private GeoJsonSource initFillSource(Style loadedMapStyle) {
        FeatureCollection fillFeatureCollection = FeatureCollection.fromFeatures(new com.mapbox.geojson.Feature[]{});
        GeoJsonSource fillGeoJsonSource = new GeoJsonSource.Builder(FILL_SOURCE_ID).featureCollection(fillFeatureCollection).build();
        SourceUtils.addSource(loadedMapStyle, fillGeoJsonSource);
        return fillGeoJsonSource;
    }

    /**
     * Adds an empty GeoJSON source for group outlines, filled by updateTreeGroup.
     */
    private GeoJsonSource initLineSource( Style loadedMapStyle) {
        FeatureCollection lineFeatureCollection = FeatureCollection.fromFeatures(new com.mapbox.geojson.Feature[]{});
        GeoJsonSource lineGeoJsonSource = new GeoJsonSource.Builder(LINE_SOURCE_ID).featureCollection(lineFeatureCollection).build();
        SourceUtils.addSource(loadedMapStyle, lineGeoJsonSource);
        return lineGeoJsonSource;
    }

    /**
     * Draws group outlines in m_borderColor, one pixel wide, directly above the group fill.
     */
    private void initLineLayer(Style loadedMapStyle) {
        LineLayer lineLayer = new LineLayer(LINE_LAYER_ID, LINE_SOURCE_ID);
        lineLayer.lineColor(m_borderColor);
        lineLayer.lineWidth(1d);
        LayerUtils.addLayerAbove(loadedMapStyle, lineLayer, FILL_LAYER_ID);
    }


    /**
     * Adds an empty GeoJSON source under ANNOTATION_SOURCE_ID, which onDestroy also removes.
     */
    private GeoJsonSource initAnnotationSource( Style loadedMapStyle) {
        FeatureCollection circleFeatureCollection = FeatureCollection.fromFeatures(new com.mapbox.geojson.Feature[]{});
        GeoJsonSource circleGeoJsonSource = new GeoJsonSource.Builder(ANNOTATION_SOURCE_ID).featureCollection(circleFeatureCollection).build();
        SourceUtils.addSource(loadedMapStyle, circleGeoJsonSource);
        return circleGeoJsonSource;
    }

    
    /**
     * Loads each stored shape for the current project as a GeoJSON source with a line layer and a
     * fill layer; does nothing without a project ID or a readable shapes folder.
     */
    private void initProjectShapeLayer( Style loadedMapStyle) {

        if(TextUtils.isEmpty(ProjectDao.sProjectId))
            return;

        File shapeFolder = new File(m_context.get().getFilesDir().getAbsolutePath(), "shapes");

        // Accepts only files whose names start with the project ID and end in .shapedata.
        String[] list = shapeFolder.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return (name.startsWith(ProjectDao.sProjectId) && name.endsWith(".shapedata"));
            }
        });

        if(list == null)
            return;

        for(int i=0;i<list.length;i++) {

            // Removing the indexed layers and source first lets reloadProjectShape run this again
            // without duplicate IDs.
            loadedMapStyle.removeStyleLayer(PROJECT_SHAPE_LAYER_ID+"-"+i);
            loadedMapStyle.removeStyleLayer(PROJECT_SHAPE_LAYER2_ID+"-"+i);
            loadedMapStyle.removeStyleSource(PROJECT_SHAPE_SOURCE_ID+"-"+i);

            Gson gson = new Gson();
            // Reads the shape description file from the shape directory
            File f = new File(new File(m_context.get().getFilesDir().getAbsolutePath(), "shapes"), list[i]);
            String json;
            json = ProjectDBFileHandler.getStringFromFile(f.getAbsolutePath());

            // The descriptor gives the GeoJSON output path and the colors and fill opacity used
            // below.
            ShapeConverterOnline.ShapeConverterData obj = gson.fromJson(json, ShapeConverterOnline.ShapeConverterData.class);

            GeoJsonSource courseRouteGeoJson = null;

            File shapeDataFile = new File(obj.m_outputFile);
            // A missing data file ends the whole loop, so the shapes after it are not loaded.
            if(!shapeDataFile.exists())
                return;

            String data = ProjectDBFileHandler.getStringFromFile(shapeDataFile.getAbsolutePath());

            // Display the shape on the map.
            try {
                courseRouteGeoJson = new GeoJsonSource.Builder(PROJECT_SHAPE_SOURCE_ID+"-"+i).data(data).build();
            } catch (Exception e) {
                e.printStackTrace();
            }

            SourceUtils.addSource(loadedMapStyle, courseRouteGeoJson);

            LineLayer l = new LineLayer(PROJECT_SHAPE_LAYER_ID+"-"+i, PROJECT_SHAPE_SOURCE_ID+"-"+i).lineCap(LineCap.ROUND).lineJoin(LineJoin.ROUND).lineWidth(1.0d)
                    .lineColor(obj.m_strokeColor)
                    .visibility(Visibility.VISIBLE);

            // Shapes sit under "tunnel-street-minor-low" when the style has that layer, otherwise
            // above "satellite", otherwise above the WMS layer.
            if (LayerUtils.getLayer(loadedMapStyle, "tunnel-street-minor-low") != null) {
                LayerUtils.addLayerBelow(loadedMapStyle, l, "tunnel-street-minor-low");
            } else if (LayerUtils.getLayer(loadedMapStyle, "satellite") != null) {
                LayerUtils.addLayerAbove(loadedMapStyle, l, "satellite");
            } else {
                LayerUtils.addLayerAbove(loadedMapStyle, l, WMS_LAYER_ID);
            }

            FillLayer fillLayer = new FillLayer(PROJECT_SHAPE_LAYER2_ID+"-"+i, PROJECT_SHAPE_SOURCE_ID+"-"+i);
            fillLayer.fillColor(obj.m_fillColor);
            // Fill opacity is stored as a percentage, for example 40 becomes 0.4.
            fillLayer.fillOpacity(obj.m_fillOpacity / 100d);
            // The fill goes below its own outline so edges stay drawn on top.
            LayerUtils.addLayerBelow(loadedMapStyle, fillLayer, PROJECT_SHAPE_LAYER_ID+"-"+i);
        }
    }

    /**
     * Creates the position marker at 0,0 with zero opacity, so it stays invisible until
     * setCurrentPositionAnnotation moves it and sets 0.7.
     */
    private void initUserPositionLayer( Style loadedMapStyle) {

        FeatureCollection symbolFeatureCollection = FeatureCollection.fromFeatures(new com.mapbox.geojson.Feature[]{});
        GeoJsonSource source = new GeoJsonSource.Builder(USER_POSITION_SOURCE_ID).featureCollection(symbolFeatureCollection).build();
        SourceUtils.addSource(loadedMapStyle, source);

        SymbolLayer sl = new SymbolLayer(USER_POSITION_LAYER_ID, USER_POSITION_SOURCE_ID);

        PointAnnotationOptions s = new PointAnnotationOptions()
                .withGeometry(Point.fromLngLat(0,0))
                .withIconImage(IMAGE_MARKER_USER_ID)
                .withIconAnchor(IconAnchor.CENTER)
                .withIconSize(0.3)
                .withIconOpacity(0.0)
                .withSymbolSortKey(10000d)
                .withDraggable(false);

        m_curPositionSymbol = m_userLocationMgr.create(s);
        LayerUtils.addLayer(loadedMapStyle, sl);
    }

    
    /**
     * Fill color comes from the preference read in the constructor.
     */
    private void initFillLayer(Style loadedMapStyle) {
        FillLayer fillLayer = new FillLayer(FILL_LAYER_ID, FILL_SOURCE_ID);
        fillLayer.fillColor(m_polyFillColor);
        LayerUtils.addLayer(loadedMapStyle, fillLayer);

    }

    /**
     * Uses the same placement order as project shapes, except that without either reference layer
     * the raster goes on top of the style.
     */
    private void initWMSLayer( Style loadedMapStyle, float minZ, float maxZ) {

        RasterLayer layer = new RasterLayer(WMS_LAYER_ID, WMS_SOURCE_ID);
        layer.minZoom(minZ);
        layer.maxZoom(maxZ);

        if (LayerUtils.getLayer(loadedMapStyle, "tunnel-street-minor-low") != null) {
            LayerUtils.addLayerBelow(loadedMapStyle, layer, "tunnel-street-minor-low");
        } else if (LayerUtils.getLayer(loadedMapStyle, "satellite") != null) {
            LayerUtils.addLayerAbove(loadedMapStyle, layer, "satellite");
        } else {
            LayerUtils.addLayer(loadedMapStyle, layer);
        }
    }



    /**
     * Chooses the icon by state: draggable markers use the editable image at size 0.4 anchored at
     * the bottom, and fixed markers use the tree or group image, with or without open measures, at
     * 0.2 anchored at the center.
     */
    PointAnnotationOptions createSymbol( boolean draggable, Feature f, Point p, boolean isGroup, int index, boolean isGroupCenter, boolean hasOpenMeasures) {

        String imagemarkerid ; IconAnchor anchor; float iconsize;

        if(draggable) {
            imagemarkerid = IMAGE_MARKER_EDITABLE_ID;
            iconsize = 0.4f;
            anchor = IconAnchor.BOTTOM;
        }
        else
        {
            if(isGroup) {
                if(hasOpenMeasures)
                    imagemarkerid = IMAGE_MARKER_TREEGROUP_HAS_OPEN_MEASURES_ID;
                else
                    imagemarkerid = IMAGE_MARKER_TREEGROUP_ID;
            }
            else {
                if(hasOpenMeasures)
                    imagemarkerid = IMAGE_MARKER_TREE_HAS_OPEN_MEASURES_ID;
                else
                    imagemarkerid = IMAGE_MARKER_TREE_ID;
            }

            anchor=IconAnchor.CENTER;
            iconsize=0.2f;
        }

        String text="";
        // Label text is Tag and Number on two lines when both exist, otherwise whichever one
        // exists, otherwise empty.
        if(f!=null) {
            Object arboTag = f.getAttribute("Tag");
            Object laufnummer = f.getAttribute("Number");
            if(arboTag!=null&&laufnummer!=null) {
                stringbuilder.setLength(0);
                text = stringbuilder.append(arboTag).append(MapBoxMapHelper.crlf).append(laufnummer).toString();
            }
            else if(arboTag!=null)
                text = arboTag.toString();
            else if(laufnummer!=null)
                text = laufnummer.toString();
            }

        PointAnnotationOptions s;

        // Group vertices carry their vertex index, which the mode 91 and 96 drag handler reads
        // back with getAsInt, and they have no label.
        if(isGroup==true && isGroupCenter==false) {
            JsonPrimitive data = new JsonPrimitive(index);
            try{
                s = new PointAnnotationOptions()
                    .withGeometry(p)
                    .withIconImage(imagemarkerid)
                    .withData(data)
                    .withIconAnchor(anchor)
                    .withIconSize(iconsize)
                    .withSymbolSortKey(10000d)
                    .withDraggable(draggable);
            } catch (Exception e)
            {
                return null;
            }

        }
        else {
            JsonPrimitive data;

            // Other markers carry the feature ID, or the list index when there is no feature,
            // which the click and drag handlers read back; labels start at zero opacity until
            // updateAnnotationsView shows them.
            if(f==null)
                data = new JsonPrimitive(index);
            else
                data = new JsonPrimitive(f.getID());

            try{

                s = new PointAnnotationOptions()
                    .withGeometry(p)
                    .withIconImage(imagemarkerid)
                    .withData(data)
                    .withIconAnchor(anchor)
                    .withTextField(text)
                    .withTextSize(13.0)
                    .withIconSize(iconsize)
                    .withTextOpacity(0.0)
                    .withTextColor(Color.WHITE)
                    .withTextHaloColor(Color.BLACK)
                    .withTextHaloWidth(0.5)
                    .withDraggable(draggable);
            }

            catch (Exception e)
            {
                return null;
            }

        }
        return s;
    }

    /**
     * True only when the tree has a feature whose numofopenmeasures attribute is an Integer above
     * zero.
     */
    boolean hasOpenMeasure(TreeData td) {

        if(td.m_tcFeature == null)
            return false;

        Object obj =td.m_tcFeature.getAttribute("numofopenmeasures");
        if(obj==null) return false;

        return ((Integer)obj).intValue()>0;

    }

    /**
     * Adds one option per tree point in list order, which updateMap relies on; markers are
     * draggable only in modes 94, 90 and 92.
     */
    private void updateTrees(ArrayList<PointAnnotationOptions> options) {

        if(m_actionmode == 94||m_actionmode==90||m_actionmode==92) {

            for (int i = 0; i < m_treePoints.size(); i++) {
                m_treePoints.get(i).m_feature = com.mapbox.geojson.Feature.fromGeometry(m_treePoints.get(i).m_point);
                options.add(createSymbol(true, m_treePoints.get(i).m_tcFeature, m_treePoints.get(i).m_point, false, i,false,hasOpenMeasure(m_treePoints.get(i))));
            }
        }
        else {
            for (int i = 0; i < m_treePoints.size(); i++) {
                m_treePoints.get(i).m_feature = com.mapbox.geojson.Feature.fromGeometry(m_treePoints.get(i).m_point);
                options.add(createSymbol(false, m_treePoints.get(i).m_tcFeature, m_treePoints.get(i).m_point, false, i,false,hasOpenMeasure(m_treePoints.get(i))));
            }
        }
    }

    /**
     * Outline and fill sources are rebuilt from every group in both branches; the modes differ
     * only in which markers are added.
     */
    private void updateTreeGroup(ArrayList<PointAnnotationOptions> groupOptionsPoints,ArrayList<PointAnnotationOptions> groupOptions ) {

        // In modes 91 and 96 each vertex of each group gets a draggable marker holding its vertex
        // index, and no center markers are added.
        if(m_actionmode == 91||m_actionmode== 96) {

            ArrayList<com.mapbox.geojson.Feature> featureList = new ArrayList<>();
            ArrayList<com.mapbox.geojson.Feature> fillList = new ArrayList<>();
            for(int i = 0; i< m_treeGroupPoints.size(); i++) {

                com.mapbox.geojson.Feature f = com.mapbox.geojson.Feature.fromGeometry(
                        LineString.fromLngLats(m_treeGroupPoints.get(i).getTreePoints())
                );
                featureList.add(f);
                fillList.add(toPolygonFeature(m_treeGroupPoints.get(i).getTreePoints()));
            }

            for(int i=0;i< m_treeGroupPoints.size(); i++) {
                for (int z = 0; z < m_treeGroupPoints.get(i).m_points.size(); z++) {
                    m_treeGroupPoints.get(i).m_feature = com.mapbox.geojson.Feature.fromGeometry(m_treeGroupPoints.get(i).m_points.get(z).m_point);
                    groupOptionsPoints.add(createSymbol(true, m_treeGroupPoints.get(i).m_tcFeature, m_treeGroupPoints.get(i).m_points.get(z).m_point, true, z,false,false));
                }
            }

            if(m_fillSource != null)
                m_fillSource.featureCollection(FeatureCollection.fromFeatures(fillList));

            if(m_lineSource != null)
                m_lineSource.featureCollection(FeatureCollection.fromFeatures(featureList));
        }
        else {

            ArrayList<com.mapbox.geojson.Feature> featureList = new ArrayList<>();
            ArrayList<com.mapbox.geojson.Feature> fillList = new ArrayList<>();

            for(int i = 0; i< m_treeGroupPoints.size(); i++)
            {
                com.mapbox.geojson.Feature f = com.mapbox.geojson.Feature.fromGeometry(
                    LineString.fromLngLats(m_treeGroupPoints.get(i).getTreePoints())
                );

                featureList.add(f);
                fillList.add(toPolygonFeature(m_treeGroupPoints.get(i).getTreePoints()));
            }

            // Outside those modes only the center symbols are drawn, as fixed markers that show
            // open measures.
            for(int i=0;i< m_treeGroupCenterSymbols.size(); i++) {
                m_treeGroupCenterSymbols.get(i).m_feature = com.mapbox.geojson.Feature.fromGeometry(m_treeGroupCenterSymbols.get(i).m_point);
                groupOptions.add(createSymbol(false, m_treeGroupCenterSymbols.get(i).m_tcFeature,  m_treeGroupCenterSymbols.get(i).m_point, true, i,true,hasOpenMeasure(m_treeGroupCenterSymbols.get(i))));
            }

            if(m_fillSource != null)
                m_fillSource.featureCollection(FeatureCollection.fromFeatures(fillList));

            if(m_lineSource != null)
                m_lineSource.featureCollection(FeatureCollection.fromFeatures(featureList));
        }
    }

    /**
     * Closes the ring by repeating the first point, for example A,B,C becomes A,B,C,A; an empty
     * list stays empty.
     */
    private com.mapbox.geojson.Feature toPolygonFeature(List<Point> points) {
        ArrayList<Point> ring = new ArrayList<>(points);
        if (!ring.isEmpty())
            ring.add(ring.get(0));
        return com.mapbox.geojson.Feature.fromGeometry(
                com.mapbox.geojson.Polygon.fromLngLats(Collections.singletonList((List<Point>) ring)));
    }

    /**
     * Labels show only above zoom 17; without force, the update is skipped unless the zoom changed
     * and crosses that line, for example moving from 16.5 to 17.2 shows them, and from 17.0 to
     * 16.8 does nothing.
     */
    void updateAnnotationsView(boolean force)
    {
        double zoom = m_mapView.getMapboxMap().getCameraState().getZoom();

        if(m_annotationMgr==null)
            return;

        if(force == false)
        {
            if(m_lastZoom == zoom)
                return;

            if(m_annotationTextVisible==true&&zoom>17d)
                return;

            if(m_annotationTextVisible==false&&zoom<=17d)
                return;
        }

        m_lastZoom=zoom;

        m_annotationTextVisible = zoom>17d;

        List<PointAnnotation> annotations = m_annotationMgr.getAnnotations();

        for(int i=0;i<annotations.size();i++)
        {
            // Each change of label visibility sets the opacity on every annotation held by the
            // manager.
            annotations.get(i).setTextOpacity(m_annotationTextVisible?1d:0d);
        }

        // The update is posted to the main thread on each refresh.
        new Handler(Looper.getMainLooper()).post(()-> {
                m_annotationMgr.update(m_annotationMgr.getAnnotations());
        });

    }


    /**
     * Returns the groups' outline as hex WKB, or an empty string when there are no groups or JTS
     * cannot build the polygon.
     */
    public String calcNewGroupGeometryString() {

        if(m_treeGroupPoints.size()==0)
            return "";

        WKBWriter wkbwriter = new WKBWriter();
        GeometryFactory geometryFactory = new GeometryFactory();

        int count=0,curIndex=0;

        for(int i=0;i< m_treeGroupPoints.size();i++) {
            // Counts one extra coordinate per group for the closing point, for example three
            // vertices give four coordinates.
            count += m_treeGroupPoints.get(i).m_points.size()+1; // add one since we want to close the polygon by adding the start point at the end
        }

        Coordinate[] points = new Coordinate[count];

        // Each group's closed ring is appended to the same array, so with several groups the one
        // polygon shell runs through all rings in sequence.
        for(int i=0;i< m_treeGroupPoints.size();i++)
        {
            for(int z=0;z<m_treeGroupPoints.get(i).m_points.size();z++) {
                points[curIndex] = new Coordinate(m_treeGroupPoints.get(i).m_points.get(z).m_point.longitude(),m_treeGroupPoints.get(i).m_points.get(z).m_point.latitude());
                curIndex++;
            }

            // add last point here to close polygon
            points[curIndex] = new Coordinate(m_treeGroupPoints.get(i).m_points.get(0).m_point.longitude(),m_treeGroupPoints.get(i).m_points.get(0).m_point.latitude());
            curIndex++;
        }

        try{

            // JTS needs a closed ring of at least four coordinates, so a group of two vertices
            // (three coordinates) throws here and ends in the empty result.
            Polygon mp = geometryFactory.createPolygon(points);
            byte[] data = wkbwriter.write(mp);

            StringBuilder result = new StringBuilder();
            for (byte b : data) {
                // Two uppercase hex digits per byte, for example byte 0x0A becomes "0A".
                result.append(String.format("%02X", b));
            }
            return result.toString();

        }catch (Exception e) {
            return "";
        }
    }

    /**
     * Smooths the heading by averaging recent bearings and rotates the position icon; returns
     * early while the map or its camera state is unavailable.
     */
    public void setCurrentPositionBearing(Double bearing,boolean force) {

        if(m_mapView == null)
            return;

        if(m_mapView.getMapboxMap() == null)
            return;

        if(m_mapView.getMapboxMap().getCameraState() == null)
            return;

        if(Math.abs(m_currentBearing+bearing.doubleValue()) >=  2.0 || force == true ) {// 2 degree difference

            // A forced call drops the history, so the average becomes exactly the given bearing.
            if (force == true && m_bearings.size() > 0) {
                m_bearings.clear();
            }

            m_bearings.add(bearing);

            // max 5 values to create average
            if (m_bearings.size() > 5) {
                m_bearings.remove(0);
            }

            // calc average bearing
            double sinSum = 0.0d, cosSum = 0.0d;

            for (int i = 0; i < m_bearings.size(); i++) {
                sinSum += Math.sin(Math.toRadians(m_bearings.get(i).doubleValue()));
                cosSum += Math.cos(Math.toRadians(m_bearings.get(i).doubleValue()));
            }

            double abgBearing = Math.toDegrees(Math.atan2(sinSum, cosSum));
            m_currentBearing = abgBearing;

            if (m_curPositionSymbol != null) {
                // Subtracting the camera bearing keeps the icon aligned with the heading on screen
                // while the map is rotated.
                m_curPositionSymbol.setIconRotate( -abgBearing - m_mapView.getMapboxMap().getCameraState().getBearing());
                m_userLocationMgr.update(m_curPositionSymbol);
            }
        }
    }


    /**
     * Moves the position marker and makes it visible at 0.7 opacity; a null location changes
     * nothing.
     */
    public void setCurrentPositionAnnotation(Location location,boolean changeCamera) {

        if(location == null)
            return;

        if (m_curPositionSymbol != null) {
            m_curPositionSymbol.setGeometry(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            m_curPositionSymbol.setIconOpacity(0.7);
            m_userLocationMgr.update(m_curPositionSymbol);
        }

            if(changeCamera == true) {
            // Frames a box of 0.001 degrees around the position, for example latitude 50.000 gives
            // 49.999 to 50.001.
            CoordinateBounds cameraStartBounds = new CoordinateBounds(
                Point.fromLngLat(location.getLongitude() - 0.001, location.getLatitude() - 0.001),
                Point.fromLngLat(location.getLongitude() + 0.001, location.getLatitude() + 0.001),
                false
            );

            setCameraPosition(cameraStartBounds);
        }
    }

    /**
     * Fits the camera to the bounds with no padding and zero bearing and pitch, then forces a
     * label update because the zoom may have jumped.
     */
    public void setCameraPosition(CoordinateBounds latLngBounds) {

        if(latLngBounds == null)
            return;

        EdgeInsets padding = new EdgeInsets(0,0,0,0);
        CameraOptions o = m_mapView.getMapboxMap().cameraForCoordinateBounds(latLngBounds,padding, 0.0, 0.0);
        m_mapView.getMapboxMap().setCamera(o);
        updateAnnotationsView(true);
    }

    /**
     * Returns a new list, so changing it does not change m_treePoints, though the Point objects
     * are the same ones.
     */
    public ArrayList<Point> getTreePoints() {
        ArrayList<Point> result = new ArrayList<>();
        for(int i=0;i<m_treePoints.size();i++) {
            result.add(m_treePoints.get(i).m_point);
        }

        return result;
    }


    /**
     * Matches feature IDs ignoring case, skips entries without a feature and returns null when
     * nothing matches.
     */
    private Feature findFeatureById(String uid) {

        for(int i=0;i<m_treePoints.size();i++) {
            if(m_treePoints.get(i).m_tcFeature!=null&&m_treePoints.get(i).m_tcFeature.getID().equalsIgnoreCase(uid))
            {
                return m_treePoints.get(i).m_tcFeature;
            }
        }

        return null;
    }

    /**
     * Posts to the main looper, so it can be called from any thread; the shapes are rebuilt on
     * whatever style the map holds when the runnable runs.
     */
    public void reloadProjectShape() {

        Handler mainHandler = new Handler(m_context.get().getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
               initProjectShapeLayer(m_mapBoxMap.getStyle());
            }
        };

        // Executes the myRunnable at the Main Thread by using Handler
        mainHandler.post(myRunnable);

    }

    /**
     * Callbacks from the map helper.
     **/
    public interface MapBoxHelperDelegate
    {
        /**
         * Not called by this class.
         */
        boolean save();
        /**
         * Receives the WMS opacity as a whole percentage after a source change.
         */
        boolean opacityValueChanged(int newValue);
        /**
         * Receives the marker's stored data string and position; returning true consumes the
         * click.
         */
        boolean processTreeClick(String uid, Point pt);
    }
}
