/*
 * Holds the settings for drawing text labels: the text, orientation, height, offsets, unit
 * choices, which geometry kinds get labels, the alignment and position for each kind, and the font
 * and colors. Each setter stores its argument and then calls fireModelChanged with a property name
 * and the new value, so anything notified through StyleModel learns of every change. clone starts
 * from a shallow copy and then gives the copy its own font and color objects, so editing them in
 * the copy does not touch the original.
 */
package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * XStream writes and reads this class under the element name "txtStyle" instead of the full class
 * name.
 */
@XStreamAlias("txtStyle")
public class TextStyleModel extends StyleModel implements Serializable {

	/**
	 * The nine anchors number a 3x3 grid row by row, from 1 at top left to 9 at bottom right, so
	 * CENTER_CENTER is 5.
	 */
	public static final transient int LEFT_TOP = 1;
	public static final transient int CENTER_TOP = 2;
	public static final transient int RIGHT_TOP = 3;
	public static final transient int LEFT_CENTER = 4;
	public static final transient int CENTER_CENTER = 5;
	public static final transient int RIGHT_CENTER = 6;
	public static final transient int LEFT_BOTTOM = 7;
	public static final transient int CENTER_BOTTOM = 8;
	public static final transient int RIGHT_BOTTOM = 9;

	/**
	 * Fixed so Java serialization accepts streams written by builds whose fields match.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * These three defaults build the initial font, and clone uses them again when fontText is
	 * null.
	 */
	private static final transient String INITIAL_FONT_FAMILY = "Tahoma";
	private static final transient int INITIAL_FONT_SIZE = 12;
	private static final transient int INITIAL_FONT_STYLE = 0;

	/**
	 * isEnabled returns this flag, which starts as true.
	 */
	private boolean enabled = true;

	/**
	 * The default value is six characters long because it includes the two double quote
	 * characters.
	 */
	private String strText = "\"text\"";
	private String strOrient = "";
	private String strHeight = "10";
	private boolean bolTransInOri = false;
	private String strTransLeft = "0";
	private String strTransTop = "0";

	private int intUnitOrient = 0;
	private int intUnitLength = 0;
	private int intUnitLengthText = 0;

	private boolean bolOverlapping = false;
	/**
	 * By default only points get labels; lines and areas are off until their flags are set.
	 */
	private boolean bolShowPoint = true;
	private boolean bolShowLine = false;
	private boolean bolShowArea = false;
	private boolean bolOpaque = false;

	/**
	 * Alignments are stored as strings, not ints; the default "5" is CENTER_CENTER's number
	 * written as text.
	 */
	private String alignPoint = "5";
	private String alignLine = "5";
	private String alignArea = "5";

	private int intPosArea = 0;
	private int intPosLine = 0;

