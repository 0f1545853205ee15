package com.renribex.integrator.channel.platform.plugin.manage;

import com.dc.eai.load.support.LoadHelper;
import com.renribex.integrator.channel.platform.plugin.Plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

/**
 * Stand-in for the channel platform's plugin registry: the configured plugin instances keyed by
 * module ("global", a channel or a tranID) and plugin id. newPlugin creates a plugin from a
 * {@code <plugin class>} entry of urn-conf.xml and hands it its {@code <param name value>}s.
 */
public class PluginProxy {

	private static final PluginProxy instance = new PluginProxy();

	private final Map<String, PluginMetaData> plugins = new ConcurrentHashMap<String, PluginMetaData>();

	public static PluginProxy getInstance() {
		return instance;
	}

	/** The entry of the module and id; an id never registered under the module is an error. */
	public PluginMetaData getPluginMetaData(String module, String id) {
		PluginMetaData md = plugins.get(module + "\u0000" + id);
		if (md == null) {
			throw new IllegalArgumentException("no plugin [" + id + "] for [" + module + "]");
		}
		return md;
	}

	public void addPluginMetaData(String module, String id, PluginMetaData metaData) {
		plugins.put(module + "\u0000" + id, metaData);
	}

	public static Plugin newPlugin(Element e) {
		String className = LoadHelper.value(e, "class");
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Plugin plugin = (Plugin) Class.forName(className, true, cl).newInstance();
			plugin.setParameters(LoadHelper.pairs(e, "param"));
			return plugin;
		} catch (Exception ex) {
			throw new IllegalStateException("cannot create plugin " + className, ex);
		}
	}
}
