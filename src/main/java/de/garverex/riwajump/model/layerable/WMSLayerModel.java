/*
 * Layer model stored by XStream as "wmsLayer"; it adds only a blackboard.
 */
package de.garverex.riwajump.model.layerable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.Blackboard;

@XStreamAlias("wmsLayer")
public class WMSLayerModel extends AbstractLayerableModel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Final and created per instance, so the getter always returns the same object and callers
	 * change it in place.
	 */
	private final Blackboard blackboard = new Blackboard();
	
	public WMSLayerModel() {
		super();
	}
	
	public WMSLayerModel(String name) {
		super(name);
	}
	
	/**
	 * @return the blackboard
	 */
	public Blackboard getBlackboard() {
		return blackboard;
	}
	
}
