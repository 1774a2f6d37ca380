// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): the map of a map view: its style and its camera
// (center, zoom, bearing), projected in Web Mercator with 512 px tiles as the SDK does.
package com.mapbox.maps;

import android.graphics.PointF;

import com.mapbox.geojson.Point;
import com.mapbox.maps.extension.observable.eventdata.CameraChangedEventData;
import com.mapbox.maps.plugin.delegates.listeners.OnCameraChangeListener;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {
	private static final double TILE_SIZE = 512;
	private static final double MAX_ZOOM = 22;
	private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137;

	private final MapView mMapView;
	private final Style mStyle = new Style();
	private final List<OnCameraChangeListener> mCameraChangeListeners = new ArrayList<>();
	private Point mCenter = Point.fromLngLat(0, 0);
	private double mZoom;
	private double mBearing;

	MapboxMap(MapView mapView) {
		mMapView = mapView;
	}

	public Style getStyle() {
		return mStyle;
	}

	public CameraState getCameraState() {
		return new CameraState(mZoom, mBearing);
	}

	/** The camera that fits the bounds into the view less the padding, zoom kept within 0..22. */
	public CameraOptions cameraForCoordinateBounds(CoordinateBounds bounds, EdgeInsets padding, double bearing, double pitch) {
		double x1 = mercatorX(bounds.southwest.longitude());
		double x2 = mercatorX(bounds.northeast.longitude());
		double y1 = mercatorY(bounds.northeast.latitude());
		double y2 = mercatorY(bounds.southwest.latitude());
		double width = mMapView.getWidth() - padding.left - padding.right;
		double height = mMapView.getHeight() - padding.top - padding.bottom;
		double scale = Math.min(width / (x2 - x1), height / (y2 - y1)) / (TILE_SIZE * density());
		double zoom = Math.max(0, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
		return new CameraOptions(fromMercator((x1 + x2) / 2, (y1 + y2) / 2), zoom, bearing);
	}

	public void setCamera(CameraOptions options) {
		mCenter = options.center;
		mZoom = options.zoom;
		mBearing = options.bearing;
		mMapView.invalidate();
		for (OnCameraChangeListener listener : new ArrayList<>(mCameraChangeListeners)) {
			listener.onCameraChanged(new CameraChangedEventData());
		}
	}

	public void addOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListeners.add(listener);
	}

	/** Nothing is cached by the stand-in, so there is nothing to free. */
	public void reduceMemoryUse() {
	}

	/** The pixel of the coordinate on the map view. */
	public ScreenCoordinate pixelForCoordinate(Point coordinate) {
		PointF pixel = toScreen(coordinate);
		return new ScreenCoordinate(pixel.x, pixel.y);
	}

	/**
	 * Bearing is ignored, so the map is always north up, unlike the SDK, which rotates the map by
	 * the camera bearing.
	 */
	PointF toScreen(Point point) {
		double world = worldSize();
		return new PointF((float) ((mercatorX(point.longitude()) - mercatorX(mCenter.longitude())) * world + mMapView.getWidth() / 2.0),
				(float) ((mercatorY(point.latitude()) - mercatorY(mCenter.latitude())) * world + mMapView.getHeight() / 2.0));
	}

	Point toCoordinate(float x, float y) {
		double world = worldSize();
		return fromMercator(mercatorX(mCenter.longitude()) + (x - mMapView.getWidth() / 2.0) / world,
				mercatorY(mCenter.latitude()) + (y - mMapView.getHeight() / 2.0) / world);
	}

	double metersPerPixel() {
		return Math.cos(Math.toRadians(mCenter.latitude())) * EARTH_CIRCUMFERENCE / worldSize();
	}

	private double worldSize() {
		return TILE_SIZE * density() * Math.pow(2, mZoom);
	}

	private double density() {
		return mMapView.getResources().getDisplayMetrics().density;
	}

	private static double mercatorX(double longitude) {
		return (longitude + 180) / 360;
	}

	private static double mercatorY(double latitude) {
		double lat = Math.toRadians(latitude);
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
	}

	private static Point fromMercator(double x, double y) {
		return Point.fromLngLat(x * 360 - 180, Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))));
	}
}
