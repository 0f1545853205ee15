package com.renribex.integrator.channel.platform.mapping;

import com.dc.eai.data.CompositeData;

/** Stand-in for the channel platform's data mapping handler. */
public interface MappingHandler {

	CompositeData requestMapping(String mappingID, CompositeData data, String channel);

	CompositeData responseMapping(String mappingID, CompositeData data, String channel);

	CompositeData failMapping(String mappingID, CompositeData data, String channel);
}
