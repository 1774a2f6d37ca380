/*
 * Upgrades project XML from format 4 to 5 by wrapping the point, start, end, line and area symbol
 * names of every symStyle element in double quotes. The tree is searched from the root; a
 * symStyle's own children are not searched further, and unconvert does nothing.
 */
package de.garverex.riwajump.model.version;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

public class VConv_Prj_V4_V5 extends AbstractVersionConverter {
    @Override
    public boolean needsConversion(Document doc) throws IOException {
        return getProjectVersion(doc) < 5;
    }

    @Override
    public void convert(Document doc) {
        convertElement(doc.getRootElement());
    }

    private void convertElement(Element elem) {
        if (elem.getName().equals("symStyle")) {
            Element symSt = elem;

            Element elemSym = symSt.getChild("strPtSymbol");
            // A missing or empty symbol is left alone, so it never becomes a pair of bare quotes;
            // the text abc becomes "abc". Existing quotes are not checked, so running the walk
            // twice on one tree would quote twice.
            if (elemSym != null && elemSym.getText().length() > 0) {
                elemSym.setText("\"" + elemSym.getText() + "\"");
            }

            // The same rule applies to the start, end, line and area symbols below.
            elemSym = symSt.getChild("strStartSymbol");
            if (elemSym != null && elemSym.getText().length() > 0) {
                elemSym.setText("\"" + elemSym.getText() + "\"");
            }

            elemSym = symSt.getChild("strEndSymbol");
            if (elemSym != null && elemSym.getText().length() > 0) {
                elemSym.setText("\"" + elemSym.getText() + "\"");
            }

            elemSym = symSt.getChild("strLineSymbol");
            if (elemSym != null && elemSym.getText().length() > 0) {
                elemSym.setText("\"" + elemSym.getText() + "\"");
            }

            elemSym = symSt.getChild("strAreaSymbol");
            if (elemSym != null && elemSym.getText().length() > 0) {
                elemSym.setText("\"" + elemSym.getText() + "\"");
            }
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
        return 4;
    }

    @Override
    public int newVersionNumber() {
        return 5;
    }

    @Override
    public String oldVersionName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
