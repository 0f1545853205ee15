package com.renribex.integrator.channel.platform.config;

/** Stand-in for the channel platform's configuration container: items keyed by channel and id. */
public interface ConfigContainer {

	/** The item of the channel and id, or null when there is none. */
	Object getConfig(String channel, String id);

	/** The item of the id under any channel, or null when there is none. */
	Object getConfig(String id);

	void addConfig(String channel, String id, Object config);
}
