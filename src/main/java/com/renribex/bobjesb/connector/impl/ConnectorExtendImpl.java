/*
 * Starts a ConnectExecutorExtendImpl on its own thread for each ConnectorConfig in the list given
 * through setConnectorConfig. The AdapterConfig is only stored and returned.
 */
package com.renribex.bobjesb.connector.impl;

import com.dc.eai.adapter.Connector;
import com.dc.eai.config.AdapterConfig;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectorExtendImpl implements Connector{
	
	private static Log log = LogFactory.getLog(ConnectorExtendImpl.class);
	
	/**
	 * Static, so every instance shares one list; setConnectorConfig replaces it for all instances,
	 * and run starts whatever list was set last.
	 */
	private static List configs = new ArrayList();
	
	private AdapterConfig config;
	
	public void run() {
		if(log.isDebugEnabled())
			log.debug(new StringBuffer().append("当前配置的通讯接入个数为[").append(configs.size()).append("], 依次开始起动"));
		// Each connector gets its own thread, because ConnectExecutorExtendImpl.run never returns.
		for(int i=0; i<configs.size(); i++) {
			ConnectExecutorExtendImpl cei = new ConnectExecutorExtendImpl();
			ConnectorConfig cc = (ConnectorConfig)configs.get(i);
			if(log.isInfoEnabled())
				log.info(new StringBuffer().append("启动渠道名称为[").append(cc.getChannel()).append("]的通讯接入！"));
			//从全局变量里传入配置信息
			cei.setConfig(cc);
			Thread trd = new Thread(cei);
			trd.start();
		}
	}

	public void setConnectorConfig(List config) {
		configs = config;
	}

	public void setConfig(AdapterConfig config) {
		this.config = config;
	}

	public AdapterConfig getConfig() {
		return this.config;
	}

}
