package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * The alias "wmtsStyle" names the element in stored XStream data and must stay stable for existing
 * files.
 */
@XStreamAlias("wmtsStyle")
public class WMTSStyleModel extends StyleModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The default clear colour has alpha 0, meaning fully transparent; it matches the default in
	 * the WMS style.
	 */
	private static final ColorModel INITIAL_CLEAR_COLOR = new ColorModel(222, 22, 222, 0);

	/**
	 * Name of the server login for this layer.
	 */
	private String serverLoginName;

	/**
	 * Password of the server login for this layer.
	 */
	private String serverLoginPwd;

	/**
	 * Indicator whether this WMTS layer is enabled or not.
	 */
	private boolean enabled = true;

	/**
	 * The alpha setting of this layer which is used when rendering it in the map
	 * area.
	 */
	private int alpha = ColorModel.ALPHA_MAX;

	/**
	 * The URL of the server.
	 */
	private String serverURL = "";

	/**
	 * The version of the server from which the map should be loaded.
	 */
	private String version = "1.0.0";

	/**
	 * The output image type (in a MIME type format) - e.g. image/png
	 */
	private String format = "";

	/**
	 * The name of the layer to load.
	 */
	private String layerName = "";

	/**
	 * The tile matrix set used when loading tiles from the server.
	 */
	private String tileMatrixSet = "";

	/**
	 * Styling option for this WMTS server
	 */
	private String style = "";

	/**
	 * This is the color which is used as transparent color when other images get
	 * drawn over the generated map area image.
	 */
	private ColorModel clearColor = INITIAL_CLEAR_COLOR;

	/**
	 * Defines if the clear color should be used or not.
	 */
	private boolean useClearColor = false;

	/**
	 * This defines, that the server needs a valid login to load data.
	 */
	private boolean serverNeedsLogin = false;

	/**
	 * optional Reg. Exp. to ignore feature info outputs from this wms.
	 */
	private String featureInfoRegExp = null;

	/**
	 * Null means no default charset is set; this class never supplies one.
	 */
	private String defaultFeatureInfoCharset = null;

	/**
	 * Indicates that no getFeatureInfo request should be sent to this server.
	 */
	private boolean ignoreFeatureInfo = false;

	/**
	 * Returns the instance unchanged; there is no field to repair after deserialization.
	 */
	private Object readResolve() {
		return this;
	}

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
		fireModelChanged("layerName", layerName);
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		fireModelChanged("enabled", enabled);
	}

	public int getAlpha() {
		return alpha;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
		fireModelChanged("alpha", alpha);
	}

	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
		fireModelChanged("serverURL", serverURL);
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
		fireModelChanged("version", version);
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
		fireModelChanged("format", format);
	}

	public ColorModel getClearColor() {
		return clearColor;
	}

	public void setClearColor(ColorModel clearColor) {
		this.clearColor = clearColor;
		fireModelChanged("clearColor", clearColor);
	}

	public boolean isUseClearColor() {
		return useClearColor;
	}

	public void setUseClearColor(boolean useClearColor) {
		this.useClearColor = useClearColor;
		fireModelChanged("useClearColor", useClearColor);
	}

	public boolean isServerNeedsLogin() {
		return serverNeedsLogin;
	}

	public void setServerNeedsLogin(boolean serverNeedsLogin) {
		this.serverNeedsLogin = serverNeedsLogin;
		fireModelChanged("serverNeedsLogin", serverNeedsLogin);
	}

	public String getServerLoginName() {
		return serverLoginName;
	}

	public void setServerLoginName(String serverLoginName) {
		this.serverLoginName = serverLoginName;
		fireModelChanged("serverLoginName", serverLoginName);
	}

	public String getServerLoginPwd() {
		return serverLoginPwd;
	}

	public void setServerLoginPwd(String serverLoginPwd) {
		this.serverLoginPwd = serverLoginPwd;
		fireModelChanged("serverLoginPwd", serverLoginPwd);
	}

	public String getFeatureInfoRegExp() {
		return featureInfoRegExp;
	}

	public void setFeatureInfoRegExp(String featureInfoRegExp) {
		this.featureInfoRegExp = featureInfoRegExp;
		fireModelChanged("featureInfoRegExp", featureInfoRegExp);
	}

	public String getDefaultFeatureInfoCharset() {
		return defaultFeatureInfoCharset;
	}

	public void setDefaultFeatureInfoCharset(String defaultFeatureInfoCharset) {
		this.defaultFeatureInfoCharset = defaultFeatureInfoCharset;
		fireModelChanged("defaultFeatureInfoCharset", defaultFeatureInfoCharset);
	}

	public boolean isIgnoreFeatureInfo() {
		return ignoreFeatureInfo;
	}

	public void setIgnoreFeatureInfo(boolean ignoreFeatureInfo) {
		this.ignoreFeatureInfo = ignoreFeatureInfo;
		fireModelChanged("ignoreFeatureInfo", ignoreFeatureInfo);
	}

	public void setTileMatrixSet(String tileMatrixSet) {
		this.tileMatrixSet = tileMatrixSet;
		fireModelChanged("tileMatrixSet", tileMatrixSet);
	}

	public String getTileMatrixSet() {
		return this.tileMatrixSet;
	}

	public void setStyle(String style) {
		this.style = style;
		fireModelChanged("style", style);
	}

	public String getStyle() {
		return this.style;
	}

	/**
	 * Only the clear colour is copied in depth. The remaining fields are strings, booleans and
	 * ints, which the shallow super.clone() can share without risk. A null clear colour becomes
	 * the transparent default.
	 */
	@Override
	public WMTSStyleModel clone() throws CloneNotSupportedException {
		WMTSStyleModel clonedModel = (WMTSStyleModel) super.clone();

		if (this.clearColor != null)
			clonedModel.setClearColor(new ColorModel(this.clearColor.getRed(), this.clearColor.getGreen(), this.clearColor.getBlue(),
					this.clearColor.getAlpha()));
		else
			clonedModel.setClearColor(INITIAL_CLEAR_COLOR);

		return clonedModel;
	}
	

	/**
	 * There is nothing to release; the body is left empty on purpose.
	 */
	@Override
	public void cleanUp() {
	}
}
