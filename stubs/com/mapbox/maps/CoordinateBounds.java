// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): a south-west/north-east coordinate box.
package com.mapbox.maps;

import com.mapbox.geojson.Point;

public class CoordinateBounds {
	final Point southwest;
	final Point northeast;

	/**
	 * infiniteBounds is ignored here; Mapbox keeps it.
	 */
	public CoordinateBounds(Point southwest, Point northeast, boolean infiniteBounds) {
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
