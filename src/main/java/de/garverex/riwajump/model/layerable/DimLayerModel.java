/*
 * LayerModel subtype stored by XStream as "DimLayer"; it adds nothing to what LayerModel holds.
 */
package de.garverex.riwajump.model.layerable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("DimLayer")
public class DimLayerModel extends LayerModel {

	private static final long serialVersionUID = 1L;

	public DimLayerModel(){
		super();
	}
	
	public DimLayerModel(String aName){
		super(aName);
	}
	
}
