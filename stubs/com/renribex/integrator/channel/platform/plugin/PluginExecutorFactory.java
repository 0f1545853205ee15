package com.renribex.integrator.channel.platform.plugin;

import com.dc.eai.data.CompositeData;

import java.util.List;

/**
 * Stand-in for the channel platform's plugin runner factory. The runner calls the plugins of a
 * group in list order, each through the hook it implements: AfterRecieve, BeforeResponse and
 * AfterPack plugins take a PluginBean, AfterUnpack, BeforePack, BeforeService and AfterService
 * plugins a CompositeData. A plugin's exception stops the group and goes to the caller. There is
 * no runner (null) for an empty group or one holding anything other than such a plugin.
 */
public class PluginExecutorFactory {

	private static final PluginExecutor EXECUTOR = new PluginExecutor() {
		public void execute(List plugins, Object data) {
			for (Object plugin : plugins) {
				run(plugin, data);
			}
		}
	};

	public static PluginExecutor getInstance(List plugins) {
		if (plugins == null || plugins.isEmpty()) {
			return null;
		}
		for (Object plugin : plugins) {
			if (!(plugin instanceof AfterRecievePlugin || plugin instanceof BeforeResponsePlugin
					|| plugin instanceof AfterPackPlugin || plugin instanceof AfterUnpackPlugin
					|| plugin instanceof BeforePackPlugin || plugin instanceof BeforeServicePlugin
					|| plugin instanceof AfterServicePlugin)) {
				return null;
			}
		}
		return EXECUTOR;
	}

	private static void run(Object plugin, Object data) {
		if (data instanceof PluginBean) {
			PluginBean bean = (PluginBean) data;
			if (plugin instanceof AfterRecievePlugin) {
				((AfterRecievePlugin) plugin).execute(bean);
				return;
			} else if (plugin instanceof BeforeResponsePlugin) {
				((BeforeResponsePlugin) plugin).execute(bean);
				return;
			} else if (plugin instanceof AfterPackPlugin) {
				((AfterPackPlugin) plugin).execute(bean);
				return;
			}
		} else if (data instanceof CompositeData) {
			CompositeData cd = (CompositeData) data;
			if (plugin instanceof AfterUnpackPlugin) {
				((AfterUnpackPlugin) plugin).execute(cd);
				return;
			} else if (plugin instanceof BeforePackPlugin) {
				((BeforePackPlugin) plugin).execute(cd);
				return;
			} else if (plugin instanceof BeforeServicePlugin) {
				((BeforeServicePlugin) plugin).execute(cd);
				return;
			} else if (plugin instanceof AfterServicePlugin) {
				((AfterServicePlugin) plugin).execute(cd);
				return;
			}
		}
		throw new IllegalArgumentException("plugin " + plugin.getClass().getName() + " takes no "
				+ (data == null ? "null" : data.getClass().getName()));
	}
}
