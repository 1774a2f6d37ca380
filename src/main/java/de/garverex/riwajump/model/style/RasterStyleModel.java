package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * XML written with this alias reads back only while the alias stays "rasterStyle".
 */
@XStreamAlias("rasterStyle")
public class RasterStyleModel extends StyleModel implements Serializable
{
    /**
     * Changing this value makes instances serialized before the change unreadable.
     */
    private static final long serialVersionUID = 1L;

    //Kapseln
    /**
     * Acitve of the raster style
     */
    private boolean enabled=true;

    /**
     * Alpha value for transparency
     * 0 = 100% transparent
     * 255 = no transparency
     * 
     * Supported of WMS and tiff data.
     * 
     */
    private int alpha=ColorModel.ALPHA_MAX;


    /**
     * Color, which will be interpret as
     * transparent.
     * 
     * Supported only by jpeg and png with WMS.
     * 
     */
    private ColorModel clearColor=ColorModel.BLUE;

    /**
     * Use the color, which will be interpreted transparent?
     * 
     * Supported only by jpeg and png with WMS.
     */
    private boolean useClearColor=false;

    //Konstruktoren
    public RasterStyleModel()
    {
        super();
    }

    //"normale" getter, setter

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public RasterStyleModel clone() throws CloneNotSupportedException
    {
        return (RasterStyleModel) super.clone();
    }

    @Override
    public boolean isEnabled()
    {
        return this.enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled=enabled;
        fireModelChanged("enabled",enabled);
    }

    /**
     * Get the alpha value
     * 
     * @return the alpha value
     */
    public int getAlpha()
    {
        return this.alpha;
    }

    /**
     * Set the alpha value
     * 
     * @param alpha the alpha value to set
     */
    public void setAlpha(int alpha)
    {
        // No range check: values outside 0..255 are stored as given.
        this.alpha=alpha;
        fireModelChanged("alpha",alpha);
    }

    /**
     * Get the color, which will be interpreted as transparent
     * 
     * Supported only by jpeg and png with WMS.
     * 
     * @return the clearColor
     */
    public ColorModel getClearColor()
    {
        return this.clearColor;
    }

    /**
     * Set the color what should be interpret as transparent
     * 
     * Supported only by jpeg and png with WMS.
     * 
     * @param clearColor the clearColor to set
     */
    public void setClearColor(ColorModel clearColor)
    {
        // Null is stored as is. Unlike LineStyleModel, there is no fallback color.
        this.clearColor = clearColor;
        fireModelChanged("clearColor", clearColor);
    }

    /**
     * Use Color, which will be interpret as transparent?
     * 
     * Supported only by jpeg and png with WMS.
     * 
     */
    public boolean isUseClearColor()
    {
        return this.useClearColor;
    }

    /**
     * Set, if the color, which will interpreted as transparent,
     * shall be used?
     * 
     * Supported only by jpeg and png with WMS.
     * 
     * @param useClearColor Use Color, which will be interpret as transparent?
     */
    public void setUseClearColor(boolean useClearColor)
    {
        // Only switches use of clearColor on or off. clearColor keeps its value while this is
        // false.
        this.useClearColor=useClearColor;
        fireModelChanged("useClearColor",useClearColor);
    }

    /**
     * This style holds no state that depends on another flag, so there is nothing to reset.
     */
    @Override
    public void cleanUp()
    {
        // nothing to clean up

    }

}
