package com.renribex.integrator.channel.platform.plugin;

/** Stand-in for the channel platform's hook run after the request bytes are received; the bean holds the message bytes. */
public interface AfterRecievePlugin extends Plugin {

	void execute(PluginBean pluginBean);
}
