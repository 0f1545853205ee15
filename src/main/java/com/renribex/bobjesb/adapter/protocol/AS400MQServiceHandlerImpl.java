/*
 * Forwards an incoming MQ request unchanged to the queue named TIENQ. dispatch starts from the
 * Properties already bound to the thread through JMSThreadLocal, or a new set if there are none,
 * and adds the adapter name, correlation id and message properties. It then reads the connector's
 * attributes to pick a reply flag and an encoding, each with a default. These values are stored
 * back in the thread-local before MQClient sends the bytes, and the thread-local is cleared in
 * finally whatever the outcome.
 */
package com.renribex.bobjesb.adapter.protocol;

import com.renribex.bobjesb.connector.config.MQConnectorConfig;
import com.renribex.bobjesb.mq.client.IServiceHandler;
import com.renribex.bobjesb.mq.client.impl.MQClient;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;

import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MQ服务处理器,将接收到的请求报文转发至TIENQ队列
 *
 */
public class AS400MQServiceHandlerImpl implements IServiceHandler {

	private static final Log log = LogFactory.getLog(AS400MQServiceHandlerImpl.class);
	/**
	 * Reply flag used when the connector has no isReplyFlag attribute or its value is blank.
	 */
	private static final String defaultReplyFlag = "Y";
	/**
	 * Charset used only to render the request bytes in the debug log when the encoding attribute
	 * is missing or blank.
	 */
	private static final String DefaultEncoding = "GBK";

	@Override
	public Object dispatch(String correlationId, Object msg, Properties msgProperties) throws Exception {
		byte[] reqData = null;
		byte[] repData = null;
		Properties prop = null;
		String encoding = null;
		String isReplyFlag = null; // 是否发送处理结果
		// Reusing properties already bound to this thread keeps values set by earlier steps and
		// adds to them.
		prop = JMSThreadLocal.get();
		if (null == prop) {
			prop = new Properties();
		}
		// 请求报文为byte[]时直接使用
		if (msg instanceof byte[]) {
			reqData = (byte[]) msg;
		}

		String adapterName = (String) msgProperties.get("adapterName");
		// Connector lookup is by the upper-cased name, so a header of "as400" finds the connector
		// registered as "AS400".
		adapterName = adapterName.toUpperCase();
		HashMap attributes = null;

		prop.put("adapterName", adapterName);
		prop.put("correlationID", correlationId);
		prop.put("MSGProperties", msgProperties);
		ConnectorConfig connectorConfig = MQConnectorConfig.getConnector(adapterName);
		if (connectorConfig != null) {
			attributes = connectorConfig.getAttributes();
		}
		try {

			// 开始对请求报文进行处理

			/**
			 * 是否需要处理结果返回
			 */
			Object isReplyFlagObj = attributes.get("isReplyFlag");
			if (isReplyFlagObj != null) {
				isReplyFlag = (String) isReplyFlagObj;
				// A whitespace-only value such as "  " counts as missing and falls back to "Y".
				if (isReplyFlag.trim().equals("")) {
					isReplyFlag = defaultReplyFlag;
				}
			} else {
				isReplyFlag = defaultReplyFlag;
			}

			/**
			 * MQ消息的编码,默认GBK
			 */
			Object encodingObj = attributes.get("encoding");
			if (encodingObj != null) {
				encoding = (String) encodingObj;
				if (encoding.trim().equals("")) {
					encoding = DefaultEncoding;
				}
			} else {
				encoding = DefaultEncoding;
			}

			if (log.isDebugEnabled()) {
				log.debug("MQ通讯适配器[" + adapterName + "]接收到correlationId为：[" + correlationId + "]的请求报文按照"
						+ "Encoding:[" + encoding + "]格式输出为:[" + new String(reqData, encoding) + "]");
			}

			prop.put("isReplyFlag", isReplyFlag);
			// Binding the properties before the send makes isReplyFlag and the correlation data
			// readable through JMSThreadLocal by code running on this thread during MQClient.send.
			JMSThreadLocal.set(prop);

			if (log.isDebugEnabled()) {
				log.debug("MQ通讯适配器[TIENQ]将响应报文发送至TI");
			}
			Properties msgTIENQProp = new Properties();
			msgTIENQProp.put("adapterName", "TIENQ");
			// The outgoing message carries only adapterName=TIENQ in its own properties; the
			// request bytes are passed through as received.
			MQClient.getInstance().send(correlationId, reqData, "TIENQ", msgTIENQProp);
			prop = JMSThreadLocal.get();
			if(log.isDebugEnabled()){
				log.debug("MQ通讯适配器[TIENQ]将响应报文发送至TI完成");
			}

		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("请求处理发生异常:", e);
			}
			throw e;
		} finally {
			if (repData == null) {
				repData = "ESB_FATAL_ERROR".getBytes();
			}
			// Clearing in finally runs on both success and exception, so a reused thread does not
			// carry this request's properties into its next dispatch.
			JMSThreadLocal.remove();
		}

		// The handler returns null on every successful path, so the caller gets no reply payload
		// from it.
		return null;

	}

}
