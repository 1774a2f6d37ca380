// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): gestures plugin of a map view.
package com.mapbox.maps.plugin.gestures;

public interface GesturesPlugin {
	void addOnMapClickListener(OnMapClickListener listener);
}
