// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): annotation plugin of a map view.
package com.mapbox.maps.plugin.annotation;

import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager;

public interface AnnotationPlugin {
	/** The config (null here) is not used by the stand-in. */
	PointAnnotationManager createAnnotationManager(AnnotationType type, Object annotationConfig);
}
