// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): symbol icon anchor.
package com.mapbox.maps.extension.style.layers.properties.generated;

public enum IconAnchor {
	CENTER, BOTTOM
}
