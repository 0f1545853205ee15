package com.renribex.integrator.channel.platform.mapping.impl;

import com.dc.eai.data.CompositeData;
import com.renribex.integrator.channel.platform.mapping.MappingHandler;

/**
 * Stand-in for the channel platform's mapping handler. With no mapping rules configured, each
 * direction hands the data on unchanged.
 */
public class MappingHandlerImpl implements MappingHandler {

	public CompositeData requestMapping(String mappingID, CompositeData data, String channel) {
		return data;
	}

	public CompositeData responseMapping(String mappingID, CompositeData data, String channel) {
		return data;
	}

	public CompositeData failMapping(String mappingID, CompositeData data, String channel) {
		return data;
	}
}
