/*
 * Abstract base for vertex marker styles, holding a size (default 4), fill and stroke colors (null
 * by default) and an enabled flag (default false). Each setter stores its value and reports it
 * through fireModelChanged. clone copies each non-null color into a new ColorModel, so the copy
 * and the original do not share color objects.
 */
package de.garverex.riwajump.model.style;

import java.io.Serializable;

public abstract class VertexStyleModel extends StyleModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * There is no range check, so setSize accepts zero or negative values.
	 */
	private int size = 4;
	private ColorModel fillColor;

	/**
	 * Unlike the text style, vertices start disabled.
	 */
	private boolean enabled = false;
	private ColorModel strokeColor;

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
		fireModelChanged("size", size);
	}

	public ColorModel getFillColor() {
		return fillColor;
	}

	public void setFillColor(ColorModel fillColor) {
		this.fillColor = fillColor;
		fireModelChanged("fillColor", fillColor);
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		fireModelChanged("enabled", enabled);
	}

	public ColorModel getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(ColorModel strokeColor) {
		this.strokeColor = strokeColor;
		fireModelChanged("strokeColor", strokeColor);
	}

	@Override
	public VertexStyleModel clone() throws CloneNotSupportedException {
		VertexStyleModel clonedModel = (VertexStyleModel) super.clone();
		// A null color stays null in the copy, because super.clone copies the null reference.
		if (this.fillColor != null)
			clonedModel.setFillColor(new ColorModel(this.fillColor.getRed(), this.fillColor.getGreen(), this.fillColor
					.getBlue(), this.fillColor.getAlpha()));

		if (this.strokeColor != null)
			clonedModel.setStrokeColor(new ColorModel(this.strokeColor.getRed(), this.strokeColor.getGreen(),
					this.strokeColor.getBlue(), this.strokeColor.getAlpha()));

		return clonedModel;
	}
	

	/**
	 * This override is empty because the class holds nothing to release.
	 */
	@Override
	public void cleanUp() {
	}
}
