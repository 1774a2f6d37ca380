// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): the layer extension functions of the style.
package com.mapbox.maps.extension.style.layers;

import com.mapbox.maps.Style;

public class LayerUtils {
	public static Layer getLayer(Style style, String layerId) {
		return style.getStyleLayer(layerId);
	}

	public static void addLayer(Style style, Layer layer) {
		style.addStyleLayer(layer, null, null);
	}

	public static void addLayerAbove(Style style, Layer layer, String above) {
		style.addStyleLayer(layer, above, null);
	}

	public static void addLayerBelow(Style style, Layer layer, String below) {
		style.addStyleLayer(layer, null, below);
	}
}
