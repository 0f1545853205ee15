package com.renribex.integrator.channel.platform.service.impl;

import com.dc.eai.data.CompositeData;
import com.dc.eai.load.support.LoadHelper;
import com.dc.eai.service.ServiceResult;
import com.renribex.integrator.channel.platform.service.ServiceExecutor;
import com.renribex.integrator.channel.platform.service.SimpleService;
import com.renribex.integrator.channel.platform.service.config.ServiceConfig;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Stand-in for the channel platform's service executor. The services are the
 * {@code <service id class>} entries of urn-conf.xml with their {@code <param>}s; each is created
 * and configured on its first call and kept. An unknown id is an error. The service's plugins
 * (ServicePluginManagerImpl) run on the request before it and on its output after it.
 */
public class ServiceExecutorImpl implements ServiceExecutor {

	private final Map<String, SimpleService> services = new HashMap<String, SimpleService>();

	public ServiceResult execute(String serviceID, CompositeData data) {
		ServicePluginManagerImpl.execute(serviceID, "before_service", data);
		ServiceResult result = service(serviceID).execute(data);
		ServicePluginManagerImpl.execute(serviceID, "after_service", result.getOutput());
		return result;
	}

	private synchronized SimpleService service(String serviceID) {
		SimpleService service = services.get(serviceID);
		if (service != null) {
			return service;
		}
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Element root = LoadHelper.load(cl.getResource("urn-conf.xml"), cl).root;
		for (Element e : LoadHelper.children(root, "service")) {
			if (serviceID.equals(LoadHelper.value(e, "id"))) {
				ServiceConfig config = new ServiceConfig();
				config.setServiceID(serviceID);
				config.setClassName(LoadHelper.value(e, "class"));
				config.setParameters(LoadHelper.pairs(e, "param"));
				try {
					service = (SimpleService) Class.forName(config.getClassName(), true, cl).newInstance();
				} catch (Exception ex) {
					throw new IllegalStateException("cannot create service [" + serviceID + "]", ex);
				}
				service.setConfig(config);
				services.put(serviceID, service);
				return service;
			}
		}
		throw new IllegalArgumentException("no service [" + serviceID + "]");
	}
}
