package com.renribex.integrator.channel.platform.service.impl;

import com.dc.eai.data.CompositeData;
import com.dc.eai.load.support.LoadHelper;
import com.renribex.integrator.channel.platform.plugin.PluginExecutorFactory;
import com.renribex.integrator.channel.platform.plugin.manage.PluginProxy;
import com.renribex.integrator.channel.platform.service.ServicePluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Stand-in for the channel platform's service plugin registry, filled once from the top-level
 * {@code <plugin hook service class>} entries of urn-conf.xml with hook before_service or
 * after_service (document order). The service executor runs them around the service call.
 */
public class ServicePluginManagerImpl implements ServicePluginManager {

	private static ServicePluginManagerImpl instance;

	private final Map<String, List> before = new HashMap<String, List>();

	private final Map<String, List> after = new HashMap<String, List>();

	public static synchronized ServicePluginManager getInstance() {
		if (instance == null) {
			ServicePluginManagerImpl m = new ServicePluginManagerImpl();
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Element root = LoadHelper.load(cl.getResource("urn-conf.xml"), cl).root;
			for (Element e : LoadHelper.children(root, "plugin")) {
				String hook = LoadHelper.value(e, "hook");
				Map<String, List> map = "before_service".equals(hook) ? m.before
						: "after_service".equals(hook) ? m.after : null;
				if (map != null) {
					String id = LoadHelper.value(e, "service");
					if (!map.containsKey(id)) {
						map.put(id, new ArrayList());
					}
					map.get(id).add(PluginProxy.newPlugin(e));
				}
			}
			instance = m;
		}
		return instance;
	}

	public List getServiceBeforePlugin(String serviceID) {
		List list = before.get(serviceID);
		return list == null ? Collections.EMPTY_LIST : list;
	}

	public List getServiceAfterPlugin(String serviceID) {
		List list = after.get(serviceID);
		return list == null ? Collections.EMPTY_LIST : list;
	}

	/** Runs the plugins of the service id at the hook (before_service or after_service) on the data, if any. */
	public static void execute(String serviceID, String hook, CompositeData data) {
		ServicePluginManager m = getInstance();
		List list = "before_service".equals(hook) ? m.getServiceBeforePlugin(serviceID) : m.getServiceAfterPlugin(serviceID);
		if (data != null && !list.isEmpty()) {
			PluginExecutorFactory.getInstance(list).execute(list, data);
		}
	}
}
