/*
 * Stand-in for the bank's CBOD message codec (system header, CBOD header, optional header,
 * transaction body). The real wire layout is not known; this stand-in defines its own:
 *
 *   fixed head, 31 bytes, single-byte text (IBM037 EBCDIC when the CCSID is > 0, else ASCII):
 *     [0,5)   CCSID, 5 digits ("00935"; "00000" = ASCII message)
 *     [5,6)   security flag 'Y' (payload encrypted) / 'N'
 *     [6,7)   format version '1'
 *     [7,15)  8 spaces (the "EBCDIC check" field of CBODCommunicationTools)
 *     [15,23) total message length in bytes, 8 digits (whole message, head included)
 *     [23,31) channel / key system id, space padded
 *   payload: text in charset x-IBM<ccsid> (CCSID > 0) or the codec's encoding (CCSID <= 0),
 *     encrypted as a whole with CBODSecurityTools (key of the channel) when the flag is 'Y', and
 *     then sent as Base64 text in the head's code (the channels trim blanks and control bytes
 *     at the ends of a message).
 *     Four sections in order: system header, CBOD header, optional header, body. Each section
 *     is count(5 digits) then entries; lengths count characters:
 *       'F' name value               name = len(3)+chars, value = len(8)+chars (null -> "")
 *       'S' name count(5) 'F'-entries
 *       'A' name count(5) elements    element = 'S' name count(5) 'F'-entries | 'F' name value
 *
 * Unpack fills the system header map with CBOD_CCSID_FLAG (e.g. "935"), CBOD_SECURITY_FLAG
 * ("true"/"false") and the channel under INM_CHANEL_ENC_FLG (codec type "INPUT") or
 * OPM_CHANNEL_FLG (other types), plus the fields carried in the payload. The values given to the
 * factory only matter for packing (and the encoding for ASCII messages); unpacking follows the
 * head of the message. Optional header values are String, CBODArray or CBODStruct.
 */
package com.bob.front.cbod.msg;

