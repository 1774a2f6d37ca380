/*
 * LayerModel subtype stored by XStream under the alias "CadLayer"; it holds nothing beyond
 * LayerModel's state.
 */
package de.garverex.riwajump.model.layerable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("CadLayer")
public class CadLayerModel extends LayerModel {
	private static final long serialVersionUID = 1L;
	
	public CadLayerModel(){
		super();
	}
	
	public CadLayerModel(String aName){
		super(aName);
	}
	
}
