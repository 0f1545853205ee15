package com.renribex.integrator.channel.platform.convert.config;

import com.renribex.integrator.channel.platform.config.Config;

/**
 * Stand-in for the channel platform's conversion configuration of one (channel, tranID): the
 * package converter class a {@code <convert>} entry of urn-conf.xml names for that transaction.
 */
public class ConvertionConfig implements Config {

	private final String className;

	public ConvertionConfig(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}
}
