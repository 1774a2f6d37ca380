package de.garverex.riwajump.model.layerable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Layer loaded from a WMTS server; its settings are held by a WMTSStyleModel.
 */
@XStreamAlias("wmtsLayer")
public class WMTSLayerModel extends AbstractLayerableModel {

	/**
	 * Explicit, so serialized layers survive a recompile of this class.
	 */
	private static final long serialVersionUID = 1L;

}
