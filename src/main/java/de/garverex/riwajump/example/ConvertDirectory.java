package de.garverex.riwajump.example;

import de.garverex.riwajump.model.version.riwajump.DirectoryConverter;
import de.garverex.riwajump.model.version.riwajump.RiwaJumpVersionFinder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Converts the .jmp project files of a folder and its subfolders to the project version of a
 * RiwaJump program version and prints the report.
 * Aufruf: ConvertDirectory &lt;Ordner&gt; [&lt;Programmversion Haupt.Unter, z.B. 2300.0&gt;]
 */
public class ConvertDirectory {

    /** Newest program version known to RiwaJumpVersionFinder. */
    private static final String NEWEST_VERSION = "2300.0";

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Aufruf: ConvertDirectory <Ordner> [<Programmversion, z.B. " + NEWEST_VERSION + ">]");
            System.exit(2);
        }
        // Without a version the newest is used. A missing minor part counts as 0, so "2300" means
        // 2300.0.
        String prgVersion = args.length > 1 ? args[1] : NEWEST_VERSION;
        String[] parts = prgVersion.split("\\.");
        // A non-numeric part throws NumberFormatException.
        int prjVersion = RiwaJumpVersionFinder.getProjectVersion4RiwaJumpVersion(
                Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
        // A negative project version means the program version is unknown. It exits with code 2,
        // as for a missing folder.
        if (prjVersion < 0) {
            System.err.println("Unbekannte Programmversion: " + prgVersion);
            System.exit(2);
        }
        System.out.println("Ziel: Projektversion " + prjVersion + " (Programmversion " + prgVersion + ")");
        PrintWriter report = new PrintWriter(System.out, true);
        DirectoryConverter.convertDirectory(new File(args[0]), report, prgVersion, prjVersion);
        report.flush();
    }
}
