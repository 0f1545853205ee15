package com.renribex.integrator.channel.platform.service;

import java.util.List;

/** Stand-in for the channel platform's service plugin registry: the plugins around a service. */
public interface ServicePluginManager {

	/** The plugins run before the service of the id (an empty list when none). */
	List getServiceBeforePlugin(String serviceID);

	/** The plugins run on the reply of the service of the id (an empty list when none). */
	List getServiceAfterPlugin(String serviceID);
}
