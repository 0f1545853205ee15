package com.renribex.impls.esb.client;

import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.client.IClientConfig;

/**
 * Stand-in for the bus client's configuration: this node's location and service name, the
 * settings com.renribex.esb.client.location and com.renribex.esb.client.servicename (default: the
 * instance id com.renribex.esb.client.instanceid).
 */
public class ClientConfig implements IClientConfig {

	private static final ClientConfig instance = new ClientConfig();

	public static ClientConfig getInstance() {
		return instance;
	}

	public String getLocation() {
		return setting("com.renribex.esb.client.location");
	}

	public String getServiceName() {
		return setting("com.renribex.esb.client.servicename");
	}

	private static String setting(String key) {
		String value = ESBConfig.getConfig().getProperty(key);
		if (value == null) {
			value = ESBConfig.getConfig().getProperty("com.renribex.esb.client.instanceid");
		}
		return value == null ? "" : value;
	}
}
