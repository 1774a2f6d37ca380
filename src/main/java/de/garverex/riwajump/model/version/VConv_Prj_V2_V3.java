/*
 * Upgrades project XML from format 2 to 3 by searching the tree from the root for fmd elements and
 * removing five symbol attribute children from each: symOriAtt, symHeightAtt, symWidthAtt,
 * symDXAtt and symDYAtt. Children of an fmd are not searched further, and the step cannot be
 * undone since unconvert does nothing.
 */
package de.garverex.riwajump.model.version;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

public class VConv_Prj_V2_V3 extends AbstractVersionConverter {
    @Override
    public boolean needsConversion(Document doc) throws IOException {
        return getProjectVersion(doc) < 3;
    }

    @Override
    public void convert(Document doc) {
        convertElement(doc.getRootElement());
    }

    private void convertElement(Element elem) {
        if (elem.getName().equals("fmd")) {
            // Each removeChild drops only the first child of that name in no namespace; an absent
            // child is simply skipped.
            elem.removeChild("symOriAtt");
            elem.removeChild("symHeightAtt");
            elem.removeChild("symWidthAtt");
            elem.removeChild("symDXAtt");
            elem.removeChild("symDYAtt");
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
        return 2;
    }

    @Override
    public int newVersionNumber() {
        return 3;
    }

    @Override
    public String oldVersionName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
