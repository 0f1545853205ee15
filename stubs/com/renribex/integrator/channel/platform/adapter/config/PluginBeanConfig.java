package com.renribex.integrator.channel.platform.adapter.config;

/** Stand-in for the channel platform's plugin entry: the plugin id and its order (a number). */
public class PluginBeanConfig {

	private String id;

	private String sequence;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}
}
