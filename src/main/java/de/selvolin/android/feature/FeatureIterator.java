package de.selvolin.android.feature;

/**
 * Iterates the features of a query; close() releases the underlying source.
 */
public interface FeatureIterator {

	FeatureSchema getFeatureSchema();

	boolean hasNext();

	Feature next();

	/**
	 * Call it after reading, also when stopping early, as MapActivity does after its loops.
	 */
	void close();
}
