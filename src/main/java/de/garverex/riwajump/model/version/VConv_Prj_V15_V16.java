/*
 * Rewrites a project XML tree from format 15 to 16 and back by a depth-first recursive walk that
 * changes each element before visiting its children. Going forward, it moves the line properties
 * of basic styles into a new lineBase child, rewrites search values and scripts, and adds new
 * children to redline layers, WMS styles, categories and layers. Going back, it folds the chosen
 * line child back into the style, strips the added children, and derives a CAD flag from a
 * data-table name. The inSearches flag and the lst2Remove list are instance state shared across
 * the whole walk, so calls on one instance must not overlap.
 */
package de.garverex.riwajump.model.version;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Versionsnummer: 15 -> 16
 */
public class VConv_Prj_V15_V16 extends AbstractVersionConverter {
    
    /**
     * True while the walk is inside a searchcol element. It is set on entering that element and
     * reset after its children are done, so the search rules apply only to the searchcol and its
     * descendants.
     */
    private boolean inSearches = false;
    /**
     * Holds elements marked during unconvert, which are detached only after the walk so that no
     * child list is changed while it is being iterated.
     */
    private List<Element> lst2Remove = new ArrayList<>();

    @Override
    public boolean needsConversion(Document doc) throws IOException {
        return AbstractVersionConverter.getProjectVersion(doc) < 16;
    }

    /**
     * Resets the shared state so that a previous run cannot leave inSearches set or stale elements
     * queued.
     */
    private void reinitVariables() {
        lst2Remove.clear();
        inSearches = false;
    }
    
    @Override
    public void convert(Document doc) {
        reinitVariables();
        convertElement(doc.getRootElement());        
    }

    /**
     * Matches each element that holds line style properties: basicStyle and redlineBasicStyle
     * anywhere, defaultStyle only under themingStyle, and style only under theme. The last two
     * cases read the parent element's name.
     */
    private boolean isBasicStyle(Element elem) {
        return elem.getName().equals("basicStyle") || 
                elem.getName().equals("redlineBasicStyle") ||
                ( elem.getName().equals("defaultStyle") && elem.getParentElement().getName().equals("themingStyle") ) ||
                ( elem.getName().equals("style") && elem.getParentElement().getName().equals("theme") );
    }
    
