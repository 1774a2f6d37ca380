package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * Model class for symbol style properties.
 * 
 */
@XStreamAlias("symStyle")
public class SymbolStyleModel extends StyleModel implements Serializable
{
    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    private boolean enabled = true;

    /**
     * Name des Symbolstorages ("SymbolDaten-Datei")
     */
    private String strStorename = "";

    /**
     * Einheit i.V.m. keinem, oder Default Unitwerten.
     * (Im Moment nur Pixel / cm / m)
     *
     * 0 = Pixel
     * 1 = CM
     * 2 = M
     */
    private int intUnitSizeSymbol = 0;
    
    /**
     * Einheit i.V.m. mit Unitwerten,
     * die als Größe für das Symbol angeben sind
     *
     * 0 = Pixel
     * 1 = CM
     * 2 = M
     */
    private int intUnitSize = 0;

    /**
     * Einheit der Angleangaben
     *
     * 0 = Pixel
     * 1 = CM
     * 2 = M
     */
    private int intUnitAngle = 0;

    /**
     * Sollen Punkte für die Stützstellen von Linien und Flächen
     * dargestellt werden?
     */
    private boolean bolRenderLineAreaPoints = false;

    /**
     * Symbolname
     */
    private String strPtSymbol = "";
    
    /**
     * Boolean, ob Width und Height des Symbols
     * im Verhältnis stehen
     */
    private boolean bolPtRatio = true;
    
    /**
     * Breite des Symbols
     */
    private String strPtWidth = "";

    /**
     * Höhe des Symbols
     */
    private String strPtHeight = "";

    /**
     * Orientierung des Symbols
     */
    private String strPtOri = "";
    
    /**
     * Linke Verschiebung des Symbols
     */
    private String strPtShiftLeft = "";

    /**
     * Obere Verschiebung des Symbols
     */
    private String strPtShiftTop = "";

    /**
     * Soll die Verschiebung nach der Orientierung
     * des Symbols ausgerichtet werden?
     */
    private boolean bolPtShiftInOri = false;

    
// ### Start linien ### //

    /**
     * Symbolname
     */
    private String strStartSymbol = "";
    
    /**
     * Boolean, ob Width und Height des Symbols
     * im Verhältnis stehen
     */
    private boolean bolStartRatio = true;
    
    /**
     * Breite des Symbols
     */
    private String strStartWidth = "";

    /**
     * Höhe des Symbols
     */
    private String strStartHeight = "";

    /**
     * Orientierung des Symbols
     */
    private String strStartOri = "";
// ### Ende linien ### //


// ### Start linien ### //

    /**
     * Symbolname
     */
    private String strEndSymbol = "";
    
    /**
     * Boolean, ob Width und Height des Symbols
     * im Verhältnis stehen
     */
    private boolean bolEndRatio = true;
    
    /**
     * Breite des Symbols
     */
    private String strEndWidth = "";

    /**
     * Höhe des Symbols
     */
    private String strEndHeight = "";

    /**
     * Orientierung des Symbols
     */    
    private String strEndOri = "";
// ### Ende linien ### //



// ### Start linien ### //

    /**
     * Symbolname
     */
    private String strLineSymbol = "";
    
    /**
     * Boolean, ob Width und Height des Symbols
     * im Verhältnis stehen
     */
    private boolean bolLineRatio = true;
    
    /**
     * Breite des Symbols
     */
    private String strLineWidth = "";

    /**
     * Höhe des Symbols
     */
    private String strLineHeight = "";

    /**
     * Abstand der Symbole auf der Linie
     */
    private String strLineDist="";

    /**
     * Verschiebung der Symbole zur Linie
     */
    private String strLineShift="";    
// ### Ende linien ### //

    /**
     * Symbolname
     */
    private String strAreaSymbol = "";
    
    /**
     * Boolean, ob Width und Height des Symbols
     * im Verhältnis stehen
     */
    private boolean bolAreaRatio = true;
    
    /**
     * Breite des Symbols
     */
    private String strAreaWidth = "";

    /**
     * Höhe des Symbols
     */
    private String strAreaHeight = "";

    /**
     * Orientierung des Symbols
     */    
    private String strAreaOri = "";
    
