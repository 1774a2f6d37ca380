/*
 * Upgrades a project XML tree from version 10 to 11 by walking it recursively from the root. Each
 * wmsStyle gains a renamed copy of its layer name list. The basicStyle, defaultStyle and
 * redlineBasicStyle elements gain alpha flags, an intAlpha taken from the fill color, and split
 * symbol and text size and overwrite settings. The reverse walk removes these additions, restores
 * the fill alpha and a single overwrite flag, deletes CadLayer children of layerables, renames
 * DimLayer and sets prjversion to 10.
 */
package de.garverex.riwajump.model.version;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Add to all {@code basicStyle, defaultStyle, redlineBasicStyle}
 * elements, new attributes:
 * <ul>
 * <li><em>bolUseAlphaArea</em></li>
 * <li><em>bolUseAlphaLine</em></li>
 * <li><em>bolUseAlphaText</em></li>
 * <li><em>bolUseAlphaSymbol</em></li>
 * </ul>
 */
public class VConv_Prj_V10_V11 extends AbstractVersionConverter {

	@Override
	public boolean needsConversion(Document doc) throws IOException {
		return getProjectVersion(doc) < 11;
	}

	@Override
	public void convert(Document doc) {
		// The walk descends only through elements that are not one of the three style elements, so
		// a style's own children are never visited.
		convertElement(doc.getRootElement());
	}

