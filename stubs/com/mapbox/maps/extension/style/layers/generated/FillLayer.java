// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): fill layer.
package com.mapbox.maps.extension.style.layers.generated;

import com.mapbox.maps.extension.style.layers.Layer;

public class FillLayer extends Layer {
	public FillLayer(String layerId, String sourceId) {
		super(layerId, sourceId);
	}

	public FillLayer fillColor(int color) {
		setProperty("fill-color", color);
		return this;
	}

	public FillLayer fillOpacity(double opacity) {
		setProperty("fill-opacity", opacity);
		return this;
	}
}
