/*
 * Describes how a feature is drawn: an area fill with an optional fill symbol, up to three line
 * styles, optional text, tooltip and symbol styles, and options for a feature color and a URL. One
 * alpha value, intAlpha, is pushed into the fill color, the line styles, the text colors and the
 * symbol colors, each gated by its own bolUseAlpha flag. The setters for those flags, for the
 * alpha and for the nested styles re-apply the alpha so the parts stay consistent. Text and symbol
 * styles are created when their rendering flag is switched on, and cleanUp drops the ones whose
 * flag is off.
 */
package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.util.ColorHelper;

import java.io.Serializable;

@XStreamAlias("basicStyle")
public class BasicStyleModel extends StyleModel implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	//Fill-Style
	private boolean renderingFill = true;
	/**
	 * cleanUp keeps the fill-symbol names only while both this flag and renderingFill are true.
	 */
	private boolean renderingFillPattern = false;
	private boolean selectPolygonAsLine = false;
	private String  strFillSymStore = null;		//Symbol Store
	private String  strFillSymName  = null;		//Symbol Name
	/**
	 * The fill symbol width is kept as text and defaults to "10".
	 */
	private String  strFillSymWidth = "10";		//Symbol Width
	private boolean bolFillSymColorOverwrite = true;
	private boolean bolUseAlphaArea   = true;
	private boolean bolUseAlphaLine   = true;
	private boolean bolUseAlphaText   = false;
	private boolean bolUseAlphaSymbol = false;
	/**
	 * Alpha starts at ALPHA_MAX (255), so every part is opaque until setIntAlpha lowers it.
	 */
	private int     intAlpha          = ColorModel.ALPHA_MAX;
	/**
	 * Holds the color with the alpha rule already applied; see setFillColor and getFillColor.
	 */
	private ColorModel fillColor = new ColorModel(0, 0, 0, ColorModel.ALPHA_MAX);
	
	private boolean enabled = true;

	//Line-Style
	private LineStyleModel lineForeground = null;
	/**
	 * Only the base line style exists by default; foreground and background stay null until they
	 * are set.
	 */
	private LineStyleModel lineBase = new LineStyleModel();
	private LineStyleModel lineBackground = null;
	/**
	 * Copied into line styles by setLengthUnit and the line setters, and into new text and symbol
	 * styles when they are created.
	 */
	private int lengthUnit = 0;
	/**
	 * Read only when a text or symbol style is created; setOriUnit does not reach styles that
	 * already exist.
	 */
	private int oriUnit = 0;

	//Tooltip-Style
	private boolean showTooltips  = false;
	private TextStyleModel tooltipStyle = null;

	//Text-Style
	private boolean renderingText = false;
	private TextStyleModel textStyle = null;

	//Symbol-Style
	private boolean renderingSymbol = false;
	private SymbolStyleModel  symStyle = null;
	private boolean bolUseFeatColor	   = false;
	private String  strFeatColor	   = null;
	
	private boolean bolUseUrl = false;
	private String  strUrl = null;

	public BasicStyleModel() {
		super();
	}

	public BasicStyleModel(ColorModel fillColor) {
		super();
		// setFillColor is final, so this call from the constructor cannot reach a subclass
		// override; with the default intAlpha of 255 the fill stays opaque.
		setFillColor(fillColor);
		// lineBase already exists from its field initializer, so here it can take the same color
		// and a width of "1".
		lineBase.setLineColor(fillColor);
		lineBase.setLineWidth("1");
	}
	
	/**
	 * Seeds a new symbol style with the current lengthUnit for both size units and with oriUnit
	 * for angles; later unit changes are not copied into it.
	 */
	private SymbolStyleModel createSymStyle()
	{
		SymbolStyleModel sSty = new SymbolStyleModel();
		sSty.setIntUnitSize(lengthUnit);
		sSty.setIntUnitSizeSymbol(lengthUnit);
		sSty.setIntUnitAngle(oriUnit);
		return sSty;
	}
	
	/**
	 * Seeds a new text style with the current length and orientation units.
	 */
	private TextStyleModel createTextStyle()
	{
		TextStyleModel tSty = new TextStyleModel();
		tSty.setIntUnitLength(lengthUnit);
		tSty.setIntUnitOrient(oriUnit);
		return tSty;
	}
	
	//Fill-Style
	public boolean isRenderingFill() {
		return renderingFill;
	}	
	public void setRenderingFill(boolean renderingFill) {
		this.renderingFill = renderingFill;
		fireModelChanged("renderingFill", renderingFill);
	}
	public boolean isRenderingFillPattern() {
		return renderingFillPattern;
	}	
	/**
	 * Returns this so calls can be chained, unlike the other setters.
	 */
	public BasicStyleModel setRenderingFillPattern(boolean renderingFillPattern) {
		this.renderingFillPattern = renderingFillPattern;
		fireModelChanged("renderingFillPattern", renderingFillPattern);
		return this;
	}				
	public boolean isSelectPolygonAsLine() {
		return selectPolygonAsLine;
	}
	public void setSelectPolygonAsLine(boolean selectPolygonAsLine) {
		this.selectPolygonAsLine = selectPolygonAsLine;
		fireModelChanged("selectPolygonAsLine", selectPolygonAsLine);
	}
	public String getStrFillSymStore()
	{
		return strFillSymStore;
	}
	public void setStrFillSymStore(String strFillSymStore)
	{
		this.strFillSymStore = strFillSymStore;
		fireModelChanged("strFillSymStore", strFillSymStore);
	}
	public String getStrFillSymName() 
	{
		return strFillSymName;
	}
	public void setStrFillSymName(String strFillSymName) 
	{
		this.strFillSymName = strFillSymName;
		fireModelChanged("strFillSymName", strFillSymName);
	}
	public String getFillSymWidth() 
	{
		return strFillSymWidth;
	}
	public void setFillSymWidth(String strFillSymWidth) 
	{
		this.strFillSymWidth = strFillSymWidth;
		fireModelChanged("strFillSymWidth", strFillSymWidth);
	}
	public boolean isBolFillSymColorOverwrite()
	{
		return bolFillSymColorOverwrite;
	}
	public void setBolFillSymColorOverwrite(boolean bolFillSymColorOverwrite)
	{
		this.bolFillSymColorOverwrite = bolFillSymColorOverwrite;
		fireModelChanged("bolFillSymColorOverwrite", bolFillSymColorOverwrite);
	}	
	public boolean isBolUseAlphaArea() 
	{
		return bolUseAlphaArea;
	}
	public void setBolUseAlphaArea(boolean bolUseAlphaArea)
	{
		this.bolUseAlphaArea = bolUseAlphaArea;
		// Re-applies the current alpha so the fill color switches between intAlpha and 255 under
		// the new flag; this also fires an intAlpha event before the flag's own event.
		setIntAlpha(intAlpha);
		fireModelChanged("bolUseAlphaArea", bolUseAlphaArea);
	}		
	public boolean isBolUseAlphaLine() 
	{
		return bolUseAlphaLine;
	}
	public void setBolUseAlphaLine(boolean bolUseAlphaLine)
	{
		this.bolUseAlphaLine = bolUseAlphaLine;
		// Re-applies the current alpha so the line styles switch between intAlpha and 255 under
		// the new flag.
		setIntAlpha(intAlpha);
		fireModelChanged("bolUseAlphaLine", bolUseAlphaLine);
	}	
	public boolean isBolUseAlphaText() 
	{
		return bolUseAlphaText;
	}
	public void setBolUseAlphaText(boolean bolUseAlphaText)
	{
		this.bolUseAlphaText = bolUseAlphaText;
		// Only recolors text, and has no effect while textStyle is null or renderingText is false.
		setTextColor();
		fireModelChanged("bolUseAlphaText", bolUseAlphaText);
	}	
	public boolean isBolUseAlphaSymbol() 
	{
		return bolUseAlphaSymbol;
	}
	public void setBolUseAlphaSymbol(boolean bolUseAlphaSymbol)
	{
		this.bolUseAlphaSymbol = bolUseAlphaSymbol;
		// Only recolors the symbol, and has no effect while symStyle is null or renderingSymbol is
		// false.
		setSymbolColor();
		fireModelChanged("bolUseAlphaSymbol", bolUseAlphaSymbol);
	}	
	public int getIntAlpha()
	{
		return intAlpha;
	}
	/**
	 * Sets the alpha first and then each flag; every flag setter re-applies the alpha, so the
	 * final colors follow the new flags, and several change events fire in a row.
	 */
	public void setIntAlpha(int alpha, boolean bolArea, boolean bolLine, boolean bolText, boolean bolSymbol)
	{
		setIntAlpha(alpha);
		setBolUseAlphaArea(bolArea);
		setBolUseAlphaLine(bolLine);
		setBolUseAlphaText(bolText);
		setBolUseAlphaSymbol(bolSymbol);
	}
	public void setIntAlpha(int intAlpha)
	{
		// The next call recomputes the stored fill color from itself under the new alpha, or under
		// 255 if bolUseAlphaArea is false.
		this.intAlpha = intAlpha;
		//set AlphaColor
		setFillColor(fillColor);
		//Line alpha
		int intLineAlpha;
		// Example: with intAlpha 128 and bolUseAlphaLine false, the line styles get 255, while a
		// fill with bolUseAlphaArea true gets 128.
		if(isBolUseAlphaLine()) 	intLineAlpha = intAlpha;
		else						intLineAlpha = ColorModel.ALPHA_MAX;
		// Each of the three line styles is optional, so each one is checked for null.
		if(lineBackground != null)	lineBackground.setIntAlpha(intLineAlpha);
		if(lineBase != null) 		lineBase.setIntAlpha(intLineAlpha);
		if(lineForeground != null) 	lineForeground.setIntAlpha(intLineAlpha);
		setTextColor();
		setSymbolColor();
		fireModelChanged("intAlpha", intAlpha);
	}

	//Other
	@Override
	public boolean isEnabled()
	{
		return enabled;
	}
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		fireModelChanged("enabled", enabled);
	}

	public int getLengthUnit()
	{
		return lengthUnit;
	}
	public void setLengthUnit(int lengthUnit)
	{
		this.lengthUnit = lengthUnit;
		// Only the line styles receive the new unit; existing text and symbol styles keep the unit
		// they were created with.
		if(lineForeground != null) 	lineForeground.setLengthUnit(lengthUnit);
		if(lineBase != null) 		lineBase.setLengthUnit(lengthUnit);
		if(lineBackground != null) 	lineBackground.setLengthUnit(lengthUnit);
		fireModelChanged("lengthUnit", lengthUnit);
	}

	public int getOriUnit() 
	{
		return oriUnit;
	}
	public void setOriUnit(int oriUnit) 
	{
		this.oriUnit = oriUnit;
		fireModelChanged("oriUnit", oriUnit);
	}

	public boolean isShowTooltips()
	{
		return showTooltips;
	}
	public void setShowTooltips(boolean showTooltips) 
	{
		this.showTooltips = showTooltips;
		// Turning tooltips on creates a plain TextStyleModel through setTooltipStyle, which fires
		// its own tooltipStyle event; unlike text and symbol styles, it does not take the units.
		if(this.tooltipStyle == null && showTooltips)this.setTooltipStyle(new TextStyleModel());
		fireModelChanged("showTooltips", showTooltips);
	}	

	public boolean isRenderingText() 
	{
		return renderingText;
	}
	public void setRenderingText(boolean renderingText) 
	{
		this.renderingText = renderingText;
		// Created the first time text is switched on and kept when text is switched off;
		// setTextColor then applies the current alpha rule to it.
		if(this.textStyle == null && renderingText)this.textStyle = createTextStyle();
		setTextColor();
		fireModelChanged("renderingText", renderingText);
	}	

	public boolean isRenderingSymbol()
	{
		return renderingSymbol;
	}
	public void setRenderingSymbol(boolean renderingSymbol) 
	{
		this.renderingSymbol = renderingSymbol;
		// Created on first switch-on with the current units; setSymbolColor then applies the
		// current alpha rule to it.
		if(symStyle == null && renderingSymbol)this.symStyle = createSymStyle();
		setSymbolColor();
		fireModelChanged("renderingSymbol", renderingSymbol);
	}	

	public boolean isUseFeatColor()
	{
		return bolUseFeatColor;
	}
	public void setUseFeatColor(boolean bolUseFeatColor)
	{
		this.bolUseFeatColor = bolUseFeatColor;
		fireModelChanged("useFeatColor", bolUseFeatColor);
	}
	public String getFeatColor()
	{
		return strFeatColor;
	}
	public void setFeatColor(String strFeatColor)
	{
	  this.strFeatColor = strFeatColor;
	  fireModelChanged("featColor", strFeatColor);
	}
	
	public boolean isUseUrl()
	{
		return bolUseUrl;
	}
	public void setUseUrl(boolean bolUseUrl)
	{
		this.bolUseUrl = bolUseUrl;
		fireModelChanged("useUrl", bolUseUrl);
	}
	public String getUrl()
	{
		return strUrl;
	}
	public void setUrl(String strUrl)
	{
		this.strUrl = strUrl;
		fireModelChanged("url", strUrl);
	}
	
	
	//line-style
	public boolean doesRenderLine() 
	{
		// True when at least one of the three line layers is set; the settings inside those line
		// styles are not examined.
		return 
				this.lineBase != null || 
				this.lineBackground != null || 
				this.lineForeground != null;
	}
	
	/**
	 * Picks the base first, then the foreground, then the background; returns null when all three
	 * are null.
	 */
	public LineStyleModel retrieveLeadingLineStyle() 
	{
		if(this.lineBase != null){
			return this.lineBase;
		} else if(this.lineForeground != null){
			return this.lineForeground;
		}
		return this.lineBackground;
	}

	public LineStyleModel getLineForeground() 
	{
		return lineForeground;
	}
	public void setLineForeground(LineStyleModel _lineForeground) 
	{
		if(_lineForeground != null) {
			// Stores a copy made by cloneModel, so the caller's style is not changed when the unit
			// and alpha are applied below.
			this.lineForeground = (LineStyleModel) _lineForeground.cloneModel();
			this.lineForeground.setLengthUnit(lengthUnit);
			this.lineForeground.setIntAlpha(isBolUseAlphaLine() ? intAlpha : ColorModel.ALPHA_MAX);
		} else this.lineForeground = null;
		fireModelChanged("lineForeground", this.lineForeground);
	}

	public LineStyleModel getLineBase()
	{
		return lineBase;
	}
	public void setLineBase(LineStyleModel _lineBase) 
	{
		if(_lineBase != null) {
			this.lineBase = (LineStyleModel) _lineBase.cloneModel();
			this.lineBase.setLengthUnit(lengthUnit);
			this.lineBase.setIntAlpha(isBolUseAlphaLine() ? intAlpha : ColorModel.ALPHA_MAX);
		} else this.lineBase = null;
		fireModelChanged("lineBase", this.lineBase);
	}

	public LineStyleModel getLineBackground() 
	{
		return lineBackground;
	}
	public void setLineBackground(LineStyleModel _lineBackground) 
	{
		if(_lineBackground != null) {
			// Unlike the foreground and base setters, this keeps the passed object itself, so the
			// caller's style also has its length unit and alpha changed.
			this.lineBackground = _lineBackground;
			this.lineBackground.setLengthUnit(lengthUnit);
			this.lineBackground.setIntAlpha(isBolUseAlphaLine() ? intAlpha : ColorModel.ALPHA_MAX);
		} else this.lineBackground = null;
		fireModelChanged("lineBackground", this.lineBackground);
	}

	//fill-style
	public ColorModel getFillColor() 
	{
		// Returns the fill color with alpha forced to ALPHA_MAX; getFillColorWithAlpha returns the
		// stored color.
		return ColorHelper.getAlphaColorModel(fillColor, ColorModel.ALPHA_MAX);
	}
	public ColorModel getFillColorWithAlpha() 
	{
		return fillColor;
	}
	public final void setFillColor(ColorModel fillColor) 
	{
		// Example: with intAlpha 100 and bolUseAlphaArea true, a red input is stored with alpha
		// 100; with the flag false it is stored with 255.
		if(bolUseAlphaArea) this.fillColor = ColorHelper.getAlphaColorModel(fillColor, this.intAlpha);
		else				this.fillColor = ColorHelper.getAlphaColorModel(fillColor, ColorModel.ALPHA_MAX);
		// The event carries the argument as it was passed, not the alpha-adjusted color stored in
		// the field.
		fireModelChanged("fillColor", fillColor);
	}

	//text-style
	private void setTextColor() 
	{
		// Runs only when a text style exists and text rendering is on; the opaque color and the
		// text color both take intAlpha, or 255 when bolUseAlphaText is false.
		if((this.textStyle != null) && this.renderingText)
		{
			if(this.bolUseAlphaText)
			{
				this.textStyle.setColorOpaque(ColorHelper.getAlphaColorModel(textStyle.getColorOpaque(), this.intAlpha));
				this.textStyle.setColorText(ColorHelper.getAlphaColorModel(textStyle.getColorText(), this.intAlpha));
			} else {
				this.textStyle.setColorOpaque(ColorHelper.getAlphaColorModel(textStyle.getColorOpaque(), ColorModel.ALPHA_MAX));
				this.textStyle.setColorText(ColorHelper.getAlphaColorModel(textStyle.getColorText(), ColorModel.ALPHA_MAX));				
			}
		}
	}
	
	//symbol-style
	private void setSymbolColor() 
	{
		// Follows the same rule as setTextColor, applied to the symbol's fill and line colors.
		if((this.symStyle != null) && this.renderingSymbol)
		{
			if(this.bolUseAlphaSymbol)
			{
				this.symStyle.setFillColor(ColorHelper.getAlphaColorModel(symStyle.getFillColor(), this.intAlpha));
				this.symStyle.setLineColor(ColorHelper.getAlphaColorModel(symStyle.getLineColor(), this.intAlpha));				
			} else {
				this.symStyle.setFillColor(ColorHelper.getAlphaColorModel(symStyle.getFillColor(), ColorModel.ALPHA_MAX));
				this.symStyle.setLineColor(ColorHelper.getAlphaColorModel(symStyle.getLineColor(), ColorModel.ALPHA_MAX));				
			}
		}
	}

	//tooltip-style
	public TextStyleModel getTooltipStyle() 
	{
		return tooltipStyle;
	}
	public void setTooltipStyle(TextStyleModel tooltipStyle) 
	{
		// Stored as passed, with no alpha applied.
		this.tooltipStyle = tooltipStyle;
		fireModelChanged("tooltipStyle", this.tooltipStyle);
	}

	//text-style
	public TextStyleModel getTextStyle() 
	{
		return textStyle;
	}
	public void setTextStyle(TextStyleModel textStyle) 
	{
		// Stores the given object and recolors it in place, so the caller's style changes as well.
		this.textStyle = textStyle;
		setTextColor();
		fireModelChanged("textStyle", this.textStyle);
	}
	
	//symbol-style
	public SymbolStyleModel getSymStyle() 
	{
		return symStyle;
	}
	public void setSymStyle(SymbolStyleModel symStyle) 
	{
		this.symStyle = symStyle;
		setSymbolColor();
		fireModelChanged("symStyle", this.symStyle);
	}
	
	//other		
	@Override
	public BasicStyleModel clone() throws CloneNotSupportedException
	{
		// The nested styles are then replaced with clones through the setters, which re-apply this
		// model's alpha and units to them and fire change events on the clone.
		BasicStyleModel klon = (BasicStyleModel) super.clone();

		if(this.tooltipStyle != null)klon.setTooltipStyle(tooltipStyle.clone());
		if(this.textStyle != null)klon.setTextStyle(textStyle.clone());
		if(this.symStyle != null)klon.setSymStyle(symStyle.clone());

		// setLineForeground and setLineBase copy their argument again with cloneModel, while
		// setLineBackground keeps the clone it is given.
		if(this.lineForeground != null)klon.setLineForeground(lineForeground.clone());
		if(this.lineBase != null)klon.setLineBase(lineBase.clone());
		if(this.lineBackground != null)klon.setLineBackground(lineBackground.clone());

		return klon;
	}

	/**
	 * Drops each nested style and value whose switch is off, so switching text or symbols on again
	 * later creates a fresh style with the current units.
	 */
	@Override
	public void cleanUp() 
	{
		//clean-up Symbols
		if(!renderingSymbol)symStyle = null;
		//clean-up Texts
		if(!renderingText)textStyle = null;
		//clean-up Tooltips
		if(!showTooltips)tooltipStyle = null;
		//Clean-up Fill-Symbol
		if(!renderingFill || !renderingFillPattern)
		{
			// strFillSymWidth is left as it is.
			strFillSymName  = null;					
			strFillSymStore = null;					
		}
		//clean-up feat-color
		if(!bolUseFeatColor) strFeatColor = null;
	}

}
