/*
 * Holds MQ connector configurations in two separate stores. One is a list on the shared instance,
 * filled by setList. The other is a static map keyed by adapter name, filled by registerConnector.
 * Adding to one store never adds to the other, so lookups by name find only configs that were
 * explicitly registered.
 */
package com.renribex.bobjesb.connector.config;

import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**   
 *   
 * 类名称：MQConnectorConfig   
 * 类描述：本类用来保存以mq方式接入ESB的适配器配置列表，为单例   
 *    
 */
public class MQConnectorConfig {
	
	/**日志*****************************************************************/
	private static final Log log = LogFactory.getLog(MQConnectorConfig.class);

	/** 引用适配器连接HashMap*******************************************************/
	private static HashMap<String,ConnectorConfig> mqconnectors = new HashMap<String,ConnectorConfig>();
	
	/** 单实例*******************************************************/
	private static MQConnectorConfig mqConnectorConfig = new MQConnectorConfig();
	/**mq配置常量********************************************************/
	/** mq入口名称*/	public static final String adapterName = "adapterName";	
	/** mq调度方法*/	public static final String dispatch = "dispatch";
	/** mq是否响应*/	public static final String isReplyFlag = "isReplyFlag";
	/** 请求XML文件的字符编码*/	public static final String encoding = "encoding";

	
	
	/**配置列表***************************************************************/
	private List list = new ArrayList();
	
	public static MQConnectorConfig getInstance(){
		return mqConnectorConfig;
	}
	
	public void setList(ConnectorConfig cc){
		
		if(null!=cc){
			// Duplicates are kept, since nothing checks whether the config is already present.
			list.add(cc);
		}else{
			if(log.isDebugEnabled()){
				log.debug("通讯接入的配置为空，不往集合中添加！");
			}
		}
	}
	
	public List getList() {
		// Returns the list itself, so changes made by the caller affect the shared instance.
		return list;
	}

	public static void registerConnector(String adapterName,ConnectorConfig connectorConfig){
		// Registering a name again replaces the earlier config.
		mqconnectors.put(adapterName, connectorConfig);
	}
	
	public static ConnectorConfig getConnector(String adapterName){
		// Returns null for a name never registered.
		return mqconnectors.get(adapterName);
	}
	
}
