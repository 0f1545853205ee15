package com.renribex.integrator.channel.platform.convert.others;

import com.dc.eai.load.support.LoadHelper;
import com.renribex.integrator.channel.platform.config.ConfigContainer;
import com.renribex.integrator.channel.platform.config.impl.ConfigContainerImpl;
import com.renribex.integrator.channel.platform.convert.config.ConvertionConfig;
import com.renribex.integrator.channel.platform.exception.app.ConfigContainerException;

import org.w3c.dom.Element;

/**
 * Stand-in for the channel platform's conversion container factory. The container holds a
 * ConvertionConfig for each transaction-level {@code <convert channel tranID class>} entry of
 * urn-conf.xml (entries with a {@code *} are defaults, not transaction configurations), filled on
 * first use. Asking for a (channel, tranID) that has none throws ConfigContainerException 2206.
 */
public class MessageConvertContainerFactory {

	private static ConfigContainer container;

	public static synchronized ConfigContainer getContainer() {
		if (container == null) {
			ConfigContainer c = new ConfigContainerImpl() {
				public Object getConfig(String channel, String id) {
					Object config = super.getConfig(channel, id);
					if (config == null) {
						throw new ConfigContainerException("2206");
					}
					return config;
				}
			};
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Element root = LoadHelper.load(cl.getResource("urn-conf.xml"), cl).root;
			for (Element e : LoadHelper.children(root, "convert")) {
				String channel = LoadHelper.value(e, "channel");
				String tranID = LoadHelper.value(e, "tranID");
				if (channel != null && tranID != null && !"*".equals(channel) && !"*".equals(tranID)) {
					c.addConfig(channel, tranID, new ConvertionConfig(LoadHelper.value(e, "class")));
				}
			}
			container = c;
		}
		return container;
	}
}
