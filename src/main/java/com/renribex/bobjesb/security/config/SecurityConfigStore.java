/*
 * Holds the loaded security configuration in static maps shared by every caller. The maps store
 * service definitions by service id, expression definitions by name, and rule entries by
 * name+sequence. A further map keeps, for each channel, a list of expression ids indexed by
 * sequence. Each loader writes under a lock on its map, and the expression and channel lookups
 * return the result of clone() rather than the stored object. UNFRONTSecurityCheck reads
 * everything through getInstance, so the add methods must run before checks rely on a channel
 * chain or a service entry.
 */
package com.renribex.bobjesb.security.config;

import com.renribex.bobjesb.security.expression.ExpressionDefine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityConfigStore {
	private static Log log=LogFactory.getLog(SecurityConfigStore.class);
	private static SecurityConfigStore configStore = new SecurityConfigStore();
	//定义服务安全配置集合对象ServiceAuthDefine
	private static Map<String,ServiceAuthDefine> serviceAuthConfigMap = Collections.synchronizedMap(new HashMap<String, ServiceAuthDefine>());
	//定义安全规则表达式集合对象ExpressionDefine
	private static Map<String,ExpressionDefine> expressionConfigMap = Collections.synchronizedMap(new HashMap<String, ExpressionDefine>());
	//定义安全表达式规则对象RegulationDefine
	private static Map<String,RegulationDefine> regulationConfigMap = Collections.synchronizedMap(new HashMap<String, RegulationDefine>());
	//定义渠道表达式规则对象List型对象，以sequence为顺序，规则对象须克隆
	private static Map<String,ArrayList> regulationConfigMapByChannel = Collections.synchronizedMap(new HashMap<String, ArrayList>());
	/**
	 * Every construction replaces the shared static channel map, so creating another instance
	 * after loading drops all channel chains; callers use getInstance instead.
	 */
	public SecurityConfigStore(){
		regulationConfigMapByChannel = Collections.synchronizedMap(new HashMap<String, ArrayList>());
	}
	
	public static synchronized SecurityConfigStore getInstance(){
    	if(configStore == null){
    		configStore = new SecurityConfigStore();
    	}
    	return configStore;
    }
	//定义添加服务安全配置和获取安全配置的方法
	public void addServiceAuthConfig(ServiceAuthDefine serviceAuthDefine){
		loadServiceAuthDefineByServiceCode(serviceAuthDefine);
	}
	/**
	 * A second definition with the same serviceID replaces the first.
	 */
	private static void loadServiceAuthDefineByServiceCode(ServiceAuthDefine serviceAuthDefine) {
		if(log.isInfoEnabled()) log.info("Load Service Auth Define:["+serviceAuthDefine.getserviceID()+"] Config being...");
		
			synchronized (serviceAuthConfigMap) {
				serviceAuthConfigMap.put(serviceAuthDefine.getserviceID(), serviceAuthDefine);
			}

			if(log.isInfoEnabled()) log.info("It's message config is:["+serviceAuthDefine+"]");
		if(log.isInfoEnabled()) log.info("Load Service Auth Define:["+serviceAuthDefine.getserviceID()+"] Config end...");
	}
    public ServiceAuthDefine getServiceAuthByID(String serviceID){ 
    	ServiceAuthDefine serviceAuthDefine = null;
		synchronized (serviceAuthConfigMap) {
			serviceAuthDefine = serviceAuthConfigMap.get(serviceID);
		}
		return serviceAuthDefine;
    }

    //定义添加安全规则表达式集合对象和获取安全规则表达式集合对象的方法
    
	public void addExpressionConfig(ExpressionDefine expressionDefine){
		loadExpressionDefineByExpressionID(expressionDefine);
	}
	private static void loadExpressionDefineByExpressionID(ExpressionDefine expressionDefine) {
		if(log.isInfoEnabled()) log.info("Load Expression Define:["+expressionDefine.getName()+"] Config being...");
		
			synchronized (expressionConfigMap) {
				// Entries are keyed by getName, so the expression ids listed in rule entries must
				// equal these names; a repeated name replaces the earlier entry.
				expressionConfigMap.put(expressionDefine.getName(), expressionDefine);
			}

			if(log.isInfoEnabled()) log.info("It's Define config is:["+expressionDefine+"]");
		if(log.isInfoEnabled()) log.info("Load Expression Define:["+expressionDefine.getName()+"] Config end...");

	}
    public ExpressionDefine getExpressionByID(String expressionID){ 
    	ExpressionDefine expressionDefine = null;
		synchronized (expressionConfigMap) {

			//在这里处理为返回克隆对象，关键点不能返回对象的引用
			ExpressionDefine storedDefine = expressionConfigMap.get(expressionID);
			// An unknown id returns null.
			if(storedDefine != null) expressionDefine = storedDefine.clone();
		
		}
		return expressionDefine;
    }
    
    //定义添加安全表达式规则和获取表达式规则的方法
	public void addRegulationConfig(RegulationDefine regulationDefine){
		loadRegulationDefineByRegulationID(regulationDefine);
	}
	private static void loadRegulationDefineByRegulationID(RegulationDefine regulationDefine) {
		if(log.isInfoEnabled()) log.info("Load Regulation Define:["+regulationDefine.getRegulationID()+"] Config being...");
		
			synchronized (regulationConfigMap) {
				// A repeated name+sequence replaces the stored rule here, but the channel list
				// below still receives a further entry.
				regulationConfigMap.put(regulationDefine.getRegulationID(),regulationDefine);
			}
			
			//获取通道信息
			synchronized (regulationConfigMapByChannel) {
				// The channel list is keyed by the rule's name, which is the channel passed to
				// getChannelRegulation.
				ArrayList channelList = regulationConfigMapByChannel.get(regulationDefine.getName());
				if(channelList == null){
					channelList = new ArrayList();
					regulationConfigMapByChannel.put(regulationDefine.getName(), channelList);
				}
				// The expression is stored at index sequence. The list is padded with null up to
				// that index, so sequences may be loaded in any order; getChannelRegulation leaves the
				// gaps out. An occupied index is inserted at, as before. A non-numeric value throws
				// NumberFormatException.
				int sequence = Integer.parseInt(regulationDefine.getSequence());
				// Loading sequence 2 into an empty list adds nulls at 0 and 1 and appends the id
				// at index 2; loading sequence 0 afterwards finds a null there and fills it.
				while(channelList.size() < sequence){
					channelList.add(null);
				}
				// A negative sequence throws IndexOutOfBoundsException from get. Add at an
				// occupied index pushes the existing id and every later entry one place right, so
				// a repeated sequence puts the newer id first.
				if(sequence < channelList.size() && channelList.get(sequence) == null){
					channelList.set(sequence,regulationDefine.getExpressionid());
				}else{
					channelList.add(sequence,regulationDefine.getExpressionid());
				}
			}

			if(log.isInfoEnabled()) log.info("It's Define config is:["+regulationDefine+"]");
		if(log.isInfoEnabled()) log.info("Load Regulation Define:["+regulationDefine.getName()+"] Config end...");
	}
    public ArrayList getChannelRegulation(String channel){ 
    	ArrayList channelList = null;
		synchronized (regulationConfigMapByChannel) {
			ArrayList tmpArrayList = regulationConfigMapByChannel.get(channel);
			if(tmpArrayList != null){
				// The clone is a shallow ArrayList copy, so dropping nulls leaves the stored
				// padding intact; for example [null,"E1",null,"E2"] comes back as ["E1","E2"].
				channelList = (ArrayList)tmpArrayList.clone();
				channelList.removeAll(Collections.singleton(null));
			}
		}
		return channelList;
    }
}
