// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): click callback of point annotations.
package com.mapbox.maps.plugin.annotation.generated;

public interface OnPointAnnotationClickListener {
	/** True consumes the click. */
	boolean onAnnotationClick(PointAnnotation annotation);
}
