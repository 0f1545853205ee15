/*
 * Stand-in for the bank's BEIS library helper: Base64 (java.util.Base64).
 */
package com.bob.esb.beis.utils;

import java.util.Base64;

public class BEISTools {

    public static String base64Encoder(byte[] data) {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }
}
