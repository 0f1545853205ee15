/*
 * Stand-in for the bank's BEIS helper provider: the default message encoding and the shared
 * security helper, a registry of per-system keys used by BEISMessage.
 * setSecurityProvider(system, providerClass, key) registers the Base64-decoded key for the
 * system; this stand-in always encrypts with its own DESede/DES (see BEISMessage), so the
 * provider class is not used.
 */
package com.bob.esb.beis.helper.impl;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BEISHelperProvider {

    private static final BEISSecurityHelper SECURITY_HELPER = new BEISSecurityHelper();

    public static String getDefaultEncoding() {
        return "UTF-8";
    }

    public static BEISSecurityHelper getBEISSecurityHelper() {
        return SECURITY_HELPER;
    }

    public static class BEISSecurityHelper {

        private final Map<String, byte[]> keys = new ConcurrentHashMap<String, byte[]>();

        /** Registers (or with a null key removes) the key of a system id. */
        public void setSystemKey(String system, byte[] key) {
            if (system == null) {
                throw new IllegalArgumentException("system id is null");
            }
            if (key == null) {
                keys.remove(system);
            } else {
                keys.put(system, key.clone());
            }
        }

        /** The key registered for the system id, or null. */
        public byte[] getSystemKey(String system) {
            if (system == null) {
                return null;
            }
            byte[] k = keys.get(system);
            return k == null ? null : k.clone();
        }

        /** Registers the Base64 key text for the system; the provider class is not used. */
        public void setSecurityProvider(String system, String providerClass, String key) {
            if (key == null || key.trim().length() == 0) {
                throw new IllegalArgumentException("empty key for system [" + system + "]");
            }
            setSystemKey(system, Base64.getMimeDecoder().decode(key.trim()));
        }
    }
}
