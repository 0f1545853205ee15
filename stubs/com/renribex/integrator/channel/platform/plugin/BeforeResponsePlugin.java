package com.renribex.integrator.channel.platform.plugin;

/** Stand-in for the channel platform's hook run before the reply bytes are written; the bean holds the message bytes. */
public interface BeforeResponsePlugin extends Plugin {

	void execute(PluginBean pluginBean);
}
