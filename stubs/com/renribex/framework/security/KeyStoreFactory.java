package com.renribex.framework.security;

import com.renribex.impls.esb.ESBConfig;

/** Stand-in for the bus's key store: the local node id is this node's instance id setting. */
public class KeyStoreFactory {

	public static String getLocalNodeID() {
		String id = ESBConfig.getConfig().getProperty("com.renribex.esb.client.instanceid");
		return id == null ? "" : id;
	}
}
