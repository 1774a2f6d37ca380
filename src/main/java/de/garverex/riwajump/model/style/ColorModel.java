/*
 * Holds one color as four ints (red, green, blue and alpha) and offers constants for opaque black,
 * white and the three primaries. The values are set only by the constructors and exposed through
 * getters. Nothing limits them to the range 0 to 255.
 */
package de.garverex.riwajump.model.style;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;

public final class ColorModel extends JumpModel implements Serializable
{
	private static final long serialVersionUID = 1L;
		
	/**
	 * Fully opaque alpha; the three-argument constructor uses it.
	 */
	public static final int ALPHA_MAX = 255;
	
	public static final ColorModel BLACK = new ColorModel(0, 0, 0, ALPHA_MAX);
	public static final ColorModel WHITE = new ColorModel(255, 255, 255, ALPHA_MAX);
	
	public static final ColorModel BLUE 	= new ColorModel(0, 0, 255, ALPHA_MAX);
	public static final ColorModel GREEN 	= new ColorModel(0, 255, 0, ALPHA_MAX);
	public static final ColorModel RED 		= new ColorModel(255, 0, 0, ALPHA_MAX);
	
	private int red;
	private int green;
	private int blue;
	private int alpha;

	/**
	 * Leaves all four channels at 0, which is black with alpha 0, fully transparent.
	 */
	public ColorModel() {
		super();
	}
	
	public ColorModel(int red, int green, int blue) {
		this(red, green, blue, ALPHA_MAX);
	}	

	public ColorModel(int red, int green, int blue, int alpha) {
		super();
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}
	
	public int getRed() {
		return red;
	}
	public int getGreen() {
		return green;
	}
	public int getBlue() {
		return blue;
	}
	public int getAlpha() {
		return alpha;
	}
	
	@Override
	public ColorModel clone() throws CloneNotSupportedException{
		return (ColorModel) super.clone();
	}
}
