/*
 * Exercises DirectoryConverter on zipped project files in a temporary folder: which files it picks
 * up, which converters run for a given start and target project version, how a converted document
 * looks and what is reported. Each test writes files with ProjectFiles, converts them in place and
 * reads them back with retrieveDoc or as raw XML.
 */
package de.garverex.riwajump.model.version.riwajump;

import static de.garverex.riwajump.ProjectFiles.THEMED_LAYER;
import static de.garverex.riwajump.ProjectFiles.jmp;
import static de.garverex.riwajump.ProjectFiles.project;
import static de.garverex.riwajump.ProjectFiles.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a fresh instance for each test method, so every test starts with an empty
     * report.
     */
    private final StringWriter report = new StringWriter();

    /**
     * Uses convertDirectory for a folder and convertFile for a single file, always with program
     * version 2300.0; flush pushes the printed text into report before the asserts read it.
     */
    private void convert(File target, int prjVersion) throws Exception {
        PrintWriter pw = new PrintWriter(report);
        if (target.isDirectory()) {
            DirectoryConverter.convertDirectory(target, pw, "2300.0", prjVersion);
        } else {
            DirectoryConverter.convertFile(target, pw, "2300.0", prjVersion);
        }
        pw.flush();
    }

    /**
     * Returns the first layer under layerables; getChild gives null for a missing level, so the
     * chain throws if the structure differs.
     */
    private static Element layer(File file) throws Exception {
        Document doc = DirectoryConverter.retrieveDoc(file);
        return doc.getRootElement().getChild("layerManager").getChild("rootcat").getChild("layerables").getChild("layer");
    }

    @Test
    public void convertsEveryProjectFileOfAFolderAndItsSubfolders() throws Exception {
        File dir = tmp.getRoot();
        File old = jmp(dir, "alt.jmp", project(12, THEMED_LAYER));
        // A subfolder file with the upper-case extension .JMP must be converted too, while
        // notiz.zip must be skipped and keep project version 12.
        File nested = jmp(dir, "sub/auch-alt.JMP", project(12, "<layer><name>a</name></layer>"));
        File other = jmp(dir, "notiz.zip", project(12, ""));

        convert(dir, 17);

        assertTrue(report.toString(), report.toString().contains("Task " + old + " converted."));
        assertTrue(report.toString().contains("Task " + nested + " converted."));
        Document doc = DirectoryConverter.retrieveDoc(old);
        assertEquals("17", doc.getRootElement().getChildText("prjversion"));
        assertEquals("2300.0", doc.getRootElement().getChildText("version"));
        // The converter writes the Java version of the running JVM, so the test compares with the
        // same system property.
        assertEquals(System.getProperty("java.version"), doc.getRootElement().getChildText("javaversion"));
        Element themingStyle = layer(old).getChild("lstStyleCollections").getChild("simpleSCol").getChild("lstStyles").getChild("themingStyle");
        // The two ranges of THEMED_LAYER become two theme elements.
        assertEquals(2, themingStyle.getChild("themes").getChildren("theme").size());
        assertEquals("true", themingStyle.getChildText("useElseFilter"));
        assertEquals("17", DirectoryConverter.retrieveDoc(nested).getRootElement().getChildText("prjversion"));
        assertTrue(xml(other).contains("<prjversion>12</prjversion>"));
    }

    @Test
    public void singleValueThemesOfANumericAttributeKeepTheirKeysAndLabels() throws Exception {
        String numeric = "<layer><name>a</name><lstStyleCollections><simpleSCol><lstStyles><themingStyle>"
                + "<attributeName>art</attributeName><useRange>false</useRange>"
                + "<attributeValueToBasicStyleMap><entry><int>5</int><basicStyle/></entry></attributeValueToBasicStyleMap>"
                + "<attributeValueToLabelMap><entry><int>5</int><string>fünf</string></entry></attributeValueToLabelMap>"
                + "</themingStyle></lstStyles></simpleSCol></lstStyleCollections></layer>";
        File file = jmp(tmp.getRoot(), "p.jmp", project(12, numeric));

        convert(file, 17);

        Element theme = layer(file).getChild("lstStyleCollections").getChild("simpleSCol").getChild("lstStyles")
                .getChild("themingStyle").getChild("themes").getChild("theme");
        assertEquals("5", theme.getChildText("key"));
        assertEquals("fünf", theme.getChildText("label"));
    }

    @Test
    public void layerKeysAreMadeUniquePerFileOnly() throws Exception {
        // The second of two layers named a gets the key _a. Both files converted in one run get
        // the same keys, so keys taken in one file do not carry over to the next.
        String twoLayers = "<layer><name>a</name></layer><layer><name>a</name></layer>";
        File first = jmp(tmp.getRoot(), "1.jmp", project(0, twoLayers));
        File second = jmp(tmp.getRoot(), "2.jmp", project(0, twoLayers));

        convert(tmp.getRoot(), 17);

        for (File file : new File[] {first, second}) {
            Element layerables = layer(file).getParentElement();
            assertEquals("a", layerables.getChildren().get(0).getChildText("key"));
            assertEquals("_a", layerables.getChildren().get(1).getChildText("key"));
        }
    }

    @Test
    public void convertersAboveTheTargetVersionDoNotRun() throws Exception {
        File file = jmp(tmp.getRoot(), "p.jmp", project(12, "<layer><name>a</name></layer>"));

        // Converting from 12 to 15 adds selectable but no exportable, which the test takes as the
        // sign that converters above 15 did not run.
        convert(file, 15);

        assertEquals("15", DirectoryConverter.retrieveDoc(file).getRootElement().getChildText("prjversion"));
        assertEquals("true", layer(file).getChildText("selectable"));
        assertEquals(null, layer(file).getChild("exportable"));
    }

    @Test
    public void onlyConvertersWhoseVersionIsNotReachedRun() throws Exception {
        File file = jmp(tmp.getRoot(), "p.jmp", project(16, "<layer><name>a</name></layer>"));

        // From 16 to 17 only the last step runs: labelLayerKey appears, while selectable and
        // exportable stay absent.
        convert(file, 17);

        assertTrue(layer(file).getChild("labelLayerKey") != null);
        assertEquals(null, layer(file).getChild("selectable"));
        assertEquals(null, layer(file).getChild("exportable"));
    }

    @Test
    public void aCurrentFileIsNeitherRewrittenNorReported() throws Exception {
        String current = project(17, "<layer><name>a</name></layer>");
        File file = jmp(tmp.getRoot(), "p.jmp", current);

        convert(file, 17);

        // Unchanged raw XML shows the file was not rewritten, and the empty report that nothing
        // was logged.
        assertEquals(current, xml(file));
        assertEquals("", report.toString());
    }

    @Test
    public void aFileWithoutJavaversionIsReportedAsFailedAndKept() throws Exception {
        // Without a javaversion element the conversion fails; the file must keep its content and
        // the report must start with the failure line.
        String noJavaVersion = project(16, "").replace("<javaversion>1.6.0</javaversion>", "");
        File file = jmp(tmp.getRoot(), "p.jmp", noJavaVersion);

        convert(file, 17);

        assertTrue(report.toString().startsWith("Task conversion failed for: " + file));
        assertEquals(noJavaVersion, xml(file));
        assertFalse(report.toString().contains("converted."));
    }
}
