/*
 * Adds only an XStream alias and constructors to SimpleStyleCollectionModel, passing isDefault
 * straight to the superclass.
 */
package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("layerSCol")
public class LayerStyleCollectionModel extends SimpleStyleCollectionModel {

    private static final long serialVersionUID = 1L;
   
    public LayerStyleCollectionModel() {
    }
    
    public LayerStyleCollectionModel(boolean isDefault) {
    	super(isDefault);
    }
    
}