	private void convertElement(Element elem) {
		// Since wmsStyle is none of the three style names, it also falls into the else branch
		// below, and its children are walked after the copy is added.
		if (elem.getName().equals("wmsStyle")) {
			Element elemLN = elem.getChild("lstLayerNames");

			// copy an existing list of layer names as list of visible layers
			if (elemLN != null) {
				// clone gives a detached deep copy, which can be renamed and added while the
				// original lstLayerNames stays in place.
				Element elemLV = elemLN.clone();
				elemLV.setName("lstLayerVisible");
				elem.addContent(elemLV);
			}
		}

		if (elem.getName().equals("basicStyle")
				|| elem.getName().equals("defaultStyle")
				|| elem.getName().equals("redlineBasicStyle")) {

			// New children take the style element's namespace, so they match the lookups by
			// elem.getNamespace() in unconvertElement.
			Element elemAlphaArea = new Element("bolUseAlphaArea", elem.getNamespace());
			// Area and line alpha are switched on and text and symbol alpha off for every
			// converted style.
			elemAlphaArea.setText("true");
			elem.addContent(elemAlphaArea);

			Element elemAlphaLine = new Element("bolUseAlphaLine", elem.getNamespace());
			elemAlphaLine.setText("true");
			elem.addContent(elemAlphaLine);

			Element elemAlphaText = new Element("bolUseAlphaText", elem.getNamespace());
			elemAlphaText.setText("false");
			elem.addContent(elemAlphaText);

			Element elemAlphaSymbol = new Element("bolUseAlphaSymbol", elem.getNamespace());
			elemAlphaSymbol.setText("false");
			elem.addContent(elemAlphaSymbol);

			// copy the alpha of the fill color to the new intAlpha element
			Element elemAlpha = new Element("intAlpha", elem.getNamespace());
			// The style must contain fillColor, or getChild returns null and this call throws
			// NullPointerException after the four flags above were already added.
			String strAlpha = elem.getChild("fillColor", elem.getNamespace()).getChildText("alpha", elem.getNamespace());
			elemAlpha.setText(strAlpha);
			elem.addContent(elemAlpha);

			Element elemSym = elem.getChild("symStyle");

			if (elemSym != null) {
				Element elemOverwrite = elemSym.getChild("bolOverwriteColor", elemSym.getNamespace());
				// symStyle must contain bolOverwriteColor, or getText throws NullPointerException.
				// Its value, e.g. "true", is copied into both the line and the area flag, and then
				// the old element is removed.
				String strOverwrite = elemOverwrite.getText();
				elemSym.removeContent(elemOverwrite);

				Element elemOverwriteLine = new Element("bolOverwriteLineColor", elemSym.getNamespace());
				elemOverwriteLine.setText(strOverwrite);
				elemSym.addContent(elemOverwriteLine);

				Element elemOverwriteArea = new Element("bolOverwriteAreaColor", elemSym.getNamespace());
				elemOverwriteArea.setText(strOverwrite);
				elemSym.addContent(elemOverwriteArea);

				// intUnitSize stays in place, and its text is duplicated into intUnitSizeSymbol.
				String strSize = elemSym.getChildText("intUnitSize", elemSym.getNamespace());
				Element elemSizeSymbol = new Element("intUnitSizeSymbol", elemSym.getNamespace());
				elemSizeSymbol.setText(strSize);
				elemSym.addContent(elemSizeSymbol);
			}

			// textStyle and txtStyle are treated the same way, each getting an intUnitLengthText
			// copied from its intUnitLength.
			Element elemTxt = elem.getChild("textStyle");

			if (elemTxt != null) {
				String strSize = elemTxt.getChildText("intUnitLength", elemTxt.getNamespace());
				Element elemSizeText = new Element("intUnitLengthText", elemTxt.getNamespace());
				elemSizeText.setText(strSize);
				elemTxt.addContent(elemSizeText);
			}

			elemTxt = elem.getChild("txtStyle");

			if (elemTxt != null) {
				String strSize = elemTxt.getChildText("intUnitLength", elemTxt.getNamespace());
				Element elemSizeText = new Element("intUnitLengthText", elemTxt.getNamespace());
				elemSizeText.setText(strSize);
				elemTxt.addContent(elemSizeText);
			}
		}
		else {
			// Recursion changes only the visited child and its descendants, so iterating this
			// element's live child list stays valid.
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
		// Applies to any visited element whatever its name and removes only the first strUrlAtt
		// child.
		if (elem.getChild("strUrlAtt") != null) {
			elem.removeChild("strUrlAtt");
		}

		if (elem.getName().equals("layerables")) {
			// If this elem is layerables, we remove all cad layers
			List<?> lstChilds = elem.getChildren("CadLayer", elem.getNamespace());
			List<Object> lstChilds2 = new ArrayList<Object>();
			lstChilds2.addAll(lstChilds);
			Iterator<Object> i = lstChilds2.iterator();

			while (i.hasNext()) {
				elem.removeContent((Element) i.next());
			}
		}

		if (elem.getName().equals("DimLayer")) {
			elem.setName("com.vividsolutions.jump.workbench.model.DimLayer");
		}

		if (elem.getName().equals("wmsStyle")) {
			elem.removeChild("lstLayerVisible");
		}

		if (elem.getName().equals("prjversion")) {
			// The walk reaches prjversion only if no style element encloses it, because style
			// children are not descended into.
			elem.setText("10");
		}

		if (elem.getName().equals("basicStyle") || elem.getName().equals("defaultStyle") || elem.getName().equals("redlineBasicStyle")) {
			elem.removeChildren("bolUseAlphaArea", elem.getNamespace());
			elem.removeChildren("bolUseAlphaLine", elem.getNamespace());
			elem.removeChildren("bolUseAlphaText", elem.getNamespace());
			elem.removeChildren("bolUseAlphaSymbol", elem.getNamespace());

			// intAlpha is read before it is removed so that its value goes back into
			// fillColor/alpha, e.g. "128" becomes the alpha text. Both fillColor and its alpha
			// child must exist.
			String strAlpha = elem.getChildTextTrim("intAlpha", elem.getNamespace());
			elem.removeChildren("intAlpha", elem.getNamespace());
			elem.getChild("fillColor", elem.getNamespace()).getChild("alpha", elem.getNamespace()).setText(strAlpha);

			Element elemSym = elem.getChild("symStyle");

			if (elemSym != null) {
				elemSym.removeChildren("bolOverwriteLineColor", elem.getNamespace());
				// The area flag's value becomes the single bolOverwriteColor, and the line flag's
				// value is dropped.
				String strOverwrite = elemSym.getChildText("bolOverwriteAreaColor", elemSym.getNamespace());
				elemSym.removeChildren("bolOverwriteAreaColor", elem.getNamespace());

				Element elemOverwrite = new Element("bolOverwriteColor", elemSym.getNamespace());
				elemOverwrite.setText(strOverwrite);
				elemSym.addContent(elemOverwrite);

				elemSym.removeChildren("intUnitSizeSymbol", elemSym.getNamespace());
			}

			Element elemTxt = elem.getChild("textStyle");

			if (elemTxt != null) {
				elemTxt.removeChildren("intUnitLengthText", elemTxt.getNamespace());
			}

			elemTxt = elem.getChild("txtStyle");

			if (elemTxt != null) {
				elemTxt.removeChildren("intUnitLengthText", elemTxt.getNamespace());
			}

			// tooltipStyle gets the same removal as textStyle and txtStyle.
			elemTxt = elem.getChild("tooltipStyle");

			if (elemTxt != null) {
				elemTxt.removeChildren("intUnitLengthText", elemTxt.getNamespace());
			}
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
		return 10;
	}

	@Override
	public int newVersionNumber() {
		return 11;
	}

	@Override
	public String oldVersionName() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