    /**
     * Applies each matching rule to this element, recurses into its children, and finally leaves
     * search mode if this element was the searchcol.
     */
    private void convertElement(Element elem) {
       
        if ( isBasicStyle(elem) ) {
            // entferne die line decorations
            elem.removeChildren("syncLineColor", elem.getNamespace());
            // removeChildren drops every syncLineColor, while each removeChild call drops only the
            // first child with that name.
            elem.removeChild("renderingLineDec");
            elem.removeChild("renderingLineDecPattern");
            elem.removeChild("lineDecColor");
            elem.removeChild("lineDecPattern");
                
            // verschiebe die Linieneigenschaften in ein neues lineBase
            if ( ObjectUtils.toString( elem.getChildText("renderingLine") ).equals("true") ) {
                Element elemLineBase = new Element( "lineBase" );
            
                Element elemLineColor = elem.getChild("lineColor");
                
                if (elemLineColor != null) {
                    elem.removeContent(elemLineColor);
                    elemLineBase.addContent(elemLineColor);
                }

                Element elemLineWidth = elem.getChild("lineWidth");
                
                if (elemLineWidth != null) {
                    elem.removeContent(elemLineWidth);
                    elemLineBase.addContent(elemLineWidth);
                }

                Element elemRenderLinePattern = elem.getChild("renderingLinePattern");
                
                String renderingLinePattern = "false";
                
                if (elemRenderLinePattern != null) {
                    renderingLinePattern = elemRenderLinePattern.getText();
                    
                    elem.removeContent(elemRenderLinePattern);
                    elemLineBase.addContent(elemRenderLinePattern);
                }
                
                // linePattern moves only when renderingLinePattern was present and true. Otherwise
                // it stays in the style and the cleanup after this block deletes it.
                if (renderingLinePattern.equals("true")) {
                
                    Element elemLinePattern = elem.getChild("linePattern");

                    if (elemLinePattern != null) {
                        elem.removeContent(elemLinePattern);
                        elemLineBase.addContent(elemLinePattern);
                    }
                }
                
                // lengthUnit is copied, not moved: the style keeps its own, and lineBase gets the
                // same text, or 1 when the style has none.
                Element elemLengthUnit = elem.getChild("lengthUnit");

                String strLengthUnit = "1";
                
                if (elemLengthUnit != null) {
                    strLengthUnit = elemLengthUnit.getText();
                }
                
                Element elemLengthUnitLine = new Element("lengthUnit");
                elemLengthUnitLine.setText( strLengthUnit );
                elemLineBase.addContent( elemLengthUnitLine );
                
                Element elemAlpha = elem.getChild("intAlpha");

                String useAlphaLine = ObjectUtils.toString( elem.getChildTextTrim("bolUseAlphaLine") );
                
                // Line alpha defaults to 255 and takes intAlpha only when bolUseAlphaLine is true.
                // For example, intAlpha 128 with bolUseAlphaLine false gives 255 in lineBase.
                String strAlpha = "255";
                
                if (elemAlpha != null && useAlphaLine.equals("true") ) {
                    strAlpha = elemAlpha.getText();
                }
                
                Element elemAlphaLine = new Element("intAlpha");
                elemAlphaLine.setText( strAlpha );
                elemLineBase.addContent( elemAlphaLine );
  
                Element elemEnabled = new Element("enabled");
                elemEnabled.setText( "true" );
                elemLineBase.addContent(elemEnabled );
                
                // lineBase is appended as the last child of the style and is always marked
                // enabled.
                elem.addContent( elemLineBase );
            }
                
            // These removals run whether or not a lineBase was built, and they delete whatever the
            // moves above left behind, such as an unused linePattern.
            elem.removeChild("renderingLine");
            elem.removeChild("renderingLinePattern");
            elem.removeChild("lineColor");
            elem.removeChild("linePattern");
            elem.removeChild("lineWidth");
        }
       
        if (elem.getName().equals("searchcol")) {
            // The flag is set before the search rules run, so those rules also see the searchcol
            // element itself.
            inSearches = true;
        }
       
        if (inSearches) {
            if ( elem.getName().equals("rsearch") || elem.getName().equals("subsearch") || elem.getName().equals("listinput") ) {
                Element valueElem = elem.getChild("value");
                if (valueElem != null) {
                    String valueAtt = valueElem.getText();
                    
                    // Values become expressions: _PrimaryKey becomes fid(), and a plain value such
                    // as Name becomes str("Name"). Values that already start with str(" are left
                    // as they are.
                    if (valueAtt.trim().equals("_PrimaryKey")) {
                        valueElem.setText("fid()");
                    }
                    else if (!valueAtt.trim().startsWith("str(\"")) {
                        valueElem.setText( String.format("str(\"%s\")", ObjectUtils.toString(valueAtt) ) );
                    }
                }
            }
            
            if (elem.getName().equals("bshSearchTable")) {
                // The script text is rewritten by regex replacements applied in order: the package
                // prefix, ListInput, FieldInput, then the getInputField and setTmpFilter calls. A
                // blank script is left untouched.
                String sourceCode = elem.getText();

                if ( !sourceCode.trim().isEmpty() ) {
                    // now refactor geotools to riwajump
                    sourceCode = sourceCode.replaceAll("de\\.riwagis\\.geotools\\.search\\.model", "de.garverex.riwajump.model.search")
                            .replaceAll("ListInput", "ListInputModel")
                            .replaceAll("FieldInput", "FieldInputModel")
                            .replaceAll("getInputField\\(", "getInput().get(")
                            .replaceAll("setTmpFilter\\(", "createAndGetIntelligence(null).setTmpFilter(");
                    
                    elem.setText(sourceCode);
                }
            }
        }
        
        if (elem.getName().equals("redlineLayer")) {
            // Each redline layer gets a redlineDMDCol that holds one dmd entry with name redline,
            // datname redline and empty params.
            Element elemDMDCol = new Element("redlineDMDCol");
            elem.addContent(elemDMDCol);
            
            Element elemDMDList = new Element("dmdlist");
            elemDMDCol.addContent(elemDMDList);
            
            Element elemDMD = new Element("dmd");
            elemDMDList.addContent(elemDMD);
            
            Element elemName = new Element("name");
            elemName.setText("redline");
            elemDMD.addContent(elemName);
            
            Element elemDatname = new Element("datname");
            elemDatname.setText("redline");
            elemDMD.addContent(elemDatname);
            
            Element elemParams = new Element("params");
            elemDMD.addContent(elemParams);
            
            // Both intRenderPrio and editable must already exist under the redline layer, because
            // their texts are set directly on the result of getChild.
            elem.getChild("intRenderPrio").setText("2000000000"); // redline shall have heighest prio
            elem.getChild("editable").setText("true"); // redline is editable
        }
        
        if (elem.getName().equals("wmsStyle")) {
            // The two WMS style children are added with no text.
            Element elemRegExp = new Element("strFeatureInfoRegExp");
            elem.addContent(elemRegExp);
            
            Element elemCharset = new Element("strDefaultFeatureInfoCharset");
            elem.addContent(elemCharset);
        }
        
        if (elem.getName().equals("cat") || elem.getName().equals("rootcat")) {
            Element elemDesc = new Element("description");
            elem.addContent(elemDesc);
        }
        
        if (elem.getName().equals("CadStyle")) {
            elem.removeChild("useUpperCaseCols");
        }
       
        if (elem.getName().equals("layer") || elem.getName().equals("CadLayer") || elem.getName().equals("rasterLayer") || elem.getName().equals("wmsLayer") || elem.getName().equals("DimLayer") || elem.getName().equals("redlineLayer")) {
            // Every layer kind listed here, including redline layers, gets exportable set to true,
            // appended as the last child.
            Element elemExportable = new Element("exportable");
            elemExportable.setText("true");
            elem.addContent(elemExportable);
        }
       
        // Children are listed after the rules ran, so a lineBase added above is visited too; it
        // matches none of the rules.
        List<Element> lstChilds = elem.getChildren();
        
        Iterator<Element> i = lstChilds.iterator();
        while (i.hasNext()) {
            convertElement(i.next());
        }

        // Search mode is turned off only after the children are done, which keeps it on for the
        // whole searchcol subtree.
        if (elem.getName().equals("searchcol")) {
            inSearches = false;
        }
    }
    
