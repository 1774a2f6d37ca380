/*
 * Holds the display settings for dimension annotations: unit choices, reference line, dimension
 * line, dimension text, tooltip and end symbol. Each setter stores its value and reports it
 * through fireModelChanged. The two line widths report only when the value actually differs.
 * Colours are stored after ColorHelper.getAlphaColorModel applies the current intAlpha, while
 * getters pass the stored colour through the same helper with ALPHA_MAX. The tooltip style can be
 * dropped by cleanUp and is re-created by readResolve or by turning tooltips on.
 */
package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.util.ColorHelper;

import java.io.Serializable;

@XStreamAlias("dimStyle")
public class DimStyleModel extends StyleModel implements Serializable {

	private static final long serialVersionUID = 1L;

   /**
    * Plain int codes; no setter here checks values against these ranges.
    */
   public static final int DIM_RANGE = 0;
   public static final int DIM_ORDINATE = 1;
   public static final int DIM_ABSCISSA = 2;
   public static final int DIM_CHAINAGE = 3;

   /**
    * Values for lengthUnit.
    */
   public static final int UNIT_PIXEL = 0;
   public static final int UNIT_DRAWING_UNITS = 1;

   /**
    * Values for oriUnit. These codes reuse 0 and 1, so only the field they sit in tells them apart
    * from the length codes.
    */
   public static final int UNIT_DEGREE = 0;
   public static final int UNIT_GON = 1;

   /**
    * Values for intSymbolType.
    */
   public static final int SYMBOL_ARROW = 0;
   public static final int SYMBOL_LINE = 1;
   public static final int SYMBOL_NONE = 2;

   private boolean enabled = true;

   private int lengthUnit = UNIT_DRAWING_UNITS;
   private int oriUnit = UNIT_DEGREE;

   /**
    * Alpha applied to colours as they are stored, starting at ALPHA_MAX.
    */
   private int intAlpha = ColorModel.ALPHA_MAX;

   private boolean bolRefLine = true;

   private boolean bolRefLinePattern = false;
   /**
    * Pattern text used with bolRefLinePattern. It starts as null, and this class never parses it.
    */
   private String strRefLinePattern = null;

   private float fltRefLineWidth = 1f;
   /**
    * Starts at 0.
    */
   private float fltRefLineOverDim = 0f;

   /**
    * Starts black with ALPHA_MAX.
    */
   private ColorModel colorRefLine = new ColorModel(0, 0, 0, ColorModel.ALPHA_MAX);

   private boolean bolDimLine = true;

   private boolean bolDimLinePattern = false;
   private String strDimLinePattern = null;

   private float fltDimLineWidth = 1;
   private ColorModel colorDimLine = new ColorModel(0, 0, 0, ColorModel.ALPHA_MAX);

   // DIMENSION TEXT
   private boolean bolDimText = true;

   private float fltDimTextHeight = 10.0f;

   // TEXT TEXTHINTERGRUND
   private boolean bolDimTextOpaque = false;

   /**
    * Starts at 2.
    */
   private int intDimTextDecPlaces = 2;

   private FontModel fontDimText = new FontModel("Tahoma", FontModel.PLAIN, 12);

   private ColorModel colorDimText = new ColorModel(0, 0, 0, ColorModel.ALPHA_MAX);
   private ColorModel colorDimTextOpaque = new ColorModel( 0, 0, 0, ColorModel.ALPHA_MAX);

   // TOOLTIP
   private boolean showTooltips = false;
   /**
    * May become null after cleanUp while tooltips are off.
    */
   private TextStyleModel tooltipStyle = new TextStyleModel();

   private boolean bolShowSymbol = true;

   /**
    * One of the SYMBOL_ codes, starting at SYMBOL_ARROW.
    */
   private int intSymbolType = SYMBOL_ARROW;
   private float fltSymbolSize = 10.0f;
   
   /**
    * Deserialization hook, used by both Java serialization and XStream. It restores a tooltip
    * style when the stored data had none, such as after cleanUp with tooltips off.
    */
   private Object readResolve() {
      if(this.tooltipStyle == null) {
          this.tooltipStyle = new TextStyleModel();
      }
      return this;
   }

   @Override
   public DimStyleModel clone() throws CloneNotSupportedException {
       // The font and tooltip style are replaced with new objects after the superclass copy, so
       // the clone does not hold the same instances as the original.
       DimStyleModel clonedModel = (DimStyleModel) super.clone();
       
       if (this.fontDimText != null) {
           // The font copy is rebuilt from its name, style and size rather than through
           // FontModel.clone.
           FontModel clonedFont = new FontModel(this.fontDimText.getName(), this.fontDimText.getStyle(), this.fontDimText.getSize());
           clonedModel.setFontDimText(clonedFont);
       }
       
       if (this.tooltipStyle != null) {
          clonedModel.setTooltipStyle(this.tooltipStyle.clone());
       }
       
       return clonedModel;
   }

