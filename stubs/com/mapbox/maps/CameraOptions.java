// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): a camera to set on the map.
package com.mapbox.maps;

import com.mapbox.geojson.Point;

public class CameraOptions {
	final Point center;
	final double zoom;
	final double bearing;

	CameraOptions(Point center, double zoom, double bearing) {
		this.center = center;
		this.zoom = zoom;
		this.bearing = bearing;
	}
}
