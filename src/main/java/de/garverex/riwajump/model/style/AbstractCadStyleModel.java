/*
 * Holds the shared settings of a CAD style: an enabled flag, switches for tooltips and order-by, a
 * symbol-store name and two integer unit codes. Each setter first stores its value and then calls
 * fireModelChanged with the field's name and the new value. Because of that order, the field
 * already holds the new value when the change is reported. cleanUp does nothing here.
 */
package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

@XStreamAlias("AbstractCadStyle")
public class AbstractCadStyleModel extends StyleModel implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Starts true; isEnabled overrides the StyleModel method and reports this flag.
	 */
	protected boolean enabled = true;

	protected boolean showTooltips = true;
	protected boolean useOrderBy = false;

	/**
	 * Symbol store name used until setStrSymStore replaces it; a null passed to the setter is
	 * stored as is.
	 */
	protected String strSymStore = "_buildIn";

	/**
	 * Both unit codes start at 0; their setters accept any int without a range check.
	 */
	protected int intUnitLength = 0;
	protected int intUnitOri = 0;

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

	public boolean isShowTooltips()
	{
		return showTooltips;
	}
	public void setShowTooltips(boolean showTooltips) 
	{
		this.showTooltips = showTooltips;
		fireModelChanged("showTooltips", showTooltips);
	}

	public boolean isUseOrderBy()
	{
		return useOrderBy;
	}
	public void setUseOrderBy(boolean useOrderBy)
	{
		this.useOrderBy = useOrderBy;
		fireModelChanged("useOrderBy", useOrderBy);
	}

	public String getStrSymStore()
	{
		return strSymStore;
	}
	public void setStrSymStore(String strSymStore)
	{
		this.strSymStore = strSymStore;
		fireModelChanged("strSymStore", strSymStore);
	}

	public int getIntUnitLength()
	{
		return intUnitLength;
	}
	public void setIntUnitLength(int intUnitLength)
	{
		this.intUnitLength = intUnitLength;
		fireModelChanged("intUnitLength", intUnitLength);
	}

	public int getIntUnitOri()
	{
		return intUnitOri;
	}
	public void setIntUnitOri(int intUnitOri)
	{
		this.intUnitOri = intUnitOri;
		fireModelChanged("intUnitOri", intUnitOri);
	}

	@Override
	public void cleanUp() 
	{
	}

}
