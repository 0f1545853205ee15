package com.renribex.integrator.channel.platform.mapping.config;

import com.dc.eai.config.MapperConfig;
import com.renribex.integrator.channel.platform.config.Config;

/**
 * Stand-in for the channel platform's mapping configuration of one mapping id: the rules of the
 * request, response and fail directions (each null when not configured).
 */
public class DataMappingConfig implements Config {

	private MapperConfig requestMapping;

	private MapperConfig responseMapping;

	private MapperConfig failMapping;

	public MapperConfig getRequestMapping() {
		return requestMapping;
	}

	public void setRequestMapping(MapperConfig requestMapping) {
		this.requestMapping = requestMapping;
	}

	public MapperConfig getResponseMapping() {
		return responseMapping;
	}

	public void setResponseMapping(MapperConfig responseMapping) {
		this.responseMapping = responseMapping;
	}

	public MapperConfig getFailMapping() {
		return failMapping;
	}

	public void setFailMapping(MapperConfig failMapping) {
		this.failMapping = failMapping;
	}
}
