package com.dc.eai.adapter;

import com.dc.eai.config.AdapterConfig;

/** Stand-in for the platform's outbound adapter type. */
public interface Adapter {

	void setConfig(AdapterConfig config);

	AdapterConfig getConfig();

	Object doComm(Object request);
}
