/*
 * Sends a request out through a configured communication adapter and wraps the reply in a
 * ServiceResult. setConfig has to run before execute, because it looks up the session manager and
 * the adapter by name from the component manager, and execute uses both. execute checks the
 * channel and service code, may run a fault check and take a flow-control token, writes the swap
 * file, stamps system parameters onto the request and calls the adapter. It then merges the
 * reply's parameters into the thread-local JMS properties and the journal before reading the swap
 * back. Once the adapter call has been attempted, a finally block returns the token and fills in
 * any missing journal timestamps.
 */
package com.renribex.bobjesb.service.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.dc.esb.flowcontrol.impl.client.ClientDispatch;
import com.dc.esb.flowcontrol.impl.client.ClientFaultCheck;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.launcher.ESBLauncher;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.service.SimpleService;
import com.renribex.integrator.channel.platform.service.config.ServiceConfig;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsumerStandardSimpleServiceImpl implements SimpleService {

	private static Log log = LogFactory.getLog(ConsumerStandardSimpleServiceImpl.class);
	
	private ServiceConfig config = null;       //接出服务组件设置参数
	private SessionManager sessionManager = null; //SessionManager组件
	/**
	 * Stays null when adapterName is not configured, because init only logs that case.
	 */
	private Adapter adapter = null;                    //通讯接出适配器组件
	
	/**
	 * Stores the configuration and resolves the components it names right away, so calling it
	 * again looks them up afresh.
	 */
	public void setConfig(ServiceConfig config) {
		this.config = config;
		init(config);
	}

	/**
	 * 初始化
	 * @param config
	 */
	private void init(ServiceConfig config) {
		// With a null config, sessionManager and adapter keep their previous values.
		if (config != null) {
			ComponentManager manager = ComponentManagerGetter.getManager();
			String sessionManagerName = config.getParameter("session");
			sessionManager = (SessionManager) manager.getComponent(sessionManagerName);
			// Reads this.config, which setConfig has just assigned, so this is the same object as
			// the parameter.
			String adapterName = this.config.getParameter("adapterName");
			//判断接出适配器组件的配置
			if(adapterName == null || "".equals(adapterName)) {
				if (log.isErrorEnabled()) {
					log.error("[接出服务组件]未配置通讯接出适配器, 请检查");
				}
			} else {
				adapter = (Adapter) manager.getComponent(adapterName); 
			}
		}
	}
	
	public ServiceResult execute(CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]开始处理请求, 将请求接出..");
		}
		if (log.isInfoEnabled()) {
			log.info("[接出服务组件]服务请求获取到数据为：["+data+"]");
		}
		String serviceName = null;
		Field fieldTmp = null;
		ServiceResult result = new ServiceResult();
		CompositeData backcd = null;
		boolean isToken = true;
		
		//1、获取渠道名
		Identify identify = (Identify)sessionManager.getSessionValue("identify");
		// The channel comes from the session's Identify, not from the request data.
		String channelName = identify.getChannel();
		if (channelName == null || channelName.equals("")) {
			throw new ExEsbException("60", "E001", "[接出服务组件]请求数据缺少渠道名!", data);
		} 		
		//2获取服务名
		fieldTmp = data.getStruct("SYS_HEAD").getField("SERVICE_CODE");
		// A missing SERVICE_CODE field and an empty value both end in the same E001 error.
		if(fieldTmp == null) {
			throw new ExEsbException("60", "E001", "[接出服务组件]请求数据缺少服务名!", data); 
		}
		serviceName = fieldTmp.strValue();
		if (serviceName == null || serviceName.equals("")) {
			throw new ExEsbException("60", "E001", "[接出服务组件]请求数据缺少服务名!", data);
		} else {
			if(data.getStruct("SYS_HEAD").contains("SERVICE_CHANNEL")) {
				data.getStruct("SYS_HEAD").addField("SERVICE_CHANNEL", DataTools.getStringField(channelName));
			}
			//3检查是否9100报文
			if(serviceName.length() < 8) {
				throw new ExEsbException("60", "E001", "[接出服务组件]请求数据服务名格式错误!", data);
			}
			// Takes characters 4 to 7 of the code, so "ABCD9100XY" gives "9100" and skips token
			// handling.
			String messageType = serviceName.substring(4, 8);
			if(messageType.equals("9100")){
				isToken=false;
			}
			
			//4、服务系统故障检查
			if(log.isDebugEnabled()){
				log.debug("[接出服务组件]服务系统故障检查开始");
			}
			// The fault check runs only when esb.faultservice is exactly "true"; a missing or
			// different value skips it.
			String faultservice=ESBConfig.getConfig().getProperty("esb.faultservice");
			if("true".equals(faultservice)){
				if(getFault(channelName,serviceName)){
					if (log.isErrorEnabled()) {
						log.error("[接出服务组件]服务:["+serviceName+"]有故障，不能执行!");
					}
					throw new ExEsbException("60", "E005", "[接出服务组件]服务:["+serviceName+"]服务有故障，不能执行!", data);
				}
			}
			if(log.isDebugEnabled()){
				log.debug("[接出服务组件]故障服务检查完成,开始令牌申请");
			}
			
			//5、如果isESBtoken为true，申请token
			String tokenID=null;
			String isEsbtoken=ESBConfig.getConfig().getProperty("esb.token");
			
			// A token is requested only when esb.token is "true" and the message is not type 9100.
			// A failure here returns an ERROR result rather than throwing, unlike the earlier
			// checks.
			if("true".equals(isEsbtoken)&&isToken){
				tokenID=getToken(channelName,serviceName);
				if(tokenID==null||"".equals(tokenID)){
					if (log.isErrorEnabled()) {
						log.error("[接出服务组件]令牌申请失败,不能执行");
					}
					backcd = DataTools.getRetData("E004", "[接出服务组件]令牌申请失败,不能执行", "F",data);
					result.setOutput(backcd);
					result.setStatus(ServiceResultStatus.ERROR);
					return result;
				}else{
					if (log.isDebugEnabled()) {
						log.debug("[接出服务组件]令牌申请成功,开始通讯接出,令牌号为：["+tokenID+"]");
					}
				}
			}
			
			//6、报文写swap
			DataTools.writeSwapFile(data);
			
			//获得jms属性值
			Properties prop = JMSThreadLocal.get();
			// Adds the journal's flow number and the service code to the thread-local properties
			// before they are copied into the request header.
			prop.put("ESBFlowNo", JournalLogger.getProperties().get("ESBFlowNo"));
			prop.put("ServiceId",serviceName);
			try {
				//增加系统参数到SYS_HEAD
				DataTools.setParameters(data, prop);
				
				// Brackets the adapter call with timestamps, which the journal uses for the time
				// spent in the channel.
				JournalLogger.addJournalProp("JTimeStamp2", System.currentTimeMillis());//记录进渠道时间
				JournalLogger.addJournalProp("ISPENETRATE", "0");//默认路由
				backcd = sendMessage(data);
				JournalLogger.addJournalProp("JTimeStamp3", System.currentTimeMillis());//记录出渠道时间
				//防止渠道未返回数据
				if (backcd == null) {
					if (log.isErrorEnabled()) {
						log.error("[接出服务组件]远程服务执行结果为空");
					}
					throw new ExEsbException("60", "E002", "[接出服务组件]远程服务执行结果为空!", data);
				}
				//读取CD_HEAD
				Properties tmpprop = DataTools.getParameters(backcd);
				
				// Reply parameters replace request entries with the same name, and the merged set
				// is stored back in the thread local.
				prop.putAll(tmpprop);
				JMSThreadLocal.set(prop);
				// Timestamps and status reported by the reply take precedence over the ones
				// measured locally.
				if(tmpprop.get("JTimeStamp2") !=null){
					JournalLogger.addJournalProp("JTimeStamp2", tmpprop.get("JTimeStamp2"));
				}
				if(tmpprop.get("JTimeStamp3") !=null){
					JournalLogger.addJournalProp("JTimeStamp3", tmpprop.get("JTimeStamp3"));
				}
				if(tmpprop.get("RespStatus") !=null){
					JournalLogger.addJournalProp("RespStatus", tmpprop.get("RespStatus"));
				}
				
				//读取swap
				DataTools.readSwapFile(backcd);
				if (log.isDebugEnabled()) {
					log.debug("[接出服务组件]服务执行返回的数据为："+"["+backcd+"]");
				}
				result.setOutput(backcd);
				result.setStatus(ServiceResultStatus.SUCCESS);
			} catch (ExEsbException e) {
				// Rethrown unchanged so its own code, such as E002, is kept. Any other exception
				// is wrapped as E006.
				throw e;
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("[接出服务组件]远程服务发送请求失败！服务未启动或启动时发生异常!", e);
				}
				throw new ExEsbException("60", "E006", "[接出服务组件]远程服务调用失败:" + e.getMessage(), data, e);
			} finally{
				//归还令牌
				if("true".equals(isEsbtoken)&&isToken){
					try{
						ClientDispatch.getInstance().restoreTokenID(channelName, serviceName, tokenID);
					}
					catch (Exception e) {
						if (log.isErrorEnabled()) {
							log.error("[接出服务组件]流量控制归还令牌发生异常", e);
						}
					}
				}
				// Fills only the timestamps that are missing, for example when setParameters threw
				// before JTimeStamp2 was recorded.
				if(JournalLogger.getProperties().getProperty("JTimeStamp2")== null){
					JournalLogger.addJournalProp("JTimeStamp2", String.valueOf(System.currentTimeMillis()));
				}
				if(JournalLogger.getProperties().getProperty("JTimeStamp3")== null){
					JournalLogger.addJournalProp("JTimeStamp3", String.valueOf(System.currentTimeMillis()));
				}
			}
			return result;
		}
	}
	
	/**
	 * 调用通讯组件发送消息
	 * @param data 接收到的服务请求数据
	 * @return 返回服务执行结果数据
	 */
	private CompositeData sendMessage(CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]Adapter通讯接出开始");
		}
		// Whatever the adapter returns is cast to CompositeData, and a null return is handled by
		// the caller as E002.
		CompositeData repData = (CompositeData) adapter.doComm(data);
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]Adapter通讯接出结束");
		}
		return repData;
	}
	/**
	 * 通过流量控制申请令牌
	 * @param channelName
	 * @param serviceName
	 * @return 令牌号，申请失败时为null
	 */
	private String getToken(String channelName,String serviceName){
		String tokenID = null;
		Properties properties=null;
		try{
			// An exception is logged and leaves tokenID null, so the method reports failure
			// instead of throwing.
			properties=ClientDispatch.getInstance().getTokenProps(channelName, serviceName);
			tokenID=properties.getProperty(TokenKeywords.TOKENID);
		}catch(Exception e){
			if (log.isErrorEnabled()) {
				log.error("[接出服务组件]服务:["+serviceName+"]申请令牌信息异常", e);
			}
		}
		// For a missing or empty ID, any MESSAGE or ERRORMESSAGE in the returned properties is
		// logged before returning null.
		if(tokenID == null || "".equals(tokenID)){
			if(properties == null){
				return null;
			}
			String msg = properties.getProperty(TokenKeywords.MESSAGE);
			if(msg != null && log.isInfoEnabled()){
					log.info("[接出服务组件]服务:["+serviceName+"]申请令牌为空："+"["+msg+"]");
			}
			String errormsg = properties.getProperty(TokenKeywords.ERRORMESSAGE);
			if(errormsg != null && log.isInfoEnabled()){
					log.info("[接出服务组件]服务:["+serviceName+"]申请令牌错误："+"["+errormsg+"]");
			}
			return null;
		}else{
		   return tokenID;
		}
	}
	/**
	 * 服务故障检查
	 * @param channelName
	 * @param serviceName
	 * @return 有故障时为true
	 */
	private boolean getFault(String channelName,String serviceName){
		// When the lowest bit of ESBLauncher.started is not set, the service is reported as faulty
		// without consulting ClientFaultCheck.
		if((ESBLauncher.started & 1) != 1){
			return true;
		}
		String allow=ClientFaultCheck.getInstance().getTokenID(channelName, serviceName);
		// Only null counts as a fault; any non-null value, even an empty string, lets the service
		// run.
		if(allow==null){
			if(log.isInfoEnabled()){
				log.info("[接出服务组件]服务:["+serviceName+"]存在故障，不能执行!");
			}
			return true;
		}else{
			return false;
		}
	}
}
