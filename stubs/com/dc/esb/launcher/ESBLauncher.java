package com.dc.esb.launcher;

import com.dc.eai.adapter.Connector;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.load.support.LoadHelper;
import com.renribex.bobjesb.connector.HttpConnectorConfigList;
import com.renribex.bobjesb.connector.config.MQConnectorConfig;
import com.renribex.bobjesb.connector.config.WebServiceConnectorConfigList;
import com.renribex.bobjesb.iso20022.xsd.impl.XSDConfigImpl;
import com.renribex.bobjesb.iso20022.xsd.others.XSDContainerFactory;
import com.renribex.bobjesb.mapping.config.CCYConfig;
import com.renribex.bobjesb.plugin.newimpl.PluginConfigContainerFactory;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;
import com.renribex.integrator.channel.platform.adapter.config.PluginBeanConfig;
import com.renribex.integrator.channel.platform.adapter.config.PluginConfig;
import com.renribex.integrator.channel.platform.adapter.others.ConnectorConfigList;
import com.renribex.integrator.channel.platform.plugin.manage.PluginMetaData;
import com.renribex.integrator.channel.platform.plugin.manage.PluginProxy;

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
			for (java.util.Map.Entry<String, String> a : LoadHelper.pairs(e, "attr").entrySet()) {
				cc.setAttributes(a.getKey(), a.getValue());
			}
			cc.setPluginConfig(PluginConfig.of(e));
			String type = LoadHelper.value(e, "type");
			if ("http".equals(type)) {
				HttpConnectorConfigList.getInstance().setList(cc);
			} else if ("ws".equals(type)) {
				WebServiceConnectorConfigList.getInstance().setList(cc);
			} else if ("mq".equals(type)) {
				MQConnectorConfig.getInstance().setList(cc);
			} else {
				ConnectorConfigList.getInstance().getList().add(cc);
			}
		}
		// registries filled from their own sections of urn-conf.xml
		fillPlugins(conf);
		fillSecurityAndCodeTables(conf);
		fillXSDContainer(conf);
		fillMBSDConnectors(conf);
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

	/** Registers each {@code <mbsd>} entry (the MBSD channels keyed by their mxsdFrom id) with MBSDConnector. */
	private static void fillMBSDConnectors(Element conf) {
		for (Element e : LoadHelper.children(conf, "mbsd")) {
			com.renribex.bobjesb.connector.impl.MBSDConnector.addConnector(LoadHelper.value(e, "channel"),
					LoadHelper.value(e, "mxsdFrom"), LoadHelper.value(e, "dispatch"), LoadHelper.value(e, "packageMode"),
					LoadHelper.value(e, "encoding"), LoadHelper.value(e, "destination"), LoadHelper.value(e, "description"));
		}
	}

	/** Each {@code <xsd channel id>} of urn-conf.xml, its text the XSD, into the iso20022 XSD container. */
	private static void fillXSDContainer(Element conf) {
		for (Element e : LoadHelper.children(conf, "xsd")) {
			String channel = LoadHelper.value(e, "channel");
			String id = LoadHelper.value(e, "id");
			XSDContainerFactory.getContainer().addConfig(channel, id, new XSDConfigImpl(e.getTextContent().trim(), id, channel));
		}
	}

	/**
	 * SecurityConfigStore from {@code <security>} ({@code <expression name impl desc>},
	 * {@code <regulation name objecttype expressionid sequence desc>}, {@code <serviceauth
	 * serviceCode serviceScene authAreaCode isAreaCodeForceCheck authChannel isChannelCheck desc>});
	 * the currency, identity-type and deposit-term code tables from {@code <ccy key value>},
	 * {@code <iden key value>} and {@code <depterm key value>}.
	 */
	private static void fillSecurityAndCodeTables(Element conf) {
		com.renribex.bobjesb.security.config.SecurityConfigStore store =
				com.renribex.bobjesb.security.config.SecurityConfigStore.getInstance();
		for (Element sec : LoadHelper.children(conf, "security")) {
			for (Element e : LoadHelper.children(sec, "expression")) {
				store.addExpressionConfig(new com.renribex.bobjesb.security.expression.ExpressionDefine(
						LoadHelper.value(e, "name"), LoadHelper.value(e, "impl"), LoadHelper.value(e, "desc")));
			}
			for (Element e : LoadHelper.children(sec, "regulation")) {
				store.addRegulationConfig(new com.renribex.bobjesb.security.config.RegulationDefine(
						LoadHelper.value(e, "name"), LoadHelper.value(e, "objecttype"),
						LoadHelper.value(e, "expressionid"), LoadHelper.value(e, "sequence"), LoadHelper.value(e, "desc")));
			}
			for (Element e : LoadHelper.children(sec, "serviceauth")) {
				store.addServiceAuthConfig(new com.renribex.bobjesb.security.config.ServiceAuthDefine(
						LoadHelper.value(e, "serviceCode"), LoadHelper.value(e, "serviceScene"),
						LoadHelper.value(e, "authAreaCode"), LoadHelper.value(e, "isAreaCodeForceCheck"),
						LoadHelper.value(e, "authChannel"), LoadHelper.value(e, "isChannelCheck"), LoadHelper.value(e, "desc")));
			}
		}
		for (Element e : LoadHelper.children(conf, "ccy")) {
			CCYConfig.setCCY(LoadHelper.value(e, "key"), LoadHelper.value(e, "value"));
		}
		for (Element e : LoadHelper.children(conf, "iden")) {
			com.renribex.bobjesb.mapping.config.IDENConfig.setIDEN(LoadHelper.value(e, "key"), LoadHelper.value(e, "value"));
		}
		for (Element e : LoadHelper.children(conf, "depterm")) {
			com.renribex.bobjesb.mapping.config.DepTermMapping.setDepTerm(LoadHelper.value(e, "key"), LoadHelper.value(e, "value"));
		}
	}

	/**
	 * The new plugin container from the top-level {@code <plugin place scope module id sequence
	 * class>} entries: each plugin is registered with PluginProxy under its module ("global" for
	 * the global scope, else the channel or tranID) and id, then added to PluginConfigImpl.
	 */
	private static void fillPlugins(Element conf) {
		for (Element e : LoadHelper.children(conf, "plugin")) {
			String place = LoadHelper.value(e, "place");
			if (place != null) {
				String scope = LoadHelper.value(e, "scope");
				String module = "global".equals(scope) ? "global" : LoadHelper.value(e, "module");
				PluginBeanConfig pbc = new PluginBeanConfig();
				pbc.setId(LoadHelper.value(e, "id"));
				pbc.setSequence(LoadHelper.value(e, "sequence"));
				PluginProxy.getInstance().addPluginMetaData(module, pbc.getId(), new PluginMetaData(PluginProxy.newPlugin(e)));
				PluginConfigContainerFactory.getContainer().addPlugin(scope, place, module, pbc);
			}
		}
	}
}
