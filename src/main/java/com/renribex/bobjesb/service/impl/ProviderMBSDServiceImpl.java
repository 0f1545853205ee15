/*
 * Forwards a CompositeData request unchanged to a communication adapter and wraps the reply in a
 * ServiceResult. setConfig must run before execute: it stores the config, then resolves the
 * session manager and the adapter from the component manager by the names in the "session" and
 * "adapterName" parameters. execute records the journal properties JTimeStamp2 and JTimeStamp3
 * around the adapter call. It rejects a null reply with error E002 and otherwise returns the reply
 * as output.
 */
package com.renribex.bobjesb.service.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.integrator.channel.platform.service.SimpleService;
import com.renribex.integrator.channel.platform.service.config.ServiceConfig;
import com.renribex.integrator.channel.platform.session.SessionManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 接出服务组件
 */
public class ProviderMBSDServiceImpl implements SimpleService {
	private static Log log = org.apache.commons.logging.LogFactory
			.getLog(ProviderMBSDServiceImpl.class);

	private SessionManager sessionManager = null;
	private ServiceConfig config = null;


	// 通讯接出适配器
	private Adapter adapter = null;

	public ProviderMBSDServiceImpl() {
	}

	/**
	 * 设置config对象，主要是由platform平台调用
	 */
	@Override
	public void setConfig(ServiceConfig conf) {
		// The field must be assigned before init runs, because init reads the adapter name through
		// this.config rather than through its parameter.
		config = conf;
		init(conf);
	}

	/**
	 * 初始化config，主要是由setConfig调用。
	 * 
	 * @param config
	 */
	private void init(ServiceConfig config) {
		if (config != null) {
			ComponentManager manager = ComponentManagerGetter.getManager();
			// 获取session对象
			String sessionManagerName = config.getParameter("session");
			sessionManager = (SessionManager) manager.getComponent(sessionManagerName);

			// 获取通讯接出适配器
			String adapterName = this.config.getParameter("adapterName");
			// An absent or empty adapterName only logs an error, so the adapter field stays null
			// and configuration carries on.
			if (adapterName != null && !"".equals(adapterName)) {
				adapter = (Adapter) manager.getComponent(adapterName);
			} else {
				if (log.isErrorEnabled()) {
					log.error("[接出服务组件]未配置通讯接出适配器, 请检查");
				}
			}

			
		}
	}

	/**
	 * 执行接出服务组件处理
	 * 
	 * @param data 待发送的请求报文
	 */
	@Override
	public ServiceResult execute(CompositeData data) {
		if (log.isInfoEnabled())
			log.info("[接出服务组件]执行开始，请求数据为[" + data + "]");

		ServiceResult result = new ServiceResult();
		CompositeData repData = null;

		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]开始调用通讯适配器进行通讯接出");
		}

		// 记录平台请求时间
		JournalLogger.addJournalProp("JTimeStamp2", System.currentTimeMillis());
		repData = sendMSG(data);
		// 记录平台返回时间
		JournalLogger.addJournalProp("JTimeStamp3", System.currentTimeMillis());

		if (null == repData) {
			if (log.isWarnEnabled()) {
				log.warn("[接出服务组件]服务系统没有返回结果");
			}
			// A null reply ends the call with a thrown E002 rather than a ServiceResult, so the
			// caller sees an exception and not an ERROR status.
			throw new ExEsbException("60", "E002",
					"[接出服务组件]服务系统返回数据为空", data);
		}

		// 设置返回结果集合
		result.setOutput(repData);
		result.setStatus(ServiceResultStatus.SUCCESS);
		// 校验服务系统返回值
		if (setCheckState(repData)) {
			result.setStatus(ServiceResultStatus.SUCCESS);
		} else {
			result.setStatus(ServiceResultStatus.ERROR);
		}
		if (log.isInfoEnabled())
			log.info("[接出服务组件]接出服务执行结束");
		return result;
	}

	/**
	 * 校验服务系统返回值
	 * 
	 * @param compositeData
	 * @return
	 */
	private boolean setCheckState(CompositeData compositeData) {
		// True exactly when the reply is non-null.
		return (compositeData == null) ? false : true;
	}

	/**
	 * 调用adapter进行报文发送
	 * 
	 * @param data
	 * @return
	 */
	private CompositeData sendMSG(CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]adapter通讯接出开始，通信接出前数据为:[" + data + "]");
		}
		CompositeData repData = null;
		// 接出数据调用adapter进行报文发送
		repData = (CompositeData) adapter.doComm(data);
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]adapter通讯接出结束");
		}
		return repData;
	}
}
