package de.garverex.riwajump.model.style;

import de.garverex.riwajump.model.JumpModel;

/**
 * Base class of all style models.
 */
public abstract class StyleModel extends JumpModel {

	/**
	 * Each concrete style decides from its own settings whether it is in effect.
	 */
	public abstract boolean isEnabled();

	/**
	 * Drops the settings of the parts the style does not render, e.g. the text style while no
	 * text is rendered.
	 */
	public abstract void cleanUp();

}
