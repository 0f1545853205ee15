/*
 * Stand-in for the bank's CBOD front library security tool: a per-system key registry and
 * length-preserving encryption with the JDK's DES/3DES.
 * Cipher: DES (8-byte key) or DESede (16-byte K1K2K1 or 24-byte key) in CFB8 mode without
 * padding and with a fixed all-zero IV, so n bytes encrypt to n bytes (a 6-byte length head
 * stays 6 bytes). When isEKey is true (the EBCDIC side), the key bytes are first mapped through
 * the single-byte EBCDIC table (ISO-8859-1 -> IBM037), so both ends must use the same flag.
 */
package com.bob.front.cbod.utils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CBODSecurityTools {

    private static final Map<String, byte[]> KEYS = new ConcurrentHashMap<String, byte[]>();

    /** Registers (or with a null key removes) the key of a system id. */
    public static void setKey(String system, byte[] key) {
        if (system == null) {
            throw new IllegalArgumentException("system id is null");
        }
        if (key == null) {
            KEYS.remove(system);
        } else {
            KEYS.put(system, key.clone());
        }
    }

    /** The key registered for the system id, or null. */
    public static byte[] getKey(String system) {
        if (system == null) {
            return null;
        }
        byte[] k = KEYS.get(system);
        return k == null ? null : k.clone();
    }

    public static byte[] encrypt(byte[] data, byte[] key, boolean isEKey) {
        return crypt(Cipher.ENCRYPT_MODE, data, key, isEKey);
    }

    public static byte[] decrypt(byte[] data, byte[] key, boolean isEKey) {
        return crypt(Cipher.DECRYPT_MODE, data, key, isEKey);
    }

    private static byte[] crypt(int mode, byte[] data, byte[] key, boolean isEKey) {
        if (data == null) {
            return null;
        }
        if (key == null) {
            throw new IllegalArgumentException("no key given");
        }
        byte[] k = isEKey ? new String(key, Charset.forName("ISO-8859-1")).getBytes(Charset.forName("IBM037")) : key;
        String alg;
        if (k.length == 8) {
            alg = "DES";
        } else if (k.length == 16) {
            byte[] k3 = new byte[24];
            System.arraycopy(k, 0, k3, 0, 16);
            System.arraycopy(k, 0, k3, 16, 8);
            k = k3;
            alg = "DESede";
        } else if (k.length == 24) {
            alg = "DESede";
        } else {
            throw new IllegalArgumentException("key must be 8, 16 or 24 bytes, got " + k.length);
        }
        try {
            Cipher c = Cipher.getInstance(alg + "/CFB8/NoPadding");
            c.init(mode, new SecretKeySpec(k, alg), new IvParameterSpec(new byte[8]));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(alg + " cipher failed", e);
        }
    }
}
