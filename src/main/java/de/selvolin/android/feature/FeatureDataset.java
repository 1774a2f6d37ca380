/*
 * Keeps features of one schema in an ArrayList and hands them out in insertion order.
 */
package de.selvolin.android.feature;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A FeatureCollection held in memory, in the order the features were added.
 */
public class FeatureDataset implements FeatureCollection {

	private final FeatureSchema featureSchema;
	private final List<Feature> features = new ArrayList<Feature>();

	public FeatureDataset(FeatureSchema featureSchema) {
		this.featureSchema = featureSchema;
	}

	public FeatureSchema getFeatureSchema() {
		return featureSchema;
	}

	public void add(Feature feature) {
		features.add(feature);
	}

	/**
	 * The list's own iterator: calling add while iterating makes ArrayList's iterator throw
	 * ConcurrentModificationException.
	 */
	public Iterator<Feature> iterator() {
		return features.iterator();
	}
}
