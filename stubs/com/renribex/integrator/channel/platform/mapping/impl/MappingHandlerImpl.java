package com.renribex.integrator.channel.platform.mapping.impl;

import com.dc.eai.config.MapperConfig;
import com.dc.eai.conv.ExpressionDataMapper;
import com.dc.eai.data.CompositeData;
import com.renribex.integrator.channel.platform.mapping.MappingHandler;
import com.renribex.integrator.channel.platform.mapping.config.DataMappingConfig;
import com.renribex.integrator.channel.platform.mapping.others.MappingContainerFactory;

/**
 * Stand-in for the channel platform's mapping handler. The rules of (channel, mapping id) come
 * from the mapping container (the {@code <mapping>} entries of urn-conf.xml); the data of a
 * direction that has rules is mapped into a new CompositeData, the data of one without rules is
 * handed on unchanged.
 */
public class MappingHandlerImpl implements MappingHandler {

	public CompositeData requestMapping(String mappingID, CompositeData data, String channel) {
		DataMappingConfig dmc = config(mappingID, channel);
		return map(dmc == null ? null : dmc.getRequestMapping(), data);
	}

	public CompositeData responseMapping(String mappingID, CompositeData data, String channel) {
		DataMappingConfig dmc = config(mappingID, channel);
		return map(dmc == null ? null : dmc.getResponseMapping(), data);
	}

	public CompositeData failMapping(String mappingID, CompositeData data, String channel) {
		DataMappingConfig dmc = config(mappingID, channel);
		return map(dmc == null ? null : dmc.getFailMapping(), data);
	}

	private static DataMappingConfig config(String mappingID, String channel) {
		return (DataMappingConfig) MappingContainerFactory.getContainer().getConfig(channel, mappingID);
	}

	private static CompositeData map(MapperConfig mc, CompositeData data) {
		if (mc == null || data == null) {
			return data;
		}
		CompositeData out = new CompositeData();
		new ExpressionDataMapper(mc).map(data, out);
		return out;
	}
}
