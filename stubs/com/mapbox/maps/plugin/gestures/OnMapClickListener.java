// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): map click callback with the tapped coordinate.
package com.mapbox.maps.plugin.gestures;

import com.mapbox.geojson.Point;

public interface OnMapClickListener {
	/** True consumes the click. */
	boolean onMapClick(Point point);
}
