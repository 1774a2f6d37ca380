/*
 * Builds ColorModel values. One method copies the red, green and blue of an existing ColorModel
 * with a new alpha, another converts a java.awt.Color including its alpha, and the constants name
 * common colors. Each constant has a lowercase and an uppercase name that refer to the same
 * instance.
 */
package de.garverex.riwajump.model.util;

import de.garverex.riwajump.model.style.ColorModel;

import java.awt.Color;

/**
 * Helpclass to get color objects like {@link Color#WHITE}
 */
public class ColorHelper {

	/**
	 * Default class constructor.
	 */
	private ColorHelper() {
	}

	/*
	 * METHODS
	 */
	public static ColorModel getAlphaColorModel(ColorModel colorModel, int alpha) {
		// A null input yields null instead of throwing, so callers must be ready for a null
		// result.
		if (colorModel == null) {
			return null;
		}
		// Only the color channels are taken over, and the alpha argument replaces the source
		// alpha, e.g. (255, 0, 0) with alpha 128 gives a ColorModel of 255, 0, 0, 128.
		return new ColorModel(
				colorModel.getRed(),
				colorModel.getGreen(),
				colorModel.getBlue(),
				alpha
		);
	}

	/**
	 * Unlike getAlphaColorModel, there is no null check here, so a null color throws
	 * NullPointerException.
	 */
	public static ColorModel fromColor(Color color) {
		return new ColorModel(
				color.getRed(),
				color.getGreen(),
				color.getBlue(),
				color.getAlpha()
		);
	}

	/*
	 * PREDEFINED COLORS
	 */
	public final static ColorModel white = new ColorModel(255, 255, 255);
	/**
	 * The uppercase alias points to the same object as the lowercase field, so the two compare
	 * equal with ==.
	 */
	public final static ColorModel WHITE = white;
	public final static ColorModel lightGray = new ColorModel(192, 192, 192);
	public final static ColorModel LIGHT_GRAY = lightGray;
	public final static ColorModel gray = new ColorModel(128, 128, 128);
	public final static ColorModel GRAY = gray;
	public final static ColorModel darkGray = new ColorModel(64, 64, 64);
	public final static ColorModel DARK_GRAY = darkGray;
	public final static ColorModel black = new ColorModel(0, 0, 0);
	public final static ColorModel BLACK = black;
	public final static ColorModel red = new ColorModel(255, 0, 0);
	public final static ColorModel RED = red;
	public final static ColorModel pink = new ColorModel(255, 175, 175);
	public final static ColorModel PINK = pink;
	public final static ColorModel orange = new ColorModel(255, 200, 0);
	public final static ColorModel ORANGE = orange;
	public final static ColorModel yellow = new ColorModel(255, 255, 0);
	public final static ColorModel YELLOW = yellow;
	public final static ColorModel green = new ColorModel(0, 255, 0);
	public final static ColorModel GREEN = green;
	public final static ColorModel magenta = new ColorModel(255, 0, 255);
	public final static ColorModel MAGENTA = magenta;
	public final static ColorModel cyan = new ColorModel(0, 255, 255);
	public final static ColorModel CYAN = cyan;

}
