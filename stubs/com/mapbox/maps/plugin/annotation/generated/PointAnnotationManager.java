// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): manager of the point annotations of one map view,
// which draws them and passes taps and drags to the listeners here.
package com.mapbox.maps.plugin.annotation.generated;

import com.google.gson.JsonObject;
import com.mapbox.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class PointAnnotationManager {
	private final MapView mMapView;
	private final List<PointAnnotation> mAnnotations = new ArrayList<>();
	private final List<OnPointAnnotationClickListener> mClickListeners = new ArrayList<>();
	private final List<OnPointAnnotationDragListener> mDragListeners = new ArrayList<>();
	private final JsonObject mLayerProperties = new JsonObject();

	public PointAnnotationManager(MapView mapView) {
		mMapView = mapView;
	}

	public PointAnnotation create(PointAnnotationOptions options) {
		PointAnnotation annotation = options.build();
		synchronized (mAnnotations) {
			mAnnotations.add(annotation);
		}
		mMapView.postInvalidate();
		return annotation;
	}

	public List<PointAnnotation> create(List<PointAnnotationOptions> options) {
		List<PointAnnotation> result = new ArrayList<>();
		for (PointAnnotationOptions o : options) {
			result.add(create(o));
		}
		return result;
	}

	public void deleteAll() {
		synchronized (mAnnotations) {
			mAnnotations.clear();
		}
		mMapView.postInvalidate();
	}

	/** A copy, safe to use on any thread. */
	public List<PointAnnotation> getAnnotations() {
		synchronized (mAnnotations) {
			return new ArrayList<>(mAnnotations);
		}
	}

	/**
	 * The annotation is ignored; its changes already live in its own JSON, so a redraw is enough.
	 */
	public void update(PointAnnotation annotation) {
		mMapView.postInvalidate();
	}

	public void update(List<PointAnnotation> annotations) {
		mMapView.postInvalidate();
	}

	public void addClickListener(OnPointAnnotationClickListener listener) {
		mClickListeners.add(listener);
	}

	public void addDragListener(OnPointAnnotationDragListener listener) {
		mDragListeners.add(listener);
	}

	public List<OnPointAnnotationClickListener> getClickListeners() {
		return mClickListeners;
	}

	public List<OnPointAnnotationDragListener> getDragListeners() {
		return mDragListeners;
	}

	/**
	 * Recorded only: no symbol placement runs, so overlapping markers and text are always drawn,
	 * unlike the SDK's collision placement.
	 */
	public void setIconAllowOverlap(boolean allow) {
		mLayerProperties.addProperty("icon-allow-overlap", allow);
	}

	public void setIconIgnorePlacement(boolean ignore) {
		mLayerProperties.addProperty("icon-ignore-placement", ignore);
	}

	public void setTextAllowOverlap(boolean allow) {
		mLayerProperties.addProperty("text-allow-overlap", allow);
	}

	public void setTextIgnorePlacement(boolean ignore) {
		mLayerProperties.addProperty("text-ignore-placement", ignore);
	}
}
