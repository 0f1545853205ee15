/*
 * Stand-in for the bank's CUPS terminal security provider: the MAC of terminal messages.
 * The library calls the public entry genMac; subclasses change the algorithm by overriding
 * doGenMac. The default MAC is the CBC-MAC of CUPSecurityTools (DES for an 8-byte key, 3DES
 * otherwise).
 */
package com.bob.front.cups.security.impl;

import com.bob.front.cups.utils.CUPSecurityTools;

public class CupsTerminalSecurityProviderImpl {

    /** The MAC of the data under the key, as the provider plugged in computes it. */
    public byte[] genMac(byte[] macKey, byte[] macData) {
        return doGenMac(macKey, macData);
    }

    protected byte[] doGenMac(byte[] macKey, byte[] macData) {
        if (macKey != null && macKey.length == 8) {
            return CUPSecurityTools.macDes(macKey, macData);
        }
        return CUPSecurityTools.mac3Des(macKey, macData);
    }
}
