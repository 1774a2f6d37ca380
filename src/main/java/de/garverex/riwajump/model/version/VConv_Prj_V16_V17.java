/*
 * Upgrades a project XML tree from format 16 to 17 and back, walking every element depth-first
 * from the root and editing it in place by name. convert adds default children (useElseFilter,
 * labelLayerKey, exportable, ignoreFeatureInfo), renames the SpatiaLite library parameter, and
 * rewrites MySQL and Oracle dmd elements into a RiwaDataTable dmd whose params carry a dbtype key
 * plus connection-pool settings. unconvert removes useElseFilter, labelLayerKey and
 * ignoreFeatureInfo, restores the library name, maps RiwaDataTable params back to the old MySQL or
 * Oracle layout, and strips further children. Both walks build params entries through
 * addParamEntry, and needsConversion, through getProjectVersion, decides whether convert is
 * needed.
 */
package de.garverex.riwajump.model.version;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;

/*
 Changes of this version
 - new element which saves if the else filter is used in a theming
 - convert db parameters into new parameter list
 */
public class VConv_Prj_V16_V17 extends AbstractVersionConverter {
    @Override
    public boolean needsConversion(Document doc) throws IOException {
        // Returns true for every version below 17, e.g. 16 or 12, not only for 16.
        return getProjectVersion(doc) < 17;
    }

    @Override
    public void convert(Document doc) {
        // Edits happen in place on the given tree; no copy is made before the walk starts.
        convertElement(doc.getRootElement());
    }

