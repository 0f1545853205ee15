/*
 * Builds the stub listener for the component framework. load reads urn-conf.xml through the
 * context class loader, takes the AdapterConfig stored under urn:obj:tcplistenerconnector, and
 * returns a new TCPMockListener holding it, not yet started.
 */
package com.renribex.bobjesb.mock;

import com.dc.eai.component.Loader;
import com.dc.eai.config.AdapterConfig;
import com.dc.eai.load.support.LoadHelper;
import com.dc.xml.loading.LoadResult;

import java.util.HashMap;

public class TcpMockListenerLoader implements Loader {
	public Object load(){

        // 加载urn-conf配置文件并将其加载到AdapterConfig中，作为配置
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        LoadResult parts = LoadHelper.load(cl.getResource("urn-conf.xml"), cl);

        HashMap products = parts.products;

        AdapterConfig adapterConfig = (AdapterConfig) products
                .get("urn:obj:tcplistenerconnector");

        TCPMockListener connector = new TCPMockListener();

        connector.setConfig(adapterConfig);

		return connector;
	}
}
