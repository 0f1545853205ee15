/*
 * Sends a byte-array request through the shared MQClient singleton and returns whatever reply
 * object it gives back. setConfig must run before doComm: it reads the timeout and a
 * comma-separated list of adapter names, then registers a listener for each name on MQClient.
 * doComm tags each request with a fresh correlation ID and the wait time in a Properties header
 * set, passes the whole name list to send, and brackets the call with journal timestamps.
 */
package com.renribex.bobjesb.adapter.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.config.AdapterConfig;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.mq.client.impl.MQClient;
import com.renribex.bobjesb.mq.util.MQUtils;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MQ通讯接出适配器
 */
public class MQAdapter implements Adapter {
	private static Log log = LogFactory.getLog(MQAdapter.class);
	private AdapterConfig config;
	private long timeout = 60 * 1000;
	private String[] adapterNameArr = null;
	private String packagetype = null;
	private static final String Timeout = "timeout";
	private static final String AdapterName = "adapterName";
	private static final String PackageType = "packagetype";

	public void setConfig(AdapterConfig config) {
		this.config = config;
		if (this.config.getAttribute(Timeout) != null
				&& !this.config.getAttribute(Timeout).trim().equals("")) {
			// The attribute is in seconds, e.g. "30" gives 30000 ms; without it the timeout stays
			// 60000 ms and packagetype stays null.
			this.timeout = Long.parseLong(this.config.getAttribute(Timeout).trim())
					* 1000;
			this.packagetype = this.config.getAttribute(PackageType);
		}

		// Splitting with limit -1 keeps empty entries, so "A,B," yields three names including an
		// empty one, and each is passed to initListener.
		adapterNameArr = this.config.getAttribute(AdapterName).split("\\,", -1);

		// MQClient的实例化初始化监听器
		for (int i = 0; i < adapterNameArr.length; i++) {
			MQClient.getInstance().initListener(adapterNameArr[i]);
		}
	}

	public AdapterConfig getConfig() {
		return this.config;
	}

	/**
	 * 通过MQ发送请求并等待响应
	 */
	public Object doComm(Object request) {
		if (log.isInfoEnabled())
			log.info("MQ适配器通讯接出请求开始处理！");
		byte[] reqMsg = (byte[]) request;
		Object resObj = null;
		Properties msgHeaders = new Properties();
		String correlationID = null;
		String adapterName = null;
		try {
			correlationID = MQUtils.createCorrelationID();
			if (correlationID == null || correlationID.trim().equals(""))
				throw new ExEsbException("70", "E703", "MQ适配器接出获取[correlationID]失败",
						null);
			msgHeaders.put("correlationID", correlationID);
			msgHeaders.put("WaitTime", String.valueOf(timeout));
			JournalLogger.addJournalProp("destReqTime", JournalLogger
					.getCurrentTime());
			resObj = MQClient.getInstance().send(correlationID, reqMsg,
					adapterNameArr, msgHeaders, timeout);
			JournalLogger.addJournalProp("destResTime", JournalLogger
					.getCurrentTime());
			// Only used in the empty-reply message; Properties.get returns null if no adapterName
			// entry is present.
			adapterName = (String) msgHeaders.get("adapterName");
			if (resObj == null)
				throw new ExEsbException("70", "E703", "MQ适配器:[" + adapterName
						+ "]接出响应报文为空!", null);
		} catch (Exception e) {
			// Every Exception, including the ExEsbException thrown above, is rewrapped as E703
			// with no request data attached.
			throw new ExEsbException("70", "E703",
					"通讯接出捕获通讯异常，抛出通讯接出异常:" + e.getMessage(), null, e);
		}

		if (log.isInfoEnabled())
			log.info("MQ适配器通讯接出处理完毕！");
		return resObj;
	}

}
