package com.renribex.integrator.channel.platform.plugin;

import java.util.List;

/** Stand-in for the channel platform's plugin runner. */
public interface PluginExecutor {

	void execute(List plugins, Object data);
}
