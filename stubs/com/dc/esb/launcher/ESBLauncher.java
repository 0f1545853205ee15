package com.dc.esb.launcher;

import com.dc.eai.adapter.Connector;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.load.support.LoadHelper;
import com.renribex.bobjesb.connector.HttpConnectorConfigList;
import com.renribex.bobjesb.connector.config.WebServiceConnectorConfigList;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;
import com.renribex.integrator.channel.platform.adapter.others.ConnectorConfigList;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Stand-in for the bus platform's launcher. start() fills the channel registries from the
 * {@code <connector>} entries of urn-conf.xml, creates the components marked to start, runs each
 * Connector on its own thread and then sets bit 0 of {@code started}.
 */
public class ESBLauncher {

	private static final Log log = LogFactory.getLog(ESBLauncher.class);

	public static volatile int started;

	public static synchronized void start() {
		if ((started & 1) == 1) {
			return;
		}
		String root = ESBConfig.getConfig().getInstallRoot();
		if (System.getProperty("EAI_HOME") == null) {
			System.setProperty("EAI_HOME", root + "/eai");
		}
		new File(System.getProperty("EAI_HOME")).mkdirs();
		final ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Element conf = LoadHelper.load(cl.getResource("urn-conf.xml"), cl).root;
		for (Element e : LoadHelper.children(conf, "connector")) {
			ConnectorConfig cc = new ConnectorConfig();
			cc.setChannel(LoadHelper.value(e, "channel"));
			cc.setProtocolClass(LoadHelper.value(e, "protocol"));
			cc.getAttributes().putAll(LoadHelper.pairs(e, "attr"));
			String type = LoadHelper.value(e, "type");
			if ("http".equals(type)) {
				HttpConnectorConfigList.getInstance().setList(cc);
			} else if ("ws".equals(type)) {
				WebServiceConnectorConfigList.getInstance().setList(cc);
			} else {
				ConnectorConfigList.getInstance().getList().add(cc);
			}
		}
		// registries filled from their own sections of urn-conf.xml
		ComponentManager manager = ComponentManagerGetter.getManager();
		for (String name : manager.getStartupNames()) {
			Object component = manager.getComponent(name);
			if (component instanceof Connector) {
				Thread t = new Thread((Connector) component, name);
				t.setDaemon(true);
				t.setContextClassLoader(cl);
				t.start();
			}
			log.info("component [" + name + "] started: " + component);
		}
		started |= 1;
	}
}
