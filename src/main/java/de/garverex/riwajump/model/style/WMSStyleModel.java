package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The alias "wmsStyle" is the element name in stored XStream data; changing it breaks reading
 * existing files.
 */
@XStreamAlias("wmsStyle")
public class WMSStyleModel extends StyleModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Alpha 0 makes this default clear colour fully transparent.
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
	 * Indicator whether this WMS layer is enabled or not.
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
	private String strServerURL = "";

	/**
	 * The version of the server from which the map should be loaded.
	 */
	private String strVersion = "1.1.1";

	/**
	 * The output image type (in a MIME type format) - e.g. image/png
	 */
	private String strFormat = "";

	/**
	 * A list of layer names to be used when pulling data from the server.
	 */
	private List<String> lstLayerNames = new ArrayList<String>();

	/**
	 * A list of layers which are marked as invisible.
	 */
	private List<String> lstLayerInvisible = new ArrayList<String>();

	/**
	 * The client side projection which will be used when regarding coordinates
	 * from this WMS.
	 *
	 */
	private String strSRS = "";

	/**
	 * This is the color which is used as transparent color when other images get
	 * drawn over the generated map area image.
	 */
	private ColorModel clearColor = INITIAL_CLEAR_COLOR;

	/**
	 * Defines if the clear color should be used or not.
	 */
	private boolean bolUseClearColor = false;

	/**
	 * This defines, that the server needs a valid login to load data.
	 */
	private boolean serverNeedsLogin = false;

	/**
	 * If this is set, all WMS Layers in the legend panel are not shown
	 */
	private boolean hideWmsLayers = false;

	/**
	 * optional Reg. Exp. to ignore feature info outputs from this wms.
	 */
	private String strFeatureInfoRegExp = null;

	/**
	 * Null means no default charset is set; nothing in this class replaces it with a value.
	 */
	private String strDefaultFeatureInfoCharset = null;

	/**
	 * Indicates that no getFeatureInfo request should be sent to this WMS server.
	 */
	private boolean ignoreFeatureInfo = false;

	/**
	 * Ensures the invisible layer list exists after deserialization.
	 */
	private Object readResolve() {
		// Data stored before this field existed deserializes with a null list. Recreating it here
		// lets the other methods call lstLayerInvisible without a null check.
		if (lstLayerInvisible == null) {
			lstLayerInvisible = new ArrayList<String>();
		}
		return this;
	}

	/**
	 * Keeps the rule that every invisible name must also appear in lstLayerNames. Stale entries
	 * are collected first and removed afterwards, because removing them inside the first loop
	 * would throw ConcurrentModificationException.
	 */
	private void checkInvisibleLayernames() {
		List<String> lstLayer2Remove = new ArrayList<String>();
		for (String strLy : lstLayerInvisible) {
			if (lstLayerNames.contains(strLy)) {
				continue;
			}
			lstLayer2Remove.add(strLy);
		}

		for (String strLy : lstLayer2Remove) {
			lstLayerInvisible.remove(strLy);
		}
	}

	/**
	 * Returns a new list in lstLayerNames order, without the names marked invisible. With no
	 * invisible names, the result equals the full layer list.
	 */
	public List<String> getVisibleLayerNames() {
		List<String> visibleLayers = new ArrayList<>();

		for (String layerName : getLstLayerNames()) {
			if (this.lstLayerInvisible != null && this.lstLayerInvisible.contains(layerName)) {
				continue;
			}
			visibleLayers.add(layerName);
		}
		return visibleLayers;
	}

	/**
	 * Returns an unmodifiable snapshot; later changes to the model are not reflected in it.
	 */
	public List<String> getLstLayerNames() {
		return Collections.unmodifiableList(new ArrayList<String>(lstLayerNames));
	}

	/**
	 * Replaces the names in the existing list. Invisible entries that no longer match a name are
	 * then dropped before listeners are notified, and listeners receive a copy of the list.
	 */
	public void setLayerNames(List<String> _lstLayerNames) {
		lstLayerNames.clear();
		lstLayerNames.addAll(_lstLayerNames);
		checkInvisibleLayernames();
		fireModelChanged("layernames", new ArrayList<String>(lstLayerNames));
	}

	/**
	 * Duplicates are ignored and fire no event.
	 */
	public void addLayerName(String strLayerName) {
		if (!lstLayerNames.contains(strLayerName)) {
			lstLayerNames.add(strLayerName);
			fireModelChanged("layernames_add", strLayerName);
		}
	}

	/**
	 * A name is only marked invisible if it is already a known layer name; otherwise the call does
	 * nothing and fires no event.
	 */
	public void addLayerInvisiblility(String strLayerName) {
		if (!lstLayerInvisible.contains(strLayerName) && lstLayerNames.contains(strLayerName)) {
			lstLayerInvisible.add(strLayerName);
			fireModelChanged("layersInvisible_add", strLayerName);
		}
	}

	public void removeLayerName(String strLayerName) {
		if (lstLayerNames.contains(strLayerName)) {
			lstLayerNames.remove(strLayerName);
			fireModelChanged("layernames_remove", strLayerName);
		}
	}

	/**
	 * Names that are not present are ignored silently.
	 */
	public void removeLayerInvisiblility(String strLayerName) {
		if (lstLayerInvisible.contains(strLayerName)) {
			lstLayerInvisible.remove(strLayerName);
			fireModelChanged("layersInvisible_remove", strLayerName);
		}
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
		return strServerURL;
	}

	public void setServerURL(String strServerURL) {
		this.strServerURL = strServerURL;
		fireModelChanged("serverURL", strServerURL);
	}

	public String getVersion() {
		return strVersion;
	}

	public void setVersion(String strVersion) {
		this.strVersion = strVersion;
		fireModelChanged("version", strVersion);
	}

	public String getFormat() {
		return strFormat;
	}

	public void setFormat(String strFormat) {
		this.strFormat = strFormat;
		fireModelChanged("format", strFormat);
	}

	/**
	 * Unlike getLstLayerNames, this returns a live read-only view that changes along with the
	 * model.
	 */
	public List<String> getLstLayerInvisible() {
		return Collections.unmodifiableList(lstLayerInvisible);
	}

	/**
	 * The argument is copied, so the caller's list is not aliased. Names that are not layer names
	 * are pruned.
	 */
	public void setLstLayerInvisible(List<String> lstLayerInvisible) {
		this.lstLayerInvisible = new ArrayList<String>(lstLayerInvisible);
		checkInvisibleLayernames();
		fireModelChanged("layersInvisible", Collections.unmodifiableList(this.lstLayerInvisible));
	}

	public String getSRS() {
		return strSRS;
	}

	public void setSRS(String strSRS) {
		this.strSRS = strSRS;
		fireModelChanged("srs", strSRS);
	}

	public ColorModel getClearColor() {
		return clearColor;
	}

	public void setClearColor(ColorModel clearColor) {
		this.clearColor = clearColor;
		fireModelChanged("clearColor", clearColor);
	}

	public boolean isUseClearColor() {
		return bolUseClearColor;
	}

	public void setUseClearColor(boolean bolUseClearColor) {
		this.bolUseClearColor = bolUseClearColor;
		fireModelChanged("bolUseClearColor", bolUseClearColor);
	}

	public boolean isServerNeedsLogin() {
		return serverNeedsLogin;
	}

	public void setServerNeedsLogin(boolean serverNeedsLogin) {
		this.serverNeedsLogin = serverNeedsLogin;
		fireModelChanged("serverNeedsLogin", serverNeedsLogin);
	}

	public boolean isHideWmsLayers() {
		return hideWmsLayers;
	}

	public void setHideWmsLayers(boolean hideWmsLayers) {
		this.hideWmsLayers = hideWmsLayers;
		fireModelChanged("hideWmsLayers", hideWmsLayers);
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
		return strFeatureInfoRegExp;
	}

	public void setFeatureInfoRegExp(String strFeatureInfoRegExp) {
		this.strFeatureInfoRegExp = strFeatureInfoRegExp;
		fireModelChanged("strFeatureInfoRegExp", strFeatureInfoRegExp);
	}

	public String getDefaultFeatureInfoCharset() {
		return strDefaultFeatureInfoCharset;
	}

	public void setDefaultFeatureInfoCharset(String strDefaultFeatureInfoCharset) {
		this.strDefaultFeatureInfoCharset = strDefaultFeatureInfoCharset;
		fireModelChanged("strDefaultFeatureInfoCharset", strDefaultFeatureInfoCharset);
	}

	public boolean isIgnoreFeatureInfo() {
		return ignoreFeatureInfo;
	}

	public void setIgnoreFeatureInfo(boolean ignoreFeatureInfo) {
		this.ignoreFeatureInfo = ignoreFeatureInfo;
		fireModelChanged("ignoreFeatureInfo", ignoreFeatureInfo);
	}

	@Override
	public WMSStyleModel clone() throws CloneNotSupportedException {
		WMSStyleModel clonedModel = (WMSStyleModel) super.clone();

		// The names must be copied before setLstLayerInvisible runs below, because that setter
		// prunes against lstLayerNames. Without the copy, the clone would also share the
		// original's list.
		clonedModel.lstLayerNames = new ArrayList<String>(this.lstLayerNames);

		List<String> newLayerInvisible = new ArrayList<String>();
		// A null or empty source list both give the clone a new, empty list.
		if (this.lstLayerInvisible != null && this.lstLayerInvisible.size() > 0) {
			newLayerInvisible.addAll(this.lstLayerInvisible);
		}
		clonedModel.setLstLayerInvisible(newLayerInvisible);

		// A null clear colour becomes the transparent default, so the clone never holds null here.
		if (this.clearColor != null)
			clonedModel.setClearColor(new ColorModel(this.clearColor.getRed(), this.clearColor.getGreen(),
					this.clearColor.getBlue(), this.clearColor.getAlpha()));
		else
			clonedModel.setClearColor(INITIAL_CLEAR_COLOR);

		return clonedModel;
	}
	

	@Override
	public void cleanUp() {
	}
}
