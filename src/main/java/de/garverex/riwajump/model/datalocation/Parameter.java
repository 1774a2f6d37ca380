package de.garverex.riwajump.model.datalocation;

import java.io.Serializable;

/**
 * Parameter of a raster data location.
 */
public class Parameter implements Serializable {

	/**
	 * Explicit, so the serialized form does not depend on a compiler-computed version.
	 */
	private static final long serialVersionUID = 1L;

}
