package com.renribex.bobjesb.util;

import com.dc.eai.config.AdapterConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 按服务码缓存的TCP接出配置
 * <p>
 * One shared table of TCP targets keyed by service code (or any other lookup name, such as a
 * composite detect key or a default adapter name). Every adapter configuration handed to
 * newInstance is merged into it: an attribute named {@code <name>.<Key>} (for example
 * {@code HELLO.Address}, {@code HELLO.Port}, {@code HELLO.ConnTimeout}, {@code HELLO.Timeout})
 * sets the upper-cased key {@code <KEY>} of entry {@code <name>}. The name is the part before the
 * last dot. Attributes without a dot belong to the adapter itself and are skipped. Values are
 * kept as Strings: ADDRESS, PORT, CONNTIMEOUT (ms), TIMEOUT (s), and optionally BUFFERSIZE,
 * HEADLENGTH, SOCKETSLEEPTIME, SOCKETCIRCLEREADERTIMES as read by MBSDAdapterUtils.
 */
public class MBSDTCPAdapterConfig {

	private static Log log = LogFactory.getLog(MBSDTCPAdapterConfig.class);

	private static MBSDTCPAdapterConfig instance = new MBSDTCPAdapterConfig();

	/** 服务码 -> 配置 */
	private final Map<String, HashMap<String, String>> configs = new HashMap<String, HashMap<String, String>>();

	private MBSDTCPAdapterConfig() {
	}

	/**
	 * Merges the per-name entries of the adapter configuration into the shared table and returns
	 * it. A key set again by a later configuration replaces the earlier value.
	 */
	public static MBSDTCPAdapterConfig newInstance(AdapterConfig config) {
		synchronized (instance) {
			Iterator it = config.getAttributes().keySet().iterator();
			while (it.hasNext()) {
				String attrName = (String) it.next();
				int dot = attrName.lastIndexOf('.');
				if (dot <= 0 || dot == attrName.length() - 1) {
					continue;
				}
				String name = attrName.substring(0, dot);
				HashMap<String, String> entry = instance.configs.get(name);
				if (entry == null) {
					entry = new HashMap<String, String>();
					instance.configs.put(name, entry);
				}
				entry.put(attrName.substring(dot + 1).toUpperCase(), config.getAttribute(attrName));
			}
			if (log.isDebugEnabled()) {
				log.debug("TCP接出服务码配置为:[" + instance.configs + "]");
			}
		}
		return instance;
	}

	public static MBSDTCPAdapterConfig getInstance() {
		return instance;
	}

	public synchronized boolean containsAdapterName(String name) {
		return configs.containsKey(name);
	}

	/** The shared entry of the name, or null; callers clone it before changing it. */
	public synchronized HashMap getMBSDTCPAdapterConfigByName(String name) {
		return configs.get(name);
	}
}
