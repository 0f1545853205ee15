/*
 * Keeps connector configurations in a shared instance, both in insertion order and in a map keyed
 * by channel for lookup. setList appends each non-null config to the list and indexes it by
 * channel.
 */
package com.renribex.bobjesb.connector;

import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * <p> 本类用来保存以http方式接入ESB的适配器配置
 * 每个配置项对应一个适配器，按渠道索引
 * 此为单实例
 */

public class HttpConnectorConfigList {
	private static Log log = LogFactory.getLog(HttpConnectorConfigList.class);
	
	/**
	 * The constructor is public, so other instances with their own collections can still be
	 * created.
	 */
	private static HttpConnectorConfigList ccl=
		new HttpConnectorConfigList();
	
	private List list = null;
	
	private HashMap<String,ConnectorConfig> map = null;

	public HttpConnectorConfigList(){
		map = new HashMap<String,ConnectorConfig>();
		list = new ArrayList();
	}

	public static HttpConnectorConfigList getInstance(){
		return ccl;
	}
	
	public void setList(ConnectorConfig cc){
		
		if(null!=cc){
			list.add(cc);
			setMap(cc);
		}else{
			if(log.isDebugEnabled()){
				log.debug("通讯接入的配置为空，不往集合中添加！");
			}
		}
	}
	
	
	
	public List getList() {
		return list;
	}

	private void setMap(ConnectorConfig cc){
		String channel = cc.getChannel();
		// A null or blank channel leaves the config in the list but not findable by channel; a
		// repeated channel replaces the earlier map entry.
		if(channel != null && !channel.trim().equals("")){
			map.put(channel, cc);
		}
	}
	
	public ConnectorConfig getConnectorConfig(String channel){
		// Returns null for a channel never indexed.
		return  map.get(channel);
	}

}
