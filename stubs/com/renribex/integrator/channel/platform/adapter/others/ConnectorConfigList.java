package com.renribex.integrator.channel.platform.adapter.others;

import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the channel platform's registry of TCP channel configurations, filled by the launcher. */
public class ConnectorConfigList {

	private static final ConnectorConfigList instance = new ConnectorConfigList();

	private final List<ConnectorConfig> list = new CopyOnWriteArrayList<ConnectorConfig>();

	public static ConnectorConfigList getInstance() {
		return instance;
	}

	public List<ConnectorConfig> getList() {
		return list;
	}
}
