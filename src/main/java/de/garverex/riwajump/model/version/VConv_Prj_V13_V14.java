/*
 * Migrates a JDOM project tree between format revisions 13 and 14 in place, by recursive descent
 * from the root. convert renames spatial-operation elements and adds default flags to layer
 * elements: selectable=true on four layer kinds and visibleInViewerTree=true on six. unconvert
 * renames spatial-operation elements back and removes those flags. Spatial-operation and layer
 * elements end the descent, so their subtrees are not walked.
 */
package de.garverex.riwajump.model.version;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * This class implements a version converter for converting
 * the project format rev 13 to rev 14
 */

public class VConv_Prj_V13_V14 extends AbstractVersionConverter
{

    /**
     * checks whether the given JDOM document has a project version
     * older than 14
     * @param doc the JDOM document 
     * @return returns true if the document needs to be converted, and false otherwise
     */
    public boolean needsConversion(Document doc) throws IOException
    {
        // Strictly below 14: a document at 14 or above is left unchanged.
        return (AbstractVersionConverter.getProjectVersion(doc) < 14);
    }

    public void convert(Document doc)
    {
        convertElement(doc.getRootElement());
    }

    @SuppressWarnings("unchecked")
    private void convertElement(Element elem)
    {
        // SpatialOperation elements are renamed to spatialOp and get bolFeatureByFeature set to
        // false; returning skips their descendants.
        if (elem.getName().equals("com.vividsolutions.jump.workbench.ui.plugin.spatial.SpatialOperation"))
        {
            elem.setName("spatialOp");
            Element elemFbyF = new Element("bolFeatureByFeature", elem.getNamespace());
            elemFbyF.setText("false");
            elem.addContent(elemFbyF);
            return;
        }

        // Only the four drawable layer kinds get selectable; wmsLayer and rasterLayer do not.
        if ((elem.getName().equals("layer")) || (elem.getName().equals("DimLayer"))
                || (elem.getName().equals("redlineLayer")) || (elem.getName().equals("CadLayer")))
        {
            Element elemSelectable = new Element("selectable", elem.getNamespace());
            elemSelectable.setText("true");
            elem.addContent(elemSelectable);
        }

        if ((elem.getName().equals("layer")) || (elem.getName().equals("DimLayer"))
                || (elem.getName().equals("redlineLayer")) || (elem.getName().equals("CadLayer"))
                || (elem.getName().equals("wmsLayer")) || (elem.getName().equals("rasterLayer")))
        {
            Element elemVisibleInViewerTree = new Element("visibleInViewerTree", elem
                    .getNamespace());
            elemVisibleInViewerTree.setText("true");
            elem.addContent(elemVisibleInViewerTree);
            // Returning here means nothing nested inside any of these six layer kinds is visited,
            // so a layer inside a layer is left unchanged.
            return;
        }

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

    @SuppressWarnings("unchecked")
    private void unconvertElement(Element elem)
    {
        // Both the old and the new name are accepted, so an element that was never renamed is
        // handled the same way; the flag is removed if present.
        if (elem.getName().equals("com.vividsolutions.jump.workbench.ui.plugin.spatial.SpatialOperation")
                || elem.getName().equals("spatialOp"))
        {
            elem
                    .setName("com.vividsolutions.jump.workbench.ui.plugin.spatial.SpatialOperation");
            elem.removeChild("bolFeatureByFeature", elem.getNamespace());
            return;
        }

        if ((elem.getName().equals("layer")) || (elem.getName().equals("DimLayer"))
                || (elem.getName().equals("redlineLayer")) || (elem.getName().equals("CadLayer")))
        {
            // removeChild drops only the first child of that name, so a repeated flag would leave
            // the others in place.
            elem.removeChild("selectable", elem.getNamespace());
        }
        if ((elem.getName().equals("layer")) || (elem.getName().equals("DimLayer"))
                || (elem.getName().equals("redlineLayer")) || (elem.getName().equals("CadLayer"))
                || (elem.getName().equals("wmsLayer")) || (elem.getName().equals("rasterLayer")))
        {
            elem.removeChild("visibleInViewerTree", elem.getNamespace());
            return;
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
        // Reports no lossless undo even though unconvert is implemented.
        return false;
    }

    public int oldVersionNumber()
    {
        // 13 and 14 match the threshold in needsConversion.
        return 13;
    }

    public int newVersionNumber()
    {
        return 14;
    }

    public String oldVersionName()
    {
        return "";
    }

}
