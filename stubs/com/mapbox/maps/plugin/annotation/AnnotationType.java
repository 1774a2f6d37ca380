// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): kind of annotation manager.
package com.mapbox.maps.plugin.annotation;

public enum AnnotationType {
	PointAnnotation
}
