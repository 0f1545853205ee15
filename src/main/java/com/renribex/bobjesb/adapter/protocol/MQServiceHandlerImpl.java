/*
 * Handles one inbound MQ request by passing it to the dispatch component named in the adapter's
 * connector configuration, and sends the result back through MQClient when a reply is required.
 * The request context travels in the JMSThreadLocal Properties: the upper-cased adapter name,
 * correlation ID, message properties and reply flag. It is bound before dispatch, so the component
 * can read it and change the reply flag, and it is removed once processing ends. The method always
 * returns null.
 */
package com.renribex.bobjesb.adapter.protocol;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.renribex.bobjesb.connector.config.MQConnectorConfig;
import com.renribex.bobjesb.dispatch.IChannelSupport;
import com.renribex.bobjesb.mq.client.IServiceHandler;
import com.renribex.bobjesb.mq.client.impl.MQClient;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;

import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 用于实现MQ通讯适配器的服务请求处理
 * 
 */
public class MQServiceHandlerImpl implements IServiceHandler {
	private final static Log		log					= LogFactory.getLog(MQServiceHandlerImpl.class);

	/** 应答标志，默认为Y，即需要服务进行应答 */
	private final static String		defaultReplyFlag	= "Y";

	/** 缺省的字符集编码为GBK */
	private final static String		DefaultEncoding		= "GBK";

	/**
	 * 根据适配器配置的调度组件处理请求报文，需要应答时通过MQ发送响应报文
	 * 
	 * @see com.renribex.bobjesb.mq.client.IServiceHandler#dispatch(java.lang.String,
	 *      java.lang.Object, java.util.Properties)
	 */
	public Object dispatch(String correlationId, Object msg, Properties msgProperties) throws Exception {
		/** 请求报文本 */
		byte[] reqData = null;
		/** 应答报文本 */
		byte[] repData = null;
		Properties prop = null;
		String encoding = null;

		String isReplyFlag = null;

		// Reuses Properties already bound to this thread so earlier entries stay visible; a new
		// set is only bound by the set call further down.
		prop = JMSThreadLocal.get();
		if (null == prop) {
			prop = new Properties();
		}

		// reqData is used only for the debug log; dispatch always receives the original msg
		// object.
		if (msg instanceof byte[]) {
			reqData = (byte[]) msg;
		}

		String adapterName = (String) msgProperties.get("adapterName");
		adapterName = adapterName.toUpperCase();

		String dispatchName = null;

		HashMap attributes = null;

		prop.put("adapterName", adapterName);
		prop.put("correlationID", correlationId);
		prop.put("MSGProperties", msgProperties);

		ConnectorConfig connectorConfig = MQConnectorConfig.getConnector(adapterName);
		if (connectorConfig != null) {
			attributes = connectorConfig.getAttributes();
			Object attributesObj = attributes.get("dispatch");
			if (attributesObj != null) {
				dispatchName = (String) attributesObj;
			}
		}

		// With no connector or a blank dispatch attribute, the request is dropped before the try
		// block, so neither a reply nor an error reply is sent.
		if ((dispatchName == null) || dispatchName.trim().equals("")) {
			return null;
		}

		try {
			String channel = connectorConfig.getChannel();

			// A missing or blank isReplyFlag attribute falls back to Y, and encoding falls back to
			// GBK by the same rule; encoding only affects the debug log text.
			Object isReplyFlagObj = attributes.get("isReplyFlag");
			if (isReplyFlagObj != null) {
				isReplyFlag = (String) isReplyFlagObj;
				if (isReplyFlag.trim().equals("")) {
					isReplyFlag = defaultReplyFlag;
				}
			} else {
				isReplyFlag = defaultReplyFlag;
			}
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
				log.debug("MQ通讯适配器[" + adapterName + "]接收到correlationId为：[" + correlationId + "]的请求报文按照Encoding:[" + encoding
						+ "]格式输出为:[" + new String(reqData, encoding) + "]");
			}

			if (log.isDebugEnabled()) {
				log.debug("MQ通信，获取到调度组件为：[" + dispatchName + "]渠道信息为：[" + channel + "]");
			}

			// 设置是否需要应答的标志
			prop.put("isReplyFlag", isReplyFlag);
			// Must run before dispatch, so that the dispatch component can see the context and
			// overwrite isReplyFlag.
			JMSThreadLocal.set(prop);

			ComponentManager manager = ComponentManagerGetter.getManager();

			ApplicationDispatch dispatch = (ApplicationDispatch) manager.getComponent(dispatchName);

			if (dispatch instanceof IChannelSupport) {
				repData = ((IChannelSupport) dispatch).doDispatch(channel, msg, attributes);
			} else {
				repData = dispatch.doDispatch(channel, msg);
			}

			// Re-read after dispatch: a String isReplyFlag left here overrides the configured one,
			// so a component that sets N suppresses the reply.
			prop = JMSThreadLocal.get();

			// 由服务controller决定当前服务是否需要应答,不需要应答则不发送响应报文
			if (prop.get("isReplyFlag") != null && prop.get("isReplyFlag") instanceof String) {
				isReplyFlag = (String) prop.get("isReplyFlag");
			}

			// Replies only when the flag equals Y ignoring case, so y or Y sends and N, empty or
			// null does not; a null result in that case is logged and nothing is sent.
			if (!((isReplyFlag == null) || isReplyFlag.equals("") || !isReplyFlag.equalsIgnoreCase("Y"))) {
				if (repData != null) {
					if (log.isDebugEnabled()) {
						log.debug("MQ 通讯响应报文按照Encoding:[" + encoding + "]格式输出为:[" + new String(repData, encoding) + "]");
					}
					MQClient.getInstance().send(correlationId, repData, adapterName, msgProperties);
				} else {
					if (log.isErrorEnabled()) {
						log.error("MQ通讯响应报文为空，请检查交易一致性!");
					}
				}
			}

		} catch (Exception e) {
			// Logged and not rethrown; a request that expects a reply is answered with the error payload.
			if (log.isErrorEnabled()) {
				log.error("请求处理发生异常:", e);
			}
			// isReplyFlag is still null if the failure came before it was read, and then no error
			// reply goes out; a failed error send is only logged.
			if (isReplyFlag != null && isReplyFlag.equalsIgnoreCase("Y")) {
				try {
					MQClient.getInstance().send(correlationId, "ESB_FATAL_ERROR".getBytes(), adapterName, msgProperties);
				} catch (Exception sendEx) {
					if (log.isErrorEnabled()) {
						log.error("MQ通讯错误应答发送失败:", sendEx);
					}
				}
			}
		} finally {
			if (repData == null) {
				repData = "ESB_FATAL_ERROR".getBytes();
			}

			// Clears the per-thread context after success or failure alike, so the next request on
			// this thread starts without it.
			JMSThreadLocal.remove();
		}
		return null;

	}

}
