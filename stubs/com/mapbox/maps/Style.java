// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): the map style, holding its images, sources and
// layers (in drawing order) in memory. It starts empty and counts as loaded at once.
package com.mapbox.maps;

import android.graphics.Bitmap;

import com.mapbox.maps.extension.style.layers.Layer;
import com.mapbox.maps.extension.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Style {
	private final Map<String, Bitmap> mImages = new HashMap<>();
	private final Map<String, Source> mSources = new HashMap<>();
	private final List<Layer> mLayers = new ArrayList<>();

	public void addImage(String imageId, Bitmap bitmap) {
		mImages.put(imageId, bitmap);
	}

	public void addStyleSource(Source source) {
		// This stub throws on a duplicate id; the SDK returns an error value instead.
		if (mSources.containsKey(source.getSourceId())) {
			throw new IllegalStateException("Source " + source.getSourceId() + " already exists");
		}
		mSources.put(source.getSourceId(), source);
	}

	public boolean styleSourceExists(String sourceId) {
		return mSources.containsKey(sourceId);
	}

	public void removeStyleSource(String sourceId) {
		mSources.remove(sourceId);
	}

	/** Adds the layer on top, or right above / below the named layer, which must exist. */
	public void addStyleLayer(Layer layer, String above, String below) {
		if (getStyleLayer(layer.getLayerId()) != null) {
			throw new IllegalStateException("Layer " + layer.getLayerId() + " already exists");
		}
		String reference = above != null ? above : below;
		int index = mLayers.size();
		if (reference != null) {
			Layer other = getStyleLayer(reference);
			if (other == null) {
				throw new IllegalStateException("Layer " + reference + " not found");
			}
			index = mLayers.indexOf(other) + (above != null ? 1 : 0);
		}
		mLayers.add(index, layer);
	}

	public Layer getStyleLayer(String layerId) {
		for (Layer layer : mLayers) {
			if (layer.getLayerId().equals(layerId)) {
				return layer;
			}
		}
		return null;
	}

	public void removeStyleLayer(String layerId) {
		mLayers.remove(getStyleLayer(layerId));
	}
}
