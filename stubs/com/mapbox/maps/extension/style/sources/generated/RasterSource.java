// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): raster tile source.
package com.mapbox.maps.extension.style.sources.generated;

import com.mapbox.maps.extension.style.sources.Source;
import com.mapbox.maps.extension.style.sources.TileSet;

public class RasterSource extends Source {
	private RasterSource(Builder builder) {
		super(builder.mSourceId);
		setProperty("tiles", builder.mTileSet);
		setProperty("tileSize", builder.mTileSize);
	}

	public static class Builder {
		private final String mSourceId;
		private TileSet mTileSet;
		/**
		 * Left unset, the tile size is stored as 0, where the style spec defaults it to 512.
		 */
		private long mTileSize;

		public Builder(String sourceId) {
			mSourceId = sourceId;
		}

		public Builder tileSet(TileSet tileSet) {
			mTileSet = tileSet;
			return this;
		}

		public Builder tileSize(long tileSize) {
			mTileSize = tileSize;
			return this;
		}

		public RasterSource build() {
			return new RasterSource(this);
		}
	}
}
