/*
 * Editable vector layer with a draw scale, stored by XStream under the alias "redlineLayer".
 */
package de.garverex.riwajump.model.layerable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.datastore.DMDCollectionModel;

@XStreamAlias("redlineLayer")
public class RedlineLayerModel extends  LayerModel {

	private static final long serialVersionUID = 1L;
	
	private int intDrawScale=1000;
	
	private DMDCollectionModel redlineDMDCol = null;
	
	public RedlineLayerModel(){
		super();
	}
	public RedlineLayerModel(String aName){
		super(aName);
		// Only this named constructor turns editing on, which fires an "editable" event; the
		// no-arg constructor keeps LayerModel's default of false.
		this.setEditable(true);
		
	}
	/**
	 * @return the intDrawScale
	 */
	public int getIntDrawScale() {
		return intDrawScale;
	}
	/**
	 * @param intDrawScale the intDrawScale to set
	 */
	public void setIntDrawScale(int intDrawScale) {
		this.intDrawScale = intDrawScale;
		fireModelChanged("intDrawScale", intDrawScale); //$NON-NLS-1$
	}

}
