// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): the source extension functions of the style.
package com.mapbox.maps.extension.style.sources;

import com.mapbox.maps.Style;

public class SourceUtils {
	public static void addSource(Style style, Source source) {
		style.addStyleSource(source);
	}
}