	/**
	 * The field starts as Tahoma, style 0, size 12; setFontText stores whatever reference it is
	 * given, including null.
	 */
	private FontModel fontText = new FontModel(INITIAL_FONT_FAMILY, INITIAL_FONT_STYLE, INITIAL_FONT_SIZE);
	/**
	 * Both colors start as references to the shared ColorModel constants; clone replaces them with
	 * new instances.
	 */
	private ColorModel colorText = ColorModel.BLACK;
	private ColorModel colorOpaque = ColorModel.WHITE;

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// The event fires after the assignment, so a listener that calls isEnabled sees the new
		// value.
		fireModelChanged("enabled", enabled);
	}

	public String getStrText() {
		return strText;
	}

	public void setStrText(String strText) {
		this.strText = strText;
		fireModelChanged("strText", strText);
	}

	public String getStrOrient() {
		return strOrient;
	}

	public void setStrOrient(String strOrient) {
		this.strOrient = strOrient;
		fireModelChanged("strOrient", strOrient);
	}

	public String getStrHeight() {
		return strHeight;
	}

	public void setStrHeight(String strHeight) {
		this.strHeight = strHeight;
		fireModelChanged("strHeight", strHeight);
	}

	public String getStrTransLeft() {
		return strTransLeft;
	}

	public void setStrTransLeft(String strTransLeft) {
		this.strTransLeft = strTransLeft;
		fireModelChanged("strTransLeft", strTransLeft);
	}

	public String getStrTransTop() {
		return strTransTop;
	}

	public void setStrTransTop(String strTransTop) {
		this.strTransTop = strTransTop;
		fireModelChanged("strTransTop", strTransTop);
	}

	public boolean isBolTransInOri() {
		return bolTransInOri;
	}

	public void setBolTransInOri(boolean bolTransInOri) {
		this.bolTransInOri = bolTransInOri;
		fireModelChanged("bolTransInOri", bolTransInOri);
	}

	public int getIntUnitOrient() {
		return intUnitOrient;
	}

	public void setIntUnitOrient(int intUnitOrient) {
		this.intUnitOrient = intUnitOrient;
		fireModelChanged("intUnitOrient", intUnitOrient);
	}

	public int getIntUnitLength() {
		return intUnitLength;
	}

	public void setIntUnitLength(int intUnitLength) {
		this.intUnitLength = intUnitLength;
		fireModelChanged("intUnitLength", intUnitLength);
	}

	public int getIntUnitLengthText() {
		return intUnitLengthText;
	}

	public void setIntUnitLengthText(int intUnitLengthText) {
		this.intUnitLengthText = intUnitLengthText;
		fireModelChanged("intUnitLengthText", intUnitLengthText);
	}

	public boolean isBolOverlapping() {
		return bolOverlapping;
	}

	public void setBolOverlapping(boolean bolOverlapping) {
		this.bolOverlapping = bolOverlapping;
		fireModelChanged("bolOverlapping", bolOverlapping);
	}

	public boolean isBolShowPoint() {
		return bolShowPoint;
	}

	public void setBolShowPoint(boolean bolShowPoint) {
		this.bolShowPoint = bolShowPoint;
		fireModelChanged("bolShowPoint", bolShowPoint);
	}

	public boolean isBolShowLine() {
		return bolShowLine;
	}

	public void setBolShowLine(boolean bolShowLine) {
		this.bolShowLine = bolShowLine;
		fireModelChanged("bolShowLine", bolShowLine);
	}

	public boolean isBolShowArea() {
		return bolShowArea;
	}

	public void setBolShowArea(boolean bolShowArea) {
		this.bolShowArea = bolShowArea;
		fireModelChanged("bolShowArea", bolShowArea);
	}

	public boolean isBolOpaque() {
		return bolOpaque;
	}

	public void setBolOpaque(boolean bolOpaque) {
		this.bolOpaque = bolOpaque;
		fireModelChanged("bolOpaque", bolOpaque);
	}

	public String getAlignPoint() {
		return alignPoint;
	}

	public void setAlignPoint(String alignPoint) {
		this.alignPoint = alignPoint;
		fireModelChanged("alignPoint", alignPoint);
	}

	public String getAlignLine() {
		return alignLine;
	}

	public void setAlignLine(String alignLine) {
		this.alignLine = alignLine;
		fireModelChanged("alignLine", alignLine);
	}

	public String getAlignArea() {
		return alignArea;
	}

	public void setAlignArea(String alignArea) {
		this.alignArea = alignArea;
		fireModelChanged("alignArea", alignArea);
	}

	public int getIntPosArea() {
		return intPosArea;
	}

	public void setIntPosArea(int intPosArea) {
		this.intPosArea = intPosArea;
		fireModelChanged("intPosArea", intPosArea);
	}

	public int getIntPosLine() {
		return intPosLine;
	}

	public void setIntPosLine(int intPosLine) {
		this.intPosLine = intPosLine;
		fireModelChanged("intPosLine", intPosLine);
	}

	public ColorModel getColorText() {
		return colorText;
	}

	public void setColorText(ColorModel colorText) {
		this.colorText = colorText;
		fireModelChanged("colorText", colorText);
	}

	public ColorModel getColorOpaque() {
		return colorOpaque;
	}

	public void setColorOpaque(ColorModel colorOpaque) {
		this.colorOpaque = colorOpaque;
		fireModelChanged("colorOpaque", colorOpaque);
	}

	public FontModel getFontText() {
		return fontText;
	}

	public void setFontText(FontModel fontText) {
		this.fontText = fontText;
		fireModelChanged("fontText", fontText);
	}

	@Override
	public TextStyleModel clone() throws CloneNotSupportedException {
		// super.clone makes a shallow copy: strings and primitives carry over, but the font and
		// color references would still point at the original's objects.
		TextStyleModel clonedModel = (TextStyleModel) super.clone();
		// Calling the setter on the copy fires change events on the copy, not on the original; a
		// null font becomes the default font, so the copy's font is never null.
		if (this.fontText != null)
			clonedModel.setFontText(new FontModel(this.fontText.getName(), this.fontText.getStyle(), this.fontText
					.getSize()));

		else
			clonedModel.setFontText(new FontModel(INITIAL_FONT_FAMILY, INITIAL_FONT_STYLE, INITIAL_FONT_SIZE));

		// A non-null color is rebuilt from its red, green, blue and alpha; a null color becomes
		// the shared BLACK constant, not a new object.
		if (this.colorText != null)
			clonedModel.setColorText(new ColorModel(this.colorText.getRed(), this.colorText.getGreen(), this.colorText
					.getBlue(), this.colorText.getAlpha()));
		else
			clonedModel.setColorText(ColorModel.BLACK);

		// This follows the same rule as the text color, but null falls back to the shared WHITE
		// constant.
		if (this.colorOpaque != null)
			clonedModel.setColorOpaque(new ColorModel(this.colorOpaque.getRed(), this.colorOpaque.getGreen(),
					this.colorOpaque.getBlue(), this.colorOpaque.getAlpha()));
		else
			clonedModel.setColorOpaque(ColorModel.WHITE);

		return clonedModel;
	}


	/**
	 * There are no resources to release, so the override is empty.
	 */
	@Override
	public void cleanUp() {
	}
}
