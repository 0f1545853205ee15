/*
 * Supplies the security checker; each call returns a new UNFRONTSecurityCheck.
 */
package com.renribex.bobjesb.security;

import com.renribex.bobjesb.security.check.UNFRONTSecurityCheck;

public class SecurityManager {
	public static synchronized ISManager getManager() {
		return new UNFRONTSecurityCheck();
	}
}
