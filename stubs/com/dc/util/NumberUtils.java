/*
 * Stand-in for the bus platform's number helper: lenient text-to-number conversion. null, blank
 * or malformed text gives 0; surrounding blanks are ignored; a decimal is cut to its integer part.
 */
package com.dc.util;

import java.math.BigDecimal;

public class NumberUtils {

    private NumberUtils() {
    }

    public static int intValue(String s) {
        return (int) longValue(s);
    }

    public static long longValue(String s) {
        if (s == null) return 0L;
        String t = s.trim();
        if (t.length() == 0) return 0L;
        try {
            return Long.parseLong(t.startsWith("+") ? t.substring(1) : t);
        } catch (NumberFormatException e) {
            try {
                return new BigDecimal(t).longValue();
            } catch (NumberFormatException e2) {
                return 0L;
            }
        }
    }
}
