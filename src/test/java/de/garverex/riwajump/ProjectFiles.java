/*
 * Builds the XML of small project files for the tests and packs it as a zip with one entry,
 * project.xml, which xml reads back. project wraps a layer fragment in a project root with a fixed
 * program and Java version and the given project version. THEMED_LAYER supplies a layer whose
 * theming is built by rangeMap. Tests write files with jmp, convert them in place and compare the
 * result through xml.
 */
package de.garverex.riwajump;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/** Small zipped project files (.jmp) for the tests. */
public final class ProjectFiles {

    private static final String RANGE = "com.vividsolutions.jump.util.Range";

    /** A layer of an old project with a colour theming by ranges, as stored up to version 12. */
    public static final String THEMED_LAYER = "<layer><key>baeume</key><name>Bäume</name>"
            + "<lstStyleCollections><simpleSCol><bolDefault>true</bolDefault><lstStyles>"
            + "<themingStyle><attributeName>hoehe</attributeName><enabled>true</enabled><useRange>true</useRange>"
            + rangeMap("attributeValueToBasicStyleMap", "<basicStyle/>", "<basicStyle/>")
            + rangeMap("attributeValueToLabelMap", "<string>klein</string>", "<string>groß</string>")
            + "</themingStyle></lstStyles></simpleSCol></lstStyleCollections></layer>";

    private ProjectFiles() {
    }

    /**
     * Writes a serialized range tree map with two entries: the range from negative infinity up to
     * 10, excluding 10, maps to below10, and the range from 10, including it, up to positive
     * infinity maps to from10. The int 2 matches the two entries that follow.
     */
    private static String rangeMap(String name, String below10, String from10) {
        return "<" + name + " class=\"" + RANGE + "$RangeTreeMap\" serialization=\"custom\"><unserializable-parents/>"
                + "<tree-map><default><comparator class=\"" + RANGE + "$2\"/></default><int>2</int>"
                + "<" + RANGE + "><includingMin>false</includingMin><includingMax>false</includingMax>"
                + "<max class=\"int\">10</max><min class=\"" + RANGE + "$NegativeInfinity\"/></" + RANGE + ">" + below10
                + "<" + RANGE + "><includingMin>true</includingMin><includingMax>false</includingMax>"
                + "<max class=\"" + RANGE + "$PositiveInfinity\"/><min class=\"int\">10</min></" + RANGE + ">" + from10
                + "</tree-map></" + name + ">";
    }

    public static String project(int prjversion, String layer) {
        return "<project><version>2008.0</version><javaversion>1.6.0</javaversion><prjversion>" + prjversion
                + "</prjversion><layerManager><rootcat><name>Projekt</name><layerables>" + layer
                + "</layerables></rootcat></layerManager></project>";
    }

    public static File jmp(File dir, String name, String xml) throws IOException {
        File file = new File(dir, name);
        // Creates subfolders such as sub in a name like sub/auch-alt.JMP.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("project.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    public static String xml(File jmp) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(jmp))) {
            // Positions on the first entry only, since files from jmp hold just project.xml.
            zip.getNextEntry();
            return IOUtils.toString(zip, StandardCharsets.UTF_8);
        }
    }
}