   @Override
   public boolean isEnabled() {
      return this.enabled;
   }

    public void setEnabled(boolean enabled) {
       this.enabled = enabled;
       this.fireModelChanged("enabled", enabled);
    }
    
    public int getLengthUnit() {
       return this.lengthUnit;
    }

    public void setLengthUnit(int lengthUnit) {
       this.lengthUnit = lengthUnit;
       this.fireModelChanged("lengthUnit", lengthUnit);
    }

    public int getOriUnit() {
       return this.oriUnit;
    }

    public void setOriUnit(int oriUnit) {
       this.oriUnit = oriUnit;
       this.fireModelChanged("oriUnit", oriUnit);
    }

    public int getIntAlpha() {
       return this.intAlpha;
    }

    /**
     * Re-applies the new alpha only to the dimension line and reference line colours. The text
     * colours keep the alpha they had when their setters last ran.
     */
    public void setIntAlpha(int intAlpha) {
       this.intAlpha = intAlpha;
       if (this.colorDimLine != null) {
           this.colorDimLine = ColorHelper.getAlphaColorModel(this.colorDimLine, intAlpha);
       }
       if (this.colorRefLine != null) {
           this.colorRefLine = ColorHelper.getAlphaColorModel(this.colorRefLine, intAlpha);
       }
       this.fireModelChanged("intAlpha", intAlpha);
    }
    
    public boolean isBolRefLine() {
       return this.bolRefLine;
    }

    public void setBolRefLine(boolean bolRefLine) {
       this.bolRefLine = bolRefLine;
       this.fireModelChanged("bolRefLine", bolRefLine);
    }

    public boolean isBolRefLinePattern() {
       return this.bolRefLinePattern;
    }

    public void setBolRefLinePattern(boolean bolRefLinePattern) {
       this.bolRefLinePattern = bolRefLinePattern;
       this.fireModelChanged("bolRefLinePattern", bolRefLinePattern);
    }

    public String getStrRefLinePattern() {
       return this.strRefLinePattern;
    }

    public void setStrRefLinePattern(String strRefLinePattern) {
       this.strRefLinePattern = strRefLinePattern;
       this.fireModelChanged("strRefLinePattern", strRefLinePattern);
    }

    public float getFltRefLineWidth() {
       return this.fltRefLineWidth;
    }

    public void setFltRefLineWidth(float fltRefLineWidth) {
       // Unlike most setters here, this one fires only on an actual change. Setting 1.0 twice
       // gives one event.
       if (this.fltRefLineWidth != fltRefLineWidth) {
           this.fltRefLineWidth = fltRefLineWidth;
           this.fireModelChanged("fltRefLineWidth", fltRefLineWidth);
       }
    }

    public float getFltRefLineOverDim() {
       return this.fltRefLineOverDim;
    }

    public void setFltRefLineOverDim(float fltRefLineOverDim) {
       this.fltRefLineOverDim = fltRefLineOverDim;
       this.fireModelChanged("fltRefLineOverDim", fltRefLineOverDim);
    }

    public ColorModel getColorRefLine() {
       // The stored colour carries intAlpha. The getter passes it through ColorHelper with
       // ALPHA_MAX instead.
       return ColorHelper.getAlphaColorModel(this.colorRefLine, ColorModel.ALPHA_MAX); 
    }

    public void setColorRefLine(ColorModel colorRefLine) {
       // The colour is stored with the current intAlpha, but the event carries the argument
       // exactly as passed in.
       this.colorRefLine = ColorHelper.getAlphaColorModel(colorRefLine, this.intAlpha); 
       this.fireModelChanged("colorRefLine", colorRefLine);
    }

    public boolean isBolDimLine() {
       return this.bolDimLine;
    }

    public void setBolDimLine(boolean bolDimLine) {
        this.bolDimLine = bolDimLine;
        this.fireModelChanged("bolDimLine", bolDimLine);
    }

    public boolean isBolDimLinePattern() {
       return this.bolDimLinePattern;
    }

    public void setBolDimLinePattern(boolean bolDimLinePattern) {
       this.bolDimLinePattern = bolDimLinePattern;
       this.fireModelChanged("bolDimLinePattern", bolDimLinePattern);
    }

    public String getStrDimLinePattern() {
       return this.strDimLinePattern;
    }

    public void setStrDimLinePattern(String strDimLinePattern) {
       this.strDimLinePattern = strDimLinePattern;
       this.fireModelChanged("strDimLinePattern", strDimLinePattern);
       
    }

    public float getFltDimLineWidth() {
       return this.fltDimLineWidth;
    }

    public void setFltDimLineWidth(float fltDimLineWidth) {
       // Fires only when the width differs from the current one.
       if (this.fltDimLineWidth != fltDimLineWidth) {
           this.fltDimLineWidth = fltDimLineWidth;
           this.fireModelChanged("fltDimLineWidth", fltDimLineWidth);
       }
    }

