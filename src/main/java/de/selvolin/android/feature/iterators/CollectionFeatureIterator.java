/*
 * Presents a Collection of features as a FeatureIterator: the collection's iterator is taken once
 * at construction, hasNext and next delegate to it, and the schema is returned as given.
 */
package de.selvolin.android.feature.iterators;

import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.FeatureSchema;

import java.util.Collection;
import java.util.Iterator;

public class CollectionFeatureIterator implements FeatureIterator {

	private final Iterator<Feature> iFeat;
	private final FeatureSchema fSchema;

	public CollectionFeatureIterator(Collection<Feature> colFeat,FeatureSchema fSchema) {
		this.fSchema = fSchema;
		this.iFeat = colFeat.iterator();
	}
	public FeatureSchema getFeatureSchema() {
		return this.fSchema;
	}
	public boolean hasNext() {
		return iFeat.hasNext();
	}
	public Feature next() {
		return iFeat.next();
	}
	/**
	 * Nothing is held open, so closing has no effect.
	 */
	public void close() {
	}
}
