// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): scale bar plugin of a map view.
package com.mapbox.maps.plugin.scalebar;

public interface ScaleBarPlugin {
	void setTextColor(int textColor);

	void setTextSize(float textSize);

	void setMetricUnits(boolean metricUnits);

	void setTextBarMargin(float textBarMargin);
}
