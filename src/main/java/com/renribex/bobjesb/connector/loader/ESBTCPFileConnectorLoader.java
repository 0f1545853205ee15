/*
 * Builds the ESB TCP file connector. On every load call it parses urn-conf.xml from the thread's
 * context class loader and takes the AdapterConfig under "urn:obj:esbtcpfileconnector". It hands
 * that config to a new ESBTCPFileConnectorImpl and returns it. The configured implementation class
 * name is only written to the debug log, and the returned object is always of that fixed class.
 */
package com.renribex.bobjesb.connector.loader;

import com.dc.eai.component.Loader;
import com.dc.eai.config.AdapterConfig;
import com.dc.eai.load.support.LoadHelper;
import com.dc.xml.loading.LoadResult;
import com.renribex.bobjesb.connector.impl.ESBTCPFileConnectorImpl;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ESBTCPFile连接器装载类<br />
 * <br /><b>功能：</b>ESBTCPFile连接器装载类<br />
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class ESBTCPFileConnectorLoader implements Loader {
	private static Log log=LogFactory.getLog(ESBTCPFileConnectorLoader.class);
	public Object load() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		LoadResult parts = LoadHelper.load(cl.getResource("urn-conf.xml"), cl);
		HashMap products=parts.products;
		// A missing key leaves config null, so getImplClassName below throws NullPointerException.
		AdapterConfig config =(AdapterConfig) products.get("urn:obj:esbtcpfileconnector");
		String classname=config.getImplClassName();	
		if(log.isDebugEnabled()){
			log.debug("Get Implement Class Name is:"+classname);
		}
		ESBTCPFileConnectorImpl esbTCPFileConnector= new ESBTCPFileConnectorImpl();
		esbTCPFileConnector.setConfig(config);
		return esbTCPFileConnector;
	}
}
