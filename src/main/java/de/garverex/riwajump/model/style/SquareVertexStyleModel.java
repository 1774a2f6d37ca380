package de.garverex.riwajump.model.style;

/**
 * Vertices drawn as squares.
 */
public class SquareVertexStyleModel extends VertexStyleModel {

	/**
	 * Explicit, so serialized styles survive a recompile of this class.
	 */
	private static final long serialVersionUID = 1L;

}
