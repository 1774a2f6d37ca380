package de.garverex.riwajump.model.style;

/**
 * Vertices drawn as rings.
 */
public class RingVertexStyleModel extends VertexStyleModel {

	/**
	 * Fixed so serialized styles stay readable after a recompile.
	 */
	private static final long serialVersionUID = 1L;

}
