/*
 * Stand-in for the bank's new-8583 message codec. The real wire layout is not known; this
 * stand-in defines its own, driven by New8583Define:
 *   head, 5 bytes: '+', the security flag 'E' (encrypted) / 'A' (plain), then "N83"; written in
 *     ASCII, or in single-byte EBCDIC (IBM037) for an EBCDIC message (NEW8583_AE_FLAG "E").
 *   the rest, scrambled with cn.com.bobj.frontend.EncryptionKeyer when the flag is 'E':
 *     bitmap: 16 bytes (bit 1 set = secondary bitmap present; a message whose bit 1 is clear
 *       has only the 8-byte primary bitmap), bit i at byte (i-1)/8, mask 0x80 >> ((i-1)%8);
 *     then each present field in bit order:
 *       dynLen > 0: a dynLen-digit byte count (single-byte text), then that many data bytes
 *         (at most the field length); dynLen 0: exactly length bytes.
 *       "A": text in the encoding (ASCII message) or x-IBM<ccsid> (EBCDIC message); fixed
 *         fields are space padded, and trimmed when read.
 *       "P": digits with implied decimals (New8583Tools.repairZero/delZero, EBCDIC overpunch
 *         sign in EBCDIC messages), single-byte text; fixed fields are zero padded.
 *       "B": raw bytes; Base64 text in the message map.
 *       struct (getStruct() == 1): the sub-fields back to back, each fixed.
 * Message maps use the field names of New8583Define; struct fields appear as their sub-field
 * names (a whole "PPnnn" value is also accepted when packing).
 */
package com.bob.front.new8583.msg;

