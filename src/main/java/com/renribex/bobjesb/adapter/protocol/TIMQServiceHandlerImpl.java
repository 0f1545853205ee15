/*
 * Handles one inbound MQ request in one of two ways, chosen from fixed byte positions in the
 * request. Ordinary requests go to the dispatch component named in the adapter's connector
 * configuration, and its result is sent back through MQClient when the reply flag, possibly
 * changed by the component through JMSThreadLocal, is Y. A query request is instead written to a
 * file through TIFileManager and forwarded unchanged to the TI400PL adapter, with no reply to the
 * sender. Once bound, the JMSThreadLocal context is removed on every branch, and the method always
 * returns null.
 */
package com.renribex.bobjesb.adapter.protocol;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.renribex.bobjesb.connector.config.MQConnectorConfig;
import com.renribex.bobjesb.dispatch.IChannelSupport;
import com.renribex.bobjesb.mq.client.IServiceHandler;
import com.renribex.bobjesb.mq.client.impl.MQClient;
import com.renribex.bobjesb.store.TIFileManager;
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
public class TIMQServiceHandlerImpl implements IServiceHandler {
	private final static Log		log					= LogFactory.getLog(TIMQServiceHandlerImpl.class);

	/** 应答标志，默认为Y，即需要服务进行应答 */
	private final static String		defaultReplyFlag	= "Y";

	/** 缺省的字符集编码为GBK */
	private final static String		DefaultEncoding		= "GBK";

