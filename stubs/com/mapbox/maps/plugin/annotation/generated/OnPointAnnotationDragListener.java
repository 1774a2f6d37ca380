// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): drag callbacks of point annotations.
package com.mapbox.maps.plugin.annotation.generated;

import com.mapbox.maps.plugin.annotation.Annotation;

public interface OnPointAnnotationDragListener {
	void onAnnotationDragStarted(Annotation<?> annotation);

	void onAnnotationDrag(Annotation<?> annotation);

	void onAnnotationDragFinished(Annotation<?> annotation);
}
