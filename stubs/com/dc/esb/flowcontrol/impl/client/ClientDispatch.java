package com.dc.esb.flowcontrol.impl.client;

import com.dc.eai.load.support.LoadHelper;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Stand-in for the bus's flow-control client: hands out tokens per channel and service. The
 * limits are the {@code <flowcontrol channel service tokens [fault]>} entries of urn-conf.xml
 * (channel "*" = any channel); a pair without a limit always gets a token. A token is held until
 * restoreTokenID gives it back.
 */
public class ClientDispatch {

	private static final ClientDispatch instance = new ClientDispatch();

	private final Map<String, Set<String>> inUse = new HashMap<String, Set<String>>();

	private long next;

	public static ClientDispatch getInstance() {
		return instance;
	}

	public synchronized Properties getTokenProps(String channel, String service) {
		Properties props = new Properties();
		Element rule = rule(channel, service);
		String key = channel + "|" + service;
		Set<String> held = inUse.get(key);
		if (held == null) {
			held = new HashSet<String>();
			inUse.put(key, held);
		}
		String limit = rule == null ? null : LoadHelper.value(rule, "tokens");
		if (limit != null && held.size() >= Integer.parseInt(limit.trim())) {
			props.setProperty(TokenKeywords.MESSAGE, "no free token for [" + key + "], limit " + limit);
			return props;
		}
		String id = key + "|" + (++next);
		held.add(id);
		props.setProperty(TokenKeywords.TOKENID, id);
		return props;
	}

	public synchronized void restoreTokenID(String channel, String service, String tokenID) {
		Set<String> held = inUse.get(channel + "|" + service);
		if (held != null && tokenID != null) {
			held.remove(tokenID);
		}
	}

	/** The flowcontrol entry for the pair (exact channel first, then "*"), or null. */
	static Element rule(String channel, String service) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Element root = LoadHelper.load(cl.getResource("urn-conf.xml"), cl).root;
		Element any = null;
		for (Element e : LoadHelper.children(root, "flowcontrol")) {
			if (String.valueOf(service).equals(LoadHelper.value(e, "service"))) {
				String ch = LoadHelper.value(e, "channel");
				if (String.valueOf(channel).equals(ch)) {
					return e;
				}
				if ("*".equals(ch)) {
					any = e;
				}
			}
		}
		return any;
	}
}
