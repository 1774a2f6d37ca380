package de.garverex.riwajump.model.datalocation;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;

/**
 * Where the image of a raster layer (RasterImageLayerModel) comes from.
 */
public abstract class AbstractDataLocationModel extends JumpModel implements Serializable {

	/**
	 * Fixed so serialized data location models stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;

}
