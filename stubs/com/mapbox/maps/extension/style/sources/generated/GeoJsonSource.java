// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): GeoJSON source; its data is kept as GeoJSON text.
package com.mapbox.maps.extension.style.sources.generated;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.maps.extension.style.sources.Source;

public class GeoJsonSource extends Source {
	private GeoJsonSource(String sourceId, String data) {
		super(sourceId);
		setProperty("data", data);
	}

	/**
	 * Only replaces the stored text; nothing is parsed or redrawn, whereas the SDK updates the
	 * rendered data.
	 */
	public GeoJsonSource featureCollection(FeatureCollection featureCollection) {
		setProperty("data", featureCollection.toJson());
		return this;
	}

	public static class Builder {
		private final String mSourceId;
		private String mData;

		public Builder(String sourceId) {
			mSourceId = sourceId;
		}

		public Builder data(String data) {
			mData = data;
			return this;
		}

		public Builder featureCollection(FeatureCollection featureCollection) {
			mData = featureCollection.toJson();
			return this;
		}

		public GeoJsonSource build() {
			return new GeoJsonSource(mSourceId, mData);
		}
	}
}
