package de.garverex.riwajump.model.version.riwajump;

import de.garverex.riwajump.model.version.VersionConverter;
import de.garverex.util.xml.XMLSupport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convert all files in a specific directory.
 */
public class DirectoryConverter {

    
    private static final Logger LOG = LoggerFactory.getLogger(DirectoryConverter.class);

    /** Do not instantiate - use with static methods only. */
    private DirectoryConverter() { }
    
    
    // =========================================================================
    // CONVERSION METHODS
    // =========================================================================

    /**
     * Recursively converts files in a directory.
     * @param fDir
     * @param pw
     * @throws java.io.IOException
     */
    public static void convertDirectory(File fDir, PrintWriter pw, String prgVersion, int jmpVersion) throws IOException {
        // (1) Get all files
        File[] arrFiles = fDir.listFiles(new JmpFileFilter());
        // listFiles returns null if fDir is not a readable directory, and this loop would then
        // throw NullPointerException.
        for (File file : arrFiles) {
            if (file.isDirectory()) {
                convertDirectory(file, pw, prgVersion, jmpVersion);
            } else {
                convertFile(file, pw, prgVersion, jmpVersion);
            }
        }
    }


    /**
     * Retrieves Document from file.
     * @param fTask Open file handle.
     * @return Root document element (reference is kept until item is closed).
     * @throws org.jdom2.JDOMException
     * @throws java.io.IOException
     */
    public static Document retrieveDoc(File fTask) throws JDOMException, IOException {
        // (2) Read the first zip entry as XML document
        ZipInputStream zin = new ZipInputStream(new FileInputStream(fTask));
        try {
            // The stream has to be positioned on the first entry before it can be read. Any
            // further entries in the archive are ignored.
            zin.getNextEntry();             // important ;-)
            return XMLSupport.build(new InputStreamReader(zin, "UTF-8"));
        } finally {
            IOUtils.closeQuietly(zin);
        }
    }

    /**
     * Converts the document in memory only.
     * @param doc
     * @param prg_version
     * @param prj_version
     * @return
     * @throws IOException
     */
    private static boolean convertDoc(Document doc, String prg_version, int prj_version) throws IOException {
        // The array is in ascending order, so stopping at the first converter whose target is
        // above prj_version skips every later one. Each converter decides for itself whether it
        // applies. Gaps in the array, such as 5 to 7 or 9 to 10, are not checked.
        boolean bolConversion = false;
        for (VersionConverter currConverter : VersionConverter.CONVERTERS) {
            if (currConverter.newVersionNumber() > prj_version) {
                // don't even check further converters
                break;
            }
            if (currConverter.needsConversion(doc)) {
                currConverter.convert(doc);
                bolConversion = true;
            }
        }

        // The version elements are only rewritten when some converter actually ran. Otherwise the
        // file is left untouched.
        if (bolConversion) {
            setVersion(doc, prg_version, prj_version);
        }
        return bolConversion;
    }

    /**
     *
     * @param doc
     * @param version
     * @param prjversion
     */
    private static void setVersion(Document doc, String version, int prjversion) {
        String javaversion = System.getProperty("java.version");
        // All three children must exist under the root, or this throws NullPointerException.
        // convertFile then reports the file as failed and does not write it.
        doc.getRootElement().getChild("version").setText(version);
        doc.getRootElement().getChild("javaversion").setText(javaversion);
        doc.getRootElement().getChild("prjversion").setText(""+prjversion);
    }


    // =========================================================================
    // REPLACE OLD JMP-FILE
    // =========================================================================
    /**
     * Replace the <emph>file</emph> with the new content.
     * @param fTask
     * @param pw
     * @throws IOException
     */
    public static void convertFile(File fTask,  PrintWriter pw, String prgVersion, int jmpVersion) throws IOException {
        try {
            // (1) Retrieve Doc
            Document doc = retrieveDoc(fTask);
            // An unchanged document is never rewritten, and nothing is printed for it.
            if (!convertDoc(doc, prgVersion, jmpVersion)) {
                return;
            }
            writeDoc(fTask, doc);
            pw.println(String.format("Task %s converted.<br>", fTask));
            pw.flush();
        } catch (Exception e) {
            pw.println(String.format("Task conversion failed for: %s (See servers error log for details.)<br>", fTask));
            LOG.error(String.format("Task conversion failed for: %s", fTask), e);
        }
    }

    /**
     *
     * @param fTask task that is overwritten.
     * @param doc
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static void writeDoc(File fTask, Document doc) throws FileNotFoundException, IOException {
        // The target file is truncated as soon as it is opened, so a failure during output leaves
        // it incomplete.
        ZipOutputStream zipout = new ZipOutputStream(new FileOutputStream(fTask));
        try {
            // The archive is always rewritten with a single entry named project.xml, whatever the
            // first entry was called.
            ZipEntry zEntry = new ZipEntry("project.xml");
            zipout.putNextEntry(zEntry);

            // (3) Write New Content.
            XMLSupport.output(doc, new BufferedWriter(new OutputStreamWriter(zipout, "UTF-8")));
            zipout.close();
        } finally {
            IOUtils.closeQuietly(zipout);
        }
    }

    /**
     * File-Filter for RiwaJump Files.
     */
    private static class JmpFileFilter implements FileFilter {
        @Override
        public boolean accept(File f) {
            // Any name ending in "jmp" in any case passes, even without a dot before it.
            // Directories are kept so the recursion can reach them.
            return f.isDirectory() || StringUtils.endsWithIgnoreCase(f.getName(), "jmp");
        }
    }
}
