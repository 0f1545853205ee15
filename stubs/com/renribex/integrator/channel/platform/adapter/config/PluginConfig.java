package com.renribex.integrator.channel.platform.adapter.config;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the channel platform's connector plugin groups, one list of plugins per hook. */
public class PluginConfig {

	private final List beforeRecieve = new ArrayList();

	private final List afterRecieve = new ArrayList();

	private final List beforeResponse = new ArrayList();

	private final List afterResponse = new ArrayList();

	public List getBeforeRecieve() {
		return beforeRecieve;
	}

	public List getAfterRecieve() {
		return afterRecieve;
	}

	public List getBeforeResponse() {
		return beforeResponse;
	}

	public List getAfterResponse() {
		return afterResponse;
	}
}