import cn.com.bobj.frontend.EncryptionKeyer;
import com.bob.front.new8583.msg.field.New8583Field;
import com.bob.front.new8583.utils.New8583EBCD2ASCIITools;
import com.bob.front.new8583.utils.New8583Tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class New8583MSG {

    private static final Charset GBK = Charset.forName("GBK");
    private static volatile New8583Field[] body;
    private static volatile Map<String, List<New8583Field>> structs;

    private final String encoding;
    private final boolean securityFlag;
    private final int ccsid;
    private final HashMap<String, String> config;

    New8583MSG(String encoding, boolean securityFlag, int ccsid, HashMap<String, String> config) {
        this.encoding = encoding == null ? "GBK" : encoding;
        this.securityFlag = securityFlag;
        this.ccsid = ccsid;
        this.config = config == null ? new HashMap<String, String>() : config;
    }

    /** Loads and checks the field table and the host charsets (once). */
    public static synchronized void init() {
        if (body != null) {
            return;
        }
        New8583Field[] b = New8583Define.getBodyDesc();
        if (b.length < 128 || b[0].getLength() != 0) {
            throw new IllegalStateException("new 8583 table needs 128 entries and an empty bit 1");
        }
        Map<String, List<New8583Field>> s = New8583Define.getStructMap();
        for (New8583Field f : b) {
            if (f.getStruct() == 1) {
                List<New8583Field> subs = s.get(f.getName());
                if (subs == null) {
                    throw new IllegalStateException("struct field " + f.getName() + " has no sub-fields");
                }
                int sum = 0;
                for (New8583Field sub : subs) {
                    sum += sub.getLength();
                }
                if (sum != f.getLength() || f.getDynLen() != 0) {
                    throw new IllegalStateException("struct field " + f.getName() + " must be fixed and as long as its sub-fields");
                }
            }
        }
        if (!Charset.isSupported("IBM037")) {
            throw new IllegalStateException("JDK charset IBM037 is not available");
        }
        structs = s;
        body = b;
    }

    // ---------------------------------------------------------------- unpack

    public void convertMessage(byte[] in, HashMap<String, String> message) throws IOException {
        if (in == null || in.length < 5) {
            throw new IOException("new 8583 message shorter than its head");
        }
        HashMap<String, String> flags = new HashMap<String, String>();
        boolean encrypted = New8583Tools.securityCheck(new byte[] {in[0], in[1], in[2], in[3], in[4]}, flags);
        boolean ebcdic = "E".equals(flags.get("NEW8583_AE_FLAG"));
        byte[] rest = new byte[in.length - 5];
        System.arraycopy(in, 5, rest, 0, rest.length);
        if (encrypted) {
            new EncryptionKeyer().subkey(rest, rest.length);
        }
        if (rest.length < 8) {
            throw new IOException("new 8583 message has no bitmap");
        }
        int bitmapLen = (rest[0] & 0x80) != 0 ? 16 : 8;
        if (rest.length < bitmapLen) {
            throw new IOException("new 8583 secondary bitmap is missing");
        }
        int pos = bitmapLen;
        for (int bit = 2; bit <= bitmapLen * 8; bit++) {
            if ((rest[(bit - 1) / 8] & (0x80 >> ((bit - 1) % 8))) == 0) {
                continue;
            }
            New8583Field f = body[bit - 1];
            int len = f.getLength();
            if (f.getDynLen() > 0) {
                String t = sbcs(rest, pos, f.getDynLen(), ebcdic, f.getName());
                pos += f.getDynLen();
                try {
                    len = Integer.parseInt(t.trim());
                } catch (NumberFormatException e) {
                    throw new IOException("field " + f.getName() + ": bad length prefix [" + t + "]");
                }
                if (len < 0 || len > f.getLength()) {
                    throw new IOException("field " + f.getName() + ": length " + len + " over its maximum " + f.getLength());
                }
            }
            if (pos + len > rest.length) {
                throw new IOException("field " + f.getName() + " runs past the end of the message");
            }
            if (f.getStruct() == 1) {
                int p = pos;
                for (New8583Field sub : structs.get(f.getName())) {
                    message.put(sub.getName(), readValue(sub, rest, p, sub.getLength(), ebcdic));
                    p += sub.getLength();
                }
            } else {
                message.put(f.getName(), readValue(f, rest, pos, len, ebcdic));
            }
            pos += len;
        }
        if (pos != rest.length) {
            throw new IOException("new 8583 message has " + (rest.length - pos) + " bytes after its last field");
        }
    }

    private String readValue(New8583Field f, byte[] b, int off, int len, boolean ebcdic) throws IOException {
        byte[] data = new byte[len];
        System.arraycopy(b, off, data, 0, len);
        if ("B".equals(f.getType())) {
            return New8583Tools.base64Encoder(data);
        }
        if ("P".equals(f.getType())) {
            String t = sbcs(data, 0, len, ebcdic, f.getName());
            try {
                return New8583Tools.delZero(t, f.getScale(), ebcdic ? "E" : "A");
            } catch (NumberFormatException e) {
                throw new IOException("field " + f.getName() + " is not a number: [" + t + "]");
            }
        }
        if (ebcdic) {
            return new String(New8583EBCD2ASCIITools.getAsciiFromEbcdic_GBK(data, ccsid), GBK).trim();
        }
        return new String(data, encoding).trim();
    }

    private static String sbcs(byte[] b, int off, int len, boolean ebcdic, String field) throws IOException {
        if (off + len > b.length) {
            throw new IOException("field " + field + " runs past the end of the message");
        }
        return new String(b, off, len, Charset.forName(ebcdic ? "IBM037" : "US-ASCII"));
    }

    // ---------------------------------------------------------------- pack

    public byte[] convertMessage(HashMap<String, String> message) throws IOException {
        boolean ebcdic = "E".equals(config.get("NEW8583_AE_FLAG"));
        byte[] bitmap = new byte[16];
        bitmap[0] |= 0x80;
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        for (int bit = 2; bit <= 128; bit++) {
            New8583Field f = body[bit - 1];
            byte[] data;
            if (f.getStruct() == 1) {
                data = packStruct(f, message, ebcdic);
            } else {
                String v = message.get(f.getName());
                data = v == null ? null : packValue(f, v, ebcdic);
            }
            if (data == null) {
                continue;
            }
            bitmap[(bit - 1) / 8] |= (byte) (0x80 >> ((bit - 1) % 8));
            if (f.getDynLen() > 0) {
                String n = String.valueOf(data.length);
                if (n.length() > f.getDynLen()) {
                    throw new IOException("field " + f.getName() + " is too long");
                }
                while (n.length() < f.getDynLen()) {
                    n = "0" + n;
                }
                fields.write(n.getBytes(Charset.forName(ebcdic ? "IBM037" : "US-ASCII")));
            }
            fields.write(data);
        }
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(bitmap);
        fields.writeTo(rest);
        byte[] restBytes = rest.toByteArray();
        if (securityFlag) {
            restBytes = new EncryptionKeyer().addKeyToByte(restBytes);
        }
        byte[] head = ("+" + (securityFlag ? "E" : "A") + "N83").getBytes(Charset.forName(ebcdic ? "IBM037" : "US-ASCII"));
        byte[] out = new byte[head.length + restBytes.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(restBytes, 0, out, head.length, restBytes.length);
        return out;
    }

    private byte[] packStruct(New8583Field f, HashMap<String, String> message, boolean ebcdic) throws IOException {
        List<New8583Field> subs = structs.get(f.getName());
        boolean any = false;
        for (New8583Field sub : subs) {
            any |= message.get(sub.getName()) != null;
        }
        if (!any) {
            String whole = message.get(f.getName());
            return whole == null ? null : packValue(new New8583Field(f.getName(), "A", f.getLength(), 0, 0, 0, "string"), whole, ebcdic);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (New8583Field sub : subs) {
            String v = message.get(sub.getName());
            out.write(packValue(sub, v == null ? "" : v, ebcdic));
        }
        return out.toByteArray();
    }

    /** Data bytes of one field: exactly its length when fixed, at most its length when variable. */
    private byte[] packValue(New8583Field f, String value, boolean ebcdic) throws IOException {
        boolean fixed = f.getDynLen() == 0;
        byte[] data;
        if ("B".equals(f.getType())) {
            data = New8583Tools.base64Decoder(value);
            if (fixed && data.length != f.getLength()) {
                throw new IOException("field " + f.getName() + " needs exactly " + f.getLength() + " bytes");
            }
        } else if ("P".equals(f.getType())) {
            String t;
            try {
                t = New8583Tools.repairZero(value, fixed ? f.getLength() : 0, f.getScale(), ebcdic ? "E" : "A", encoding);
            } catch (RuntimeException e) {
                throw new IOException("field " + f.getName() + ": cannot format [" + value + "]", e);
            }
            data = t.getBytes(Charset.forName(ebcdic ? "IBM037" : "US-ASCII"));
        } else if (ebcdic) {
            data = New8583EBCD2ASCIITools.getEbcdicFromAscii_GBK(value.getBytes(GBK), fixed ? f.getLength() : 0, ccsid);
        } else if (fixed) {
            data = New8583Tools.repairChar(value, f.getLength(), encoding, " ", false).getBytes(encoding);
        } else {
            data = value.getBytes(encoding);
        }
        if (data.length > f.getLength()) {
            throw new IOException("field " + f.getName() + " is longer than " + f.getLength() + " bytes");
        }
        return data;
    }
}
