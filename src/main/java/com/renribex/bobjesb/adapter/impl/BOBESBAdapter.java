/*
 * Forwards a CompositeData request through an MXSD client and returns the reply as CompositeData.
 * The target service name is SYS_HEAD SERVICE_CODE, or, when serviceCreatRule is configured, a
 * name built from request fields by creatToServiceName; SERVICE_CHANNEL, if present, becomes the
 * source name. setConfig stores the wait value, fallback return code, security switch and rule
 * that doComm then reads. Each call builds a new client around the ConsumerClient and ClientConfig
 * instances.
 */
package com.renribex.bobjesb.adapter.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.config.AdapterConfig;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.framework.security.KeyStoreFactory;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.impls.esb.client.MXSDCachableClient;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.mxsdclient.IMXSDClient;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BOBESBAdapter implements Adapter {
	private static Log log = LogFactory.getLog(BOBESBAdapter.class);

	/**
	 * Wait value passed to send; setConfig replaces it from "waittime" via Integer.parseInt, so a
	 * non-numeric value throws NumberFormatException there.
	 */
	private int time = 10000;
	private AdapterConfig config;
	private String retcode = "0000";
	/**
	 * Compared case-insensitively with "on"; any other value, or none at all, skips the local node
	 * ID header.
	 */
	private String securitySwitch;//=On 为打开，Off 为关闭
	private String serviceCreatRule;
	public BOBESBAdapter(){
		this.time = 10000;
	}
	public Object doComm(Object arg0) {
		CompositeData data = (CompositeData) arg0;
		//判断 serviceCode
		Field serviceNameField = data.getStruct("SYS_HEAD").getField(
				"SERVICE_CODE");
		Field serviceChannelField = data.getStruct("SYS_HEAD").getField(
				"SERVICE_CHANNEL");
		String fromServiceName = null;
		
		// A missing or empty SERVICE_CODE is rejected with IllegalArgumentException rather than
		// ExEsbException, while a missing SERVICE_CHANNEL is only logged and leaves
		// fromServiceName null.
		if (serviceNameField == null||serviceNameField.strValue().equals("")) {
			log.info("SERVICE_CODE 不存在");
			throw new IllegalArgumentException("SERVICE_CODE 不存在");
		}
		
		if (serviceChannelField == null
				|| serviceChannelField.strValue().equals("")) {
			log.info("SERVICE_CHANNEL 不存在");

		} else {
			fromServiceName = serviceChannelField.strValue();
			log.info("fromServiceName-->>" + fromServiceName);
		}
		
		String toServiceName = "";
		// Without a rule SERVICE_CODE is used as is; with a rule the name comes out empty if none
		// of the named fields exist.
		if(serviceCreatRule ==null){
			toServiceName = serviceNameField.strValue();
		}else{
			toServiceName = creatToServiceName(serviceCreatRule, data);
		}
		if (log.isDebugEnabled()) {
			log.debug("toServiceName --->>" + toServiceName);
		}

		IMXSDClient hander = null;
		IClientConfig confg = null;
		try {
			// Client setup failures surface as IllegalStateException, before any journal entry is
			// written.
			hander = new MXSDCachableClient(ConsumerClient.getInstance());
			confg = ClientConfig.getInstance();
		} catch (Exception e1) {
			if (log.isErrorEnabled()) {
				log.error("adatper exception : ", e1);
			}
			throw new IllegalStateException("adatper client init failed", e1);
		}

		hander.setConfig(confg);
		CompositeData replyData = null;
		Properties appHeader = new Properties();
		String localNodeID="";
		try {
			// Only with the switch on does appHeader carry MXSD_LOCAL_NODEID; otherwise an empty
			// Properties is sent.
			if("on".equalsIgnoreCase(securitySwitch)){
				localNodeID = getLocalNodeID();
				appHeader.setProperty("MXSD_LOCAL_NODEID",localNodeID);
			}
			JournalLogger.addJournalProp("destReqTime",  
						JournalLogger.getCurrentTime());
			replyData = (CompositeData) hander.send(fromServiceName,toServiceName, data, time,appHeader);
			JournalLogger.addJournalProp("destResTime",  
						JournalLogger.getCurrentTime());
		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
				log.error("adatper exception : ", e);
			}
				// A reply is only synthesised when the throwable has no message (null or the text
				// "null"). It carries retcode and status "S". Any other failure before a reply
				// throws E703.
				String stackStr = e.getMessage();
				if((stackStr == null || stackStr.equals("null")) && replyData == null){
					replyData = DataTools.getRetData(retcode, "后台系统处理超时", "S");
				} else if (replyData == null) {
					throw new ExEsbException("70", "E703", "通讯接出捕获通讯异常，抛出通讯接出异常:" + stackStr, null, e);
				}
		} 
		// Null only if send itself returns null, since every failure path either synthesises a
		// reply or throws.
		return replyData;
	}

	public AdapterConfig getConfig() {
		return this.config;
	}

	public void setConfig(AdapterConfig config) {
		this.config = config;
		if (null != config.getAttribute("waittime"))
			this.time = Integer.parseInt(config.getAttribute("waittime"));
		if (null != config.getAttribute("retcode"))
			this.retcode = config.getAttribute("retcode");
		if (null != config.getAttribute("securitySwitch"))
			this.securitySwitch = config.getAttribute("securitySwitch");
		if(config.getAttribute("serviceCreatRule") != null){
			this.serviceCreatRule = config.getAttribute("serviceCreatRule");
		}
	}
	
	/**
	 * Splits the rule on semicolons, skips empty segments, looks each one up as a top-level field
	 * of the request and joins the values of the fields found with underscores; flag keeps the
	 * first value free of a leading separator. For rule "A;;B;C" where A is "X", B is absent and C
	 * is "Y", the result is "X_Y"; if no field is found it returns an empty string.
	 */
	private String creatToServiceName(String _rule,CompositeData _data){
		
		if (log.isDebugEnabled()) {
			log.debug("adatper toServiceRule--> : " + _rule);
		}
		String result = "";
		String[] ruleF = _rule.split(";");
		boolean flag = true;
		for(int i=0;i<ruleF.length;i++){
			String singleF = ruleF[i];
			if("".equals(singleF)) continue;
			Field tempF = _data.getField(singleF);
			if(tempF != null){
				String _value = _data.getField(singleF).getValue().toString();
				if(flag){
					result = result + _value;
					flag=false;
				}else{
					result = result + "_" + _value;
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Rule--->toServiceName--> : "
					+ result.toString());
		}
		return result;
	}
	private static String getLocalNodeID(){
		String localNodeID = "";
		localNodeID = KeyStoreFactory.getLocalNodeID();
		return localNodeID;
	}
}
