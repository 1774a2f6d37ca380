package de.garverex.riwajump.model.version;

import org.apache.commons.lang.ArrayUtils;
import org.jdom2.Element;

public class VersionConverterUtils {

    /**
     * Builds a detached element holding only the given text. The caller must attach it to a
     * parent.
     */
    public static final Element createTextElement(String elementName, String textValue) {
        Element elemRegExp = new Element(elementName);
        elemRegExp.setText(textValue);
        return elemRegExp;
    }

    
    /**
     * Exact, case-sensitive match. Passing no labels always gives false.
     */
    static boolean isOneOf(String elemName, String... labelLayer) {
        return ArrayUtils.contains(labelLayer, elemName);
    }
    
    
    private VersionConverterUtils() {}
}
