package com.dc.esb.adapter.protocol;

import com.dc.esb.container.ServiceContainer;
import com.dc.esb.nm.NormalizedMessage;

/**
 * Stand-in for the bus's protocol adapter on the provider side: the data-out call hands a message
 * taken off the bus to the SCA service registered for its to-id (ServiceContainer).
 */
public class EsbProtocalAdapter {

	private static final EsbProtocalAdapter instance = new EsbProtocalAdapter();

	public static EsbProtocalAdapter getInstance() {
		return instance;
	}

	public NormalizedMessage invokeDataOutAdapter(NormalizedMessage nm) {
		return ServiceContainer.getInstance().invoke(nm);
	}
}
