package com.renribex.integrator.channel.platform.plugin.manage;

import com.renribex.integrator.channel.platform.plugin.Plugin;

/** Stand-in for the channel platform's plugin registry entry: one configured plugin instance. */
public class PluginMetaData {

	private final Plugin plugin;

	public PluginMetaData(Plugin plugin) {
		this.plugin = plugin;
	}

	public Plugin getPlugin() {
		return plugin;
	}
}
