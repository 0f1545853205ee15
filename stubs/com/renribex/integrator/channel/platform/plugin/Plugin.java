package com.renribex.integrator.channel.platform.plugin;

import java.util.Map;

/** Stand-in for the channel platform's plugin type: a plugin configured with named parameters. */
public interface Plugin {

	String getParameter(String name);

	void setParameters(Map parameters);
}
