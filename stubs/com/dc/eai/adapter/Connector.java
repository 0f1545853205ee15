package com.dc.eai.adapter;

import com.dc.eai.config.AdapterConfig;

/** Stand-in for the platform's inbound connector type: the host runs each on its own thread. */
public interface Connector extends Runnable {

	void setConfig(AdapterConfig config);

	AdapterConfig getConfig();

	void run();
}
