package com.renribex.integrator.channel.platform.convert.others;

import com.dc.eai.load.support.LoadHelper;
import com.renribex.integrator.channel.platform.config.ConfigContainer;
import com.renribex.integrator.channel.platform.config.impl.ConfigContainerImpl;
import com.renribex.integrator.channel.platform.convert.config.PackUnpackPluginConfig;
import com.renribex.integrator.channel.platform.plugin.PluginExecutorFactory;
import com.renribex.integrator.channel.platform.plugin.manage.PluginProxy;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Stand-in for the channel platform's pack/unpack plugin container: a PackUnpackPluginConfig per
 * tranID, filled on first use from the top-level {@code <plugin hook tranID class>} entries of
 * urn-conf.xml with hook after_unpack, before_pack or after_pack (document order). execute runs
 * one hook's plugins of a tranID; the message converter calls it around unpack and pack.
 */
public class PackUnpackContainerFactory {

	private static ConfigContainer container;

	public static synchronized ConfigContainer getContainer() {
		if (container == null) {
			ConfigContainer c = new ConfigContainerImpl();
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Element root = LoadHelper.load(cl.getResource("urn-conf.xml"), cl).root;
			for (Element e : LoadHelper.children(root, "plugin")) {
				String hook = LoadHelper.value(e, "hook");
				if (!"after_unpack".equals(hook) && !"before_pack".equals(hook) && !"after_pack".equals(hook)) {
					continue;
				}
				String tranID = LoadHelper.value(e, "tranID");
				PackUnpackPluginConfig pu = (PackUnpackPluginConfig) c.getConfig(tranID);
				if (pu == null) {
					pu = new PackUnpackPluginConfig();
					c.addConfig(null, tranID, pu);
				}
				plugins(pu, hook).add(PluginProxy.newPlugin(e));
			}
			container = c;
		}
		return container;
	}

	/** Runs the plugins of the tranID at the hook on the data; nothing when none are configured. */
	public static void execute(String tranID, String hook, Object data) {
		PackUnpackPluginConfig pu = tranID == null ? null : (PackUnpackPluginConfig) getContainer().getConfig(tranID);
		List list = pu == null ? null : plugins(pu, hook);
		if (list != null && !list.isEmpty()) {
			PluginExecutorFactory.getInstance(list).execute(list, data);
		}
	}

	private static List plugins(PackUnpackPluginConfig pu, String hook) {
		return "after_unpack".equals(hook) ? pu.getAfterUnpack()
				: "before_pack".equals(hook) ? pu.getBeforePack() : pu.getAfterPack();
	}
}
