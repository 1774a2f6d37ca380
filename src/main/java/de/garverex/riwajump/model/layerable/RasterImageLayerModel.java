/*
 * Raster image layer that adds a single data location to the common layer attributes; XStream
 * stores it under the alias "rasterLayer".
 */
package de.garverex.riwajump.model.layerable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.datalocation.AbstractDataLocationModel;
import de.garverex.riwajump.model.datalocation.GeoTiffDataLocationModel;

/**
 *
 * Defines attributes for raster (image) layers.
 */
@XStreamAlias("rasterLayer")
public class RasterImageLayerModel  extends AbstractLayerableModel{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each instance starts with its own new GeoTiff data location. The setter may swap in any
	 * other AbstractDataLocationModel subtype and fires an "rDataLoc" event.
	 */
	private AbstractDataLocationModel rDataLoc = new GeoTiffDataLocationModel();
	
	public RasterImageLayerModel(){
		super();
	}
	public RasterImageLayerModel(String aName){
		super(aName);
	}
	/**
	 * @return the rDataLoc
	 */
	public AbstractDataLocationModel getRDataLoc() {
		return rDataLoc;
	}
	/**
	 * @param dataLoc the rDataLoc to set
	 */
	public void setRDataLoc(AbstractDataLocationModel dataLoc) {
		this.rDataLoc = dataLoc;
		fireModelChanged("rDataLoc", dataLoc); //$NON-NLS-1$
	}

	
}
