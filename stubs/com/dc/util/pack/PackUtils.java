/*
 * Stand-in for the bus platform's packing helper: writes a string as exactly len bytes at an
 * offset of a buffer.
 */
package com.dc.util.pack;

import java.nio.charset.Charset;

public class PackUtils {

    private PackUtils() {
    }

    /**
     * Encodes value with enc (platform default when null) and writes exactly len bytes at
     * buf[off]: left-aligned (leftAlign) or right-aligned, padded with fill, cut to len when
     * longer (the tail is cut when left-aligned, the head when right-aligned). The buffer must
     * already hold off+len bytes.
     */
    public static void put_string(byte[] buf, int off, String value, int len, String enc, char fill, boolean leftAlign) {
        Charset cs = enc == null ? Charset.defaultCharset() : Charset.forName(enc);
        byte[] v = value == null ? new byte[0] : value.getBytes(cs);
        byte[] pad = String.valueOf(fill).getBytes(cs);
        if (off < 0 || len < 0 || buf.length < off + len) {
            throw new IndexOutOfBoundsException("buffer of " + buf.length + " bytes cannot take " + len + " bytes at " + off);
        }
        int n = Math.min(len, v.length);
        int padLen = len - n;
        int p = leftAlign ? off + n : off;
        for (int i = 0; i < padLen; i++) buf[p + i] = pad.length == 1 ? pad[0] : (byte) fill;
        System.arraycopy(v, leftAlign ? 0 : v.length - n, buf, leftAlign ? off : off + padLen, n);
    }
}
