/*
 * Stand-in for the bank front end's EncryptionKeyer, the fixed-key scrambler of the in-house
 * 8583 messages.
 * Scheme of this stand-in: byte i of a buffer is XORed with byte i of a key stream made by
 * DES-encrypting (javax.crypto, DES/ECB) the 8-byte big-endian block counters 0, 1, 2, ... under
 * a key fixed in this class. So it is length-preserving, position-wise (unscrambling a prefix
 * gives the prefix of the unscrambled whole), starts at position 0 on every call, and
 * subkey undoes addKeyToByte.
 */
package cn.com.bobj.frontend;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionKeyer {

    private static final byte[] KEY = {(byte) 0x3B, (byte) 0x62, (byte) 0x6F, (byte) 0x62,
            (byte) 0x6A, (byte) 0xA5, (byte) 0x4E, (byte) 0x19};

    public EncryptionKeyer() {
    }

    /** Returns a scrambled copy of data (same length). */
    public byte[] addKeyToByte(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] out = data.clone();
        xorStream(out, out.length);
        return out;
    }

    /** Unscrambles the first len bytes of data in place. */
    public void subkey(byte[] data, int len) {
        if (data == null) {
            return;
        }
        xorStream(data, Math.max(0, Math.min(len, data.length)));
    }

    private static void xorStream(byte[] buf, int len) {
        if (len == 0) {
            return;
        }
        int blocks = (len + 7) / 8;
        byte[] counters = new byte[blocks * 8];
        for (int b = 0; b < blocks; b++) {
            long c = b;
            for (int k = 7; k >= 0; k--) {
                counters[b * 8 + k] = (byte) c;
                c >>>= 8;
            }
        }
        byte[] stream;
        try {
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DES"));
            stream = des.doFinal(counters);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("DES is not available", e);
        }
        for (int i = 0; i < len; i++) {
            buf[i] ^= stream[i];
        }
    }
}
