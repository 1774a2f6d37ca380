package de.garverex.riwajump.model.version;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

/**
 * add for all layers of category {@code layerables} a
 * separate key node with same text like name tag.
 */
public class VConv_Prj_V0_V1 extends AbstractVersionConverter {

	/*
	 * FIELDS
	 */
	private List<String> lstAddedKeys;


	/*
	 * CONSTRUCTORS
	 */
	/**
	 * Default class constructor.
	 */
	public VConv_Prj_V0_V1() {
		this.lstAddedKeys = new ArrayList<String>();
	}

	/*
	 * INTERFACE METHODS
	 */
	@Override
	public boolean needsConversion(Document doc) throws IOException {
		// A missing or unreadable prjversion reads as 0, so such documents are converted.
		return getProjectVersion(doc) < 1;
	}

	@Override
	public void convert(Document doc) {
		this.lstAddedKeys.clear();
		ElementFilter filt = new ElementFilter("layerables");
		Iterator<?> i = doc.getRootElement().getDescendants(filt);

		while (i.hasNext()) {
			Element layCol = (Element) i.next();
			// Only direct children of a layerables element count as layers.
			List<?> lstLay = layCol.getChildren();
			Iterator<?> layIter = lstLay.iterator();

			while (layIter.hasNext()) {
				Element layElem = (Element) layIter.next();

				// Existing keys are left unchanged and are not added to lstAddedKeys.
				if (layElem.getChild("key") == null) {
					String strName = layElem.getChildTextTrim("name");
					this.addKeyElem(layElem, strName);
				}
			}
		}
	}

	@Override
	public void unconvert(Document doc) {
		// not implemented for this version converter
	}

	@Override
	public boolean supportsUnconvert() {
		return false;
	}

	@Override
	public int oldVersionNumber() {
		return 0;
	}

	@Override
	public int newVersionNumber() {
		return 1;
	}

	@Override
	public String oldVersionName() {
		throw new UnsupportedOperationException("Not supported yet.");
	}


	/*
	 * HELPER METHODS
	 */
	private void addKeyElem(Element layElem, String strKey) {
		Element keyElem = new Element("key");

		// Each clash adds one more underscore. For example, three layers named "a" get the keys
		// "a", "_a" and "__a".
		if (this.lstAddedKeys.contains(strKey)) {
			// key already used, retry with a prefixed key
			String newStrKey = "_" + strKey;
			this.addKeyElem(layElem, newStrKey);
		}
		else {
			keyElem.setText(strKey);
			layElem.addContent(keyElem);
			this.lstAddedKeys.add(strKey);
		}
	}

}
