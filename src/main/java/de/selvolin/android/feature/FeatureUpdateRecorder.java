package de.selvolin.android.feature;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps track of many updates of {@link Feature}s, keyed by their original
 * value.
 */
public class FeatureUpdateRecorder {

	/**
	 * Keyed by the Feature's equals/hashCode, so a second update of the same original replaces the
	 * first.
	 */
	private final Map<Feature, FeatureUpdate> updates =  new HashMap<Feature, FeatureUpdate>();
	private int updateCount = 0;
	
	public FeatureUpdateRecorder() {
		
	}

	/**
	 * Records the given update in this recorder.
	 * @param origFeat
	 * @param newFeat
	 */
	public void update(Feature origFeat, Feature newFeat) {
		updates.put(origFeat, new FeatureUpdate(origFeat, newFeat));
		// Counts calls, not distinct features; a replaced update is still counted.
		updateCount++;
	}

	/**
	 * Total number of updates recorded since creation.
	 */
	public int getCount() {
		return updateCount;
	}
	
	/**
	 * Applies the updates registered to the features in the given FeatureCollection.
	 * @param fc
	 * @return a new dataset with the updated features
	 */
	public FeatureDataset applyUpdates(FeatureCollection fc) {
		// Features without an update are added unchanged, in fc's iteration order.
		FeatureDataset fd = new  FeatureDataset(fc.getFeatureSchema());
		for(Iterator<Feature> i=fc.iterator(); i.hasNext();) {
			Feature f = i.next();
			FeatureUpdate fu = updates.get(f);
			if(fu == null) {
				fd.add(f);
			}
			else {
				fd.add(fu.getNew());
			}
		}
		return fd;
	}
}
