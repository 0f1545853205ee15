/*
 * Routes an outgoing CompositeData request to one of two adapter components, looked up by name and
 * chosen by the SERVICE_CODE field in SYS_HEAD. setConfig has to run first: it reads both
 * component names from the configuration, takes the component manager and initializes the
 * MBSDTCPAdapterConfig singleton whose service code set doComm queries. doComm picks the adapter,
 * stamps journal request and response times around the call, and checks that the reply is a
 * CompositeData.
 */
package com.renribex.bobjesb.adapter.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.config.AdapterConfig;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.MBSDTCPAdapterConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 通讯接出分发适配器
 */
public class MBSDAdapter implements Adapter {
	private static Log log = LogFactory.getLog(MBSDAdapter.class);
	private AdapterConfig config;
	private String MBSDJMSAdapterName = null;
	private String MBSDTCPAdapterName = null;
	private ComponentManager manager = null;
	private static final String MBSDJMSAdapter = "MBSDJMSAdapterName";
	private static final String MBSDTCPAdapter = "MBSDTCPAdapterName";

	/**
	 * 注入MBSDAdapter配置类
	 */
	public void setConfig(AdapterConfig config) {
		this.config = config;
		this.MBSDJMSAdapterName = this.config.getAttribute(MBSDJMSAdapter);
		this.MBSDTCPAdapterName = this.config.getAttribute(MBSDTCPAdapter);
		this.manager = ComponentManagerGetter.getManager();

		// MBSDTCPAdapterConfig的实例化初始化服务码集合在类中读取缓存
		MBSDTCPAdapterConfig.newInstance(config);
	}

	public AdapterConfig getConfig() {
		return this.config;
	}

	/**
	 * 根据服务码进行分发
	 */
	public Object doComm(Object request) {
		if (log.isInfoEnabled())
			log.info("通讯接出开始处理请求！");
		CompositeData reqData = (CompositeData) request;
		Object resObj = null;
		CompositeData resData = null;
		String serviceCode = null;
		Adapter adapter = null;
		try {
			Field serviceCodeField = reqData.getStruct("SYS_HEAD").getField(
					"SERVICE_CODE");
			if (serviceCodeField == null) {
				throw new ExEsbException("70", "E703", "请求报文缺少[SERVICE_CODE]",
						reqData);
			}

			// A value that is blank after trimming, e.g. "  ", is rejected as E703.
			serviceCode = serviceCodeField.strValue().trim();
			if (serviceCode == null || serviceCode.equals("")) {
				throw new ExEsbException("70", "E703", "请求报文[SERVICE_CODE]字段值不能为空",
						reqData);
			}

			// Codes in the configured set go to the TCP adapter; every other code falls through to
			// the JMS adapter.
			if (!MBSDTCPAdapterConfig.getInstance().containsAdapterName(
					serviceCode)) {
				adapter = (Adapter) manager.getComponent(MBSDJMSAdapterName);
			} else {
				adapter = (Adapter) manager.getComponent(MBSDTCPAdapterName);
			}

			JournalLogger.addJournalProp("destReqTime", JournalLogger
					.getCurrentTime());
			resObj = adapter.doComm(reqData);
			JournalLogger.addJournalProp("destResTime", JournalLogger
					.getCurrentTime());
			if (resObj == null)
				throw new ExEsbException("70", "E703", "通讯接出响应报文为空!", reqData);
			if (!(resObj instanceof CompositeData)) {
				throw new ExEsbException("70", "E703",
						"通讯接出响应报文类型异常，报文类型应该为:[CompositeData],实际为:[" + resObj + "]",
						reqData);
			}

			resData = (CompositeData) resObj;
		} catch (Throwable t) {
			throw new ExEsbException("70", "E703", "通讯接出捕获通讯异常，抛出通讯接出异常:"
					+ t.getMessage(), reqData, t);
		}

		if (log.isInfoEnabled())
			log.debug("通讯接出处理完毕！");
		return resData;
	}

}
