// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): line join.
package com.mapbox.maps.extension.style.layers.properties.generated;

public enum LineJoin {
	ROUND
}
