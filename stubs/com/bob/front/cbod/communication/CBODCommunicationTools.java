/*
 * Stand-in for the bank's CBOD front library socket framing tool.
 * Frame: a fixed system header of systemHeaderLength bytes (default 23) whose length field
 * (messageLengthFieldPosition 15, messageLengthFieldLen 8) holds, as decimal digits, the length
 * of the WHOLE message including that header. If the marker field (messageCheckEBCDICFieldPosition
 * 7, messageCheckEBCDICFieldLength 8) equals messageCheckEBCDICFieldValue (default 8 spaces)
 * written in single-byte EBCDIC (IBM037), the length digits are EBCDIC, otherwise ASCII.
 * Reads and writes go in chunks of buffercapacity bytes (default 1024); socketCircleReaderTimes,
 * when set and positive, caps the number of read calls for one message. Missing keys use these
 * defaults. The mode ("INPUT"/"OUTPUT") only labels error messages.
 */
package com.bob.front.cbod.communication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;

public class CBODCommunicationTools {

    public static byte[] getMessageByMsgLen(BufferedInputStream bis, HashMap config, String mode) throws IOException {
        int headLen = intValue(config, "systemHeaderLength", 23);
        int lenPos = intValue(config, "messageLengthFieldPosition", 15);
        int lenLen = intValue(config, "messageLengthFieldLen", 8);
        int markPos = intValue(config, "messageCheckEBCDICFieldPosition", 7);
        int markLen = intValue(config, "messageCheckEBCDICFieldLength", 8);
        Object markObj = config == null ? null : config.get("messageCheckEBCDICFieldValue");
        String markValue = markObj == null ? "        " : String.valueOf(markObj);
        int bufSize = intValue(config, "buffercapacity", 1024);
        int maxReads = intValue(config, "socketCircleReaderTimes", 0);
        if (lenPos < 0 || lenLen <= 0 || lenPos + lenLen > headLen || markPos < 0 || markPos + markLen > headLen) {
            throw new IOException("[" + mode + "] CBOD framing settings do not fit in a " + headLen + "-byte header");
        }
        int[] reads = {0};
        byte[] head = new byte[headLen];
        readFully(bis, head, 0, headLen, bufSize, maxReads, reads, mode);

        byte[] mark = Arrays.copyOfRange(head, markPos, markPos + markLen);
        byte[] ebcdicMark = fit(markValue.getBytes(Charset.forName("IBM037")), markLen, (byte) 0x40);
        boolean ebcdic = markLen > 0 && Arrays.equals(mark, ebcdicMark);
        String lenText = new String(head, lenPos, lenLen, Charset.forName(ebcdic ? "IBM037" : "US-ASCII")).trim();
        int total;
        try {
            total = Integer.parseInt(lenText);
        } catch (NumberFormatException e) {
            throw new IOException("[" + mode + "] CBOD length field is not a number: [" + lenText + "]");
        }
        if (total < headLen) {
            throw new IOException("[" + mode + "] CBOD message length " + total + " is shorter than the header");
        }
        byte[] msg = new byte[total];
        System.arraycopy(head, 0, msg, 0, headLen);
        readFully(bis, msg, headLen, total - headLen, bufSize, maxReads, reads, mode);
        return msg;
    }

    public static void cycleWriteMessage(BufferedOutputStream bos, byte[] data, HashMap config) throws IOException {
        int bufSize = intValue(config, "buffercapacity", 1024);
        if (bufSize <= 0) {
            bufSize = 1024;
        }
        for (int off = 0; off < data.length; off += bufSize) {
            bos.write(data, off, Math.min(bufSize, data.length - off));
        }
        bos.flush();
    }

    private static void readFully(BufferedInputStream in, byte[] buf, int off, int len, int bufSize,
            int maxReads, int[] reads, String mode) throws IOException {
        int chunk = bufSize > 0 ? bufSize : 1024;
        int done = 0;
        while (done < len) {
            if (maxReads > 0 && reads[0] >= maxReads) {
                throw new IOException("[" + mode + "] CBOD message not complete after " + maxReads + " reads");
            }
            int n = in.read(buf, off + done, Math.min(chunk, len - done));
            reads[0]++;
            if (n < 0) {
                throw new IOException("[" + mode + "] connection closed after " + (off + done) + " bytes");
            }
            done += n;
        }
    }

    private static byte[] fit(byte[] b, int len, byte pad) {
        byte[] out = new byte[Math.max(len, 0)];
        Arrays.fill(out, pad);
        System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
        return out;
    }

    private static int intValue(HashMap config, String key, int def) {
        Object v = config == null ? null : config.get(key);
        if (v == null || String.valueOf(v).trim().length() == 0) {
            return def;
        }
        return Integer.parseInt(String.valueOf(v).trim());
    }
}
