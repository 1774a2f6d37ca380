package de.garverex.util;

import org.apache.commons.lang.StringUtils;

public class StringSupport {

    private StringSupport() {
    }

    /**
     * True only for a non-empty string of digits, so that Integer.parseInt can read it.
     */
    public static boolean isNumeric(String str) {
        // In commons-lang 2, StringUtils.isNumeric is true for an empty string, hence the first
        // check.
        return StringUtils.isNotEmpty(str) && StringUtils.isNumeric(str);
    }
}
