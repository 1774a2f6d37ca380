// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): raster layer.
package com.mapbox.maps.extension.style.layers.generated;

import com.mapbox.maps.extension.style.layers.Layer;
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility;

/**
 * Only recorded: no tiles are fetched or drawn, so neither opacity nor zoom range shows.
 */
public class RasterLayer extends Layer {
	public RasterLayer(String layerId, String sourceId) {
		super(layerId, sourceId);
	}

	public RasterLayer minZoom(double minZoom) {
		setProperty("minzoom", minZoom);
		return this;
	}

	public RasterLayer maxZoom(double maxZoom) {
		setProperty("maxzoom", maxZoom);
		return this;
	}

	public RasterLayer rasterOpacity(double opacity) {
		setProperty("raster-opacity", opacity);
		return this;
	}

	public RasterLayer visibility(Visibility visibility) {
		setProperty("visibility", visibility);
		return this;
	}
}
