// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): base of the annotations: geometry, data, drag flag
// and the symbol properties by their style-spec names.
package com.mapbox.maps.plugin.annotation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Geometry;

public abstract class Annotation<T extends Geometry> {
	private final JsonObject mJsonObject;
	private final JsonElement mData;
	private final boolean mDraggable;
	private volatile T mGeometry;

	protected Annotation(JsonObject jsonObject, T geometry, JsonElement data, boolean draggable) {
		mJsonObject = jsonObject;
		mGeometry = geometry;
		mData = data;
		mDraggable = draggable;
	}

	public JsonObject getJsonObject() {
		return mJsonObject;
	}

	public T getGeometry() {
		return mGeometry;
	}

	public void setGeometry(T geometry) {
		mGeometry = geometry;
	}

	public JsonElement getData() {
		return mData;
	}

	public boolean isDraggable() {
		return mDraggable;
	}
}
