/*
 * Layer model stored as "labelLayer" that adds one flag, off by default, for whether label text
 * may be edited.
 */
package de.garverex.riwajump.model.layerable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("labelLayer")
public class LabelLayerModel extends LayerModel{
	private static final long serialVersionUID = 1L;
	
	private boolean labelTextEditable=false;
	
	public LabelLayerModel(){
		super();
	}
	public  LabelLayerModel(String aName) {
		super(aName);
	}
	public boolean isLabelTextEditable() {
		return labelTextEditable;
	}
	public void setLabelTextEditable(boolean labelTextEditable) {
		// Unlike the other setters, this one fires no model-change event.
		this.labelTextEditable = labelTextEditable;
	}
	
	
}
