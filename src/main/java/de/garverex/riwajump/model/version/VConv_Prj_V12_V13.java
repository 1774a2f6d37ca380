/*
 * Migrates a JDOM project tree between format revisions 12 and 13 by recursive walks that rewrite
 * elements in place. convert strips rasterLayer children and turns a themingStyle's paired
 * basic-style and label maps into one themes list of theme elements, each with a key, a label and
 * a style. It also renames the intInsert children of text, txt and tooltip styles to align.
 * unconvert rebuilds the two maps from the themes, restoring range markers through unconvertRange,
 * reverses the alignment rename and drops children the older format lacks. An element is rewritten
 * before its children are walked, so children added or renamed at one level are handled at the
 * next.
 */
package de.garverex.riwajump.model.version;

import de.garverex.util.StringSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements a version converter for converting
 * the project format rev 12 to rev 13
 */
public class VConv_Prj_V12_V13 extends AbstractVersionConverter
{

    /**
     * Nine alignment codes forming a 3x3 grid numbered row by row, from LEFT_TOP as 1 to
     * RIGHT_BOTTOM as 9. Only LEFT_BOTTOM is used in this class, as the fallback when an align
     * value is not numeric during unconvert.
     */
    public static final int CENTER_CENTER = 5;

    public static final int CENTER_TOP = 2;

    public static final int CENTER_BOTTOM = 8;

    public static final int LEFT_CENTER = 4;

    public static final int LEFT_TOP = 1;

    public static final int LEFT_BOTTOM = 7;

    public static final int RIGHT_CENTER = 6;

    public static final int RIGHT_TOP = 3;

    public static final int RIGHT_BOTTOM = 9;

    private static final Logger LOG = LoggerFactory.getLogger(VConv_Prj_V12_V13.class);

    /**
     * checks whether the given JDOM document has a project version
     * older than 13
     * @param doc the JDOM document 
     * @return returns true if the document needs to be converted, and false otherwise
     */
    @SuppressWarnings("unchecked")
    public boolean needsConversion(Document doc) throws IOException
    {
        // The comparison is strict, so a document reported at 13 or higher is left alone and
        // anything at 12 or lower is converted.
        return (AbstractVersionConverter.getProjectVersion(doc) < 13);
    }

    public void convert(Document doc)
    {
        // The whole tree is handled by one recursive descent from the root, and the document is
        // changed in place.
        convertElement(doc.getRootElement());
        return;
    }

    private void convertElement(Element elem)
    {
        // This runs before any other step, so removed rasterLayer subtrees are never walked; only
        // direct children of that name in the element's own namespace are dropped.
        elem.removeChildren("rasterLayer", elem.getNamespace());

        //Whether the themes are converted as ranges or as single values depends only on the "useRange" property.
        if (elem.getName().equals("themingStyle"))
        {
            Namespace ns = elem.getNamespace();
            String strUseRange = elem.getChildTextTrim("useRange", elem.getNamespace());
            // Boolean.valueOf is true only for the text "true" in any letter case; a missing
            // useRange child gives null and so false, which picks the single-value layout.
            boolean bolUseRange = Boolean.valueOf(strUseRange).booleanValue();
            Element elemBS = elem.getChild("attributeValueToBasicStyleMap", elem.getNamespace());
            Element elemLbl = elem.getChild("attributeValueToLabelMap", elem.getNamespace());

            Element elemThemes;
            // Both builders detach style elements from the old maps and reuse them (in range mode
            // the keys and labels too), so the maps can be removed only after this call.
            if (bolUseRange) elemThemes = getThemes4Range(elemBS, elemLbl);
            else elemThemes = getThemes4SingleValue(elemBS, elemLbl);

            elem.removeChild("attributeValueToBasicStyleMap", ns);
            elem.removeChild("attributeValueToLabelMap", ns);

            elem.addContent(elemThemes);
        }

        if (elem.getName().equals("textStyle") || elem.getName().equals("txtStyle")
                || (elem.getName().equals("tooltipStyle")))
        {
            Element eIP = elem.getChild("intInsertPoint", elem.getNamespace());
            Element eIL = elem.getChild("intInsertLine", elem.getNamespace());
            Element eIA = elem.getChild("intInsertArea", elem.getNamespace());

            Element eAP = new Element("alignPoint", elem.getNamespace());
            Element eAL = new Element("alignLine", elem.getNamespace());
            Element eAA = new Element("alignArea", elem.getNamespace());

            // Only the text is carried over, not attributes, and all three intInsert children must
            // be present for these calls.
            eAP.setText(eIP.getText());
            eAL.setText(eIL.getText());
            eAA.setText(eIA.getText());

            elem.removeChild("intInsertPoint", elem.getNamespace());
            elem.removeChild("intInsertLine", elem.getNamespace());
            elem.removeChild("intInsertArea", elem.getNamespace());

            // The new elements are appended at the end, so they follow the style's other siblings
            // rather than taking the old positions.
            elem.addContent(eAP);
            elem.addContent(eAL);
            elem.addContent(eAA);
        }

        // The live child list now includes the newly added themes and align elements, so they are
        // walked too.
        List<?> lstChilds = elem.getChildren();
        Iterator<?> i = lstChilds.iterator();
        while (i.hasNext())
        {
            convertElement((Element) i.next());
        }
    }

