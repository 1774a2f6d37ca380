// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): layer visibility.
package com.mapbox.maps.extension.style.layers.properties.generated;

public enum Visibility {
	VISIBLE, NONE
}