    /**
     * Handles one element by its name and then recurses into its children, except in the dmd
     * branches, which return early so the rebuilt params subtree is not walked again.
     */
    private void convertElement(Element elem) {
        String elemName = elem.getName();
        if (VersionConverterUtils.isOneOf(elemName, "themingStyle")) {
            // add element that indicates if the theming value "else" is used (=the value "true")
            elem.addContent(VersionConverterUtils.createTextElement("useElseFilter", "true"));
        }
        // The datname child must exist here, since its text is read directly; a SpatiaLite dmd
        // keeps its datname and only has its params edited and extended.
        if (StringUtils.equals(elemName, "dmd") && elem.getChild("datname").getText().equals("SpatiaLite")) {
            Element paramsEntry = elem.getChild("params");
            // Each entry is expected to hold a string key followed by a value element; only the
            // string children are looked at here.
            List<Element> entries = paramsEntry.getChildren("entry");
            for (Element entry : entries) {
                List<Element> stringEntries = entry.getChildren("string");
                // Only an entry whose key is spatialite_lib and whose value is exactly
                // libspatialite is changed, so any other library value is left as it is.
                if (stringEntries.size() == 2 && StringUtils.equals(stringEntries.get(0).getText(), "spatialite_lib") && StringUtils.equals(stringEntries.get(1).getText(), "libspatialite")) {
                    stringEntries.get(1).setText("mod_spatialite");
                }
            }
            // Appends <entry><string>version</string><int>4</int></entry> after the existing
            // entries, whether or not such an entry is already there.
            Element entryElement = new Element("entry");
            Element keyElement = new Element("string");
            keyElement.setText("version");
            entryElement.addContent(keyElement);
            Element valueElement = new Element("int");
            valueElement.setText("4");
            entryElement.addContent(valueElement);
            paramsEntry.addContent(entryElement);
            // Returning here skips the recursion at the end, so children of this dmd are not
            // visited.
            return;
        }
        if (StringUtils.equals(elemName, "dmd") && elem.getChild("datname").getText().equals("MySQL")) {
            Element paramsEntry = elem.getChild("params");
            List<Element> entries = paramsEntry.getChildren("entry");
            // Collects the old params as key text to value text; entries without exactly two
            // children are ignored, and a repeated key keeps its last value.
            Map<String, String> dmdParams = new HashMap<String, String>();
            for (Element entry : entries) {
                List<Element> lstChildren = entry.getChildren();
                if (lstChildren.size() == 2) {
                    dmdParams.put(lstChildren.get(0).getText(), lstChildren.get(1).getText());
                }
            }
            // The dmd switches to the RiwaDataTable datname, and the old params element is
            // replaced by a fresh one appended after the dmd's other children.
            elem.getChild("datname").setText("RiwaDataTable");
            elem.removeChild("params");
            Element newParams = new Element("params");
            elem.addContent(newParams);
            // Keys missing from the old params come back from the map as null and are written as a
            // null element, e.g. a missing port gives <entry><string>port</string><null/></entry>.
            addParamEntry(newParams, "dbtype", "DB_MySql", "string");
            addParamEntry(newParams, "host", dmdParams.get("host"), "string");
            addParamEntry(newParams, "database", dmdParams.get("database"), "string");
            addParamEntry(newParams, "schema", dmdParams.get("database"), "string"); //Schema = database
            addParamEntry(newParams, "port", dmdParams.get("port"), "int");
            addParamEntry(newParams, "user", dmdParams.get("user"), "string");
            addParamEntry(newParams, "passwd", dmdParams.get("passwd"), "string");
            // Pool settings with no old counterpart get fixed values: 300 for the evictor period
            // and idle time, 20 for the connection timeout, 3 evictor tests per run, and test
            // while idle on.
            addParamEntry(newParams, "Evictor run periodicity", "300", "int");
            addParamEntry(newParams, "validate connections", dmdParams.get("validate connections"), "boolean");
            addParamEntry(newParams, "Connection timeout", "20", "int");
            addParamEntry(newParams, "lowercase_when_oracle", "false", "boolean");
            // The srid is the same fixed number for every converted connection and is not read
            // from the old params.
            addParamEntry(newParams, "srid", "31468", "int");
            addParamEntry(newParams, "min connections", dmdParams.get("min connections"), "int");
            addParamEntry(newParams, "max connections", dmdParams.get("max connections"), "int");
            addParamEntry(newParams, "Max connection idle time", "300", "int");
            addParamEntry(newParams, "Evictor tests per run", "3", "int");
            addParamEntry(newParams, "Test while idle", "true", "boolean");
            return;
        }
        // Mirrors the MySQL branch, differing only in the dbtype value and in where database and
        // schema come from.
        if (StringUtils.equals(elemName, "dmd") && elem.getChild("datname").getText().equals("Oracle")) {
            Element paramsEntry = elem.getChild("params");
            List<Element> entries = paramsEntry.getChildren("entry");
            Map<String, String> dmdParams = new HashMap<String, String>();
            for (Element entry : entries) {
                List<Element> lstChildren = entry.getChildren();
                if (lstChildren.size() == 2) {
                    dmdParams.put(lstChildren.get(0).getText(), lstChildren.get(1).getText());
                }
            }
            elem.getChild("datname").setText("RiwaDataTable");
            elem.removeChild("params");
            Element newParams = new Element("params");
            elem.addContent(newParams);
            addParamEntry(newParams, "dbtype", "DB_Oracle", "string");
            addParamEntry(newParams, "host", dmdParams.get("host"), "string");
            // The old instance value becomes database, while schema is carried over under its own
            // key instead of being copied from database as for MySQL.
            addParamEntry(newParams, "database", dmdParams.get("instance"), "string");
            addParamEntry(newParams, "schema", dmdParams.get("schema"), "string");
            addParamEntry(newParams, "port", dmdParams.get("port"), "int");
            addParamEntry(newParams, "user", dmdParams.get("user"), "string");
            addParamEntry(newParams, "passwd", dmdParams.get("passwd"), "string");
            addParamEntry(newParams, "Evictor run periodicity", "300", "int");
            addParamEntry(newParams, "validate connections", dmdParams.get("validate connections"), "boolean");
            addParamEntry(newParams, "Connection timeout", "20", "int");
            addParamEntry(newParams, "lowercase_when_oracle", "false", "boolean");
            addParamEntry(newParams, "srid", "31468", "int");
            addParamEntry(newParams, "min connections", dmdParams.get("min connections"), "int");
            addParamEntry(newParams, "max connections", dmdParams.get("max connections"), "int");
            addParamEntry(newParams, "Max connection idle time", "300", "int");
            addParamEntry(newParams, "Evictor tests per run", "3", "int");
            addParamEntry(newParams, "Test while idle", "true", "boolean");
            return;
        }
        if (elemName.equals("layer")) {
            elem.addContent(VersionConverterUtils.createTextElement("labelLayerKey", null));
        }
        if (VersionConverterUtils.isOneOf(elemName, "labelLayer")) {
            elem.addContent(VersionConverterUtils.createTextElement("exportable", "true"));
        }
        if (VersionConverterUtils.isOneOf(elemName, "wmsStyle")) {
            elem.addContent(VersionConverterUtils.createTextElement("ignoreFeatureInfo", "false"));
        }

        List<Element> lstChilds = elem.getChildren();
        for (Element currElem : lstChilds) {
            convertElement(currElem);
        }
    }