    public void unconvert(Document doc)
    {
        unconvertElement(doc.getRootElement());
    }

    private void unconvertElement(Element elem)
    {
        elem.removeChildren("rasterLayer", elem.getNamespace());
        // wmsStyle and fmd elements lose one child each and return at once, so their descendants
        // are never visited.
        if (elem.getName().equals("wmsStyle"))
        {
            elem.removeChild("hideWmsLayers", elem.getNamespace());
            return;
        }

        if (elem.getName().equals("fmd"))
        {
            elem.removeChild("order_att", elem.getNamespace());
            return;
        }

        // Set to "basicStyle" on every path below; it names the style elements from which
        // selectPolygonAsLine is stripped.
        String basicStyleTag;

        if (elem.getName().equals("themingStyle"))
        {
            Namespace ns = elem.getNamespace();
            String strUseRange = elem.getChildTextTrim("useRange", elem.getNamespace());
            boolean bolUseRange = Boolean.valueOf(strUseRange).booleanValue();
            Element elemThemes = elem.getChild("themes", ns);
            // The copy of the theme list stays usable after the themes element is detached on the
            // next line.
            List<Element> lstThemes = new ArrayList<Element>(elemThemes.getChildren());
            elem.removeContent(elemThemes);

            Element elemBS = new Element("attributeValueToBasicStyleMap", ns);
            Element elemLbl = new Element("attributeValueToLabelMap", ns);

            if (bolUseRange)
            {
                // Range mode rebuilds the custom tree-map layout that getThemes4Range reads: a
                // default element holding a comparator, an int with the entry count, then
                // alternating entries.
                elemBS
                        .setAttribute(
                                "class",
                                "com.vividsolutions.jump.util.Range$RangeTreeMap",
                                ns);
                elemBS.setAttribute("serialization", "custom", ns);
                elemLbl
                        .setAttribute(
                                "class",
                                "com.vividsolutions.jump.util.Range$RangeTreeMap",
                                ns);
                elemLbl.setAttribute("serialization", "custom", ns);

                elemBS.addContent(new Element("unserializable-parents", ns));
                elemLbl.addContent(new Element("unserializable-parents", ns));

                Element elemBSTreeMap = new Element("tree-map", ns);
                elemBS.addContent(elemBSTreeMap);
                Element elemBSTMDefault = new Element("default", ns);
                elemBSTreeMap.addContent(elemBSTMDefault);
                Element elemBSTMDefaultComp = new Element("comparator", ns);
                elemBSTMDefaultComp
                        .setAttribute(
                                "class",
                                "com.vividsolutions.jump.util.Range$2");
                elemBSTMDefault.addContent(elemBSTMDefaultComp);
                Element elemBSTreeMapInt = new Element("int", ns);
                basicStyleTag = "basicStyle";
                String styleName = "style";
                // For two themes the basic-style tree-map becomes default, int "2", range,
                // basicStyle, range, basicStyle, and the label tree-map the same with string
                // labels in place of styles.
                elemBSTreeMapInt.setText("" + lstThemes.size());
                elemBSTreeMap.addContent(elemBSTreeMapInt);

                Element elemLblTreeMap = new Element("tree-map", ns);
                elemLbl.addContent(elemLblTreeMap);
                Element elemLblTMDefault = new Element("default", ns);
                elemLblTreeMap.addContent(elemLblTMDefault);
                Element elemLblTMDefaultComp = new Element("comparator", ns);
                elemLblTMDefaultComp
                        .setAttribute(
                                "class",
                                "com.vividsolutions.jump.util.Range$2");
                elemLblTMDefault.addContent(elemLblTMDefaultComp);
                Element elemLblTreeMapInt = new Element("int", ns);
                elemLblTreeMapInt.setText("" + lstThemes.size());
                elemLblTreeMap.addContent(elemLblTreeMapInt);

                // Each theme adds one range and one value to each tree-map in the same order,
                // keeping the two maps aligned by position.
                for (Element elemTheme : lstThemes)
                {
                    Element elemRange = elemTheme.getChild("key", ns);
                    unconvertRange(elemRange);
                    elemRange.getParent().removeContent(elemRange);
                    elemBSTreeMap.addContent(elemRange);

                    Element elemStyle = elemTheme.getChild(styleName, ns);
                    elemStyle.setName(basicStyleTag);
                    elemStyle.getParent().removeContent(elemStyle);
                    elemBSTreeMap.addContent(elemStyle);

                    // The label map needs its own range element because elemRange now belongs to
                    // the basic-style map; cloning after unconvertRange copies the already
                    // restored min and max classes.
                    List<Content> lstContent = elemRange.cloneContent();
                    Element elemLblRange = new Element("com.vividsolutions.jump.util.Range", ns);
                    elemLblRange.addContent(lstContent);
                    elemLblTreeMap.addContent(elemLblRange);

                    Element elemLabel = elemTheme.getChild("label", ns);
                    elemLabel.setName("string");
                    elemLabel.getParent().removeContent(elemLabel);
                    elemLblTreeMap.addContent(elemLabel);
                }
            } else
            {
                String stringName = "string";
                basicStyleTag = "basicStyle";
                // Single-value mode writes a tree-map class attribute and a no-comparator marker,
                // then one entry per theme holding a string key and a value.
                elemBS.setAttribute("class", "tree-map", ns);
                elemLbl.setAttribute("class", "tree-map", ns);

                elemBS.addContent(new Element("no-comparator", ns));
                elemLbl.addContent(new Element("no-comparator", ns));

                for (Element elemTheme : lstThemes)
                {
                    Element elemBSEntry = new Element("entry", ns);
                    elemBS.addContent(elemBSEntry);

                    Element elemBSKey = new Element(stringName, ns);
                    // The key is copied as text rather than moved, so the same text can serve the
                    // label entry as well.
                    elemBSKey.setText(elemTheme.getChildText("key", ns));
                    elemBSEntry.addContent(elemBSKey);

                    Element elemStyle = elemTheme.getChild("style", ns);
                    elemStyle.setName(basicStyleTag);
                    elemStyle.getParent().removeContent(elemStyle);
                    elemBSEntry.addContent(elemStyle);

                    Element elemLblEntry = new Element("entry", ns);
                    elemLbl.addContent(elemLblEntry);

                    Element elemLblKey = new Element(stringName, ns);
                    elemLblKey.setText(elemTheme.getChildText("key", ns));
                    elemLblEntry.addContent(elemLblKey);

                    Element elemLblValue = new Element(stringName, ns);
                    // Only the label text is kept; the label element itself stays in the theme and
                    // is discarded with it.
                    elemLblValue.setText(elemTheme.getChildText("label", ns));
                    elemLblEntry.addContent(elemLblValue);
                }

            }

            // Both maps are walked by the recursion below, so the basicStyle elements moved into
            // them also lose selectPolygonAsLine.
            elem.addContent(elemBS);
            elem.addContent(elemLbl);

        } else
        {
            basicStyleTag = "basicStyle";
        }

        // removeChild drops only the first selectPolygonAsLine child found, and only a direct
        // child.
        if (elem.getName().equals(basicStyleTag) || elem.getName().equals("defaultStyle")
                || (elem.getName().equals("redlineBasicStyle")))
        {
            elem.removeChild("selectPolygonAsLine", elem.getNamespace());
        }

        if (elem.getName().equals("textStyle") || elem.getName().equals("txtStyle")
                || (elem.getName().equals("tooltipStyle")))
        {
            Element eAP = elem.getChild("alignPoint", elem.getNamespace());
            Element eAL = elem.getChild("alignLine", elem.getNamespace());
            Element eAA = elem.getChild("alignArea", elem.getNamespace());
            Element eIP = new Element("intInsertPoint", elem.getNamespace());
            Element eIL = new Element("intInsertLine", elem.getNamespace());
            Element eIA = new Element("intInsertArea", elem.getNamespace());

            // When isNumeric accepts the text, it is parsed and written back in Integer.parseInt's
            // decimal form; any other text falls back to LEFT_BOTTOM, written as "7".
            if (StringSupport.isNumeric(eAP.getText()) == true)
            {
                int intValue = Integer.parseInt(eAP.getText());
                eIP.setText(intValue + "");
            } else
            {
                eIP.setText(LEFT_BOTTOM + "");
            }

            if (StringSupport.isNumeric(eAL.getText()) == true)
            {
                int intValue = Integer.parseInt(eAL.getText());
                eIL.setText(intValue + "");
            } else
            {
                eIL.setText(LEFT_BOTTOM + "");
            }

            if (StringSupport.isNumeric(eAA.getText()) == true)
            {
                int intValue = Integer.parseInt(eAA.getText());
                eIA.setText(intValue + "");
            } else
            {
                eIA.setText(LEFT_BOTTOM + "");
            }

            // The align children are removed only after their texts have been read above.
            elem.removeChild("alignPoint", elem.getNamespace());
            elem.removeChild("alignLine", elem.getNamespace());
            elem.removeChild("alignArea", elem.getNamespace());

            elem.addContent(eIP);
            elem.addContent(eIL);
            elem.addContent(eIA);
        }

        List<?> lstChilds = elem.getChildren();
        Iterator<?> i = lstChilds.iterator();
        while (i.hasNext())
        {
            unconvertElement((Element) i.next());
        }
    }

