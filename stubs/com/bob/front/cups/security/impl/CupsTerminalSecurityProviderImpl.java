/*
 * Stand-in for the bank's CUPS terminal security provider: the MAC of terminal messages.
 * Subclasses change the algorithm by overriding doGenMac. The default MAC is the CBC-MAC of
 * CUPSecurityTools (DES for an 8-byte key, 3DES otherwise).
 */
package com.bob.front.cups.security.impl;

import com.bob.front.cups.utils.CUPSecurityTools;

public class CupsTerminalSecurityProviderImpl {

    protected byte[] doGenMac(byte[] macKey, byte[] macData) {
        if (macKey != null && macKey.length == 8) {
            return CUPSecurityTools.macDes(macKey, macData);
        }
        return CUPSecurityTools.mac3Des(macKey, macData);
    }
}
