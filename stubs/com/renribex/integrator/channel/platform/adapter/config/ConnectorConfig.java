package com.renribex.integrator.channel.platform.adapter.config;

import java.util.HashMap;

/** Stand-in for the channel platform's inbound channel configuration. */
public class ConnectorConfig {

	private String channel;

	private String protocolClass;

	private final HashMap attributes = new HashMap();

	private PluginConfig pluginConfig;

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getProtocolClass() {
		return protocolClass;
	}

	public void setProtocolClass(String protocolClass) {
		this.protocolClass = protocolClass;
	}

	/** A copy of the attributes: each caller (each request) gets its own. */
	public HashMap getAttributes() {
		return new HashMap(attributes);
	}

	public void setAttributes(String name, String value) {
		attributes.put(name, value);
	}

	public PluginConfig getPluginConfig() {
		return pluginConfig;
	}

	public void setPluginConfig(PluginConfig pluginConfig) {
		this.pluginConfig = pluginConfig;
	}
}
