// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): tile set of a raster source.
package com.mapbox.maps.extension.style.sources;

import java.util.List;

public class TileSet {
	private final String mTileJson;
	private final List<String> mTiles;

	private TileSet(String tileJson, List<String> tiles) {
		mTileJson = tileJson;
		mTiles = tiles;
	}

	public static class Builder {
		private final String mTileJson;
		private final List<String> mTiles;

		public Builder(String tileJson, List<String> tiles) {
			mTileJson = tileJson;
			mTiles = tiles;
		}

		public TileSet build() {
			return new TileSet(mTileJson, mTiles);
		}
	}
}
