// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): options of a point annotation to create.
package com.mapbox.maps.plugin.annotation.generated;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Point;
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor;

public class PointAnnotationOptions {
	private final JsonObject mProperties = new JsonObject();
	private Point mGeometry;
	private JsonElement mData;
	private boolean mDraggable;

	public PointAnnotationOptions withGeometry(Point geometry) {
		mGeometry = geometry;
		return this;
	}

	public PointAnnotationOptions withData(JsonElement data) {
		mData = data;
		return this;
	}

	public PointAnnotationOptions withDraggable(boolean draggable) {
		mDraggable = draggable;
		return this;
	}

	public PointAnnotationOptions withIconImage(String iconImage) {
		mProperties.addProperty("icon-image", iconImage);
		return this;
	}

	public PointAnnotationOptions withIconAnchor(IconAnchor iconAnchor) {
		// Stores the enum constant's name here, such as CENTER, while the SDK stores the anchor's
		// style value, such as center.
		mProperties.addProperty("icon-anchor", iconAnchor.name());
		return this;
	}

	public PointAnnotationOptions withIconSize(double iconSize) {
		mProperties.addProperty("icon-size", iconSize);
		return this;
	}

	public PointAnnotationOptions withIconOpacity(double iconOpacity) {
		mProperties.addProperty("icon-opacity", iconOpacity);
		return this;
	}

	public PointAnnotationOptions withSymbolSortKey(double symbolSortKey) {
		mProperties.addProperty("symbol-sort-key", symbolSortKey);
		return this;
	}

	public PointAnnotationOptions withTextField(String textField) {
		mProperties.addProperty("text-field", textField);
		return this;
	}

	public PointAnnotationOptions withTextSize(double textSize) {
		mProperties.addProperty("text-size", textSize);
		return this;
	}

	public PointAnnotationOptions withTextOpacity(double textOpacity) {
		mProperties.addProperty("text-opacity", textOpacity);
		return this;
	}

	public PointAnnotationOptions withTextColor(int textColor) {
		// Keeps the color int as it is here, while the SDK turns it into an rgba() color string;
		// the halo color below is kept the same way.
		mProperties.addProperty("text-color", textColor);
		return this;
	}

	public PointAnnotationOptions withTextHaloColor(int textHaloColor) {
		mProperties.addProperty("text-halo-color", textHaloColor);
		return this;
	}

	public PointAnnotationOptions withTextHaloWidth(double textHaloWidth) {
		mProperties.addProperty("text-halo-width", textHaloWidth);
		return this;
	}

	PointAnnotation build() {
		return new PointAnnotation(mProperties.deepCopy(), mGeometry, mData, mDraggable);
	}
}
