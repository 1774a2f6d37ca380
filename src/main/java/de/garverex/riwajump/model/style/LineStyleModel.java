package de.garverex.riwajump.model.style;

import de.garverex.riwajump.model.util.ColorHelper;

import java.io.Serializable;

/**
 * Model class for line style properties.
 * 
 */
public class LineStyleModel extends StyleModel implements Serializable
{
    //Kapseln

    /**
     * Intern gespeicherter Alphawert  (ohne diesen Wert wird immer 255 genommen).
     */
    private int intAlpha=ColorModel.ALPHA_MAX;

    /**
     * Is the line style enabled?
     */
    private boolean enabled=true;
    
    /**
     * Rendering the line as line pattern?
     */
    private boolean renderingLinePattern=false;
    
    /**
     * Line width
     */
    private String lineWidth="1";
    
    /**
     * Color of the line (with alpha)
     */
    private ColorModel lineColor=ColorModel.RED;
    
    /**
     * Pattern of the line
     */
    private String linePattern=null;
    
    /**
     * Size unit of the linewidth and line pattern
     */
    private int lengthUnit=0;

    //Konstruktoren

    public LineStyleModel()
    {
        super();
    }

    //"normale" getter, setter

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public LineStyleModel clone() throws CloneNotSupportedException
    {
        return (LineStyleModel) super.clone();
    }

    @Override
    public boolean isEnabled()
    {
        return this.enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled=enabled;
        fireModelChanged("enabled", enabled);
    }

    /**
     * Set the alpha value
     * The range is from 0 to 255
     * 
     * @param intAlpha Alpha value
     */
    public void setIntAlpha(int intAlpha)
    {
        this.intAlpha=intAlpha;
        // intAlpha must be assigned first: setLineColor reads it, so the current color is
        // re-stored with the new alpha. This fires a lineColor event before the intAlpha event.
        setLineColor(this.lineColor);
        fireModelChanged("intAlpha", intAlpha);
    }

    /**
     * Get the alpha value
     * 
     * @return Alpha value
     */
    public int getIntAlpha()
    {
        return intAlpha;
    }

    /**
     * Shows, if line patterns shall be used
     * 
     * @return Use line patterns?
     */
    public boolean isRenderingLinePattern()
    {
        return this.renderingLinePattern;
    }
    
    /**
     * Set, if line patterns shall be used
     * 
     * @param renderingLinePattern Use line patterns?
     */
    public void setRenderingLinePattern(boolean renderingLinePattern)
    {
        this.renderingLinePattern=renderingLinePattern;
        //create a standard line pattern if no one exists
        if(this.linePattern==null && renderingLinePattern)
        {
            // Turning pattern rendering on with no pattern set installs "3". That fires its own
            // linePattern event before the renderingLinePattern event. An existing pattern is
            // kept, and turning it off never clears it here.
            setLinePattern("3");
        }
        fireModelChanged("renderingLinePattern", renderingLinePattern);
    }
    
    /**
     * Get the line width
     * 
     * @return Line width
     */
    public String getLineWidth()
    {
        return this.lineWidth;
    }

    /**
     * Get the line width as float
     * 
     * @return Line width
     */
    public float getLineWidthFloat()
    {
        try
        {
            return Float.parseFloat(this.lineWidth);
        }
        catch (Exception e)
        {
            // Any unparsable width, including null, falls back to 1. For example, "2.5" gives
            // 2.5f, while "abc" or null gives 1f.
            return 1f;
        }
    }
    
    /**
     * Set the line width
     * 
     * @param lineWidth The line width 
     */
    public final void setLineWidth(String lineWidth)
    {
        // The string is stored unchecked; it is parsed only in getLineWidthFloat.
        this.lineWidth=lineWidth;
        fireModelChanged("lineWidth", lineWidth);
    }

    /**
     * Set the line width
     * 
     * @param fltLineWidth The line width 
     */
    public void setLineWidthFloat(float fltLineWidth)
    {
        // The value is stored in the float's string form, so 2f becomes "2.0".
        this.setLineWidth(""+fltLineWidth);
    }
    
    /**
     * Get the line color (without alpha)
     * 
     * @return Line color
     */
    public ColorModel getLineColor()
    {
        // Always returns the stored color forced to alpha 255. getLineColorWithAlpha returns the
        // stored value itself.
        return ColorHelper.getAlphaColorModel(this.lineColor,ColorModel.ALPHA_MAX);
    }
    
    /**
     * Get the line color (with alpha)
     * 
     * @return Line color
     */
    public ColorModel getLineColorWithAlpha()
    {
        return this.lineColor;
    }
    
    /**
     * Set the line color
     * 
     * @param lineColor Line color
     */
    public void setLineColor(ColorModel lineColor)
    {
    	// A null color falls back to RED, the same as the field default.
    	if (lineColor == null)
    		lineColor = ColorModel.RED;
        this.lineColor=ColorHelper.getAlphaColorModel(lineColor, this.intAlpha);
        // The event carries the color as passed (after the null default), not the alpha-adjusted
        // value that was stored.
        fireModelChanged("lineColor", lineColor);
    }
    
    /**
     * Get the pattern of the line
     * 
     * @return The linePattern
     */
    public String getLinePattern()
    {
        return linePattern;
    }
    
    /**
     * Set the pattern of the line
     * 
     * @param linePattern The linePattern to set
     */
    public LineStyleModel setLinePattern(String linePattern)
    {
        this.linePattern=linePattern;
        fireModelChanged("linePattern",linePattern);
        // Returns this so calls can be chained.
        return this;
    }

    /**
     * Get the size unit of the line width and line pattern
     * 
     * @return the size unit
     */
    public int getLengthUnit()
    {
        return this.lengthUnit;
    }

    /**
     * Set the size unit of the line width and line pattern
     * 
     * @param lengthUnit Size unit
     */
    public void setLengthUnit(int lengthUnit)
    {
        this.lengthUnit=lengthUnit;
        fireModelChanged("lengthUnit",lengthUnit);
    }
    
    @Override
    public void cleanUp()
    {
        //clean up line pattern:
        if(!this.renderingLinePattern)
        {
            // A pattern that is not rendered is dropped. No event is fired for this.
            this.linePattern=null;
        }
    }
}
