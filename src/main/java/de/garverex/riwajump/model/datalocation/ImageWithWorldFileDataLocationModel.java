package de.garverex.riwajump.model.datalocation;

/**
 * Raster image placed by a world file.
 */
public class ImageWithWorldFileDataLocationModel extends AbstractDataLocationModel {

	/**
	 * Kept at 1 so that recompiling does not break reading serialized instances.
	 */
	private static final long serialVersionUID = 1L;

}
