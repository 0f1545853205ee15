package com.renribex.integrator.channel.platform.plugin;

/** Stand-in for the channel platform's hook run after the reply is packed; the bean holds the message bytes. */
public interface AfterPackPlugin extends Plugin {

	void execute(PluginBean pluginBean);
}
