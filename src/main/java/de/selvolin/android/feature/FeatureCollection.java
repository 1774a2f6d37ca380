package de.selvolin.android.feature;

import java.util.Iterator;

/**
 * Features of one schema.
 */
public interface FeatureCollection {

	FeatureSchema getFeatureSchema();

	/**
	 * In FeatureDataset, the order the features were added.
	 */
	Iterator<Feature> iterator();
}
