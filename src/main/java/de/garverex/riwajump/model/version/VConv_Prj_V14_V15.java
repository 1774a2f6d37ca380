/*
 * Rewrites a project XML tree from format 14 to 15 and back by walking every element recursively,
 * depth first, starting at the root. Going forward, it drops the layerSCol style collection of
 * redline layers and replaces the serialized text-attribute list of fontText and fontDimText
 * elements with plain name, style and size children. It also gives the two search input elements
 * short names. Going back, it restores an empty default layerSCol, rebuilds an attribute list from
 * name and style, and restores the long input names. Both directions change the given document in
 * place and keep no state between elements.
 */
package de.garverex.riwajump.model.version;

import java.awt.Font;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Versionsnummer: 14 -> 15
 *
 */
public class VConv_Prj_V14_V15 extends AbstractVersionConverter {

    @Override
    public boolean needsConversion(Document doc) throws IOException {
        // Any project whose version is below 15 is reported as needing this step.
        return AbstractVersionConverter.getProjectVersion(doc) < 15;
    }

    @Override
    public void convert(Document doc) {
        convertElement(doc.getRootElement());        
    }

    /**
     * Visits one element, applies each rule whose name matches, then recurses into its children.
     * The font rewrite runs before the children are listed, so the walk then sees only the new
     * name, style and size children.
     */
    private void convertElement(Element elem) {
        
        // layerSCol in redlineLayer existiert nicht mehr 
        if (elem.getName().equals("redlineLayer")) { 
            Namespace ns = elem.getNamespace();
            
            // Only the first lstStyleCollections child is examined, and removeChild drops only its
            // first layerSCol; a redline layer without that collection is left untouched.
            Element elemSCol = elem.getChild("lstStyleCollections", ns);
            
            if (elemSCol != null) {
                elemSCol.removeChild("layerSCol", ns);
            }
        }

        if (elem.getName().equals("fontText") || elem.getName().equals("fontDimText")) { 
            String family = null;
            String posture = null;
            String weight = null;
            
            // read family, posture and weight from the serialized text attribute entries

            Namespace ns = elem.getNamespace();
            
            // If there is no attributes child, family, posture and weight stay null, and the font
            // falls back to an empty name and plain style.
            Element atts = elem.getChild("attributes", ns);
            
            if (atts != null) {
                // Entries are matched by the text of their awt-text-attribute child. When a key
                // appears more than once the last entry wins, and entries with other keys, such as
                // size, are ignored.
                List<Element> entryList = atts.getChildren("entry", ns);
                
                Iterator<Element> it = entryList.iterator();
                
                while (it.hasNext()) {
                    Element entry = it.next();
                    
                    String awtAttrText = entry.getChildText("awt-text-attribute", ns);
                    
                    if ("family".equals(awtAttrText)) {
                        family = entry.getChildText("string", ns);
                    }
                    else if ("posture".equals(awtAttrText)) {
                        posture = entry.getChildText("float", ns);
                    } 
                    else if ("weight".equals(awtAttrText)) {
                        weight = entry.getChildText("float", ns);
                    }
                }
            }

            String name = family != null ? family : "";
            // The serialized size is not read, so every converted font gets size 10.
            int size = 10;
            int style = Font.PLAIN;
            
            // Only the exact texts "2.0" and "0.2" count as bold and italic; any other value, such
            // as "1.5" or a missing float, gives a non-bold, upright style.
            boolean bold = "2.0".equals(weight);
            boolean italic = "0.2".equals(posture);
            
            // Style uses the java.awt.Font bit values PLAIN 0, BOLD 1 and ITALIC 2, so weight
            // "2.0" with posture "0.2" gives 1 + 2 = 3, written as the text "3".
            if ( bold && italic ) {
                style = Font.BOLD + Font.ITALIC;
            }
            else if ( bold ) {
                style = Font.BOLD;
            }
            else if ( italic ) {
                style = Font.ITALIC;
            }
            
            // The old children are removed only after the attributes were read. The three new
            // children are then appended in the order name, style, size.
            elem.removeContent();
            
            Element elName = new Element("name", ns);
            elName.setText(name);
            elem.addContent(elName);
            
            Element elStyle = new Element("style", ns);
            elStyle.setText(String.valueOf(style));
            elem.addContent(elStyle);
            
            Element elSize = new Element("size", ns);
            elSize.setText(String.valueOf(size));
            elem.addContent(elSize);
        }
        
        // rename the search model elements
        if (elem.getName().equals("de.garverex.geotools.search.model.ListInput")) {
            // Renaming in place keeps the element's content, and the child loop below still visits
            // it.
            elem.setName("listinput");
        }
        if (elem.getName().equals("de.garverex.geotools.search.model.FieldInput")) {
            elem.setName("fieldinput");
        }
        
        List<Element> lstChilds = elem.getChildren();
        
        Iterator<Element> i = lstChilds.iterator();
        while (i.hasNext()) {
            convertElement(i.next());
        }
    }
    
    @Override
    public void unconvert(Document doc) {
        unconvertElement(doc.getRootElement());    
    }

