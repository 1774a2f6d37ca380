/*
 * Upgrades a project document from version 8 to 9 by walking its XML tree from the root and
 * rewriting style elements in place. needsConversion compares the version from the inherited
 * getProjectVersion with 9, and convert starts the recursion at the root element. In each
 * basicStyle, defaultStyle or redlineBasicStyle element, the line pattern and fill symbol name
 * texts are wrapped in double quotes and the fill symbol width element is renamed. Reverting is
 * not supported.
 */
package de.garverex.riwajump.model.version;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Quotes line patterns and fill symbol names in style elements and renames
 * the fill symbol width element.
 */
public class VConv_Prj_V8_V9 extends AbstractVersionConverter {

    @Override
    public boolean needsConversion(Document doc) throws IOException {
        int versionNumber = getProjectVersion(doc);
        // A document already at version 9 or later returns false, so its texts are not quoted a
        // second time.
        return versionNumber < newVersionNumber();
    }

    @Override
    public void convert(Document doc) {
        convertElement(doc.getRootElement());
    }


    /**
     * Converts style elements and descends into all other elements.
     */
    private void convertElement(Element elem) {
        if (elem.getName().equals("basicStyle")
                || elem.getName().equals("defaultStyle")
                || elem.getName().equals("redlineBasicStyle")) {
            Element elemPat = elem.getChild("linePattern");
            if (elemPat != null) {
                // yes, we found something...
                String strPat = ObjectUtils.toString(elemPat.getTextTrim());
                // For example, the text 1 2 becomes "1 2". An empty pattern becomes just the two
                // quote characters.
                elemPat.setText("\"" + strPat + "\"");
            }
            Element elemFSym = elem.getChild("strFillSymName");
            if (elemFSym != null) {
                String strSym = ObjectUtils.toString(elemFSym.getTextTrim());
                elemFSym.setText("\"" + strSym + "\"");
            }
            Element elemFSymW = elem.getChild("dblFillSymWidth");
            if (elemFSymW != null) {
                ObjectUtils.toString(elemFSymW.getTextTrim());
                // Only the element name changes; its text is kept as it is.
                elemFSymW.setName("strFillSymWidth");
            }

            // The walk stops at a style element, so elements nested inside a style are not
            // visited.
            return;
        } else {
            // Every other element is visited depth first. getChildren returns only element
            // children, so the cast holds.
            List<?> lstChilds = elem.getChildren();
            Iterator<?> i = lstChilds.iterator();
            while (i.hasNext()) {
                convertElement((Element) i.next());
            }
        }
    }

    @Override
    public void unconvert(Document doc) {
        // not yet needed (i.e., implemented)
    }

    @Override
    public boolean supportsUnconvert() {
        return false;                               // not yet implemented
    }

    @Override
    public int oldVersionNumber() {
        return 8;
    }

    @Override
    public int newVersionNumber() {
        return 9;
    }

    @Override
    public String oldVersionName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
