package de.selvolin.android.feature;

/**
 * One recorded change of a feature; the original is the key it is recorded under.
 */
public class FeatureUpdate {

	private final Feature newFeature;

	public FeatureUpdate(Feature origFeature, Feature newFeature) {
		// The original feature is not kept; only the new one is held.
		this.newFeature = newFeature;
	}

	public Feature getNew() {
		return newFeature;
	}
}
