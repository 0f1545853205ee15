/*
 * Starts MQ listeners after a delay. setConfig reads an optional loadSleepTime in seconds. run
 * sleeps that long and then walks every ConnectorConfig held by the MQConnectorConfig singleton.
 * Each config's adapterName attribute may list several comma-separated names; every name is
 * upper-cased, registered against that config and passed to startMQListener. That method loads the
 * configured client class by reflection, gets its singleton through a static getInstance and calls
 * initListener with the name. Errors are logged per config or per name, so one bad config does not
 * stop the others from starting.
 */
package com.renribex.bobjesb.connector.impl;

import com.dc.eai.adapter.Connector;
import com.dc.eai.config.AdapterConfig;
import com.renribex.bobjesb.connector.config.MQConnectorConfig;
import com.renribex.bobjesb.mq.client.IMQClient;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MQConnectorImpl implements Connector
{
    private final static Log log = LogFactory.getLog(MQConnectorImpl.class);
    
	// 初始睡眠时间
	private long loadSleepTime = 180000L;       
    /**
     * Attribute key for the start-up delay; its value is in seconds, while loadSleepTime holds
     * milliseconds, with a default of 180000 ms (180 s).
     */
    private static String LoadSleepTime = "loadSleepTime";
  
    private AdapterConfig adapterConfig;
    
    @Override
	public void setConfig(AdapterConfig adapterConfig) {
		this.adapterConfig = adapterConfig;
		// An absent or blank attribute keeps the default; otherwise "30" becomes 30 * 1000 = 30000
		// ms, and a non-numeric value makes Long.parseLong throw NumberFormatException out of
		// setConfig.
		if(null != this.adapterConfig.getAttribute(LoadSleepTime) && !"".equals(this.adapterConfig.getAttribute(LoadSleepTime).trim())){
			this.loadSleepTime = Long.parseLong(this.adapterConfig.getAttribute(LoadSleepTime))*1000L;
		}
	}

	@Override
	public AdapterConfig getConfig() {
		return this.adapterConfig;
	}

	@Override
	public void run() {
			try
			{
				if(log.isInfoEnabled()){
					log.info("MQ Connector休眠：["+loadSleepTime/1000L+"]秒以后开始启动...");
				}
				// The delay runs on the thread calling run, before any listener starts; one
				// interrupt triggers a second full-length sleep, and a second interrupt gives up
				// waiting so listeners start at once.
				Thread.currentThread().sleep(this.loadSleepTime);
				if(log.isInfoEnabled()){
					log.info("MQ Connector休眠完成...");
				}
			}
			catch (InterruptedException e1)
			{
				if(log.isErrorEnabled()){
					log.error("MQ Connector休眠捕获[InterruptedException]异常,重新休眠开始...");
				}
				
				try
				{
					Thread.currentThread().sleep(loadSleepTime);
					if(log.isErrorEnabled()){
						log.error("MQ Connector捕获[InterruptedException]异常后重新休眠完成...");
					}					
				}
				catch (InterruptedException e)
				{
					if(log.isErrorEnabled()){
						log.error("MQ Connector重新休眠捕获[InterruptedException]异常,放弃休眠...");
					}			
				}
			}
			
                // The config list is fetched only after the delay has ended.
                List<ConnectorConfig> mqConfigList = MQConnectorConfig.getInstance().getList();
                for(int i=0;i<mqConfigList.size();i++)
				{
                	// The try covers one config: a null adapterName fails at toUpperCase, and any
                	// exception here is logged and the loop moves on, skipping the remaining names
                	// of that config.
                	try{
                		ConnectorConfig connectorConfig = mqConfigList.get(i);
    					
    					String adapterNames = (String) connectorConfig.getAttributes().get("adapterName");
    					adapterNames = adapterNames.toUpperCase();//所有适配器名称统一大写
    					// Split with limit -1 keeps empty pieces and names are not trimmed, so "a,
    					// b," gives "A", " B" and "", each registered and started.
    					if(adapterNames.indexOf(",") != -1){
    						//多个适配器名称
    						String[] adapterNameArr = adapterNames.split("\\,",-1);
    						for(int j =0 ; j<adapterNameArr.length; j++){
    							String adapterName = adapterNameArr[j];
    							//向适配器管理中注册不同适配器名称，指向当前MQ配置信息
    							MQConnectorConfig.registerConnector(adapterName, connectorConfig);
    							// Registration comes first, so the name stays registered even if
    							// starting its listener fails.
    							startMQListener(adapterName, connectorConfig);
    						}    						
    					}else{
    						//单个适配器名称
    						MQConnectorConfig.registerConnector(adapterNames, connectorConfig);
    						startMQListener(adapterNames, connectorConfig);
    					}
                	}catch(Exception ex){
                		if (log.isErrorEnabled()) {
                			log.error("初始化适配器信息出现异常！", ex);
                		}
    				}						

			}
	}
				
    /**
     * Description: 启动MQ接入适配器适配器
     * @param adapterName
     * @param connectorConfig
     */
    public void startMQListener(String adapterName, ConnectorConfig connectorConfig) {
    	if (log.isInfoEnabled()) {
			log.info("加载MQ接入适配器:["+adapterName+"]开始...");
		}
		String mqClientClass = connectorConfig.getProtocolClass();//MQ客户端初始化的具体实现类
		
		if(mqClientClass == null || "".equals(mqClientClass.trim())){
			mqClientClass = "com.renribex.bobjesb.mq.client.impl.MQClient";//当为空时,默认的MQ实现类
		}
		try {
			
			
			// The class is loaded and initialised through the thread's context class loader and
			// must offer a public static no-argument getInstance; invoke(null) only works for a
			// static method, and a result that is not an IMQClient raises ClassCastException,
			// which reaches run's handler.
			Class cls = Class.forName(mqClientClass, true,Thread.currentThread().getContextClassLoader()); 
		
			Method m =  cls.getMethod("getInstance"); 
		
			IMQClient mqclient = (IMQClient) m.invoke(null); 
		
			// Runtime exceptions thrown by initListener are not among the types caught below and
			// reach run's handler.
			mqclient.initListener(adapterName);//启动MQ的监听
			
		} catch (IllegalArgumentException e) {
			if (log.isErrorEnabled()) {
				log.error("初始化MQ适配器:["+adapterName+"]实现类:["+mqClientClass+"]捕获:[IllegalArgumentException]异常!",e);
			}
		} catch (SecurityException e) {
			if (log.isErrorEnabled()) {
				log.error("初始化MQ适配器:["+adapterName+"]实现类:["+mqClientClass+"]捕获:[SecurityException]异常!",e);
			}
		} catch (IllegalAccessException e) {
			if (log.isErrorEnabled()) {
				log.error("初始化MQ适配器:["+adapterName+"]实现类:["+mqClientClass+"]捕获:[IllegalAccessException]异常!",e);
			}
		} catch (InvocationTargetException e) {
			// Wraps an exception thrown inside getInstance itself.
			if (log.isErrorEnabled()) {
				log.error("初始化MQ适配器:["+adapterName+"]实现类:["+mqClientClass+"]捕获:[InvocationTargetException]异常!",e);
			}
		} catch (NoSuchMethodException e) {
			if (log.isErrorEnabled()) {
				log.error("初始化MQ适配器:["+adapterName+"]实现类:["+mqClientClass+"]捕获:[NoSuchMethodException]异常!",e);
			}
		} catch (ClassNotFoundException e) {
			if (log.isErrorEnabled()) {
				log.error("初始化MQ适配器:["+adapterName+"]实现类:["+mqClientClass+"]捕获:[ClassNotFoundException]异常!",e);
			}
		}		
		// This end message is also logged after the failures caught above, so it does not prove
		// the listener started.
		if (log.isInfoEnabled()) {
			log.info("加载MQ接入适配器:["+adapterName+"]结束...");
		}
	}
}
