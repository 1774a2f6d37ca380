/*
 * Static helpers for the version converters read the trimmed text of direct children of the
 * document root, such as the Java, program and project versions, and write the project version
 * back. Read failures are logged and turned into 0 or null instead of being thrown.
 */
package de.garverex.riwajump.model.version;

import org.jdom2.Document;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic implementation of {@link VersionConverter}.
 */
public abstract class AbstractVersionConverter implements VersionConverter {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractVersionConverter.class);

	public static String getJavaVersion(Document doc) {
		return readString(doc, "javaversion");
	}

	public static String getProgrammVersion(Document doc) {
		return readString(doc, "version");
	}

	/**
	 * A project with a missing or unreadable prjversion counts as version 0, so converters that
	 * test for a version below their target treat it as needing conversion.
	 */
	public static int getProjectVersion(Document doc) {
		return readInt(doc, "prjversion");
	}

	public static final Integer readInt(Document document, String childElementName) {
		return readInt(document.getRootElement(), childElementName);
	}

	public static final Integer readInt(Element element, String childElementName) {
		int value;

		try {
			// A missing child gives null, and parseInt(null) throws NumberFormatException, so both
			// an absent element and non-numeric text end in the catch and yield 0. For example, "
			// 12 " is trimmed and parses to 12.
			value = Integer.parseInt(element.getChildTextTrim(childElementName));
		}
		catch (Exception e) {
			LOG.warn("unable to get prjversion");
			return 0;
		}

		return value;
	}

	public static final String readString(Document document, String childElementName) {
		return readString(document.getRootElement(), childElementName);
	}

	public static final String readString(Element element, String childElementName) {
		try {
			// getChildTextTrim returns null when no such child exists, so callers get null both
			// for a missing element and after a caught exception.
			return element.getChildTextTrim(childElementName);
		}
		catch (Exception e) {
			LOG.warn(
					String.format(
							"unable to get element '%s' from element '%s': %s",
							childElementName,
							element.getName(),
							e.getMessage()
							),
					e
			);
		}

		return null;
	}

	public static void setProjectVersion(Document doc, int intPrjVersion) {
		// Requires an existing prjversion child of the root. Otherwise getChild returns null and
		// setText throws NullPointerException.
		doc.getRootElement().getChild("prjversion").setText("" + intPrjVersion);
	}

}
