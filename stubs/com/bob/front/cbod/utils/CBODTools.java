/*
 * Stand-in for the bank's CBOD front library helper CBODTools: Base64, string/byte and
 * fixed-width number formatting used by the CBOD converters.
 * Numbers use implied decimals: repairZero("12.5", 8, 2, ...) gives "00001250", and
 * delZero("00001250", 2, ...) gives "12.50". With flag "E" a negative number carries its sign as
 * an EBCDIC zoned "overpunch" in the last character ('}' for 0, 'J'..'R' for 1..9); with any
 * other flag it carries a leading '-'.
 */
package com.bob.front.cbod.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.Base64;

public class CBODTools {

    private static final String NEG_OVERPUNCH = "}JKLMNOPQR";
    private static final String POS_OVERPUNCH = "{ABCDEFGHI";

    public static String base64Encoder(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(data);
    }

    /** Line breaks and other characters outside the Base64 alphabet are ignored. */
    public static byte[] base64Decoder(String text) throws IOException {
        if (text == null) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException("invalid Base64 text", e);
        }
    }

    public static byte[] str2byte(String str, String encoding) throws UnsupportedEncodingException {
        return str == null ? null : str.getBytes(encoding);
    }

    /** Trims; with scale > 0 a non-blank value is read as digits with implied decimals. */
    public static String strTrim(String value, int scale) {
        String s = value == null ? "" : value.trim();
        if (scale > 0 && s.length() > 0) {
            s = new BigDecimal(s).movePointLeft(scale).setScale(scale, RoundingMode.HALF_UP).toPlainString();
        }
        return s;
    }

    /**
     * Host number text (implied decimals, optional sign) to a plain decimal string. Blank gives
     * zero. A null flag counts as "A".
     */
    public static String delZero(String value, int scale, String eaflag) {
        String s = value == null ? "" : value.trim();
        if (s.length() == 0) {
            s = "0";
        }
        boolean neg = false;
        char last = s.charAt(s.length() - 1);
        if ("E".equals(eaflag)) {
            int n = NEG_OVERPUNCH.indexOf(last);
            int p = POS_OVERPUNCH.indexOf(last);
            if (n >= 0) {
                neg = true;
                s = s.substring(0, s.length() - 1) + n;
            } else if (p >= 0) {
                s = s.substring(0, s.length() - 1) + p;
            }
        }
        if (s.endsWith("-")) {
            neg = !neg;
            s = s.substring(0, s.length() - 1).trim();
        }
        if (s.startsWith("-")) {
            neg = !neg;
            s = s.substring(1).trim();
        } else if (s.startsWith("+")) {
            s = s.substring(1).trim();
        }
        BigDecimal bd = new BigDecimal(s.length() == 0 ? "0" : s);
        if (scale > 0) {
            bd = bd.movePointLeft(scale).setScale(scale, RoundingMode.HALF_UP);
        }
        if (neg && bd.signum() != 0) {
            bd = bd.negate();
        }
        return bd.toPlainString();
    }

    /**
     * Plain decimal string to host number text of exactly len characters (len <= 0: no
     * padding), scaled by 10^scale and rounded half-up. The encoding is accepted for symmetry
     * with repairChar; the result is digits (and a sign character) only.
     */
    public static String repairZero(String value, int len, int scale, String eaflag, String encoding) {
        String s = value == null ? "" : value.trim();
        boolean neg = false;
        if (s.startsWith("-")) {
            neg = true;
            s = s.substring(1).trim();
        } else if (s.startsWith("+")) {
            s = s.substring(1).trim();
        }
        if (s.length() == 0) {
            s = "0";
        }
        String digits = new BigDecimal(s).movePointRight(Math.max(scale, 0))
                .setScale(0, RoundingMode.HALF_UP).abs().toPlainString();
        if (new BigDecimal(digits).signum() == 0) {
            neg = false;
        }
        boolean ebcdicSign = "E".equals(eaflag);
        if (neg && ebcdicSign) {
            int d = digits.charAt(digits.length() - 1) - '0';
            digits = digits.substring(0, digits.length() - 1) + NEG_OVERPUNCH.charAt(d);
        }
        String sign = (neg && !ebcdicSign) ? "-" : "";
        if (len > 0) {
            int width = len - sign.length();
            if (digits.length() > width) {
                throw new IllegalArgumentException("number [" + value + "] does not fit in " + len + " characters");
            }
            StringBuilder sb = new StringBuilder(len).append(sign);
            for (int i = digits.length(); i < width; i++) {
                sb.append('0');
            }
            return sb.append(digits).toString();
        }
        return sign + digits;
    }

    /**
     * Pads (or cuts, never inside a character) value to exactly len bytes in the given
     * encoding, with fill on the right, or on the left when fillLeft is true. len <= 0 returns
     * the value unchanged.
     */
    public static String repairChar(String value, int len, String encoding, String fill, boolean fillLeft) {
        String s = value == null ? "" : value;
        if (len <= 0) {
            return s;
        }
        Charset cs = Charset.forName(encoding);
        int bytes = s.getBytes(cs).length;
        if (bytes > len) {
            StringBuilder sb = new StringBuilder();
            int used = 0;
            for (int i = 0; i < s.length();) {
                int cp = s.codePointAt(i);
                String ch = new String(Character.toChars(cp));
                int n = ch.getBytes(cs).length;
                if (used + n > len) {
                    break;
                }
                sb.append(ch);
                used += n;
                i += Character.charCount(cp);
            }
            s = sb.toString();
            bytes = used;
        }
        String f = (fill == null || fill.length() == 0) ? " " : fill;
        int fillBytes = f.getBytes(cs).length;
        StringBuilder pad = new StringBuilder();
        while (bytes + fillBytes <= len) {
            pad.append(f);
            bytes += fillBytes;
        }
        while (bytes < len) {
            pad.append(' ');
            bytes++;
        }
        return fillLeft ? pad + s : s + pad;
    }
}
