/*
 * Checks that a project converted to version 17 reads with the task XStream into a TaskModel whose
 * range theming maps values to labels, and that writing it and reading it again keeps those
 * ranges. The conversion rewrites the file in place, so xml(file) returns the converted text.
 */
package de.garverex.riwajump.model.io;

import static de.garverex.riwajump.ProjectFiles.THEMED_LAYER;
import static de.garverex.riwajump.ProjectFiles.jmp;
import static de.garverex.riwajump.ProjectFiles.project;
import static de.garverex.riwajump.ProjectFiles.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.layerable.LayerModel;
import de.garverex.riwajump.model.style.ColorThemingStyleModel;
import de.garverex.riwajump.model.version.riwajump.DirectoryConverter;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import com.thoughtworks.xstream.XStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XStreamUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Takes the first style of the first style collection of the first layer, where THEMED_LAYER
     * puts its theming.
     */
    private static ColorThemingStyleModel theming(TaskModel task) {
        LayerModel layer = (LayerModel) task.getLayerManager().getRootcat().getLayerables().get(0);
        return (ColorThemingStyleModel) layer.getLstStyleCollections().get(0).getLstStyles().get(0);
    }

    @Test
    public void readsAndWritesAConvertedProjectAsTaskModel() throws Exception {
        File file = jmp(tmp.getRoot(), "p.jmp", project(12, THEMED_LAYER));
        DirectoryConverter.convertFile(file, new PrintWriter(new StringWriter()), "2300.0", 17);
        XStream xstream = XStreamUtil.getTaskXStream();

        TaskModel task = (TaskModel) xstream.fromXML(xml(file));

        assertEquals(17, task.getPrjversion());
        ColorThemingStyleModel theming = theming(task);
        // 9.5 lies in the range below 10 and 10 in the range from 10 onward, so these two probe
        // the bound between the ranges.
        assertEquals("klein", theming.getTheme4Object(9.5).getLabel());
        assertEquals("groß", theming.getTheme4Object(10).getLabel());
        String written = xstream.toXML(task);
        assertTrue(written, written.startsWith("<project>"));
        // The written form uses short class aliases such as range and rangePositiveInfinity.
        assertTrue(written.contains("<key class=\"range\">"));
        assertTrue(written.contains("<max class=\"rangePositiveInfinity\"/>"));
        TaskModel reread = (TaskModel) xstream.fromXML(written);
        // After the round trip, 1000L and -1 probe the open ends of both ranges.
        assertEquals("groß", theming(reread).getTheme4Object(1000L).getLabel());
        assertEquals("klein", theming(reread).getTheme4Object(-1).getLabel());
    }
}
