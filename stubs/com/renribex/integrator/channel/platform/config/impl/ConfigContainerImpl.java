package com.renribex.integrator.channel.platform.config.impl;

import com.renribex.integrator.channel.platform.config.ConfigContainer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the channel platform's configuration container: a map keyed by channel and id. */
public class ConfigContainerImpl implements ConfigContainer {

	private final Map<String, Object> byChannel = new ConcurrentHashMap<String, Object>();

	private final Map<String, Object> byId = new ConcurrentHashMap<String, Object>();

	public Object getConfig(String channel, String id) {
		return channel == null || id == null ? null : byChannel.get(channel + "\u0000" + id);
	}

	public Object getConfig(String id) {
		return id == null ? null : byId.get(id);
	}

	public void addConfig(String channel, String id, Object config) {
		if (channel != null) {
			byChannel.put(channel + "\u0000" + id, config);
		}
		byId.put(id, config);
	}
}
