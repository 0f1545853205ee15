/*
 * Stand-in for the bank's CUPS (card network) front library helper: hex formatting.
 */
package com.bob.front.cups.utils;

public class CUPSTools {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex, two characters per byte (8 bytes give 16 characters). */
    public static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = HEX[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }
}
