/*
 * Stand-in for the bank's new-8583 EBCDIC tool. Same conversions as the CBOD one (the JDK's
 * IBM037 single-byte table, and x-IBM<ccsid> mixed text <-> GBK; see CBODEBCD2ASCIITools),
 * which it uses.
 */
package com.bob.front.new8583.utils;

import com.bob.front.cbod.utils.CBODEBCD2ASCIITools;

public class New8583EBCD2ASCIITools {

    public static byte[] getAsciiFromEbcdic(byte[] data) {
        return CBODEBCD2ASCIITools.getAsciiFromEbcdic(data);
    }

    public static byte[] getEbcdicFromAscii(byte[] data) {
        return CBODEBCD2ASCIITools.getEbcdicFromAscii(data);
    }

    public static byte[] getAsciiFromEbcdic_GBK(byte[] data, int ccsid) {
        return CBODEBCD2ASCIITools.getAsciiFromEbcdic_GBK(data, ccsid);
    }

    /** Exactly len bytes (EBCDIC-space padded); len <= 0 returns the whole conversion. */
    public static byte[] getEbcdicFromAscii_GBK(byte[] data, int len, int ccsid) {
        return CBODEBCD2ASCIITools.getEbcdicFromAscii_GBK(data, len, ccsid);
    }
}
