/*
 * Upgrades project XML from version 11 to 12 by walking the tree from the root. Each wmsStyle
 * loses lstLayerVisible, and basicStyle, defaultStyle and redlineBasicStyle elements get a
 * bolUseUrl flag set to false. unconvert walks the same way, removes bolUseUrl and strUrl from
 * styles and lstLayerInvisible from wmsStyle, and sets prjversion to 11.
 */
package de.garverex.riwajump.model.version;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Add new attribute <code>bolUseUrl</code> to all basic, default and redline
 * basic style elements and set it generally to <code>false</code>.<br>
 */
public class VConv_Prj_V11_V12 extends AbstractVersionConverter {

	@Override
	public boolean needsConversion(Document doc) throws IOException {
		return getProjectVersion(doc) < 12;
	}

	@Override
	public void convert(Document doc) {
		convertElement(doc.getRootElement());
	}

	private void convertElement(Element elem) {
		if (elem.getName().equals("wmsStyle")) {
			// removeChildren drops every lstLayerVisible child in the element's namespace, not
			// only the first one.
			elem.removeChildren("lstLayerVisible", elem.getNamespace());
		}

		// style elements get the new flag `bolUseUrl`
		if (elem.getName().equals("basicStyle")
				|| elem.getName().equals("defaultStyle")
				|| elem.getName().equals("redlineBasicStyle")) {

			// The flag uses the style's namespace so that the removal in unconvertElement finds
			// it, and the style's children are not walked further.
			Element elemUseUrl = new Element("bolUseUrl", elem.getNamespace());
			elemUseUrl.setText("false");
			elem.addContent(elemUseUrl);
		}
		else {
			// Only non-style elements are descended into, and each call changes only the visited
			// child's subtree.
			List<?> lstChilds = elem.getChildren();
			Iterator<?> i = lstChilds.iterator();

			while (i.hasNext()) {
				convertElement((Element) i.next());
			}
		}
	}

	@Override
	public void unconvert(Document doc) {
		unconvertElement(doc.getRootElement());
	}

	private void unconvertElement(Element elem) {
		if (elem.getName().equals("wmsStyle")) {
			elem.removeChild("lstLayerInvisible");
		}

		if (elem.getName().equals("prjversion")) {
			// The text is set only when the walk reaches prjversion, which requires that no style
			// element encloses it.
			elem.setText("11");
		}

		if (elem.getName().equals("basicStyle") || elem.getName().equals("defaultStyle") || elem.getName().equals("redlineBasicStyle")) {
			// strUrl is removed together with the flag, and removeChildren drops every match in
			// the style's namespace.
			elem.removeChildren("bolUseUrl", elem.getNamespace());
			elem.removeChildren("strUrl", elem.getNamespace());
		}
		else {
			List<?> lstChilds = elem.getChildren();
			Iterator<?> i = lstChilds.iterator();

			while (i.hasNext()) {
				unconvertElement((Element) i.next());
			}
		}
	}

	@Override
	public boolean supportsUnconvert() {
		return false;
	}

	@Override
	public int oldVersionNumber() {
		return 11;
	}

	@Override
	public int newVersionNumber() {
		return 12;
	}

	@Override
	public String oldVersionName() {
		return "";
	}
}
