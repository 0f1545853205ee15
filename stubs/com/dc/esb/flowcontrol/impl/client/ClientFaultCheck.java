package com.dc.esb.flowcontrol.impl.client;

import com.dc.eai.load.support.LoadHelper;

import org.w3c.dom.Element;

/**
 * Stand-in for the bus's fault check: a service marked {@code fault="true"} on its
 * {@code <flowcontrol>} entry of urn-conf.xml is faulty and gets no id (null); any other gets one.
 */
public class ClientFaultCheck {

	private static final ClientFaultCheck instance = new ClientFaultCheck();

	public static ClientFaultCheck getInstance() {
		return instance;
	}

	public String getTokenID(String channel, String service) {
		Element rule = ClientDispatch.rule(channel, service);
		if (rule != null && "true".equals(LoadHelper.value(rule, "fault"))) {
			return null;
		}
		return channel + "|" + service;
	}
}
