package com.renribex.integrator.channel.platform.service.config;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the channel platform's service configuration: id, class and parameters. */
public class ServiceConfig {

	private String serviceID;

	private String className;

	private Map<String, String> parameters = new HashMap<String, String>();

	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}
}
