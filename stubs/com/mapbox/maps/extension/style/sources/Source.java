// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): base of the style sources, keeping its properties
// by their style-spec names.
package com.mapbox.maps.extension.style.sources;

import java.util.HashMap;
import java.util.Map;

public abstract class Source {
	private final String mSourceId;
	private final Map<String, Object> mProperties = new HashMap<>();

	protected Source(String sourceId) {
		mSourceId = sourceId;
	}

	public String getSourceId() {
		return mSourceId;
	}

	protected void setProperty(String name, Object value) {
		mProperties.put(name, value);
	}
}
