package de.selvolin.android.geom.util;

import com.vividsolutions.jts.io.WKBReader;

/**
 * WKB reader for the geometry blobs of the spatial content provider; the blobs are plain WKB, so
 * JTS's reader does the work.
 */
public class WKBReader2 extends WKBReader {
}
