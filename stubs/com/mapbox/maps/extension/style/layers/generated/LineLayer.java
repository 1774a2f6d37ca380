// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): line layer.
package com.mapbox.maps.extension.style.layers.generated;

import com.mapbox.maps.extension.style.layers.Layer;
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap;
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin;
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility;

/**
 * Properties are only recorded: MapView draws no style layers, so a line never shows, unlike in
 * the SDK.
 */
public class LineLayer extends Layer {
	public LineLayer(String layerId, String sourceId) {
		super(layerId, sourceId);
	}

	public LineLayer lineCap(LineCap lineCap) {
		setProperty("line-cap", lineCap);
		return this;
	}

	public LineLayer lineColor(int color) {
		setProperty("line-color", color);
		return this;
	}

	public LineLayer lineJoin(LineJoin lineJoin) {
		setProperty("line-join", lineJoin);
		return this;
	}

	public LineLayer lineWidth(double width) {
		setProperty("line-width", width);
		return this;
	}

	public LineLayer visibility(Visibility visibility) {
		setProperty("visibility", visibility);
		return this;
	}
}
