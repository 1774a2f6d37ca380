package de.garverex.riwajump.model.datalocation;

/**
 * Raster images found through a shape index.
 */
public class ShapeIndexedRasterDataLocationModel extends AbstractDataLocationModel {

	/**
	 * Fixed value; a computed one could change with any recompile and reject stored instances.
	 */
	private static final long serialVersionUID = 1L;

}
