/*
 * Rebuilds the expected MAC by hand with the JDK's DES cipher and compares it with what genMac of
 * EPosCupsSecurityProviderImpl returns when called through the library's provider type.
 */
package com.renribex.bobjesb.util;

import static org.junit.Assert.assertArrayEquals;

import com.bob.front.cups.security.impl.CupsTerminalSecurityProviderImpl;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The POS provider plugged into the CUPS library: the library's MAC entry runs its doGenMac.
 */
public class EPosCupsSecurityProviderImplTest {

	private static byte[] des(byte[] key, byte[] block) throws Exception {
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		return des.doFinal(block);
	}

	@Test
	public void libraryMacEntryGivesThePosMac() throws Exception {
		byte[] key = "POSKEY01".getBytes("US-ASCII");
		byte[] data = "0200 6222000011112222 000000010000".getBytes("US-ASCII");
		byte[] xor = new byte[8];
		// XOR-folds the data into 8 bytes, with byte i going into slot i % 8. The 34 data bytes
		// give slots 0 and 1 five bytes each and the other slots four.
		for (int i = 0; i < data.length; i++) {
			xor[i % 8] ^= data[i];
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : xor) {
			hex.append(String.format("%02X", b));
		}
		// The 16 hex characters are used as ASCII bytes. The first 8 are DES-encrypted, XORed with
		// the last 8 and encrypted again, and the first 4 bytes of the result are the MAC.
		byte[] first = des(key, hex.substring(0, 8).getBytes("US-ASCII"));
		byte[] second = hex.substring(8, 16).getBytes("US-ASCII");
		for (int i = 0; i < 8; i++) {
			first[i] ^= second[i];
		}
		CupsTerminalSecurityProviderImpl provider = new EPosCupsSecurityProviderImpl();
		assertArrayEquals(Arrays.copyOf(des(key, first), 4), provider.genMac(key, data));
	}
}
