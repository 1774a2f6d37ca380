/*
 * Stores the six parameters of a java.awt.BasicStroke as a model value: width, cap, join, miter
 * limit, dash pattern and dash phase. The values are set only by the constructors and read through
 * getters, since the class has no setters.
 */
package de.garverex.riwajump.model.style;

import de.garverex.riwajump.model.JumpModel;

import java.awt.BasicStroke;
import java.io.Serializable;

public class BasicStrokeModel extends JumpModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private float   width;
	private int     cap;
	private int     join;
	private float   miterlimit;
	private float[] dash;
	private float   dash_phase;
	

	/**
	 * Leaves every field at its Java default: width 0, cap 0, join 0, miter limit 0 and no dash
	 * array.
	 */
	public BasicStrokeModel() {
	}
	
	public BasicStrokeModel(float width) 
	{
		// Uses the same defaults as BasicStroke(float): square caps, miter joins, miter limit 10
		// and a solid line.
		this(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, null, 0.0f);
	}

	public BasicStrokeModel(
		float width, 
		int   cap, 
		int   join, 
		float miterlimit, 
		float dash[], 
		float dash_phase) 
	{
		this.width      = width;
		this.cap        = cap;
		this.join       = join;
		this.miterlimit = miterlimit;
		// The dash array is cloned, so later writes to the caller's array do not reach this model;
		// a null dash stays null and means a solid line.
		if(dash != null)
			this.dash   = dash.clone();
		this.dash_phase = dash_phase;
	}

	public float getWidth()
	{
		return width;
	}

	public int getJoin()
	{
		return join;
	}

	public int getCap()
	{
		return cap;
	}

	public float getMiterlimit()
	{
		return miterlimit;
	}

	public float[] getDash()
	{
		// Returns the stored array itself, so writes into it change this model.
		return dash;
	}

	public float getDashPhase()
	{
		return dash_phase;
	}
	
	@Override
	public BasicStrokeModel clone() throws CloneNotSupportedException
	{
		return (BasicStrokeModel) super.clone();
	}
	
}
