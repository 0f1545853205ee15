/*
 * Stand-in for the bank's CUPS terminal security provider: MAC generation and checking for
 * terminal messages. Subclasses change the algorithm by overriding doGenMac. The default MAC is
 * the CBC-MAC of CUPSecurityTools (DES for an 8-byte key, 3DES otherwise).
 */
package com.bob.front.cups.security.impl;

import com.bob.front.cups.utils.CUPSecurityTools;
import java.security.MessageDigest;

public class CupsTerminalSecurityProviderImpl {

    public CupsTerminalSecurityProviderImpl() {
    }

    /** MAC of macData under macKey, as computed by doGenMac. */
    public byte[] genMac(byte[] macKey, byte[] macData) {
        return doGenMac(macKey, macData);
    }

    /** True when mac equals the MAC computed by doGenMac. */
    public boolean verifyMac(byte[] macKey, byte[] macData, byte[] mac) {
        return mac != null && MessageDigest.isEqual(doGenMac(macKey, macData), mac);
    }

    protected byte[] doGenMac(byte[] macKey, byte[] macData) {
        if (macKey != null && macKey.length == 8) {
            return CUPSecurityTools.macDes(macKey, macData);
        }
        return CUPSecurityTools.mac3Des(macKey, macData);
    }
}
