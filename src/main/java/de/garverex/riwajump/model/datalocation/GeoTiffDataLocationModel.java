package de.garverex.riwajump.model.datalocation;

/**
 * Raster image stored as a GeoTIFF file.
 */
public class GeoTiffDataLocationModel extends AbstractDataLocationModel {

	/**
	 * Explicit so that instances serialized earlier still deserialize after a recompile.
	 */
	private static final long serialVersionUID = 1L;

}
