/*
 * Handles bytes received by the JMS service provider and picks one of three paths from the
 * headers. When MXSD_FROM names an MBSDConnector with a non-empty dispatch name, the bytes go to
 * the ApplicationDispatch component of that name from the ComponentManager. Otherwise, when
 * MXSD_MSG_TYPE is ADMIN_MESSAGE, the admin manager processes them. In every other case the bytes
 * are wrapped in a NormalizedMessage and passed to the ESB data-out adapter. That happens either
 * asynchronously through the DOUT_IN_QUEUE queue or synchronously, with the reply's headers copied
 * back into addHeaders.
 */
package com.renribex.bobjesb.adapter.protocol;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.esb.adapter.AdapterHelper;
import com.dc.esb.adapter.asyn.Message;
import com.dc.esb.adapter.asyn.MessageProducer;
import com.dc.esb.adapter.asyn.impl.MsgFactroy;
import com.dc.esb.adapter.data.DOACallBack;
import com.dc.esb.adapter.protocol.EsbProtocalAdapter;
import com.dc.esb.nm.Body;
import com.dc.esb.nm.Header;
import com.dc.esb.nm.NormalizedMessage;
import com.dc.esb.nm.Result;
import com.dc.esb.util.ObjectHelper;
import com.renribex.bobjesb.connector.impl.MBSDConnector;
import com.renribex.bobjesb.dispatch.IChannelSupport;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ESB服务处理监听器,用于处理Jms服务Provider接收到数据
 *
 *
 */
public class EsbConsumerListener implements IServiceHandler {

	private static Log log = LogFactory.getLog(EsbConsumerListener.class);

	@Override
	public byte[] dispatch(String serviceName, byte[] msg, Properties addHeaders) {
		if (log.isDebugEnabled()) {
			log.debug("ESB JMS通信，需要处理数据为：["+new String(msg)+"],获取到消息头信息为:["+addHeaders+"]");
		}

		String mxsdFrom = (String) addHeaders.get("MXSD_FROM");
		// Connector names are looked up in upper case.
		mxsdFrom = mxsdFrom.toUpperCase();
		MBSDConnector connector =MBSDConnector.getConnector(mxsdFrom);
		byte[] repData = null;

		// A connector with an empty dispatch name is not routed through a dispatch component, so
		// the request falls through to the admin or data-out branches.
		if (connector != null && !connector.getDispatchName().equals("")) {
			String dispatchName = connector.getDispatchName();
			String channel = connector.getChannelName();
			if (log.isDebugEnabled()) {
				log.debug("ESB JMS通信，调度为：["+dispatchName+"]渠道信息为：["+channel+"]");
			}
			try {
				ComponentManager manager = ComponentManagerGetter.getManager();
				ApplicationDispatch dispatch = (ApplicationDispatch) manager.getComponent(dispatchName);

				// Dispatch components implementing IChannelSupport also receive an attribute map
				// carrying the connector's destination. Other components get only the channel and
				// the bytes.
				if (dispatch instanceof IChannelSupport) {
					HashMap<String, String> attributes = new HashMap<String, String>();
					attributes.put("destination", connector.getDestination() ); //调度时需要将destination传入调度处理.
					repData = ((IChannelSupport) dispatch).doDispatch(channel, msg, attributes);
				} else {
					repData = dispatch.doDispatch(channel, msg);
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("请求处理发生异常:", e);
				}
			} finally {
				// Exceptions are caught and logged above. Either a failure or a null reply
				// therefore turns into the fixed bytes ESB_FATAL_ERROR, so this branch never
				// returns null.
				if (repData == null) {
					repData = "ESB_FATAL_ERROR".getBytes();
				}
			}
			return repData;

		}else if (addHeaders != null
				&& "ADMIN_MESSAGE".equalsIgnoreCase(addHeaders
						.getProperty("MXSD_MSG_TYPE"))) {
			if (log.isInfoEnabled()) {
				log.info("ESB接出容器调用管理监控命令处理");
			}
			return ManagerFactory.getManager().process(msg, addHeaders);
		 }else{
			 if (log.isInfoEnabled()) {
					log.info("开始ESB接出适配器");
				}
			 Header header = AdapterHelper.buildFromAppheaderToHeader(addHeaders);
				// 构造normalizedMessage
				NormalizedMessage nm = null;
				// The package name and serializability choose the body. A serialized
				// NormalizedMessage is used whole, and a serialized Body is combined with the
				// header. Any other serialized object, or non-serializable raw bytes, becomes
				// content 0 of a new Body.
				String packagename = ObjectHelper.getPackageName(msg);
				boolean isSerializable = ObjectHelper.isSerializableByte(msg);
				if (isSerializable) {
					Object ob = ObjectHelper.byteArrayToObject(msg);
					if (NormalizedMessage.class.getName().equals(packagename)) {
						nm = (NormalizedMessage) ob;
					} else {
						Body body = null;
						if (Body.class.getName().equals(packagename)) {
							body = (Body) ob;
						} else {
							body = new Body();
							body.setContent(0, ob);
						}
						nm = AdapterHelper.buildNormalizedMessage(header, body);
					}
				} else {
					Body body = new Body();
					body.setContent(0, msg);
					nm = AdapterHelper.buildNormalizedMessage(header, body);
				}

				EsbProtocalAdapter esbProtocalAdapter = EsbProtocalAdapter
						.getInstance();

				// An asyn header of "true", in any case, queues the message with a DOACallBack and
				// returns null at once, with no reply bytes.
				if (header.getAsyn().equalsIgnoreCase("true")) {
					MessageProducer messageProducer = MsgFactroy.createMessageProducer();
					Message esbmessage = MsgFactroy.createMessage();
				    esbmessage.setRequest(nm);
					esbmessage.setQueueName("DOUT_IN_QUEUE");
					esbmessage.setCallBack(new DOACallBack());
			        messageProducer.send(esbmessage);
			        return null;
				}else{
					NormalizedMessage resultNm = esbProtocalAdapter
							.invokeDataOutAdapter(nm);

				// Content 0 of the reply is converted to bytes when ObjectHelper does not treat
				// its class's package as default. The body is then cleared and refilled with that
				// single value.
				if (resultNm.getBody().getContentsSize() > 0) {
					Object object = resultNm.getBody().getContent(0);

					if (object != null) {
						boolean isDef = ObjectHelper
								.isDefautPackage(ObjectHelper
										.getPackageName(object.getClass()));
						if (!isDef) {
							object = ObjectHelper.objectToByteArray(object);
						}
					}

					resultNm.getBody().getContents().clear();
					resultNm.getBody().setContent(0, object);
				}

				if (log.isInfoEnabled()) {
					log.info("结束ESB接出适配器");
				}
				Body resultbody = resultNm.getBody();
				// The reply's header fields are merged into the caller's addHeaders so the caller
				// can read them after the call returns. The result code and message are also
				// copied under MXSD_getCode and MXSD_getMessage when they are non-null.
				addHeaders.putAll(resultNm.toAppHeader());

				Result result = resultNm.getResult();
				if(result.getCode() != null) {
					addHeaders.setProperty("MXSD_getCode", result.getCode());
				}
				if(result.getMessage() != null) {
					addHeaders.setProperty("MXSD_getMessage", result.getMessage());
				}

				return resultbody.toByteArray();
			}
		}
	}
}
