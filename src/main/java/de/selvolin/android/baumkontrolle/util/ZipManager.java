package de.selvolin.android.baumkontrolle.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into one zip archive, each under its plain file name.
 */
public class ZipManager {
    private static final String TAG = ZipManager.class.getSimpleName();

    public ZipManager(Context ctx) {
    }

    /**
     * Creates the folder of the archive if needed; a failure is logged and leaves no usable
     * archive.
     */
    public void zip(String[] files, String zipFile) {
        File target = new File(zipFile);
        // An existing folder is fine here.
        target.getParentFile().mkdirs();
        // One 8 KiB copy buffer serves all files.
        byte[] buffer = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            for (String file : files) {
                try (InputStream in = new FileInputStream(file)) {
                    // Entries use only the base name. Two files with the same name from different
                    // folders give a duplicate entry, which throws a ZipException and ends in the
                    // catch below.
                    out.putNextEntry(new ZipEntry(new File(file).getName()));
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    out.closeEntry();
                }
            }
        } catch (IOException e) {
            // Any failure, including a missing input file, is logged and the partial archive
            // deleted. The caller gets no exception.
            Log.e(TAG, "zip " + zipFile + " failed", e);
            target.delete();
        }
    }
}