    /**
     * 
     * @return true, if converting file from old to new version can get undone, because there is no data lost through the conversion,
     * else return false 
     */
    public boolean supportsUnconvert()
    {
        // Reports that the conversion cannot be undone without loss, even though unconvert is
        // implemented.
        return false;
    }

    /**
     * Together with newVersionNumber, marks this converter as the step from 12 to 13, matching the
     * threshold in needsConversion.
     */
    public int oldVersionNumber()
    {
        return 12;
    }

    public int newVersionNumber()
    {
        return 13;
    }

    public String oldVersionName()
    {
        return "";
    }

    @SuppressWarnings("unchecked")
    private Element getThemes4SingleValue(Element elemBS, Element elemLbl)
    {
        // Theme elements take the namespace of the basic-style map, and label entries are looked
        // up under that same namespace.
        Namespace ns = elemBS.getNamespace();

        Element elemThemes = new Element("themes", ns);

        // Each basic-style entry becomes one theme whose key text is read from its first child. A
        // label entry matches when its first child's text equals that key, and its second child
        // supplies the label. With no match, a warning is logged and the key is used as the label.
        // The key child may be a string element or a numeric one.
        List<Element> lstBSEntries = elemBS.getChildren("entry", ns);
        List<Element> lstLblEntries = elemLbl.getChildren("entry", ns);
        String strKey;
        String strLblKey;
        String strLabel;
        // Labels are searched linearly for every basic-style entry, so the first label entry with
        // an equal key wins when keys repeat.
        for (Element bsEntry : lstBSEntries)
        {
            Element elemTheme = new Element("theme", ns);
            Element elemKey = new Element("key", ns);
            // The class attribute is set without a namespace, unlike the elements.
            elemKey.setAttribute("class", "string");
            strKey = (bsEntry.getChildren()).get(0).getText();
            elemKey.setText(strKey);
            elemTheme.addContent(elemKey);

            Element elemLabel = new Element("label", ns);
            boolean labelFound = false;
            for (Element lblEntry : lstLblEntries)
            {
                strLblKey = (lblEntry.getChildren()).get(0).getText();
                if (strKey.equals(strLblKey))
                {
                    strLabel = lblEntry.getChildren().get(1).getText();
                    elemLabel.setText(strLabel);
                    labelFound = true;
                    break;
                }
            }
            if (!labelFound)
            {
                LOG.warn("Error converting colorThemingStyle: " + "No label found for key: "
                        + strKey);
                elemLabel.setText(strKey);
            }
            elemTheme.addContent(elemLabel);

            // The style is detached from the old entry and reused with all its content and
            // attributes; convertElement drops the emptied map afterwards.
            Element elemStyle = bsEntry.getChild("basicStyle", ns);
            elemStyle.setName("style");
            elemStyle.getParent().removeContent(elemStyle);
            elemTheme.addContent(elemStyle);

            elemThemes.addContent(elemTheme);
        }
        return elemThemes;
    }

