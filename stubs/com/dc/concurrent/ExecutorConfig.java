package com.dc.concurrent;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the platform's executor configuration: a name and the attributes of its {@code <executor>} entry. */
public class ExecutorConfig {

	private final String name;

	private final Map<String, String> attributes = new HashMap<String, String>();

	public ExecutorConfig(String name, Map<String, String> attributes) {
		this.name = name;
		this.attributes.putAll(attributes);
	}

	public String getName() {
		return name;
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}
}
