// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): base of the style layers, keeping its properties
// by their style-spec names.
package com.mapbox.maps.extension.style.layers;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {
	private final String mLayerId;
	private final Map<String, Object> mProperties = new HashMap<>();

	protected Layer(String layerId, String sourceId) {
		mLayerId = layerId;
		setProperty("source", sourceId);
	}

	public String getLayerId() {
		return mLayerId;
	}

	protected void setProperty(String name, Object value) {
		mProperties.put(name, value);
	}
}
