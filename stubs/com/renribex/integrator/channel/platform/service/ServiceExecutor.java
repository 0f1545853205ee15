package com.renribex.integrator.channel.platform.service;

import com.dc.eai.data.CompositeData;
import com.dc.eai.service.ServiceResult;

/** Stand-in for the channel platform's service executor: runs the service of an id. */
public interface ServiceExecutor {

	ServiceResult execute(String serviceID, CompositeData data);
}
