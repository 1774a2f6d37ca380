package de.garverex.riwajump.model.util;

/**
 * All data layer types.
 */
public enum XmlLayerNames {
	/**
	 * Matching uses the XML tag string, not the constant name.
	 */
	VECOTR_LAYER("layer"),
	DIM_LAYER("DimLayer"),
	WMS_LAYER("wmsLayer"),
	WMTS_LAYER("wmtsLayer"),
	CAD_LAYER("CadLayer"),
	REDLINE_LAYER("redlineLayer"),
	RASTER_LAYER("rasterLayer"),
	LABEL_LAYER("labelLayer");

	private final String tagName;

	/**
	 * Default class constructor.
	 *
	 * @param tagName element tag name
	 */
	private XmlLayerNames(String tagName) {
		this.tagName = tagName;
	}

	/**
	 * This method check whether a given tag name equals the
	 * {@link #tagName of this layer name}. Comparison is case-sensitive.
	 *
	 * @param tagName
	 * @return {@code true} if the given <code>tagName</code> equals this one
	 */
	public boolean isEqualTo(String tagName) {
		// A null argument gives false. "Layer" does not match "layer".
		return this.tagName.equals(tagName);
	}

	/**
	 * Checks whether a given {@code tagName} matches a XML layer.
	 *
	 * @param tagName tag name to check
	 * @return {@code true} if the tag name is a layer, {@code false} otherwise
	 */
	public static boolean isXmlLayer(final String tagName) {

		// Linear scan over all constants. The first match returns true.
		for (XmlLayerNames ly : values()) {

			if (ly.isEqualTo(tagName)) {
				return true;
			}

		}

		return false;
	}
}