import com.bob.front.cbod.msg.field.CBODArray;
import com.bob.front.cbod.msg.field.CBODAtomData;
import com.bob.front.cbod.msg.field.CBODField;
import com.bob.front.cbod.msg.field.CBODStruct;
import com.bob.front.cbod.utils.CBODEBCD2ASCIITools;
import com.bob.front.cbod.utils.CBODSecurityTools;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class CBODMSG {

    static final String CCSID_FLAG = "CBOD_CCSID_FLAG";
    static final String SECURITY_FLAG = "CBOD_SECURITY_FLAG";
    static final String INPUT_CHANNEL = "INM_CHANEL_ENC_FLG";
    static final String OUTPUT_CHANNEL = "OPM_CHANNEL_FLG";
    private static final int HEAD_LEN = 31;
    private static volatile boolean initialised = false;

    private final String messageType;
    private final String encoding;
    private final boolean securityFlag;
    private final int ccsid;
    private final String channel;

    CBODMSG(String messageType, String encoding, boolean securityFlag, int ccsid, String channel) {
        this.messageType = messageType;
        this.encoding = encoding == null ? "GBK" : encoding;
        this.securityFlag = securityFlag;
        this.ccsid = ccsid;
        this.channel = channel;
    }

    /** Checks once that the JDK provides the host charsets this codec needs. */
    public static void init() {
        if (!initialised) {
            for (String cs : new String[] {"IBM037", "x-IBM935"}) {
                if (!Charset.isSupported(cs)) {
                    throw new IllegalStateException("JDK charset " + cs + " is not available");
                }
            }
            initialised = true;
        }
    }

    private String channelKey() {
        return "INPUT".equals(messageType) ? INPUT_CHANNEL : OUTPUT_CHANNEL;
    }

    // ---------------------------------------------------------------- unpack

    public void convertMessage(byte[] in, HashMap<String, String> sys, HashMap<String, String> header,
            HashMap<String, Object> optional, HashMap<String, String> body) throws IOException {
        if (in == null || in.length < HEAD_LEN) {
            throw new IOException("CBOD message shorter than its " + HEAD_LEN + "-byte head");
        }
        int b0 = in[0] & 0xFF;
        boolean ebcdicHead;
        if (b0 >= 0xF0 && b0 <= 0xF9) {
            ebcdicHead = true;
        } else if (b0 >= '0' && b0 <= '9') {
            ebcdicHead = false;
        } else {
            throw new IOException("CBOD head does not start with a CCSID");
        }
        String head = new String(in, 0, HEAD_LEN, Charset.forName(ebcdicHead ? "IBM037" : "US-ASCII"));
        int msgCcsid;
        int total;
        try {
            msgCcsid = Integer.parseInt(head.substring(0, 5));
            total = Integer.parseInt(head.substring(15, 23).trim());
        } catch (NumberFormatException e) {
            throw new IOException("CBOD head is malformed: [" + head + "]");
        }
        char sec = head.charAt(5);
        if ((sec != 'Y' && sec != 'N') || head.charAt(6) != '1') {
            throw new IOException("CBOD head has an unknown security flag or version: [" + head + "]");
        }
        if (total != in.length) {
            throw new IOException("CBOD length field says " + total + " bytes, message has " + in.length);
        }
        String msgChannel = head.substring(23, 31).trim();
        byte[] payload = new byte[in.length - HEAD_LEN];
        System.arraycopy(in, HEAD_LEN, payload, 0, payload.length);
        if (sec == 'Y') {
            byte[] key = CBODSecurityTools.getKey(msgChannel);
            if (key == null) {
                throw new IOException("no CBOD key registered for channel [" + msgChannel + "]");
            }
            payload = CBODSecurityTools.decrypt(Base64.getDecoder().decode(
                    new String(payload, Charset.forName(ebcdicHead ? "IBM037" : "US-ASCII"))), key, msgCcsid > 0);
        }
        String text = new String(payload, msgCcsid > 0 ? hostCharset(msgCcsid) : Charset.forName(encoding));
        Reader r = new Reader(text);
        readFields(r, sys);
        readFields(r, header);
        readOptional(r, optional);
        readFields(r, body);
        if (r.pos != text.length()) {
            throw new IOException("CBOD payload has " + (text.length() - r.pos) + " trailing characters");
        }
        sys.put(CCSID_FLAG, String.valueOf(msgCcsid));
        sys.put(SECURITY_FLAG, String.valueOf(sec == 'Y'));
        sys.put(channelKey(), msgChannel);
    }

    private static void readFields(Reader r, Map<String, String> out) throws IOException {
        int n = r.num(5);
        for (int i = 0; i < n; i++) {
            r.expect('F');
            String name = r.str(3);
            out.put(name, r.str(8));
        }
    }

    private static void readOptional(Reader r, Map<String, Object> out) throws IOException {
        int n = r.num(5);
        for (int i = 0; i < n; i++) {
            char kind = r.next();
            String name = r.str(3);
            if (kind == 'F') {
                out.put(name, r.str(8));
            } else if (kind == 'S') {
                out.put(name, readStruct(r, name));
            } else if (kind == 'A') {
                CBODArray array = new CBODArray(name);
                int m = r.num(5);
                for (int j = 0; j < m; j++) {
                    char ek = r.next();
                    String en = r.str(3);
                    if (ek == 'S') {
                        array.addStruct(readStruct(r, en));
                    } else if (ek == 'F') {
                        array.addField(new CBODField(en, "", "", "", "", r.str(8)));
                    } else {
                        throw new IOException("bad CBOD array element kind '" + ek + "'");
                    }
                }
                out.put(name, array);
            } else {
                throw new IOException("bad CBOD optional entry kind '" + kind + "'");
            }
        }
    }

    private static CBODStruct readStruct(Reader r, String name) throws IOException {
        CBODStruct st = new CBODStruct(name);
        int n = r.num(5);
        for (int i = 0; i < n; i++) {
            r.expect('F');
            String fn = r.str(3);
            st.addField(new CBODField(fn, "", "", "", "", r.str(8)));
        }
        return st;
    }

    private static final class Reader {
        final String s;
        int pos;

        Reader(String s) {
            this.s = s;
        }

        char next() throws IOException {
            if (pos >= s.length()) {
                throw new IOException("CBOD payload ends early");
            }
            return s.charAt(pos++);
        }

        void expect(char c) throws IOException {
            char got = next();
            if (got != c) {
                throw new IOException("CBOD payload: expected '" + c + "' at " + (pos - 1) + ", found '" + got + "'");
            }
        }

        int num(int width) throws IOException {
            if (pos + width > s.length()) {
                throw new IOException("CBOD payload ends early");
            }
            String t = s.substring(pos, pos + width);
            pos += width;
            try {
                return Integer.parseInt(t);
            } catch (NumberFormatException e) {
                throw new IOException("CBOD payload: bad length [" + t + "] at " + (pos - width));
            }
        }

        String str(int lenWidth) throws IOException {
            int n = num(lenWidth);
            if (pos + n > s.length()) {
                throw new IOException("CBOD payload ends early");
            }
            String t = s.substring(pos, pos + n);
            pos += n;
            return t;
        }
    }

    // ---------------------------------------------------------------- pack

    public byte[] convertMessage(HashMap<String, String> sys, HashMap<String, String> header,
            HashMap<String, Object> optional, HashMap<String, String> body) throws IOException {
        int msgCcsid = ccsid > 0 ? ccsid : 0;
        Charset cs = msgCcsid > 0 ? hostCharset(msgCcsid) : Charset.forName(encoding);
        String msgChannel = sys == null ? null : sys.get(channelKey());
        if (msgChannel == null || msgChannel.trim().length() == 0) {
            msgChannel = channel == null ? "" : channel;
        }
        msgChannel = msgChannel.trim();
        if (msgChannel.length() > 8) {
            throw new IOException("CBOD channel [" + msgChannel + "] is longer than 8 characters");
        }
        HashMap<String, String> sysRest = new HashMap<String, String>();
        if (sys != null) {
            sysRest.putAll(sys);
        }
        sysRest.remove(CCSID_FLAG);
        sysRest.remove(SECURITY_FLAG);
        sysRest.remove(INPUT_CHANNEL);
        sysRest.remove(OUTPUT_CHANNEL);

        StringBuilder sb = new StringBuilder();
        writeFields(sb, sysRest, cs);
        writeFields(sb, header, cs);
        writeOptional(sb, optional, cs);
        writeFields(sb, body, cs);
        byte[] payload = sb.toString().getBytes(cs);
        if (securityFlag) {
            byte[] key = CBODSecurityTools.getKey(msgChannel);
            if (key == null) {
                throw new IOException("no CBOD key registered for channel [" + msgChannel + "]");
            }
            payload = Base64.getEncoder().encodeToString(CBODSecurityTools.encrypt(payload, key, msgCcsid > 0))
                    .getBytes(Charset.forName(msgCcsid > 0 ? "IBM037" : "US-ASCII"));
        }
        int total = HEAD_LEN + payload.length;
        if (total > 99999999) {
            throw new IOException("CBOD message too long: " + total);
        }
        StringBuilder head = new StringBuilder(HEAD_LEN);
        head.append(pad(String.valueOf(msgCcsid), 5, '0', true));
        head.append(securityFlag ? 'Y' : 'N').append('1').append("        ");
        head.append(pad(String.valueOf(total), 8, '0', true));
        head.append(pad(msgChannel, 8, ' ', false));
        byte[] headBytes = head.toString().getBytes(Charset.forName(msgCcsid > 0 ? "IBM037" : "US-ASCII"));
        if (headBytes.length != HEAD_LEN) {
            throw new IOException("CBOD channel must be single-byte text: [" + msgChannel + "]");
        }
        byte[] out = new byte[total];
        System.arraycopy(headBytes, 0, out, 0, HEAD_LEN);
        System.arraycopy(payload, 0, out, HEAD_LEN, payload.length);
        return out;
    }

    private static void writeFields(StringBuilder sb, Map<String, String> fields, Charset cs) throws IOException {
        if (fields == null) {
            sb.append(num(0, 5));
            return;
        }
        sb.append(num(fields.size(), 5));
        for (Map.Entry<String, String> e : fields.entrySet()) {
            writeField(sb, e.getKey(), e.getValue(), cs);
        }
    }

    private static void writeField(StringBuilder sb, String name, String value, Charset cs) throws IOException {
        sb.append('F');
        str(sb, name, 3, cs);
        str(sb, value, 8, cs);
    }

    private static void writeOptional(StringBuilder sb, Map<String, Object> opt, Charset cs) throws IOException {
        if (opt == null) {
            sb.append(num(0, 5));
            return;
        }
        sb.append(num(opt.size(), 5));
        for (Map.Entry<String, Object> e : opt.entrySet()) {
            Object v = e.getValue();
            if (v == null || v instanceof String) {
                writeField(sb, e.getKey(), (String) v, cs);
            } else if (v instanceof CBODStruct) {
                sb.append('S');
                str(sb, e.getKey(), 3, cs);
                writeStructFields(sb, (CBODStruct) v, cs);
            } else if (v instanceof CBODArray) {
                CBODArray a = (CBODArray) v;
                sb.append('A');
                str(sb, e.getKey(), 3, cs);
                sb.append(num(a.size(), 5));
                for (int i = 0; i < a.size(); i++) {
                    CBODAtomData item = a.getAtomData(i);
                    if (item instanceof CBODStruct) {
                        CBODStruct st = (CBODStruct) item;
                        sb.append('S');
                        str(sb, st.getName() == null ? e.getKey() : st.getName(), 3, cs);
                        writeStructFields(sb, st, cs);
                    } else {
                        CBODField f = (CBODField) item;
                        writeField(sb, f.getFieldName() == null ? e.getKey() : f.getFieldName(), f.getFieldValue(), cs);
                    }
                }
            } else {
                throw new IOException("unsupported CBOD optional header value for [" + e.getKey() + "]: " + v.getClass().getName());
            }
        }
    }

    private static void writeStructFields(StringBuilder sb, CBODStruct st, Charset cs) throws IOException {
        sb.append(num(st.size(), 5));
        for (int i = 0; i < st.size(); i++) {
            CBODField f = st.getField(i);
            writeField(sb, f.getFieldName(), f.getFieldValue(), cs);
        }
    }

    /** Writes len+text, with the text first passed through the charset so lengths survive. */
    private static void str(StringBuilder sb, String value, int width, Charset cs) throws IOException {
        String v = value == null ? "" : new String(value.getBytes(cs), cs);
        sb.append(num(v.length(), width)).append(v);
    }

    private static String num(int n, int width) throws IOException {
        String t = String.valueOf(n);
        if (t.length() > width) {
            throw new IOException("CBOD item too long for a " + width + "-digit length: " + n);
        }
        return pad(t, width, '0', true);
    }

    private static String pad(String s, int width, char c, boolean left) {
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

    private static Charset hostCharset(int ccsid) throws IOException {
        try {
            return CBODEBCD2ASCIITools.charsetFor(ccsid);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
