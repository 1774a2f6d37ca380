// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): the map's current camera.
package com.mapbox.maps;

public class CameraState {
	private final double mZoom;
	private final double mBearing;

	CameraState(double zoom, double bearing) {
		mZoom = zoom;
		mBearing = bearing;
	}

	public double getZoom() {
		return mZoom;
	}

	public double getBearing() {
		return mBearing;
	}
}
