package com.renribex.integrator.channel.platform.adapter.config;

import com.dc.eai.load.support.LoadHelper;
import com.renribex.integrator.channel.platform.plugin.manage.PluginProxy;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Stand-in for the channel platform's connector plugin groups, one list of plugins per hook.
 * of(connector) builds them from the {@code <plugin hook class>} children of a
 * {@code <connector>} entry of urn-conf.xml, hook = before_receive, after_receive,
 * before_response or after_response, in document order.
 */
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

	/** The connector's plugin groups, or null when it has no plugin entry. */
	public static PluginConfig of(Element connector) {
		List<Element> entries = LoadHelper.children(connector, "plugin");
		if (entries.isEmpty()) {
			return null;
		}
		PluginConfig pc = new PluginConfig();
		for (Element e : entries) {
			String hook = LoadHelper.value(e, "hook");
			List group = "before_receive".equals(hook) ? pc.beforeRecieve
					: "after_receive".equals(hook) ? pc.afterRecieve
					: "before_response".equals(hook) ? pc.beforeResponse
					: "after_response".equals(hook) ? pc.afterResponse : null;
			if (group == null) {
				throw new IllegalArgumentException("unknown connector plugin hook [" + hook + "]");
			}
			group.add(PluginProxy.newPlugin(e));
		}
		return pc;
	}
}
