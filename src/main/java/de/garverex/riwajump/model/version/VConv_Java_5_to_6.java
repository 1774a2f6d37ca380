package de.garverex.riwajump.model.version;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

/**
 * Removes font attribute entries containing {@code null} elements from all
 * {@code fontText} elements.
 */
public class VConv_Java_5_to_6 extends AbstractVersionConverter {

	/*
	 * INTERFACE METHODS
	 */
	@Override
	public boolean needsConversion(Document doc) throws IOException {
		// Null when the document has no javaversion element. That case is converted as well.
		String strJavaVersion = getJavaVersion(doc);

		// check if running on java 1.5 and the document was saved on java 1.6 or has no java version
		return System.getProperty("java.version").startsWith("1.5") && (
				(strJavaVersion == null || strJavaVersion.startsWith("1.6")
				)
		);
	}

	@Override
	public void convert(Document doc) {
		ElementFilter filt = new ElementFilter("fontText");
		ElementFilter filtNull = new ElementFilter("null");
		// Matching elements are collected first and removed in the second loop. Removing content
		// while getDescendants is iterating would break the iterator.
		Iterator<?> fontIter = doc.getRootElement().getDescendants(filt);
		List<Element> lstRemove = new ArrayList<Element>();

		while (fontIter.hasNext()) {
			// Every fontText must have an attributes child, otherwise this throws
			// NullPointerException.
			Iterator<?> nullIter = ((Element) fontIter.next()).getChild("attributes").getDescendants(filtNull);

			while (nullIter.hasNext()) {
				lstRemove.add((Element) nullIter.next());
			}
		}

		for (int i = 0; i < lstRemove.size(); i++) {
			Element nullElem = lstRemove.get(i);
			// Removes the entry that contains the null element, not the null element itself. If
			// two null elements share one entry, the second removal finds nothing to remove.
			nullElem.getParentElement().getParentElement().removeContent(nullElem.getParentElement());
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
		return 5;
	}

	@Override
	public int newVersionNumber() {
		return 6;
	}

	@Override
	public String oldVersionName() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
