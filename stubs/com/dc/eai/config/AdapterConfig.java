package com.dc.eai.config;

import java.util.HashMap;

/** Stand-in for the platform's adapter/connector configuration: an implementation class name and attributes. */
public class AdapterConfig {

	private String implClassName;

	private final HashMap attributes = new HashMap();

	public String getImplClassName() {
		return implClassName;
	}

	public void setImplClassName(String implClassName) {
		this.implClassName = implClassName;
	}

	public String getAttribute(String name) {
		return (String) attributes.get(name);
	}

	public boolean containsAttribute(String name) {
		return attributes.containsKey(name);
	}

	public HashMap getAttributes() {
		return attributes;
	}
}
