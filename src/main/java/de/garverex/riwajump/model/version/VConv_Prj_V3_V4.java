/*
 * Upgrades project XML from format 3 to 4 by searching the tree from the root for fmd elements and
 * removing their lengthTrans child; an fmd's own children are not searched. The step is one-way:
 * unconvert does nothing and supportsUnconvert returns false.
 */
package de.garverex.riwajump.model.version;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

public class VConv_Prj_V3_V4 extends AbstractVersionConverter {
    @Override
    public boolean needsConversion(Document doc) throws IOException {
        // True for every version below 4, so a version 1 project passes here too.
        return getProjectVersion(doc) < 4;
    }

    @Override
    public void convert(Document doc) {
        convertElement(doc.getRootElement());
    }

    private void convertElement(Element elem) {
        if (elem.getName().equals("fmd")) {
            elem.removeChild("lengthTrans");
        } else {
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
        return 3;
    }

    @Override
    public int newVersionNumber() {
        return 4;
    }

    @Override
    public String oldVersionName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