    @SuppressWarnings("unchecked")
    private Element getThemes4Range(Element elemBS, Element elemLbl)
    {
        Namespace ns = elemBS.getNamespace();
        Element elemThemes = new Element("themes", ns);
        // Only element children are listed: tree-map's default and int elements at indices 0 and 1
        // are the header, and the pairs follow, range at even i and style at i+1. For example, with size 6, i takes the values 2 and 4.
        List<Element> lstBSEntries = elemBS.getChild("tree-map", ns).getChildren();
        List<Element> lstLblEntries = elemLbl.getChild("tree-map", ns).getChildren();

        int size = lstBSEntries.size();
        // The lists are copied because each pass detaches elements from the tree-maps, which would
        // shift the indices of the live lists; size is taken once, before any removal.
        lstBSEntries = new ArrayList<Element>(lstBSEntries);
        lstLblEntries = new ArrayList<Element>(lstLblEntries);

        // skip the first 2 tree-map elements, they are the default tree settings
        for (int i = 2; i < size; i += 2)
        {
            Element elemTheme = new Element("theme", ns);

            Element elemKey = lstBSEntries.get(i);
            convertRange(elemKey);
            elemKey.getParent().removeContent(elemKey);
            elemTheme.addContent(elemKey);

            Element elemStyle = lstBSEntries.get(i + 1);
            elemStyle.setName("style");
            elemStyle.getParent().removeContent(elemStyle);
            elemTheme.addContent(elemStyle);

            // Only the label at i+1 is used and the label map's range at i is ignored, so both
            // tree-maps must list their ranges in the same order.
            Element elemLabel = lstLblEntries.get(i + 1);
            elemLabel.setName("label");
            elemLabel.getParent().removeContent(elemLabel);
            elemTheme.addContent(elemLabel);

            elemThemes.addContent(elemTheme);
        }

        return elemThemes;
    }

