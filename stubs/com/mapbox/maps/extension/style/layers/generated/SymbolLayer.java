// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): symbol layer.
package com.mapbox.maps.extension.style.layers.generated;

import com.mapbox.maps.extension.style.layers.Layer;

public class SymbolLayer extends Layer {
	public SymbolLayer(String layerId, String sourceId) {
		super(layerId, sourceId);
	}
}