    public ColorModel getColorDimLine() {
       return ColorHelper.getAlphaColorModel(this.colorDimLine, ColorModel.ALPHA_MAX);
    }

    public void setColorDimLine(ColorModel colorDimLine) {
       // The stored colour gets intAlpha, and setIntAlpha later updates this field again.
       this.colorDimLine = ColorHelper.getAlphaColorModel(colorDimLine, this.intAlpha); 
       this.fireModelChanged("colorDimLine", colorDimLine);
    }

    public boolean isBolDimText() {
       return this.bolDimText;
    }

    public void setBolDimText(boolean bolDimText) {
       this.bolDimText = bolDimText;
       this.fireModelChanged("bolDimText", bolDimText);
    }

    public float getFltDimTextHeight() {
       return this.fltDimTextHeight;
    }

    public void setFltDimTextHeight(float fltDimTextHeight) {
       this.fltDimTextHeight = fltDimTextHeight;
       this.fireModelChanged("fltDimTextHeight", fltDimTextHeight);
    }

    public boolean isBolDimTextOpaque() {
       return this.bolDimTextOpaque;
    }

    public void setBolDimTextOpaque(boolean bolDimTextOpaque) {
       this.bolDimTextOpaque = bolDimTextOpaque;
       this.fireModelChanged("bolDimTextOpaque", bolDimTextOpaque);
    }

    public int getIntDimTextDecPlaces() {
       return this.intDimTextDecPlaces;
    }

    public void setIntDimTextDecPlaces(int intDimTextDecPlaces) {
       this.intDimTextDecPlaces = intDimTextDecPlaces;
       this.fireModelChanged("intDimTextDecPlaces", intDimTextDecPlaces);
    }

    public FontModel getFontDimText() {
       return this.fontDimText;
    }

    public void setFontDimText(FontModel fontDimText) {
       this.fontDimText = fontDimText;
       this.fireModelChanged("fontDimText", fontDimText);
    }

    public ColorModel getColorDimText() {
       return ColorHelper.getAlphaColorModel(this.colorDimText, ColorModel.ALPHA_MAX);
    }

    public void setColorDimText(ColorModel colorDimText) {
       // Stored with the current intAlpha, which setIntAlpha will not change afterwards.
       this.colorDimText = ColorHelper.getAlphaColorModel(colorDimText, this.intAlpha); 
       this.fireModelChanged("colorDimText", colorDimText);
    }

    public ColorModel getColorDimTextOpaque() {
       return ColorHelper.getAlphaColorModel(this.colorDimTextOpaque, ColorModel.ALPHA_MAX);
    }

    public void setColorDimTextOpaque(ColorModel colorDimTextOpaque) {
       // Stored with the current intAlpha. setIntAlpha does not revisit this field.
       this.colorDimTextOpaque = ColorHelper.getAlphaColorModel(colorDimTextOpaque, this.intAlpha);
       this.fireModelChanged("colorDimTextOpaque", colorDimTextOpaque);
    }

    public boolean isShowTooltips() {
       return this.showTooltips;
    }

    public void setShowTooltips(boolean showTooltips) {
       this.showTooltips = showTooltips;
       // Turning tooltips on re-creates a style that cleanUp may have discarded.
       if((this.tooltipStyle == null) && this.showTooltips) {
          this.tooltipStyle = new TextStyleModel();
       }
       this.fireModelChanged("showTooltips", showTooltips);
    }

    public TextStyleModel getTooltipStyle() {
       return this.tooltipStyle;
    }

    public void setTooltipStyle(TextStyleModel tooltipStyle) {
       this.tooltipStyle = tooltipStyle;
       this.fireModelChanged("tooltipStyle", tooltipStyle);
    }

    public boolean isBolShowSymbol() {
       return this.bolShowSymbol;
    }

    public void setBolShowSymbol(boolean bolShowSymbol) {
       this.bolShowSymbol = bolShowSymbol;
       this.fireModelChanged("bolShowSymbol", bolShowSymbol);
    }

    public int getIntSymbolType() {
       return this.intSymbolType;
    }

    public void setIntSymbolType(int intSymbolType) {
       this.intSymbolType = intSymbolType;
       this.fireModelChanged("intSymbolType", intSymbolType);
    }

    public float getFltSymbolSize() {
       return this.fltSymbolSize;
    }

    public void setFltSymbolSize(float fltSymbolSize) {
       this.fltSymbolSize = fltSymbolSize;
       this.fireModelChanged("fltSymbolSize", fltSymbolSize);
    }

   @Override
   public void cleanUp() {
       // With tooltips off, the tooltip style is discarded. Otherwise its own cleanUp runs.
       if (!this.showTooltips) {
           this.tooltipStyle = null;
       }
       if(this.tooltipStyle != null) {
           this.tooltipStyle.cleanUp();
       }
   }

}
