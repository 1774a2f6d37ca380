/*
 * Static helpers for converters: one builds an element holding a given text, and one tests whether
 * a name equals any of several candidates.
 */
package de.garverex.riwajump.model.version;

import org.apache.commons.lang.ArrayUtils;
import org.jdom2.Element;

public class VersionConverterUtils {

    public static final Element createTextElement(String elementName, String textValue) {
        Element element = new Element(elementName);
        element.setText(textValue);
        return element;
    }

    
    static boolean isOneOf(String elemName, String... names) {
        return ArrayUtils.contains(names, elemName);
    }
    
    
    private VersionConverterUtils() {}
}