    /**
     * Appends one entry to newParams in the shape
     * <entry><string>key</string><type>value</type></entry>.
     */
    private void addParamEntry(Element newParams, String key, String value, String type) {
        Element elemEntry = new Element("entry");
        newParams.addContent(elemEntry);
        Element elemKey = new Element("string");
        elemKey.setText(key);
        elemEntry.addContent(elemKey);
        // A null value, or a blank value typed int or boolean, becomes an empty null element; a
        // blank string stays a string element, so "" with type int yields <null/> but "" with type
        // string yields <string></string>.
        if (value == null) {
            Element elemValue = new Element("null");
            elemEntry.addContent(elemValue);
        } else if (StringUtils.isBlank(value) && (StringUtils.equals(type, "int") || StringUtils.equals(type, "boolean"))) {
            Element elemValue = new Element("null");
            elemEntry.addContent(elemValue);
        } else {
            Element elemValue = new Element(type);
            elemValue.setText(value);
            elemEntry.addContent(elemValue);
        }
    }

    @Override
    public void unconvert(Document doc) {
        // Downgrades the tree in place from 17 to 16 with the reverse walk.
        unconvertElement(doc.getRootElement());
    }

    /**
     * Unlike convertElement, this walk never returns early, so every element, a rebuilt dmd
     * included, has its children visited afterwards; elemName is read once before any rename, so
     * later checks still see the old name.
     */
    private void unconvertElement(Element elem) {
        String elemName = elem.getName();
        // remove new fmd children
        if (elemName.equals("fmd")) {
            // Removes key__att__view and textTransInOri in the element's own namespace; convert in
            // this class does not add these children.
            elem.removeChild("key__att__view", elem.getNamespace());
            elem.removeChild("textTransInOri", elem.getNamespace());
        }
        // remove useElseFilter
        if (elemName.equals("themingStyle")) {
            elem.removeChild("useElseFilter", elem.getNamespace());
        }
        // set dmd for mysql
        if (StringUtils.equals(elemName, "dmd") && elem.getChild("datname").getText().equals("RiwaDataTable")) {
            Element paramsEntry = elem.getChild("params");
            List<Element> entries = paramsEntry.getChildren("entry");
            // Same key-to-value collection as in convertElement; the dbtype value then selects
            // which old layout is rebuilt.
            Map<String, String> dmdParams = new HashMap<String, String>();
            for (Element entry : entries) {
                List<Element> lstChildren = entry.getChildren();
                if (lstChildren.size() == 2) {
                    dmdParams.put(lstChildren.get(0).getText(), lstChildren.get(1).getText());
                }
            }
            // dbtype is compared ignoring case, so DB_MYSQL matches too; a dbtype entry must be
            // present for this read.
            if (dmdParams.get("dbtype").equalsIgnoreCase("DB_MySql")) {
                elem.getChild("datname").setText("MySQL");
                elem.removeChild("params");
                Element newParams = new Element("params");
                elem.addContent(newParams);

                // Only the old keys are written back, so schema and the pool settings added by
                // convert are dropped, and namespace is written as a null element.
                addParamEntry(newParams, "dbtype", "mysql", "string");
                addParamEntry(newParams, "host", dmdParams.get("host"), "string");
                addParamEntry(newParams, "database", dmdParams.get("database"), "string");
                addParamEntry(newParams, "port", dmdParams.get("port"), "int");
                addParamEntry(newParams, "user", dmdParams.get("user"), "string");
                addParamEntry(newParams, "passwd", dmdParams.get("passwd"), "string");
                addParamEntry(newParams, "validate connections", dmdParams.get("validate connections"), "boolean");
                addParamEntry(newParams, "min connections", dmdParams.get("min connections"), "int");
                addParamEntry(newParams, "max connections", dmdParams.get("max connections"), "int");
                addParamEntry(newParams, "namespace", null, "string");
            }
            // Oracle
            if (dmdParams.get("dbtype").equalsIgnoreCase("DB_Oracle")) {
                elem.getChild("datname").setText("Oracle");
                elem.removeChild("params");
                Element newParams = new Element("params");
                elem.addContent(newParams);

                addParamEntry(newParams, "dbtype", "oracle", "string");
                addParamEntry(newParams, "host", dmdParams.get("host"), "string");
                // The database value goes back under the instance key, reversing the mapping used
                // on convert.
                addParamEntry(newParams, "instance", dmdParams.get("database"), "string");
                addParamEntry(newParams, "schema", dmdParams.get("schema"), "string");
                addParamEntry(newParams, "port", dmdParams.get("port"), "int");
                addParamEntry(newParams, "user", dmdParams.get("user"), "string");
                addParamEntry(newParams, "passwd", dmdParams.get("passwd"), "string");
                addParamEntry(newParams, "validate connections", dmdParams.get("validate connections"), "boolean");
                addParamEntry(newParams, "min connections", dmdParams.get("min connections"), "int");
                addParamEntry(newParams, "max connections", dmdParams.get("max connections"), "int");
                addParamEntry(newParams, "namespace", null, "string");
            }
        }
        // Reverses the library rename: only an exact mod_spatialite value under the spatialite_lib
        // key returns to libspatialite.
        if (StringUtils.equals(elemName, "dmd") && elem.getChild("datname").getText().equals("SpatiaLite")) {
            List<Element> entries = elem.getChild("params").getChildren("entry");
            for (Element entry : entries) {
                List<Element> stringEntries = entry.getChildren("string");
                if (stringEntries.size() == 2 && (StringUtils.equals(stringEntries.get(0).getText(), "spatialite_lib") && StringUtils.equals(stringEntries.get(1).getText(), "mod_spatialite"))) {
                    stringEntries.get(1).setText("libspatialite");
                }
            }
        }
        // remove labelLayerKey
        if (elemName.equals("layer") || elemName.equals("labelLayer")) {
            // labelLayerKey is removed from labelLayer as well as layer, because labelLayer is
            // turned into a layer just below.
            elem.removeChild("labelLayerKey", elem.getNamespace());
        }
        // turn labelLayer back into layer
        if (elemName.equals("labelLayer")) {
            // The element keeps its children and only changes its name; labelTextEditable is
            // dropped as well.
            elem.setName("layer");
            elem.removeChild("labelTextEditable", elem.getNamespace());
        }
        // remove ignoreFeatureInfo
        if (elemName.equals("wmsStyle")) {
            elem.removeChild("ignoreFeatureInfo", elem.getNamespace());
            // change wms version
            if (elem.getChild("strVersion").getText().equals("1.0.0")) {
                elem.getChild("strVersion").setText("1.1.0");
            }
        }
        // remove wmtsLayer
        if (elemName.equals("layerables")) {
            // removeChildren drops every wmtsLayer child in this namespace, not just the first.
            elem.removeChildren("wmtsLayer", elem.getNamespace());
        }
        if (elemName.equals("bb")) {
            Element elemProperties = elem.getChild("properties");
            if (elemProperties != null) {
                List<Element> entries = elemProperties.getChildren("entry");
                for (Element entry : entries) {
                    // getChildText reads the first string child, so an entry matches when its key
                    // is DEM.
                    if (StringUtils.equals(entry.getChildText("string"), "DEM")) {
                        elemProperties.removeContent(entry);
                        // Only the first DEM entry is removed; breaking out also ends the loop
                        // right after the live child list was changed, which would otherwise
                        // disturb the iteration.
                        break;
                    }
                }
            }
        }

        List<Element> lstChilds = elem.getChildren();
        for (Element currElem : lstChilds) {
            unconvertElement(currElem);
        }
    }

    @Override
    public boolean supportsUnconvert() {
        return true;
    }

    @Override
    public int oldVersionNumber() {
        return 16;
    }

    @Override
    public int newVersionNumber() {
        return 17;
    }

    @Override
    public String oldVersionName() {
        // Yields, for example, "16 Client 2.2.x".
        return oldVersionNumber() + " Client 2.2.x";
    }
}
