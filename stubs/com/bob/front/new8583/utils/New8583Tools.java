/*
 * Stand-in for the bank's new-8583 helper: Base64, number and text formatting (same rules as
 * CBODTools, which it uses), packed decimals, and the head check of a new-8583 message.
 * Packed decimal (formatP/unFormatP): digits/2+1 bytes, two digits per byte, the last low
 * nibble is the sign (0xC plus, 0xD minus; 0xF and 0xA/0xE also read as plus, 0xB as minus).
 * Message head (see New8583MSG): byte 0 is '+' in ASCII (0x2B) or EBCDIC (0x4E), byte 1 is the
 * security flag 'E' (body encrypted) or 'A' (plain) in the same code.
 */
package com.bob.front.new8583.utils;

import com.bob.front.cbod.utils.CBODTools;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.HashMap;

public class New8583Tools {

    public static String strTrim(String value, int scale) {
        return CBODTools.strTrim(value, scale);
    }

    public static String delZero(String value, int scale, String eaflag) {
        return CBODTools.delZero(value, scale, eaflag);
    }

    public static String repairChar(String value, int len, String encoding, String fill, boolean fillLeft) {
        return CBODTools.repairChar(value, len, encoding, fill, fillLeft);
    }

    public static String repairZero(String value, int len, int scale, String eaflag, String encoding) {
        return CBODTools.repairZero(value, len, scale, eaflag, encoding);
    }

    public static String base64Encoder(byte[] data) {
        return CBODTools.base64Encoder(data);
    }

    public static byte[] base64Decoder(String text) throws IOException {
        return CBODTools.base64Decoder(text);
    }

    /** Packs value (scaled by 10^scale, rounded half-up) into digits/2+1 bytes. */
    public static byte[] formatP(String value, int digits, int scale) {
        String s = value == null ? "" : value.trim();
        BigDecimal bd = new BigDecimal(s.length() == 0 ? "0" : s).movePointRight(Math.max(scale, 0))
                .setScale(0, RoundingMode.HALF_UP);
        String num = bd.abs().toPlainString();
        int nibbles = (digits / 2 + 1) * 2 - 1;
        if (num.length() > Math.max(digits, 1)) {
            throw new IllegalArgumentException("[" + value + "] has more than " + digits + " digits");
        }
        StringBuilder sb = new StringBuilder(nibbles + 1);
        for (int i = num.length(); i < nibbles; i++) {
            sb.append('0');
        }
        sb.append(num);
        byte[] out = new byte[digits / 2 + 1];
        for (int i = 0; i < out.length; i++) {
            int hi = sb.charAt(2 * i) - '0';
            int lo = (2 * i + 1 < nibbles) ? sb.charAt(2 * i + 1) - '0' : (bd.signum() < 0 ? 0x0D : 0x0C);
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** Reads a packed decimal of digits/2+1 bytes as a plain decimal string with scale decimals. */
    public static String unFormatP(byte[] data, int digits, int scale) {
        int n = digits / 2 + 1;
        if (data == null || data.length < n) {
            throw new NumberFormatException("packed decimal needs " + n + " bytes");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            int hi = (data[i] >> 4) & 0x0F;
            int lo = data[i] & 0x0F;
            if (hi > 9 || (i < n - 1 && lo > 9)) {
                throw new NumberFormatException("bad packed decimal digit at byte " + i);
            }
            sb.append((char) ('0' + hi));
            if (i < n - 1) {
                sb.append((char) ('0' + lo));
            }
        }
        int sign = data[n - 1] & 0x0F;
        if (sign <= 9) {
            throw new NumberFormatException("packed decimal has no sign nibble");
        }
        BigDecimal bd = new BigDecimal(new BigInteger(sb.toString()), Math.max(scale, 0));
        if (sign == 0x0D || sign == 0x0B) {
            bd = bd.negate();
        }
        return bd.toPlainString();
    }

    /**
     * Reads the first two bytes of a message head: puts NEW8583_AE_FLAG ("A" ASCII / "E" EBCDIC)
     * and NEW8583_SECURITY_FLAG ("E" encrypted / "A" plain) into config and returns true when the
     * body is encrypted.
     */
    public static boolean securityCheck(byte[] head, HashMap<String, String> config) throws IOException {
        if (head == null || head.length < 2) {
            throw new IOException("new 8583 head too short");
        }
        String ae;
        Charset cs;
        if (head[0] == 0x2B) {
            ae = "A";
            cs = Charset.forName("US-ASCII");
        } else if (head[0] == 0x4E) {
            ae = "E";
            cs = Charset.forName("IBM037");
        } else {
            throw new IOException("new 8583 head does not start with '+'");
        }
        String sec = new String(head, 1, 1, cs);
        if (!"E".equals(sec) && !"A".equals(sec)) {
            throw new IOException("new 8583 head has unknown security flag [" + sec + "]");
        }
        config.put("NEW8583_AE_FLAG", ae);
        config.put("NEW8583_SECURITY_FLAG", sec);
        return "E".equals(sec);
    }
}
