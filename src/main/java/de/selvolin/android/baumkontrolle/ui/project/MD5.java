package de.selvolin.android.baumkontrolle.ui.project;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * MD5 of a file's content as 32 lower-case hex digits.
 */
public class MD5 {

    public static String calculateMD5(File file) throws IOException {
        // Streams the file, so it is never read into memory whole. A missing or unreadable file
        // throws IOException, and the stream is closed either way.
        try (InputStream in = new FileInputStream(file)) {
            return DigestUtils.md5Hex(in);
        }
    }
}
