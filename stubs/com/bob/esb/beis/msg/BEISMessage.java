/*
 * Stand-in for the bank's BEIS message. The real frame is not known; this stand-in defines:
 *   [0,8)   decimal length of everything after this field (ASCII digits)
 *   [8,12)  area code, 4 ASCII characters, space padded
 *   [12,13) control byte: the 8-character bit string of get/setCtrlBits ("10000000" = 0x80)
 *   [13,23) original sender system id, 10 ASCII characters, space padded
 *   [23,24) security flag '1' (body encrypted) or '0'
 *   [24,..) body: the XML text in the message encoding; when the flag is '1' it is encrypted
 *           with the sender's key from the BEIS security helper: DESede (16/24-byte key) or DES
 *           (8-byte key), CBC, zero IV, PKCS5 padding, and sent as Base64 text (the channels
 *           handle BEIS frames as text, trimming blanks and control bytes at their ends).
 * When building, the body is encrypted (flag '1') whenever the security helper holds a key for
 * the sender, and sent plain (flag '0') otherwise.
 */
package com.bob.esb.beis.msg;

import com.bob.esb.beis.helper.impl.BEISHelperProvider;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BEISMessage {

    static final int HEAD_LEN = 24;
    private static final Charset ASCII = Charset.forName("US-ASCII");

    private String encoding = BEISHelperProvider.getDefaultEncoding();
    private String areaCode = "0000";
    private String ctrlBits = "00000000";
    private String origSender = "";
    private String securityflag = "0";
    private byte[] body;        // as on the wire (possibly encrypted); set when parsed
    private String xml;         // set by setXMLMSG

    BEISMessage() {
    }

    BEISMessage(byte[] frame) throws IOException {
        if (frame == null || frame.length < HEAD_LEN) {
            throw new IOException("BEIS frame shorter than its " + HEAD_LEN + "-byte head");
        }
        String len = new String(frame, 0, 8, ASCII);
        int rest;
        try {
            rest = Integer.parseInt(len.trim());
        } catch (NumberFormatException e) {
            throw new IOException("BEIS length field is not a number: [" + len + "]");
        }
        if (rest != frame.length - 8) {
            throw new IOException("BEIS length field says " + rest + " bytes follow, frame has " + (frame.length - 8));
        }
        areaCode = new String(frame, 8, 4, ASCII).trim();
        StringBuilder bits = new StringBuilder(8);
        for (int i = 7; i >= 0; i--) {
            bits.append(((frame[12] >> i) & 1) == 1 ? '1' : '0');
        }
        ctrlBits = bits.toString();
        origSender = new String(frame, 13, 10, ASCII).trim();
        securityflag = String.valueOf((char) frame[23]);
        if (!"0".equals(securityflag) && !"1".equals(securityflag)) {
            throw new IOException("BEIS security flag must be '0' or '1', got [" + securityflag + "]");
        }
        body = new byte[frame.length - HEAD_LEN];
        System.arraycopy(frame, HEAD_LEN, body, 0, body.length);
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getCtrlBits() {
        return ctrlBits;
    }

    public void setCtrlBits(String ctrlBits) {
        this.ctrlBits = ctrlBits;
    }

    public String getOrigSender() {
        return origSender;
    }

    public void setOrigSender(String origSender) {
        this.origSender = origSender;
    }

    /** "1" when the body is (or, once built, will be) encrypted, else "0". */
    public String getSecurityflag() {
        return securityflag;
    }

    /** The XML text: the one set, or the received body, decrypted when its flag is "1". */
    public String getXMLStrMSG() {
        if (xml != null) {
            return xml;
        }
        if (body == null) {
            return null;
        }
        byte[] plain = body;
        if ("1".equals(securityflag)) {
            byte[] key = BEISHelperProvider.getBEISSecurityHelper().getSystemKey(origSender);
            if (key == null) {
                throw new IllegalStateException("no BEIS key registered for sender [" + origSender + "]");
            }
            plain = crypt(Cipher.DECRYPT_MODE, key, java.util.Base64.getDecoder().decode(body));
        }
        return new String(plain, Charset.forName(encoding));
    }

    public void setXMLMSG(String xml) {
        this.xml = xml;
        this.body = null;
    }

    /** Builds the frame described at the top of this file. */
    public byte[] getBytesMessage() {
        String text = getXMLStrMSG();
        byte[] payload = (text == null ? "" : text).getBytes(Charset.forName(encoding));
        byte[] key = BEISHelperProvider.getBEISSecurityHelper().getSystemKey(origSender);
        if (key != null) {
            payload = java.util.Base64.getEncoder().encode(crypt(Cipher.ENCRYPT_MODE, key, payload));
            securityflag = "1";
        } else {
            securityflag = "0";
        }
        int rest = HEAD_LEN - 8 + payload.length;
        if (rest > 99999999) {
            throw new IllegalArgumentException("BEIS message too long");
        }
        byte[] out = new byte[HEAD_LEN + payload.length];
        put(out, 0, pad(String.valueOf(rest), 8, '0', true), "length");
        put(out, 8, pad(areaCode == null ? "" : areaCode, 4, ' ', false), "area code");
        out[12] = ctrlByte(ctrlBits);
        put(out, 13, pad(origSender == null ? "" : origSender, 10, ' ', false), "sender");
        out[23] = (byte) securityflag.charAt(0);
        System.arraycopy(payload, 0, out, HEAD_LEN, payload.length);
        return out;
    }

    private static byte ctrlByte(String bits) {
        String b = bits == null ? "00000000" : bits;
        if (b.length() != 8 || !b.matches("[01]{8}")) {
            throw new IllegalArgumentException("control bits must be 8 characters of 0/1, got [" + bits + "]");
        }
        return (byte) Integer.parseInt(b, 2);
    }

    private static void put(byte[] out, int off, String text, String what) {
        byte[] b = text.getBytes(ASCII);
        if (!text.matches("\\p{ASCII}*")) {
            throw new IllegalArgumentException("BEIS " + what + " must be ASCII: [" + text + "]");
        }
        System.arraycopy(b, 0, out, off, b.length);
    }

    private static String pad(String s, int width, char c, boolean left) {
        if (s.length() > width) {
            throw new IllegalArgumentException("[" + s + "] is longer than " + width + " characters");
        }
        StringBuilder sb = new StringBuilder(width);
        if (!left) {
            sb.append(s);
        }
        for (int i = s.length(); i < width; i++) {
            sb.append(c);
        }
        if (left) {
            sb.append(s);
        }
        return sb.toString();
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data) {
        String alg;
        byte[] k = key;
        if (k.length == 8) {
            alg = "DES";
        } else if (k.length == 16) {
            k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
            alg = "DESede";
        } else if (k.length == 24) {
            alg = "DESede";
        } else {
            throw new IllegalArgumentException("BEIS key must be 8, 16 or 24 bytes, got " + k.length);
        }
        try {
            Cipher c = Cipher.getInstance(alg + "/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(k, alg), new IvParameterSpec(new byte[8]));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("BEIS " + alg + " failed", e);
        }
    }
}
