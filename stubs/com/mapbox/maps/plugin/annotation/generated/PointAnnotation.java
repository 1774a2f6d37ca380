// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): a point annotation (symbol) on the map.
package com.mapbox.maps.plugin.annotation.generated;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Point;
import com.mapbox.maps.plugin.annotation.Annotation;

public class PointAnnotation extends Annotation<Point> {
	PointAnnotation(JsonObject jsonObject, Point geometry, JsonElement data, boolean draggable) {
		super(jsonObject, geometry, data, draggable);
	}

	public Point getPoint() {
		return getGeometry();
	}

	public void setIconOpacity(double opacity) {
		getJsonObject().addProperty("icon-opacity", opacity);
	}

	/**
	 * Stored only: MapView never rotates its markers, unlike the SDK, which turns the icon by this
	 * angle.
	 */
	public void setIconRotate(double rotate) {
		getJsonObject().addProperty("icon-rotate", rotate);
	}

	public void setTextOpacity(double opacity) {
		getJsonObject().addProperty("text-opacity", opacity);
	}
}