    /**
     * Mirrors convertElement: each matching rule is undone on this element before its children are
     * visited.
     */
    private void unconvertElement(Element elem) {
        // layerSCol in redlineLayer wiederherstellen 
        if (elem.getName().equals("redlineLayer")) { 
            Namespace ns = elem.getNamespace();
            
            Element elemSCol = elem.getChild("lstStyleCollections", ns);
            
            if (elemSCol != null) {
                // The restored layerSCol holds bolDefault true and an empty lstStyles, and it is
                // appended at the end of lstStyleCollections.
                Element elemLayerSCol = new Element("layerSCol", ns);
                elemSCol.addContent(elemLayerSCol);
                
                Element elemBolDefault = new Element("bolDefault", ns);
                elemBolDefault.setText( "true" );
                elemLayerSCol.addContent(elemBolDefault);
                
                Element elemStyles = new Element("lstStyles", ns); // leere Liste
                elemLayerSCol.addContent(elemStyles);
            }
        }
        if (elem.getName().equals("fontText") || elem.getName().equals("fontDimText")) { 
            
            Element elName = elem.getChild("name");
            String textName = elName.getText();
            Element elStyle = elem.getChild("style");
            String oldTextStyle = elStyle.getText();
            
            // The name and style texts are captured first because removeContent clears them,
            // together with size, which is not carried back.
            elem.removeContent();

            Namespace namsp = elem.getNamespace();
            Element elemAttributes = new Element("attributes", namsp);
            elem.addContent(elemAttributes);
            
            // width, superscript, size, tracking, transform are written as null
            // we only support font family, text posture and text weight
            
            String[] notRestorable = { "width", "superscript", "size", "tracking", "transform" };
            
            // Each of these five attributes is written as an entry whose value is an empty null
            // element, ahead of the family, posture and weight entries.
            for (String notRestorableAttribText : notRestorable) {
                Element elemEntry = new Element("entry", namsp);

                Element elemAwt = new Element("awt-text-attribute", namsp);
                elemAwt.setText(notRestorableAttribText);
                elemEntry.addContent(elemAwt);
                
                Element elemNull = new Element("null", namsp);
                elemEntry.addContent(elemNull);

                elemAttributes.addContent(elemEntry);
            }
            
            Element elemEntry = new Element("entry", namsp);
            Element elemAwt = new Element("awt-text-attribute", namsp);
            elemAwt.setText("family");
            elemEntry.addContent(elemAwt);
            
            // An empty or missing name becomes a null value, not an empty string child.
            if ( textName != null && textName.length() > 0 ) {
                Element elemString = new Element("string", namsp);
                elemString.setText(textName);
                elemEntry.addContent(elemString);
            }
            else {
                Element elemNull = new Element("null", namsp);
                elemEntry.addContent(elemNull);
            }
            
            elemAttributes.addContent(elemEntry);
            
            // posture, weight
            String textPosture = null;
            String textWeight = null;

            // -1 marks an unknown style. It and plain 0 match none of the branches below, so
            // posture and weight both stay null.
            int oldStyle = -1;

            if ( oldTextStyle != null || oldTextStyle.length() > 0 ) {
                try {
                    oldStyle = Integer.valueOf(oldTextStyle);
                }
                catch (NumberFormatException e) {
                    ; // ignore (put -1)
                }
            }
        
            // This is the inverse of the forward mapping: 1 gives weight "2.0", 3 gives weight
            // "2.0" and posture "0.2", and 2 gives posture "0.2".
            if (oldStyle == Font.BOLD) {
                textPosture = null;
                textWeight = "2.0";
            }
            else if (oldStyle == (Font.ITALIC + Font.BOLD)) {
                textPosture = "0.2";
                textWeight = "2.0";
            }
            else if (oldStyle == Font.ITALIC) {
                textPosture = "0.2";
                textWeight = null;
            }

            // The posture and weight entries are always written, each holding either a float with
            // the restored text or a null element.
            Element elemPostureEntry = new Element("entry", namsp);
            Element elemAwt1 = new Element("awt-text-attribute", namsp);
            elemAwt1.setText("posture");
            elemPostureEntry.addContent(elemAwt1);
            
            if (textPosture == null) {
                Element elemNull = new Element("null", namsp);
                elemPostureEntry.addContent(elemNull);
            }
            else {
                Element elemFloat = new Element("float", namsp);
                elemFloat.setText(textPosture);
                elemPostureEntry.addContent(elemFloat);
            }
            
            elemAttributes.addContent(elemPostureEntry);

            Element elemWeightEntry = new Element("entry", namsp);
            Element elemAwt2 = new Element("awt-text-attribute", namsp);
            elemAwt2.setText("weight");
            elemWeightEntry.addContent(elemAwt2);
            
            if (textWeight == null) {
                Element elemNull = new Element("null", namsp);
                elemWeightEntry.addContent(elemNull);
            }
            else {
                Element elemFloat = new Element("float", namsp);
                elemFloat.setText(textWeight);
                elemWeightEntry.addContent(elemFloat);
            }
            
            elemAttributes.addContent(elemWeightEntry);
        }
        
        // The short search input names are mapped back to their long element names.
        if (elem.getName().equals("listinput")) {
            elem.setName("de.garverex.geotools.search.model.ListInput");
        }
        if (elem.getName().equals("fieldinput")) {
            elem.setName("de.garverex.geotools.search.model.FieldInput");
        }
        
        List<Element> lstChilds = elem.getChildren();
        
        Iterator<Element> i = lstChilds.iterator();
        while (i.hasNext()) {
            unconvertElement(i.next()); 
        }
    }
    
    @Override
    public boolean supportsUnconvert() {
        // Reports that unconvert is implemented for this step.
        return true;
    }
    

    @Override
    public int oldVersionNumber() {
        return 14;
    }

    @Override
    public int newVersionNumber() {
        return 15;
    }

    @Override
    public String oldVersionName() {
        // The label starts with the old version number, followed by a fixed client description.
        return oldVersionNumber() + " Client 2.0.9, 2.1.0";
    }


}
