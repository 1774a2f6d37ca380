/*
 * Upgrades project XML from format 1 to 2 by walking the tree from the root and rewriting unit
 * settings in every basicStyle and defaultStyle element. Such a style has its lineUnit value moved
 * into a new lengthUnit child, gains an oriUnit child of 0, and loses fillPattern; its
 * tooltipStyle and textStyle children have intUnitHeight moved into intUnitLength, intUnitOrient
 * re-added and intUnitTrans dropped. There is no way back: unconvert does nothing and
 * supportsUnconvert returns false.
 */
package de.garverex.riwajump.model.version;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.jdom2.Document;
import org.jdom2.Element;

public class VConv_Prj_V1_V2 extends AbstractVersionConverter {
    @Override
    public boolean needsConversion(Document doc) throws IOException {
        return getProjectVersion(doc) < 2;
    }

    @Override
    public void convert(Document doc) {
        convertElement(doc.getRootElement());
    }

    /**
     * A matched style is not recursed into, so a style nested inside another style stays
     * unchanged; any other element is searched through its children.
     */
    private void convertElement(Element elem) {
        if (elem.getName().equals("basicStyle") || elem.getName().equals("defaultStyle")) {
            Element basSt = elem;
            String strOriUnit = "0";
            // getChildTextTrim gives null for a missing child and ObjectUtils.toString turns null
            // into an empty string, so a missing or blank lineUnit ends up as 0, while " 2 "
            // becomes 2.
            String strLengthUnit = ObjectUtils.toString(basSt.getChildTextTrim("lineUnit"));
            if (strLengthUnit.length() == 0) {
                strLengthUnit = "0";
            }

            basSt.removeChild("lineUnit");
            Element lenElem = new Element("lengthUnit");
            lenElem.setText(strLengthUnit);
            basSt.addContent(lenElem);
            Element oriElem = new Element("oriUnit");
            oriElem.setText(strOriUnit);
            basSt.addContent(oriElem);
            basSt.removeChild("fillPattern");
            // strLengthUnit and strOriUnit are reassigned from each sub-style's own children, so
            // values read for the outer style do not carry over.
            Element ttSt = basSt.getChild("tooltipStyle");
            if (ttSt != null) {
                strLengthUnit = ObjectUtils.toString(ttSt.getChildTextTrim("intUnitHeight"));
                if (strLengthUnit.length() == 0) {
                    strLengthUnit = "0";
                }
                strOriUnit = ObjectUtils.toString(ttSt.getChildTextTrim("intUnitOrient"));
                if (strOriUnit.length() == 0) {
                    strOriUnit = "0";
                }

                // intUnitOrient is removed and then appended again with the same value, which
                // moves it after intUnitLength; a missing one is written as 0.
                ttSt.removeChild("intUnitOrient");
                ttSt.removeChild("intUnitHeight");
                ttSt.removeChild("intUnitTrans");
                Element lenTtElem = new Element("intUnitLength");
                lenTtElem.setText(strLengthUnit);
                ttSt.addContent(lenTtElem);
                Element oriTtElem = new Element("intUnitOrient");
                oriTtElem.setText(strOriUnit);
                ttSt.addContent(oriTtElem);
            }

            // textStyle gets exactly the same treatment as tooltipStyle above.
            Element textSt = basSt.getChild("textStyle");
            if (textSt != null) {
                strLengthUnit = ObjectUtils.toString(textSt.getChildTextTrim("intUnitHeight"));
                if (strLengthUnit.length() == 0) {
                    strLengthUnit = "0";
                }
                strOriUnit = ObjectUtils.toString(textSt.getChildTextTrim("intUnitOrient"));
                if (strOriUnit.length() == 0) {
                    strOriUnit = "0";
                }

                textSt.removeChild("intUnitOrient");
                textSt.removeChild("intUnitHeight");
                textSt.removeChild("intUnitTrans");
                Element lenTextElem = new Element("intUnitLength");
                lenTextElem.setText(strLengthUnit);
                textSt.addContent(lenTextElem);
                Element oriTextElem = new Element("intUnitOrient");
                oriTextElem.setText(strOriUnit);
                textSt.addContent(oriTextElem);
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
        return 1;
    }

    @Override
    public int newVersionNumber() {
        return 2;
    }

    @Override
    public String oldVersionName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
