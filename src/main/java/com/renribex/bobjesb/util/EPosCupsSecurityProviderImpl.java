/*
 * Overrides its superclass's MAC calculation. The data is XOR-folded and turned into a hex string,
 * two rounds of DES or triple DES run over it, and the first four bytes of the result are
 * returned.
 */
package com.renribex.bobjesb.util;

import com.bob.front.cups.security.impl.CupsTerminalSecurityProviderImpl;
import com.bob.front.cups.utils.CUPSTools;
import com.bob.front.cups.utils.CUPSecurityTools;

/**
 * POS业务使用的安全提供者，重写了doGenMac方法。
 */
public class EPosCupsSecurityProviderImpl extends
		CupsTerminalSecurityProviderImpl {
	/**
	 * 重写产生MAC的方法
	 * 
	 * @param macKey
	 * @param macData
	 * @return
	 */
	protected byte[] doGenMac(byte[] macKey, byte[] macData) {
		byte[] mac;
		byte[] xorByte = CUPSecurityTools.xor(macData);

		String xorStr = CUPSTools.toHex(xorByte);

		// An 8-byte key selects single DES and any other key length selects triple DES. The second
		// round repeats the same test.
		if (macKey.length == 8) { // 本地单倍长密钥
			mac = CUPSecurityTools.macDes(macKey, xorStr.substring(0, 8)
					.getBytes());
		} else {
			mac = CUPSecurityTools.mac3Des(macKey, xorStr.substring(0, 8)
					.getBytes());
		}

		// The first eight hex characters are encrypted, that result is XORed with the next eight
		// characters, and the XOR output is encrypted again. xorStr must have at least 16
		// characters, or substring throws.
		mac = CUPSecurityTools.xor(mac, xorStr.substring(8, 16).getBytes());
		if (macKey.length == 8) { // 本地单倍长密钥
			mac = CUPSecurityTools.macDes(macKey, mac);
		} else {
			mac = CUPSecurityTools.mac3Des(macKey, mac);
		}

		byte[] result = new byte[4];
		System.arraycopy(mac, 0, result, 0, 4);

		return result;
	}

}
