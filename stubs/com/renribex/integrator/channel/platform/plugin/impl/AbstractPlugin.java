package com.renribex.integrator.channel.platform.plugin.impl;

import com.renribex.integrator.channel.platform.plugin.Plugin;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the channel platform's plugin base class: keeps the configured parameters. */
public abstract class AbstractPlugin implements Plugin {

	private Map parameters = new HashMap();

	public String getParameter(String name) {
		Object value = parameters.get(name);
		return value == null ? null : value.toString();
	}

	public void setParameters(Map parameters) {
		this.parameters = parameters == null ? new HashMap() : parameters;
	}
}
