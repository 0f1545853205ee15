package com.renribex.integrator.channel.platform.mapping.others;

import com.dc.eai.config.MapperConfig;
import com.dc.eai.load.support.LoadHelper;
import com.renribex.integrator.channel.platform.config.ConfigContainer;
import com.renribex.integrator.channel.platform.config.impl.ConfigContainerImpl;
import com.renribex.integrator.channel.platform.mapping.config.DataMappingConfig;

import org.w3c.dom.Element;

/**
 * Stand-in for the channel platform's mapping container factory. The container holds one
 * DataMappingConfig per {@code <mapping channel id>} entry of urn-conf.xml, keyed by channel and
 * mapping id, filled on first use; its {@code <request>}, {@code <response>} and {@code <fail>}
 * children hold the {@code <item name expr/>} rules (see com.dc.eai.conv.ExpressionDataMapper).
 */
public class MappingContainerFactory {

	private static ConfigContainer container;

	public static synchronized ConfigContainer getContainer() {
		if (container == null) {
			ConfigContainer c = new ConfigContainerImpl();
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Element root = LoadHelper.load(cl.getResource("urn-conf.xml"), cl).root;
			for (Element e : LoadHelper.children(root, "mapping")) {
				DataMappingConfig dmc = new DataMappingConfig();
				dmc.setRequestMapping(rules(e, "request"));
				dmc.setResponseMapping(rules(e, "response"));
				dmc.setFailMapping(rules(e, "fail"));
				c.addConfig(LoadHelper.value(e, "channel"), LoadHelper.value(e, "id"), dmc);
			}
			container = c;
		}
		return container;
	}

	private static MapperConfig rules(Element mapping, String direction) {
		if (LoadHelper.children(mapping, direction).isEmpty()) {
			return null;
		}
		MapperConfig mc = new MapperConfig();
		for (Element item : LoadHelper.children(LoadHelper.children(mapping, direction).get(0), "item")) {
			mc.addItem(LoadHelper.value(item, "name"), LoadHelper.value(item, "expr"));
		}
		return mc;
	}
}