    private void convertRange(Element elemRange)
    {
        // Renames the range to key with class="range" set without a namespace, and maps infinity
        // markers on min and max to short names; any other class value is left as is.
        Namespace ns = elemRange.getNamespace();
        elemRange.setName("key");
        elemRange.setAttribute("class", "range");

        Element elemMax = elemRange.getChild("max", ns);
        Element elemMin = elemRange.getChild("min", ns);

        // Positive-infinity checks run before negative ones; after a replacement the later check
        // reads the new short name, which never matches, so each bound changes at most once. The
        // class is read in the element's namespace but rewritten without one.
        if (elemMax.getAttribute("class", ns).getValue().equals(
                "com.vividsolutions.jump.util.Range$PositiveInfinity"))
        {
            elemMax.removeAttribute("class", ns);
            elemMax.setAttribute("class", "rangePositiveInfinity");
        }

        if (elemMin.getAttribute("class", ns).getValue().equals(
                "com.vividsolutions.jump.util.Range$PositiveInfinity"))
        {
            elemMin.removeAttribute("class", ns);
            elemMin.setAttribute("class", "rangePositiveInfinity");
        }

        if (elemMax.getAttribute("class", ns).getValue().equals(
                "com.vividsolutions.jump.util.Range$NegativeInfinity"))
        {
            elemMax.removeAttribute("class", ns);
            elemMax.setAttribute("class", "rangeNegativeInfinity");
        }

        if (elemMin.getAttribute("class", ns).getValue().equals(
                "com.vividsolutions.jump.util.Range$NegativeInfinity"))
        {
            elemMin.removeAttribute("class", ns);
            elemMin.setAttribute("class", "rangeNegativeInfinity");
        }
    }

    private void unconvertRange(Element elemRange)
    {
        // Inverse of convertRange: the key takes the Range class name, its class attribute in the
        // element's namespace is dropped, and the short infinity names on min and max go back to
        // the Range$PositiveInfinity and Range$NegativeInfinity class names.
        Namespace ns = elemRange.getNamespace();
        elemRange.setName("com.vividsolutions.jump.util.Range");
        elemRange.removeAttribute("class", ns);

        Element elemMax = elemRange.getChild("max", ns);
        Element elemMin = elemRange.getChild("min", ns);

        if (elemMax.getAttribute("class", ns).getValue().equals("rangePositiveInfinity"))
        {
            elemMax.removeAttribute("class", ns);
            elemMax.setAttribute("class", "com.vividsolutions.jump.util.Range$PositiveInfinity");
        }

        if (elemMin.getAttribute("class", ns).getValue().equals("rangePositiveInfinity"))
        {
            elemMin.removeAttribute("class", ns);
            elemMin.setAttribute("class", "com.vividsolutions.jump.util.Range$PositiveInfinity");
        }
        if (elemMax.getAttribute("class", ns).getValue().equals("rangeNegativeInfinity"))
        {
            elemMax.removeAttribute("class", ns);
            elemMax.setAttribute("class", "com.vividsolutions.jump.util.Range$NegativeInfinity");
        }

        if (elemMin.getAttribute("class", ns).getValue().equals("rangeNegativeInfinity"))
        {
            elemMin.removeAttribute("class", ns);
            elemMin.setAttribute("class", "com.vividsolutions.jump.util.Range$NegativeInfinity");
        }
    }

}
