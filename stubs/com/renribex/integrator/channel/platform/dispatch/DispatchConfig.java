package com.renribex.integrator.channel.platform.dispatch;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the channel platform's dispatcher configuration: component names and parameters. */
public class DispatchConfig {

	private String className;

	private String serviceIdentifyName;

	private String converterName;

	private String mappingHandlerName;

	private String serviceExecutorName;

	private String sessionManagerName;

	private String exceptionHandlerName;

	private Map<String, String> parameters = new HashMap<String, String>();

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getServiceIdentifyName() {
		return serviceIdentifyName;
	}

	public void setServiceIdentifyName(String serviceIdentifyName) {
		this.serviceIdentifyName = serviceIdentifyName;
	}

	public String getConverterName() {
		return converterName;
	}

	public void setConverterName(String converterName) {
		this.converterName = converterName;
	}

	public String getMappingHandlerName() {
		return mappingHandlerName;
	}

	public void setMappingHandlerName(String mappingHandlerName) {
		this.mappingHandlerName = mappingHandlerName;
	}

	public String getServiceExecutorName() {
		return serviceExecutorName;
	}

	public void setServiceExecutorName(String serviceExecutorName) {
		this.serviceExecutorName = serviceExecutorName;
	}

	public String getSessionManagerName() {
		return sessionManagerName;
	}

	public void setSessionManagerName(String sessionManagerName) {
		this.sessionManagerName = sessionManagerName;
	}

	public String getExceptionHandlerName() {
		return exceptionHandlerName;
	}

	public void setExceptionHandlerName(String exceptionHandlerName) {
		this.exceptionHandlerName = exceptionHandlerName;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}
}
