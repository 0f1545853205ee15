package com.renribex.integrator.channel.platform.adapter;

import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;

/** Stand-in for the channel platform's inbound protocol: a listener that hands out one Connection per accepted client. */
public interface Protocol {

	void start(ConnectorConfig config);

	Connection getConnection();
}
