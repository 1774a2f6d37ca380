/*
 * Upgrades project XML from format 7 to 8 by giving every wmsStyle element found from the root a
 * clear-colour setting: a bolUseClearColor flag of false and a clearColor child holding red,
 * green, blue and alpha values. Elements inside a wmsStyle are not searched, and the step is
 * one-way since unconvert does nothing.
 */
package de.garverex.riwajump.model.version;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

public class VConv_Prj_V7_V8 extends AbstractVersionConverter {
    @Override
    public boolean needsConversion(Document doc) throws IOException {
        return getProjectVersion(doc) < 8;
    }

    @Override
    public void convert(Document doc) {
        convertElement(doc.getRootElement());
    }

    private void convertElement(Element elem) {
        if (elem.getName().equals("wmsStyle")) {
            Element wmsSt = elem;
            // Both children are appended without checking for existing ones, so a wmsStyle that
            // already had them would end up with two of each.
            Element useClearElem = new Element("bolUseClearColor");
            useClearElem.setText("false");
            wmsSt.addContent(useClearElem);
            Element clearColorElem = new Element("clearColor");
            // The colour is fixed at red 222, green 22, blue 222 and alpha 255 for every style,
            // each stored as its own text child.
            Element redElem = new Element("red");
            redElem.setText("222");
            clearColorElem.addContent(redElem);
            Element greenElem = new Element("green");
            greenElem.setText("22");
            clearColorElem.addContent(greenElem);
            Element blueElem = new Element("blue");
            blueElem.setText("222");
            clearColorElem.addContent(blueElem);
            Element alphaElem = new Element("alpha");
            alphaElem.setText("255");
            clearColorElem.addContent(alphaElem);
            wmsSt.addContent(clearColorElem);
        } else {
            // Other elements are searched through their children.
            List<?> lstChilds = elem.getChildren();
            for (Iterator<?> i = lstChilds.iterator(); i.hasNext();) {
                convertElement((Element) i.next());
            }
        }
    }

    @Override
    public void unconvert(Document doc) {
        // nothing to do, unconvert is not supported
    }

    @Override
    public boolean supportsUnconvert() {
        return false;
    }

    @Override
    public int oldVersionNumber() {
        return 7;
    }

    @Override
    public int newVersionNumber() {
        return 8;
    }

    @Override
    public String oldVersionName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
