/*
 * Builds the bank-internal 8583 connector. Each load call parses urn-conf.xml, found through the
 * thread's context class loader, and takes the AdapterConfig stored under "urn:obj:connector". It
 * returns a new ConnectorExtendImpl that holds this config and the shared connector configuration
 * list. The implementation class name in the config is only logged, and the returned type is
 * fixed.
 */
package com.renribex.bobjesb.connector.loader;

import com.dc.eai.component.Loader;
import com.dc.eai.config.AdapterConfig;
import com.dc.eai.load.support.LoadHelper;
import com.dc.xml.loading.LoadResult;
import com.renribex.bobjesb.connector.impl.ConnectorExtendImpl;
import com.renribex.integrator.channel.platform.adapter.others.ConnectorConfigList;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * <br /><b>功能：</b>行内8583连接器加载器
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class ConnectorLoaderExt8583 implements Loader {
	private static Log log=LogFactory.getLog(ConnectorLoaderExt8583.class);
	public Object load() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		LoadResult parts = LoadHelper.load(cl.getResource("urn-conf.xml"), cl);
		HashMap products=parts.products;
		// If the key is absent, the cast yields null and the getImplClassName call below throws
		// NullPointerException.
		AdapterConfig config =(AdapterConfig) products.get("urn:obj:connector");
		// The list comes from the ConnectorConfigList singleton, so every connector built here
		// gets the same list object.
		List connconfig=ConnectorConfigList.getInstance().getList();
		String classname=config.getImplClassName();	
		if(log.isDebugEnabled()){
			log.debug("Get Implement Class Name is:"+classname);
		}
		ConnectorExtendImpl ci= new ConnectorExtendImpl();
		ci.setConfig(config);
		//设置对应连接器的配置，以list形式传入
		ci.setConnectorConfig(connconfig);
		return ci;
	}
}