    @Override
    public void unconvert(Document doc) {
        lst2Remove.clear();
        inSearches = false;
        
        unconvertElement(doc.getRootElement());  
        
        // Marked elements are detached only now, after every child list has been iterated.
        for (Element elem : lst2Remove) {
            elem.getParentElement().removeContent(elem);
        }
    }

    private void unconvertElement(Element elem) {
        // DIE ELEMENT, DIE NICHT MEHR DA SIND
        if (elem.getName().equals("bolAreaShiftInOri") || elem.getName().equals("bolPtShiftInOri") || elem.getName().equals("bolTransInOri")) {
            lst2Remove.add(elem); // wir entfernen diese, wenn wir mit unconvert fertig sind
            return;
        }
       
        // Basic Style ändert sich auch
        if ( isBasicStyle(elem) ) {
            Element elemLine = null;
        
            // wähle die LineBase, highest prio is lineBase, then lineForeground and then lineBackground
            if ( elem.getChild("lineBase") != null ) {
                elemLine = elem.getChild("lineBase");
            }    
            else if ( elem.getChild("lineForeground") != null ) {
                elemLine = elem.getChild("lineForeground");
            }
            else if ( elem.getChild("lineBackground") != null ) {
                elemLine = elem.getChild("lineBackground");
            }
            
            // wollen wir die lines rendern
            Element elemRenderingLine = new Element("renderingLine");
            elem.addContent(elemRenderingLine);

            // die Eigenschaften der gewählten Linie wandern zurück in den Style
            if ( elemLine != null ) {
                elemRenderingLine.setText("true");
                
                Element elemLineColor = elemLine.getChild("lineColor");
                
                if (elemLineColor != null) {
                    elemLine.removeContent(elemLineColor);
                    elem.addContent(elemLineColor);
                }

                Element elemLineWidth = elemLine.getChild("lineWidth");
                
                if (elemLineWidth != null) {
                    elemLine.removeContent(elemLineWidth);
                    elem.addContent(elemLineWidth);
                }

                Element elemRenderLinePattern = elemLine.getChild("renderingLinePattern");
                
                String renderingLinePattern = "false";
                
                if (elemRenderLinePattern != null) {
                    renderingLinePattern = elemRenderLinePattern.getText();
                    
                    elemLine.removeContent(elemRenderLinePattern);
                    elem.addContent(elemRenderLinePattern);
                }
                
                // As in the forward step, linePattern returns only when the chosen line had
                // renderingLinePattern set to true.
                if (renderingLinePattern.equals("true")) {
                
                    Element elemLinePattern = elemLine.getChild("linePattern");

                    if (elemLinePattern != null) {
                        elemLine.removeContent(elemLinePattern);
                        elem.addContent(elemLinePattern);
                    }
                }
                
            }
            else {
                elemRenderingLine.setText("false");
            }
            
            // remove all resulting line bases
            elem.removeChild("lineBase");
            elem.removeChild("lineForeground");
            elem.removeChild("lineBackground");
        }
       
        if (elem.getName().equals("searchcol")) {
            inSearches = true;
        }
       
        if (inSearches) {
            if ( elem.getName().equals("rsearch") || elem.getName().equals("subsearch") || elem.getName().equals("listinput") ) {
                Element valueElem = elem.getChild("value");
                
                if (valueElem != null) {
                    // This is the reverse mapping: fid() becomes _PrimaryKey and str("Name")
                    // becomes Name. A wrapped value that contains + is left unchanged.
                    String valueAtt = ObjectUtils.toString( valueElem.getText() ).trim();
                    
                    if (valueAtt.equals("fid()")) {
                        valueElem.setText("_PrimaryKey");
                    }
                    else if (valueAtt.startsWith("str(\"") && valueAtt.endsWith("\")") && valueAtt.indexOf("+") == -1) {
                        // Only the first str(" and the first ") are removed, and the trimmed text
                        // is written back.
                        valueAtt = valueAtt.replaceFirst("str\\(\\\"", "").replaceFirst("\\\"\\)", "");
                        valueElem.setText(valueAtt);
                    }
                }
            }
            
            // Scripts are rewritten back only when the bshSearchTable sits directly under an
            // rsearch.
            if ( elem.getName().equals("bshSearchTable") && elem.getParentElement().getName().equals("rsearch") ) {
                String sourceCode = elem.getText();

                if ( !sourceCode.trim().isEmpty() ) {
                    // now refactor riwajump back to geotools
                    sourceCode = sourceCode.replaceAll("de\\.riwagis\\.riwajump\\.model\\.search", "de.garverex.geotools.search.model")
                        .replaceAll("ListInputModel", "ListInput")
                        .replaceAll("FieldInputModel", "FieldInput")
                        .replaceAll("getInput\\(\\)\\.get\\(", "getInputField(")
                        .replaceAll("createAndGetIntelligence\\(null\\)\\.setTmpFilter\\(", "setTmpFilter(");

                    elem.setText(sourceCode);
                }
            }
        }
        
        if ( elem.getName().equals("redlineLayer") ) {
            elem.removeChild("redlineDMDCol");
        
            // The editable child must exist here, and it is set to true.
            elem.getChild("editable").setText("true");
        }
        
        if (elem.getName().equals("wmsStyle")) {
            elem.removeChild("strFeatureInfoRegExp");
            elem.removeChild("strDefaultFeatureInfoCharset");
        }
        
        if (elem.getName().equals("cat") || elem.getName().equals("rootcat")) {
            elem.removeChild("description");
        }

        if ( elem.getName().equals("CadStyle") ) {
            // The data-table name is read four parent levels up, under that ancestor's fmd child.
            // Each of those levels, and both the fmd and dtname children, must exist.
            Element elemDtName = elem.getParentElement().getParentElement().getParentElement().getParentElement().getChild("fmd").getChild("dtname");
            String dtName = elemDtName.getText();

            Element elemUpperCaseCols = new Element("useUpperCaseCols");
            
            // all caps?
            if ( dtName.equals( dtName.toUpperCase() ) ) {
                elemUpperCaseCols.setText("true");
            }
            else {
                elemUpperCaseCols.setText("false");
            }
            
            elem.addContent(elemUpperCaseCols);
        }
       
        if (elem.getName().equals("layer") || elem.getName().equals("CadLayer") || elem.getName().equals("rasterLayer") || elem.getName().equals("wmsLayer") || elem.getName().equals("DimLayer") || elem.getName().equals("redlineLayer")) {
            elem.removeChild("exportable");
        }
        
        List<Element> lstChilds = elem.getChildren();
        
        Iterator<Element> i = lstChilds.iterator();
        while (i.hasNext()) {
            unconvertElement(i.next()); 
        }

        if (elem.getName().equals("searchcol")) {
            inSearches = false;
        }
    }
    
    @Override
    public boolean supportsUnconvert() {
        // Reports that unconvert is implemented for this step.
        return true;
    }
    

    @Override
    public int oldVersionNumber() {
        return 15;
    }

    @Override
    public int newVersionNumber() {
        return 16;
    }

    @Override
    public String oldVersionName() {
        // The label starts with the old version number, followed by a fixed description.
        return oldVersionNumber() + " FachApps Export";
    }


}
