/*
 * Stand-in for the bank's CBOD front library EBCDIC tool: conversions between host EBCDIC and
 * client ASCII/GBK with the JDK's IBM charsets.
 * - getAsciiFromEbcdic / getEbcdicFromAscii: single-byte table (IBM037 <-> ISO-8859-1), one
 *   byte in, one byte out, so lengths are kept (digits 0xF0-0xF9 <-> '0'-'9', 0x40 <-> ' ').
 * - ..._GBK: mixed single/double-byte host text (SO 0x0E / SI 0x0F) of the given CCSID
 *   (charset "x-IBM<ccsid>", e.g. x-IBM935; CCSID <= 0 means 935) <-> GBK bytes.
 *   getEbcdicFromAscii_GBK returns exactly len bytes (EBCDIC space 0x40 padding, cut without
 *   splitting a character); len <= 0 returns the whole conversion.
 */
package com.bob.front.cbod.utils;

import java.nio.charset.Charset;

public class CBODEBCD2ASCIITools {

    private static final Charset SBCS = Charset.forName("IBM037");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Charset GBK = Charset.forName("GBK");
    private static final byte EBCDIC_SPACE = 0x40;

    public static byte[] getAsciiFromEbcdic(byte[] data) {
        if (data == null) {
            return null;
        }
        return new String(data, SBCS).getBytes(LATIN1);
    }

    public static byte[] getEbcdicFromAscii(byte[] data) {
        if (data == null) {
            return null;
        }
        return new String(data, LATIN1).getBytes(SBCS);
    }

    public static byte[] getAsciiFromEbcdic_GBK(byte[] data, int ccsid) {
        if (data == null) {
            return null;
        }
        return new String(data, charsetFor(ccsid)).getBytes(GBK);
    }

    public static byte[] getEbcdicFromAscii_GBK(byte[] data, int len, int ccsid) {
        String s = data == null ? "" : new String(data, GBK);
        Charset cs = charsetFor(ccsid);
        byte[] all = s.getBytes(cs);
        if (len <= 0 || all.length == len) {
            return all;
        }
        byte[] fitted = all;
        if (all.length > len) {
            // longest prefix of whole characters whose encoding fits (SO/SI stay balanced)
            int k = Math.min(s.length(), len);
            while (k > 0) {
                if (k < s.length() && Character.isLowSurrogate(s.charAt(k))) {
                    k--;
                    continue;
                }
                if (s.substring(0, k).getBytes(cs).length <= len) {
                    break;
                }
                k--;
            }
            fitted = s.substring(0, k).getBytes(cs);
        }
        byte[] out = new byte[len];
        System.arraycopy(fitted, 0, out, 0, fitted.length);
        for (int i = fitted.length; i < len; i++) {
            out[i] = EBCDIC_SPACE;
        }
        return out;
    }

    /** The JDK charset of a host CCSID (<= 0 means 935); IllegalArgumentException when there is none. */
    public static Charset charsetFor(int ccsid) {
        int c = ccsid > 0 ? ccsid : 935;
        String[] names = {"x-IBM" + c, "IBM" + c, "IBM0" + c, "x-IBM0" + c, "Cp" + c, "Cp0" + c};
        for (String n : names) {
            try {
                if (Charset.isSupported(n)) {
                    return Charset.forName(n);
                }
            } catch (IllegalArgumentException ignore) {
                // not a legal name, try the next form
            }
        }
        throw new IllegalArgumentException("no JDK charset for CCSID " + ccsid);
    }
}