	/**
	 * 单笔交易交由配置的调度组件处理并按需应答，通用查询交易原样转发至TI400PL
	 * 
	 * @see com.renribex.bobjesb.mq.client.IServiceHandler#dispatch(java.lang.String, java.lang.Object,
	 *      java.util.Properties)
	 */
	public Object dispatch(String correlationId, Object msg, Properties msgProperties) throws Exception {
		/** 请求报文本 */
		byte[] reqData = null;
		/** 应答报文本 */
		byte[] repData = null;
		Properties prop = null;
		String encoding = null;

		String isReplyFlag = null;
		// 是否为单笔交易，false表示通用查询交易
		boolean isSingle = true;

		// Existing thread-bound Properties are extended; a new set becomes visible to other code
		// only after the set call below.
		prop = JMSThreadLocal.get();
		if (null == prop) {
			prop = new Properties();
		}

		if (msg instanceof byte[]) {
			reqData = (byte[]) msg;
		}

		// msgProperties must hold a String adapterName, which is upper-cased for the connector
		// lookup and for replies.
		String adapterName = (String) msgProperties.get("adapterName");
		adapterName = adapterName.toUpperCase();
		HashMap attributes = null;

		String dispatchName = null;

		prop.put("adapterName", adapterName);
		prop.put("correlationID", correlationId);
		prop.put("MSGProperties", msgProperties);

		ConnectorConfig connectorConfig = MQConnectorConfig.getConnector(adapterName);
		if (connectorConfig != null) {
			attributes = connectorConfig.getAttributes();
		}
		
		// Unlike the other handlers, connector configuration is needed here before the dispatch
		// name is checked: channel, isReplyFlag and encoding are read from it on every request.
		String channel = connectorConfig.getChannel();

		Object isReplyFlagObj = attributes.get("isReplyFlag");
		if (isReplyFlagObj != null) {
			isReplyFlag = (String) isReplyFlagObj;
			if (isReplyFlag.trim().equals("")) {
				isReplyFlag = defaultReplyFlag;
			}
		} else {
			isReplyFlag = defaultReplyFlag;
		}
		// Blank or absent encoding means GBK; here it also decodes the routing fields and the text
		// written to file, so it affects routing as well as logging.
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

		// 设置是否需要应答的标志
		prop.put("isReplyFlag", isReplyFlag);
		
		// 取交易码，确定交易类型，再调不同的交易处理方式
		byte[] tranCodeBytes = new byte[6];
		// 取报文第148-151字节的交易标识
		byte[] tranIDBytes = new byte[4];
		// The request needs at least 152 bytes: the code comes from bytes 0-5 and the identifier
		// from bytes 148-151.
		System.arraycopy(reqData, 0, tranCodeBytes, 0, 6);
		System.arraycopy(reqData, 148, tranIDBytes, 0, 4);

		String tranCodeStr = new String(tranCodeBytes, encoding);
		String tranIDStr = new String(tranIDBytes, encoding);
		// Both fields must match for the query path; a request starting GZH971 with any other
		// identifier still takes the single-transaction path.
		if (tranCodeStr.equals("GZH971") && tranIDStr.equals("1aAA")){
			isSingle = false;
		}
		// Bound for both paths after isReplyFlag is stored, so a dispatch component sees the
		// complete context.
		JMSThreadLocal.set(prop);
		// 是否为单笔交易，true为单笔交易
		if (isSingle) {
			if (connectorConfig != null) {
				Object attributesObj = attributes.get("dispatch");
				if (attributesObj != null) {
					dispatchName = (String) attributesObj;
				}
			}
			// A blank or missing dispatch name drops the request with no reply, but the else
			// branch still clears the thread-local.
			if ((dispatchName != null) && !dispatchName.trim().equals("")) {
				try {
					if (log.isDebugEnabled()) {
						log.debug("MQ通信，获取到调度组件为：[" + dispatchName + "]渠道信息为：[" + channel + "]");
					}

					ComponentManager manager = ComponentManagerGetter.getManager();

					ApplicationDispatch dispatch = (ApplicationDispatch) manager.getComponent(dispatchName);
					if (log.isDebugEnabled()) {
						log.debug("TI 变量prop:[" + prop + "]");
						log.debug("TI JMSThreadLocal.get():[" + JMSThreadLocal.get() + "]");
					}

					// IChannelSupport components also receive the connector attributes; others get
					// only the channel and message.
					if (dispatch instanceof IChannelSupport) {
						repData = ((IChannelSupport) dispatch).doDispatch(channel, msg, attributes);
					} else {
						repData = dispatch.doDispatch(channel, msg);
					}

					// A String isReplyFlag left by the component overrides the configured value,
					// for example N suppresses the response.
					prop = JMSThreadLocal.get();

					// 由服务controller决定当前服务是否需要应答,不需要应答则不发送响应报文
					if (prop.get("isReplyFlag") != null && prop.get("isReplyFlag") instanceof String) {
						isReplyFlag = (String) prop.get("isReplyFlag");
					}

					// Sends only when the flag equals Y ignoring case; a null repData in that case
					// is logged as an error instead of being sent.
					if (!((isReplyFlag == null) || isReplyFlag.equals("") || !isReplyFlag.equalsIgnoreCase("Y"))) {
						if (repData != null) {
							if (log.isDebugEnabled()) {
								log.debug("MQ 通讯响应报文按照Encoding:[" + encoding + "]格式输出为:["
										+ new String(repData, encoding) + "]");
							}
							MQClient.getInstance().send(correlationId, repData, adapterName, msgProperties);
						} else {
							if (log.isErrorEnabled()) {
								log.error("MQ通讯响应报文为空，请检查交易一致性!");
							}
						}
					}

				} catch (Exception e) {
					if (log.isErrorEnabled()) {
						log.error("请求处理发生异常:", e);
					}
					// No error reply is sent unless the flag is Y; a failure while sending it is
					// logged and swallowed.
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

					// Clears the context whether dispatch succeeded or threw.
					JMSThreadLocal.remove();
				}
			} else {
				JMSThreadLocal.remove();
			}

		} else {
			// 查询请求实现

			try {
				// 将请求报文原样通过TI400PL转发到主机
				if (log.isDebugEnabled()) {
					log.debug("MQ通讯适配器[TI400PL]将响应报文发送至主机");
				}
				// 将上送的原查询请求写入文件
				TIFileManager tiFileManager = TIFileManager.getInstance();
				// The file gets the request decoded with the configured encoding, while the
				// forwarded message is the original bytes.
				tiFileManager.write(new String(reqData, encoding));
				Properties msgAS400Prop = new Properties();
				// The outgoing Properties carry only the adapter name, so the sender's message
				// properties are not passed on; the correlation ID is reused.
				msgAS400Prop.put("adapterName", "TI400PL");
				MQClient.getInstance().send(correlationId, reqData,"TI400PL",  msgAS400Prop);
				
				prop = JMSThreadLocal.get();

				if (log.isDebugEnabled()) {
					log.debug("MQ通讯适配器[TI400PL]将响应报文发送至主机完成");
				}

			} catch (Exception e) {
				// Failures on the query path are only logged; the requester gets no error reply.
				if (log.isErrorEnabled()) {
					log.error("请求处理发生异常:", e);
				}

			} finally {
				if (repData == null) {
					repData = "ESB_FATAL_ERROR".getBytes();
				}

				JMSThreadLocal.remove();
			}

		}

		return null;

	}
}