    /**
     * Horizontale Verschiebung des Symbols
     */
    private String strAreaShiftLeft = "";

    /**
     * Obere Verschiebung des Symbols
     */
    private String strAreaShiftTop = "";

    /**
     * Soll die Verschiebung nach der Orientierung
     * des Symbols ausgerichtet werden?
     */
    private boolean bolAreaShiftInOri = false;

    /**
     * Art der Flächeneinfüllung / Position
     * 0 = Mitte
     * 1 = Leichter versetzt
     * 2 = Links
     * 3 = Rechts
     */
    private int intAreaPos = 0;

    /**
     * Das Symbol wird mit der selektierten Linienfarbe gerendert.
     */
    private boolean bolOverwriteLineColor = true;

    /**
     * Als Farbe wird die Linienfarbe verwendet
     */    
    private ColorModel lineColor = ColorModel.BLUE;

    /**
     * Das Symbol wird mit der selektierten Füllfarbe gerendert.
     */
    private boolean bolOverwriteAreaColor = true;
    
    /**
     * Als Farbe wird die Füllfarbe verwendet
     */
    private ColorModel fillColor = ColorModel.BLUE;

    /**
     * All symbol names and sizes start empty, so no symbol is shown until a name is set.
     */
    public SymbolStyleModel()
    {
        super();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public SymbolStyleModel clone() throws CloneNotSupportedException
    {
        // Returns whatever StyleModel.clone produces, cast to this type.
        return (SymbolStyleModel) super.clone();
    }

    @Override
    public boolean isEnabled()
    {
        return this.enabled;
    }

    public void setEnabled(boolean enabled)
    {
        // The event name matches the field name, as it does in every setter of this class.
        this.enabled = enabled;
        fireModelChanged("enabled",enabled);
    }

    /**
     * Get the name of the symbol storage.
     * 
     * @return the strStorename
     */
    public String getStrStorename()
    {
        return this.strStorename;
    }

    /**
     * Set the name of the symbol storage.
     * 
     * @param strStorename the strStorename to set
     */
    public void setStrStorename(String strStorename)
    {
        // The name is stored as given; no lookup of the store happens here.
        this.strStorename = strStorename;
        fireModelChanged("strStorename",strStorename);
    }

    /**
     * Get the unit of size for size <i>without</i> unit arguments.
     * <br>
     * 0 = Pixel<br>
     * 1 = centimetre<br>
     * 2 = metre<br>
     * 
     * @return the intUnitSizeSymbol
     */
    public int getIntUnitSizeSymbol()
    {
        return this.intUnitSizeSymbol;
    }

    /**
     * Set the unit of size for size <i>without</i> unit arguments.
     * <br>
     * 0 = Pixel<br>
     * 1 = centimetre<br>
     * 2 = metre<br>
     * 
     * @param intUnitSizeSymbol the intUnitSizeSymbol to set
     */
    public void setIntUnitSizeSymbol(int intUnitSizeSymbol)
    {
        // Expected codes are 0 pixel, 1 centimetre and 2 metre. Other values are stored without a
        // check.
        this.intUnitSizeSymbol = intUnitSizeSymbol;
        fireModelChanged("intUnitSizeSymbol", intUnitSizeSymbol);
    }

    /**
     * Get the unit of size <i>with</i> unit arguments.
     * <br>
     * 0 = Pixel<br>
     * 1 = centimetre<br>
     * 2 = metre<br>
     * 
     * @return the intUnitSize
     */
    public int getIntUnitSize()
    {
        return this.intUnitSize;
    }

    /**
     * Set the unit of size <i>with</i> unit arguments.
     * <br>
     * 0 = Pixel<br>
     * 1 = centimetre<br>
     * 2 = metre<br>
     * 
     * @param intUnitSize the intUnitSize to set
     */
    public void setIntUnitSize(int intUnitSize)
    {
        // Uses the same 0/1/2 codes as intUnitSizeSymbol. This one applies to sizes that carry
        // their own unit values.
        this.intUnitSize = intUnitSize;
        fireModelChanged("intUnitSize", intUnitSize);
    }

    /**
     * Get the unit of angle arguments.
     * <br>
     * 0 = Pixel<br>
     * 1 = centimetre<br>
     * 2 = metre<br>
     * 
     * @return the intUnitAngle
     */
    public int getIntUnitAngle()
    {
        return this.intUnitAngle;
    }

    /**
     * Set the unit of angle arguments.
     * <br>
     * 0 = Pixel<br>
     * 1 = centimetre<br>
     * 2 = metre<br>
     * 
     * @param intUnitAngle the intUnitAngle to set
     */
    public void setIntUnitAngle(int intUnitAngle)
    {
        // Angle settings are documented with the same 0/1/2 codes as sizes. Any int is accepted.
        this.intUnitAngle = intUnitAngle;
        fireModelChanged("intUnitAngle", intUnitAngle);
    }

    /**
     * Shows, if the point of line and area shall rendered.
     * 
     * @return Show the points of line and area?
     */
    public boolean isBolRenderLineAreaPoints()
    {
        return this.bolRenderLineAreaPoints;
    }

    /**
     * Set, if the points of line and area shall rendered.
     * 
     * @param bolRenderLineAreaPoints Show the points of line and area?
     */
    public void setBolRenderLineAreaPoints(boolean bolRenderLineAreaPoints)
    {
        // Only stores the flag; the vertices are drawn by whoever reads it.
        this.bolRenderLineAreaPoints = bolRenderLineAreaPoints;
        fireModelChanged("bolRenderLineAreaPoints", bolRenderLineAreaPoints);
    }

    /**
     * Get the name of the point symbol.
     * 
     * @return Name of the point symbol
     */
    public String getStrPtSymbol()
    {
        return this.strPtSymbol;
    }

    /**
     * Set the name of the point symbol.
     * 
     * @param strPtSymbol Name of the point symbol
     */
    public void setStrPtSymbol(String strPtSymbol)
    {
        // An empty or null name makes getShowPtSymbol return false.
        this.strPtSymbol=strPtSymbol;
        fireModelChanged("strPtSymbol", strPtSymbol);
    }
    
    /**
     * Point symbol has ratio width and height?
     * 
     * If <code>true</code> the width and height of the point symbol are in ratio.
     * (So only width or height are needed, the other is a ratio).
     * 
     * @return Has the point symbol a width / height ration?
     */
    public boolean isBolPtRatio()
    {
        return this.bolPtRatio;
    }
    
    /**
     * Set the point symbol has ratio width and height?
     * 
     * If <code>true</code> the width and height of the point symbol will be in ratio.
     * (So only width or height are needed, the other is a ratio).
     * 
     * @param bolPtRatio Has the point symbol a ratio?
     */
    public void setBolPtRatio(boolean bolPtRatio)
    {
        // When true, only one of width or height is needed and the other follows from the symbol's
        // ratio.
        this.bolPtRatio=bolPtRatio;
        fireModelChanged("bolPtRatio", bolPtRatio);
    }

    /**
     * Get the point symbol's width.
     * 
     * @return Symbol's width
     */
    public String getStrPtWidth()
    {
        return this.strPtWidth;
    }

    /**
     * Set the point symbol's width.
     * 
     * @param strPtWidth Symbol's width
     */
    public void setStrPtWidth(String strPtWidth)
    {
        // Kept as text and not parsed here, so invalid numbers are stored as given.
        this.strPtWidth=strPtWidth;
        fireModelChanged("strPtWidth", strPtWidth);
    }

    /**
     * Get the point symbol's height.
     * 
     * @return Symbol's hight
     */
    public String getStrPtHeight()
    {
        return this.strPtHeight;
    }

    /**
     * Set the point symbol's height.
     * 
     * @param strPtHeight Symbol's hight
     */
    public void setStrPtHeight(String strPtHeight)
    {
        // When bolPtRatio is true, this value may be left empty.
        this.strPtHeight=strPtHeight;
        fireModelChanged("strPtHeight", strPtHeight);
    }

    /**
     * Get the point symbol's orientation.
     * 
     * @return Orientation
     */
    public String getStrPtOri()
    {
        return this.strPtOri;
    }

    /**
     * Set the point symbol's orientation.
     * 
     * @param strPtOri Orientation
     */
    public void setStrPtOri(String strPtOri)
    {
        // Kept as text; its unit is set by intUnitAngle.
        this.strPtOri=strPtOri;
        fireModelChanged("strPtOri", strPtOri);

    }
    
    /**
     * Get the point symbol's shift to left.
     * 
     * @return shift to left
     */
    public String getStrPtShiftLeft()
    {
        return this.strPtShiftLeft;
    }
    
    /**
     * Set the point symbol's shift to left.
     * 
     * @param strPtShiftLeft shift to left
     */
    public void setStrPtShiftLeft(String strPtShiftLeft)
    {
        // Kept as text. Whether it follows the symbol's orientation depends on bolPtShiftInOri.
        this.strPtShiftLeft = strPtShiftLeft;
        fireModelChanged("strPtShiftLeft", strPtShiftLeft);
    }

    /**
     * Get the point symbol's shift to top.
     * 
     * @return shift to top
     */
    public String getStrPtShiftTop()
    {
        return this.strPtShiftTop;
    }
    
    /**
     * Set the point symbol's shift to top.
     * 
     * @param strPtShiftTop shift to top
     */
    public void setStrPtShiftTop(String strPtShiftTop)
    {
        this.strPtShiftTop = strPtShiftTop;
        fireModelChanged("strPtShiftTop", strPtShiftTop);
    }

    /**
     * Shows, if the point symbol's shift shall in the orientation of the point symbol.
     * 
     * @return shift in orientation of the point symbol?
     */
    public boolean isBolPtShiftInOri()
    {
        return this.bolPtShiftInOri;
    }

    /**
     * Set, if the point symbol's shift shall in the orientation of the point symbol.
     * 
     * @param bolPtShiftInOri shift in orientation of the point symbol?
     */
    public void setBolPtShiftInOri(boolean bolPtShiftInOri)
    {
        // When true, the point shift is turned with the symbol's orientation rather than applied
        // along the axes.
        this.bolPtShiftInOri = bolPtShiftInOri;
        fireModelChanged("bolPtShiftInOri", bolPtShiftInOri);
    }
    
    
// ### Start linien ### //

    /**
     * Get the name of the start symbol.
     * 
     * @return Name of the start symbol
     */
    public String getStrStartSymbol()
    {
        return this.strStartSymbol;
    }

    /**
     * Set the name of the start symbol.
     * 
     * @param strStartSymbol Name of the start symbol
     */
    public void setStrStartSymbol(String strStartSymbol)
    {
        // An empty or null name makes getShowStartSymbol return false.
        this.strStartSymbol=strStartSymbol;
        fireModelChanged("strStartSymbol", strStartSymbol);

    }
    
    /**
     * Start symbol has ratio width and height?
     * 
     * If <code>true</code> the width and height of the start symbol are in ratio.
     * (So only width or height are needed, the other is a ratio).
     * 
     * @return Has the start symbol a width / height ration?
     */
    public boolean isBolStartRatio()
    {
        return this.bolStartRatio;
    }
    
    /**
     * Set the start symbol has ratio width and height?
     * 
     * If <code>true</code> the width and height of the start symbol will be in ratio.
     * (So only width or height are needed, the other is a ratio).
     * 
     * @param bolStartRatio Has the start symbol a ratio?
     */
    public void setBolStartRatio(boolean bolStartRatio)
    {
        // Same ratio rule as the point symbol, applied to the start symbol.
        this.bolStartRatio=bolStartRatio;
        fireModelChanged("bolStartRatio", bolStartRatio);
    }

    /**
     * Get the start symbol's width.
     * 
     * @return Symbol's width
     */
    public String getStrStartWidth()
    {
        return this.strStartWidth;
    }

    /**
     * Set the start symbol's width.
     * 
     * @param strStartWidth Symbol's width
     */
    public void setStrStartWidth(String strStartWidth)
    {
        this.strStartWidth=strStartWidth;
        fireModelChanged("strStartWidth", strStartWidth);
    }

    /**
     * Get the start symbol's height.
     * 
     * @return Symbol's hight
     */
    public String getStrStartHeight()
    {
        return this.strStartHeight;
    }

    /**
     * Set the start symbol's height.
     * 
     * @param strStartHeight Symbol's hight
     */
    public void setStrStartHeight(String strStartHeight)
    {
        this.strStartHeight=strStartHeight;
        fireModelChanged("strStartHeight", strStartHeight);
    }

    /**
     * Get the start symbol's orientation.
     * 
     * @return Orientation
     */
    public String getStrStartOri()
    {
        return this.strStartOri;
    }

    /**
     * Set the start symbol's orientation.
     * 
     * @param strStartOri Orientation
     */
    public void setStrStartOri(String strStartOri)
    {
        // Kept as text; its unit is set by intUnitAngle.
        this.strStartOri=strStartOri;
        fireModelChanged("strStartOri", strStartOri);
    }
// ### Ende Linien ### //



// ### Start Linien ### //

    /**
     * Get the name of the end symbol.
     * 
     * @return Name of the end symbol
     */
    public String getStrEndSymbol()
    {
        return this.strEndSymbol;
    }

    /**
     * Set the name of the end symbol.
     * 
     * @param strEndSymbol Name of the end symbol
     */
    public void setStrEndSymbol(String strEndSymbol)
    {
        // An empty or null name makes getShowEndSymbol return false.
        this.strEndSymbol=strEndSymbol;
        fireModelChanged("strEndSymbol", strEndSymbol);
    }

    /**
     * End symbol has ratio width and height?
     * 
     * If <code>true</code> the width and height of the end symbol are in ratio.
     * (So only width or height are needed, the other is a ratio).
     * 
     * @return Has the end symbol a width / height ration?
     */
    public boolean isBolEndRatio()
    {
        return this.bolEndRatio;
    }
    
    /**
     * Set the end symbol has ratio width and height?
     * 
     * If <code>true</code> the width and height of the end symbol will be in ratio.
     * (So only width or height are needed, the other is a ratio).
     * 
     * @param bolEndRatio Has the end symbol a ratio?
     */
    public void setBolEndRatio(boolean bolEndRatio)
    {
        // Same ratio rule as the point symbol, applied to the end symbol.
        this.bolEndRatio=bolEndRatio;
        fireModelChanged("bolEndRatio", bolEndRatio);
    }

    /**
     * Get the end symbol's width.
     * 
     * @return Symbol's width
     */
    public String getStrEndWidth()
    {
        return this.strEndWidth;
    }

    /**
     * Set the end symbol's width.
     * 
     * @param strEndWidth Symbol's width
     */
    public void setStrEndWidth(String strEndWidth)
    {
        this.strEndWidth=strEndWidth;
        fireModelChanged("strEndWidth", strEndWidth);
    }

    /**
     * Get the end symbol's height.
     * 
     * @return Symbol's hight
     */
    public String getStrEndHeight()
    {
        return this.strEndHeight;
    }

    /**
     * Set the end symbol's height.
     * 
     * @param strEndHeight Symbol's hight
     */
    public void setStrEndHeight(String strEndHeight)
    {
        this.strEndHeight=strEndHeight;
        fireModelChanged("strEndHeight", strEndHeight);
    }

    /**
     * Get the end symbol's orientation.
     * 
     * @return Orientation
     */
    public String getStrEndOri()
    {
        return this.strEndOri;
    }

    /**
     * Set the end symbol's orientation.
     * 
     * @param strEndOri Orientation
     */
    public void setStrEndOri(String strEndOri)
    {
        // Kept as text; its unit is set by intUnitAngle.
        this.strEndOri=strEndOri;
        fireModelChanged("strEndOri", strEndOri);
    }
// ### Ende Linien ### //



// ### Start Linien ### //

    /**
     * Get the name of the line symbol.
     * 
     * @return Name of the line symbol
     */
    public String getStrLineSymbol()
    {
        return this.strLineSymbol;
    }

    /**
     * Set the name of the line symbol.
     * 
     * @param strLineSymbol Name of the line symbol
     */
    public void setStrLineSymbol(String strLineSymbol)
    {
        // An empty or null name makes getShowLineSymbol return false.
        this.strLineSymbol=strLineSymbol;
        fireModelChanged("strLineSymbol", strLineSymbol);
    }

    /**
     * Line symbol has ratio width and height?
     * 
     * If <code>true</code> the width and height of the line symbol are in ratio.
     * (So only width or height are needed, the other is a ratio).
     * 
     * @return Has the line symbol a width / height ration?
     */
    public boolean isBolLineRatio()
    {
        return this.bolLineRatio;
    }
    
    /**
     * Set the line symbol has ratio width and height?
     * 
     * If <code>true</code> the width and height of the line symbol will be in ratio.
     * (So only width or height are needed, the other is a ratio).
     * 
     * @param bolLineRatio Has the line symbol a ratio?
     */
    public void setBolLineRatio(boolean bolLineRatio)
    {
        // Same ratio rule as the point symbol, applied to the line symbol.
        this.bolLineRatio=bolLineRatio;
        fireModelChanged("bolLineRatio", bolLineRatio);
    }

    /**
     * Get the line symbol's width.
     * 
     * @return Symbol's width
     */
    public String getStrLineWidth()
    {
        return this.strLineWidth;
    }

    /**
     * Set the line symbol's width.
     * 
     * @param strLineWidth Symbol's width
     */
    public void setStrLineWidth(String strLineWidth)
    {
        this.strLineWidth=strLineWidth;
        fireModelChanged("strLineWidth", strLineWidth);
    }

    /**
     * Get the line symbol's height.
     * 
     * @return Symbol's hight
     */
    public String getStrLineHeight()
    {
        return this.strLineHeight;
    }

    /**
     * Set the line symbol's height.
     * 
     * @param strLineHeight Symbol's hight
     */
    public void setStrLineHeight(String strLineHeight)
    {
        this.strLineHeight=strLineHeight;
        fireModelChanged("strLineHeight", strLineHeight);
    }
   
    /**
     * Get the distance between the line symbols.
     * 
     * @return distance
     */
    public String getStrLineDist()
    {
        return this.strLineDist;
    }

    /**
     * Set the distance between the line symbols.
     * 
     * @param distance distance
     */
    public void setStrLineDist(String distance)
    {
        // Spacing between repeated symbols along the line, kept as text. The line symbol has no
        // orientation field.
        this.strLineDist = distance;
        fireModelChanged("strLineDist", distance);
    }

    /**
     * Get the shift between the line symbols and the line points.
     * 
     * @return shift
     */
    public String getStrLineShift()
    {
        return this.strLineShift;
    }

    /**
     * Set the shift between the line symbols and the line points.
     * 
     * @param shift shift
     */
    public void setStrLineShift(String shift)
    {
        // Offset of the symbols from the line, kept as text and not parsed here.
        this.strLineShift = shift;
        fireModelChanged("strLineShift", shift);
    }
// ### Ende Linien ### //



// ### Start Flächen ### //

    /**
     * Get the name of the area symbol.
     * 
     * @return Name of the area symbol
     */
    public String getStrAreaSymbol()
    {
        return this.strAreaSymbol;
    }

    /**
     * Set the name of the area symbol.
     * 
     * @param strAreaSymbol Name of the area symbol
     */
    public void setStrAreaSymbol(String strAreaSymbol)
    {
        // An empty or null name makes getShowAreaSymbol return false.
        this.strAreaSymbol=strAreaSymbol;
        fireModelChanged("strAreaSymbol", strAreaSymbol);
    }

    /**
     * Area symbol has ratio width and height?
     * 
     * If <code>true</code> the width and height of the area symbol are in ratio.
     * (So only width or height are needed, the other is a ratio).
     * 
     * @return Has the area symbol a width / height ration?
     */
    public boolean isBolAreaRatio()
    {
        return this.bolAreaRatio;
    }
    
    /**
     * Set the area symbol has ratio width and height?
     * 
     * If <code>true</code> the width and height of the area symbol will be in ratio.
     * (So only width or height are needed, the other is a ratio).
     * 
     * @param bolAreaRatio Has the area symbol a ratio?
     */
    public void setBolAreaRatio(boolean bolAreaRatio)
    {
        // Same ratio rule as the point symbol, applied to the area symbol.
        this.bolAreaRatio=bolAreaRatio;
        fireModelChanged("bolAreaRatio", bolAreaRatio);
    }

    /**
     * Get the area symbol's width.
     * 
     * @return Symbol's width
     */
    public String getStrAreaWidth()
    {
        return this.strAreaWidth;
    }

    /**
     * Set the area symbol's width.
     * 
     * @param strAreaWidth Symbol's width
     */
    public void setStrAreaWidth(String strAreaWidth)
    {
        this.strAreaWidth=strAreaWidth;
        fireModelChanged("strAreaWidth", strAreaWidth);
    }

    /**
     * Get the area symbol's height.
     * 
     * @return Symbol's hight
     */
    public String getStrAreaHeight()
    {
        return this.strAreaHeight;
    }

    /**
     * Set the area symbol's height.
     * 
     * @param strAreaHeight Symbol's hight
     */
    public void setStrAreaHeight(String strAreaHeight)
    {
        this.strAreaHeight=strAreaHeight;
        fireModelChanged("strAreaHeight", strAreaHeight);
    }

    /**
     * Get the area symbol's orientation.
     * 
     * @return Orientation
     */
    public String getStrAreaOri()
    {
        return this.strAreaOri;
    }

    /**
     * Set the area symbol's orientation.
     * 
     * @param strAreaOri Orientation
     */
    public void setStrAreaOri(String strAreaOri)
    {
        this.strAreaOri=strAreaOri;
        fireModelChanged("strAreaOri", strAreaOri);
    }
    
    /**
     * Get the area symbol's shift to left.
     * 
     * @return shift to left
     */
    public String getStrAreaShiftLeft()
    {
        return this.strAreaShiftLeft;
    }
    
    /**
     * Set the area symbol's shift to left.
     * 
     * @param strAreaShiftLeft shift to left
     */
    public void setStrAreaShiftLeft(String strAreaShiftLeft)
    {
        // Kept as text. Whether it follows the area symbol's orientation depends on
        // bolAreaShiftInOri.
        this.strAreaShiftLeft = strAreaShiftLeft;
        fireModelChanged("strAreaShiftLeft", strAreaShiftLeft);
    }
    
    /**
     * Get the area symbol's shift to top.
     * 
     * @return shift to top
     */
    public String getStrAreaShiftTop()
    {
        return this.strAreaShiftTop;
    }
    
    /**
     * Set the area symbol's shift to top.
     * 
     * @param strAreaShiftTop shift to top
     */
    public void setStrAreaShiftTop(String strAreaShiftTop)
    {
        this.strAreaShiftTop = strAreaShiftTop;
        fireModelChanged("strAreaShiftTop", strAreaShiftTop);
    }
    
    /**
     * Should the area symbol's shift in orientation of the area symbol?
     * 
     * @return shift in orientation of the area symbol?
     */
    public boolean isBolAreaShiftInOri()
    {
        return this.bolAreaShiftInOri;
    }
    
    /**
     * Set, if the area symbol's shift shall in orientation of the area symbol?
     * 
     * @param bolAreaShiftInOri shift in orientation of the area symbol?
     */
    public void setBolAreaShiftInOri(boolean bolAreaShiftInOri)
    {
        // When true, the area shift is turned with the area symbol's orientation.
        this.bolAreaShiftInOri = bolAreaShiftInOri;
        fireModelChanged("bolAreaShiftInOri", bolAreaShiftInOri);
    }
    
    /**
     * Get the position setting of the area symbol
     * 
     * @return the areaPos
     */
    public int getIntAreaPos()
    {
        return this.intAreaPos;
    }

    /**
     * Set the position setting of the area symbol
     * 
     * @param intAreaPos the areaPos to set
     */
    public void setIntAreaPos(int intAreaPos)
    {
        // Expected codes are 0 to 3 as listed at the field. Other values are stored without a
        // check.
        this.intAreaPos = intAreaPos;
        fireModelChanged("intAreaPos", intAreaPos);
    }


    /**
     * The line symbol will filled with the line color, if true
     * 
     * @return bolOverwriteLineColor
     */
    public boolean isBolOverwriteLineColor()
    {
        return this.bolOverwriteLineColor;
    }
    
    /**
     * Set the line symbol's color overwrites.
     * 
     * @param bolOverwriteLineColor bolOverwriteLineColor to set
     */
    public void setBolOverwriteLineColor(boolean bolOverwriteLineColor)
    {
        // When true, the line symbol is drawn in lineColor instead of its own colors.
        this.bolOverwriteLineColor = bolOverwriteLineColor;
        fireModelChanged("bolOverwriteLineColor", bolOverwriteLineColor);
    }
    
    /**
     * The line symbol will filled with this color,
     * if bolOverwriteLineColor is true
     * 
     * @return the line color
     */
    public ColorModel getLineColor()
    {
        return this.lineColor;
    }
    
    /**
     * Set the line symbol's color overwrite.
     * 
     * @param lineColor the line color to set
     */
    public void setLineColor(ColorModel lineColor)
    {
        // Stored as given, with no null fallback and no alpha adjustment, unlike LineStyleModel.
        this.lineColor = lineColor;
        fireModelChanged("lineColor", lineColor);
    }

    /**
     * The area symbol will filled with the fill color, if true
     * 
     * @return bolOverwriteAreaColor
     */
    public boolean isBolOverwriteAreaColor()
    {
        return this.bolOverwriteAreaColor;
    }
    
    /**
     * Set the area symbol's color overwrites.
     * 
     * @param bolOverwriteAreaColor bolOverwriteAreaColor to set
     */
    public void setBolOverwriteAreaColor(boolean bolOverwriteAreaColor)
    {
        // When true, the area symbol is drawn in fillColor instead of its own colors.
        this.bolOverwriteAreaColor = bolOverwriteAreaColor;
        fireModelChanged("bolOverwriteAreaColor", bolOverwriteAreaColor);
    }
    
    /**
     * The area symbol will filled with this color,
     * if bolOverwriteAreaColor is true
     * 
     * @return the fill color
     */
    public ColorModel getFillColor()
    {
        return this.fillColor;
    }
    
    /**
     * Set the area symbol's color overwrite.
     * 
     * @param fillColor the fill color to set
     */
    public void setFillColor(ColorModel fillColor)
    {
        // Stored as given; null is not replaced.
        this.fillColor = fillColor;
        fireModelChanged("fillColor", fillColor);
    }

    /**
     * Soll das Symbol geladen werden?
     * 
     * (Wird anhand des Symbolnamens ermittelt 
     * und nicht direkt gesetzt.)
     * 
     * @return ob ein Symbolname gesetzt ist
     */
    public boolean getShowPtSymbol()
    {
        // Derived from the name and never stored. Null or "" gives false, while a single space " "
        // gives true.
        return(getStrPtSymbol() != null && getStrPtSymbol().length() > 0);
    }
    
    /**
     * Soll das Symbol geladen werden?
     * 
     * (Wird anhand des Symbolnamens ermittelt 
     * und nicht direkt gesetzt.)
     * 
     * @return ob ein Symbolname gesetzt ist
     */
    public boolean getShowStartSymbol()
    {
        // Same rule as getShowPtSymbol, applied to the start symbol name.
        return(getStrStartSymbol() != null && getStrStartSymbol().length() > 0);
    }

    /**
     * Soll das Symbol geladen werden?
     * 
     * (Wird anhand des Symbolnamens ermittelt 
     * und nicht direkt gesetzt.)
     * 
     * @return ob ein Symbolname gesetzt ist
     */
    public boolean getShowEndSymbol()
    {
        // Same rule as getShowPtSymbol, applied to the end symbol name.
        return(getStrEndSymbol() != null && getStrEndSymbol().length() > 0);
    }
    
    /**
     * Soll das Symbol geladen werden?
     * 
     * (Wird anhand des Symbolnamens ermittelt 
     * und nicht direkt gesetzt.)
     * 
     * @return ob ein Symbolname gesetzt ist
     */
    public boolean getShowLineSymbol()
    {
        // Same rule as getShowPtSymbol, applied to the line symbol name.
        return(getStrLineSymbol() != null && getStrLineSymbol().length() > 0);
    }
    
    /**
     * Soll das Symbol geladen werden?
     * 
     * (Wird anhand des Symbolnamens ermittelt 
     * und nicht direkt gesetzt.)
     * 
     * @return ob ein Symbolname gesetzt ist
     */
    public boolean getShowAreaSymbol()
    {
        // Same rule as getShowPtSymbol, applied to the area symbol name.
        return(getStrAreaSymbol() != null && getStrAreaSymbol().length() > 0);
    }


    /**
     * No field here depends on another flag, so nothing is reset.
     */
    @Override
    public void cleanUp()
    {
        // nothing to clean up
    }
}
