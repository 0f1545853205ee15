/*
 * Stand-in for the bank's CUPS front library security helper: block XOR and DES/3DES MACs with
 * the JDK's javax.crypto.
 * MAC = CBC-MAC (zero IV) over the data right-padded with 0x00 to a multiple of 8 bytes (an
 * empty input counts as one zero block); the result is the last 8-byte cipher block. macDes uses
 * DES with the first 8 key bytes; mac3Des uses DESede with a 16-byte (K1K2K1) or 24-byte key.
 */
package com.bob.front.cups.utils;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CUPSecurityTools {

    /** XOR of all 8-byte blocks of data (zero-padded): always 8 bytes. */
    public static byte[] xor(byte[] data) {
        byte[] out = new byte[8];
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                out[i % 8] ^= data[i];
            }
        }
        return out;
    }

    /** Byte-wise XOR; the shorter input counts as zero-extended. */
    public static byte[] xor(byte[] a, byte[] b) {
        byte[] x = a == null ? new byte[0] : a;
        byte[] y = b == null ? new byte[0] : b;
        byte[] out = new byte[Math.max(x.length, y.length)];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) ((i < x.length ? x[i] : 0) ^ (i < y.length ? y[i] : 0));
        }
        return out;
    }

    public static byte[] macDes(byte[] key, byte[] data) {
        if (key == null || key.length < 8) {
            throw new IllegalArgumentException("DES MAC key needs 8 bytes");
        }
        byte[] k = new byte[8];
        System.arraycopy(key, 0, k, 0, 8);
        return cbcMac("DES", k, data);
    }

    public static byte[] mac3Des(byte[] key, byte[] data) {
        byte[] k;
        if (key != null && key.length == 16) {
            k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
        } else if (key != null && key.length == 24) {
            k = key;
        } else {
            throw new IllegalArgumentException("3DES MAC key needs 16 or 24 bytes");
        }
        return cbcMac("DESede", k, data);
    }

    private static byte[] cbcMac(String alg, byte[] key, byte[] data) {
        int n = data == null ? 0 : data.length;
        byte[] padded = new byte[Math.max(8, (n + 7) / 8 * 8)];
        if (n > 0) {
            System.arraycopy(data, 0, padded, 0, n);
        }
        try {
            Cipher c = Cipher.getInstance(alg + "/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg), new IvParameterSpec(new byte[8]));
            byte[] enc = c.doFinal(padded);
            byte[] mac = new byte[8];
            System.arraycopy(enc, enc.length - 8, mac, 0, 8);
            return mac;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(alg + " MAC failed", e);
        }
    }
}
