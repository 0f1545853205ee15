/*
 * Handles one inbound request from byte message to byte reply. It unpacks the bytes into a
 * CompositeData tree, identifies the transaction, maps the request heads, runs the service, maps
 * the response heads back and packs the reply. The identifier, mapping handler, executor, session
 * manager and optional file adapter are looked up by the names setConfig stores, once, on the
 * first dispatch, so setConfig must run first. An exception in the main flow is turned into a
 * mapped and packed error reply. Journal data, thread-local properties and the session are
 * finalised and cleared in a finally block on every call that reaches the try.
 */
package com.renribex.bobjesb.dispatch.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.util.CompositeDataHelper;
import com.renribex.bobjesb.connector.impl.MBSDConnector;
import com.renribex.bobjesb.dispatch.IChannelSupport;
import com.renribex.bobjesb.exception.EsbExceptionConfig;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.journallog.SequenceGenerator;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;
import com.renribex.integrator.channel.platform.dispatch.DispatchConfig;
import com.renribex.integrator.channel.platform.exception.app.TranConnoisseurException;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.TranConnoisseur;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;
import com.renribex.integrator.channel.platform.mapping.MappingHandler;
import com.renribex.integrator.channel.platform.service.ServiceExecutor;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsumerMBSDDispatchImpl implements ApplicationDispatch,IChannelSupport {

	private static Log log = LogFactory.getLog(ConsumerMBSDDispatchImpl.class);

	private DispatchConfig config;

	private String connoisseurName;

	/**
	 * Set in componentsLoader, then fetched again by name on every doIdentify call.
	 */
	private TranConnoisseur connoisseur;

	private String mappingHandlerName;

	private MappingHandler mappingHandler;

	private String serviceExecutorName;

	private ServiceExecutor serviceExecutor;

	private String sessionManagerName = null;
	private SessionManager sessionManager = null;

	// 加载标记
	private volatile Boolean componentsIsLoad = false;

	// 当文件传输采用TCP协议时调用
	private String fileMode = "NAS";
	/**
	 * Resolved only when setConfig received a fileAdapter parameter; otherwise fileAdapter stays
	 * null.
	 */
	private String fileAdapterName = null;
	private Adapter fileAdapter = null;

	@Override
	public byte[] doDispatch(String channel, Object obj, HashMap<String, String> attributes) {
		if (log.isInfoEnabled()) {
			log.info("[应用调度组件][ConsumerMBSDDispatchImpl][doDispatch]开始执行..");
		}
		// Binds a Properties object to the current thread for this call; it is removed again in
		// the finally block.
		Properties prop = JMSThreadLocal.get();
		if (null == prop) {
			prop = new Properties();
		}
		JMSThreadLocal.set(prop);

		String esbFlowNum;
		boolean newflowno = false;
		// A flow number already in the journal properties is reused; otherwise a new one is
		// generated and the start timestamp, instance id and thread name are recorded with it.
		esbFlowNum = JournalLogger.getProperties().getProperty("ESBFlowNo");
		if (esbFlowNum != null) {
		} else {
			newflowno = true;
			esbFlowNum = SequenceGenerator.getInstance().generate();
			JournalLogger.addJournalProp("ESBFlowNo", esbFlowNum);
			JournalLogger.addJournalProp("JTimeStamp1", String.valueOf(System.currentTimeMillis()));
			JournalLogger.addJournalProp("LocationId",
					ESBConfig.getConfig().getProperty("com.renribex.esb.client.instanceid"));
			JournalLogger.addJournalProp("ThreadNo", Thread.currentThread().getName());
		}

		// 返回数据
		CompositeData retData = null;
		byte[] dispatchResult = null;

		CompositeData reqData = null;
		CompositeData repDataBeforeMapping = null;
		// Created up front so the finally block can record it even when no reply was packed; it
		// then stays empty.
		CompositeData resDataBeforePack = new CompositeData();
		ServiceResult result = null;
		Identify identify = null;

		// Runs before the try, so a lookup failure here escapes to the caller without an error
		// reply, and the finally block does not run.
		componentsLoader();

		try {
			// 判断参数
			if (null == channel) {
				if (log.isDebugEnabled()) {
					log.debug("[应用调度组件]数据错误, 渠道ID为null");
				}
				throw new ExEsbException("80", "E201", "[应用调度组件]渠道系统标识为空", null);
			}

			if (null == obj) {
				if (log.isDebugEnabled()) {
					log.debug("[应用调度组件]数据错误, 请求数据为null");
				}
				throw new ExEsbException("80", "E001", "[应用调度组件]请求数据为空", null);
			}

			// obj must be a byte array; any other type raises ClassCastException, which the catch
			// block reports as E999.
			byte[] data = (byte[]) obj;
			JournalLogger.addRqData(data, "GBK");
			// doUnpack
			// reqData为拆包后的Object对象
			reqData = doUnpack(data);
			if (log.isInfoEnabled()) {
				log.info("[应用调度组件]请求数据为:[" + reqData + "]");
			}
			JournalLogger.addRqUnpackData(reqData);

			// Service code and message type are read before mapping so the reply can carry the
			// request's values, whatever the mapping produces.
			String servicecode = reqData.getStruct("SYS_HEAD").getField("SERVICE_CODE").strValue();
			String messageType = reqData.getStruct("SYS_HEAD").getField("MESSAGE_TYPE").strValue();

			// 大报文交易，取得请求报文中的SYS_HEAD.FILE_PATH字段
			Field filePathField = reqData.getStruct("SYS_HEAD").getField("FILE_PATH");
			String upFileName = null;
			// In TCP mode a non-empty request FILE_PATH is fetched with optype GET before the
			// service runs; the name is kept so the same file is not sent back later.
			if (fileMode.equals("TCP") && filePathField != null) {
				if (filePathField.strValue().length() > 0) {
					upFileName = filePathField.strValue();
					// 调用大报文处理组件(TCP方式)
					Properties params = new Properties();
					params.setProperty("filename", upFileName);
					params.setProperty("optype", "GET");
					fileAdapter.doComm(params);
				}
			}

			// 取得发送系统的ID
			Field consumerSvrID = reqData.getStruct("SYS_HEAD").getField("CONSUMER_SVR_ID");
			// A non-blank CONSUMER_SVR_ID overrides the channel argument. For example " abc "
			// becomes channel "abc" and looks up connector "ABC"; a connector with a non-empty
			// destination fills the destination and encoding attributes.
			if (consumerSvrID != null) {
				if (consumerSvrID.strValue().trim().equals("")) {
				} else {
					channel = consumerSvrID.strValue().trim();
					MBSDConnector connector = MBSDConnector.getConnector(channel.toUpperCase());
					if (connector != null) {
						if (!connector.getDestination().equals("")) {
							String destination = connector.getDestination();
							attributes.put("destination", destination);
							attributes.put("encoding", connector.getEncoding());
						}
					}
				}
			}

			if (log.isInfoEnabled()) {
				log.info("[应用调度组件]获取到的渠道名为[" + channel + "],ESB交易流水号为:[" + esbFlowNum + "]");
			}
			JournalLogger.addJournalProp("ChannelId", channel);

			// When identification fails or yields null, a fallback is built from the channel, the
			// request service code and the destination attribute, which is null if no connector
			// set it.
			identify = doIdentify(channel, reqData);
			if (identify == null) {
				identify = IdentifyFactory.getInstance();
				identify.setChannel(channel);
				identify.setTranID(servicecode);
				identify.setServiceID(attributes.get("destination"));
			}
			JournalLogger.addIdtyInfo(channel, identify.getMappingID(), identify.getTranID(), identify.getServiceID());

			// Stored so components called later on this thread can read the identify result; the
			// session is removed in finally.
			sessionManager.putSessionValue("identify", identify);

			// doReqMapping
			reqData = doReqMapping(channel, reqData);
			JournalLogger.addJournalProp("ISPENETRATE", "0");
			JournalLogger.doRecordReqData(reqData, identify);
			JournalLogger.addRqData(reqData);
			// doService
			result = doService(identify, reqData);
			CompositeData tmpResData = result.getOutput();
			JournalLogger.addRpData(tmpResData);
			// A RET given as a single struct is wrapped into an Array of one element and put back,
			// so the rest of the flow sees RET as an array.
			Object tmpObj = tmpResData.getStruct("SYS_HEAD").getObject("RET");
			if (tmpObj instanceof CompositeData) {
				if (log.isWarnEnabled()) {
					log.warn("[应用调度组件]返回数据响应码格式错误，进行强制转换");
				}
				CompositeData tmpCD = (CompositeData) tmpObj;
				Array tmpArray = new Array();
				tmpArray.addStruct(tmpCD);
				tmpResData.getStruct("SYS_HEAD").removeObject("RET");
				tmpResData.getStruct("SYS_HEAD").addArray("RET", tmpArray);
				result.setOutput(tmpResData);
				if (log.isWarnEnabled()) {
					log.warn("[应用调度组件]返回数据响应码格式错误，强制转换完成，转换后值为：[" + tmpResData + "]");
				}
			}

			// 大报文交易，取得响应报文中的SYS_HEAD.FILE_PATH字段，下传该文件:
			// 如果不等于上传的文件名适配器执行一次，该操作只进行一次
			filePathField = tmpResData.getStruct("SYS_HEAD").getField("FILE_PATH");
			String downFileName = null;
			if (fileMode.equals("TCP") && filePathField != null) {
				if (filePathField.strValue().length() > 0) {
					downFileName = filePathField.strValue();
					if (upFileName == null || !upFileName.equals(downFileName)) {
						// 调用大报文处理组件(TCP方式)
						Properties params = new Properties();
						params.setProperty("filename", downFileName);
						params.setProperty("optype", "PUT");
						fileAdapter.doComm(params);
					}
				}
			}
			// 校验返回报文的交易状态
			DataTools.checkNewStatus(tmpResData, null);
			if (log.isInfoEnabled()) {
				log.info("[应用调度组件]服务返回数据:[" + tmpResData + "]");
			}

			// Keeps the service output before response mapping for the journal record in finally.
			repDataBeforeMapping = tmpResData;

			retData = doResMapping(channel, result.getOutput());
			JournalLogger.addRpMapAData(retData);
			// Whatever the mapping produced, the reply's SERVICE_CODE is set to the request's
			// value.
			if (retData.getStruct("SYS_HEAD").getField("SERVICE_CODE") == null) {
				retData.getStruct("SYS_HEAD").addField("SERVICE_CODE", DataTools.getStringField(servicecode));
			} else {
				retData.getStruct("SYS_HEAD").getField("SERVICE_CODE").setValue(servicecode);
			}

			// The reply type is the request type plus 10. For example "0100" parses to 100 and
			// becomes "110", dropping leading zeros. A non-numeric type throws
			// NumberFormatException and leads to the error reply.
			messageType = String.valueOf(Integer.parseInt(messageType) + 10);

			if (retData.getStruct("SYS_HEAD").getField("MESSAGE_TYPE") == null) {
				retData.getStruct("SYS_HEAD").addField("MESSAGE_TYPE", DataTools.getStringField(messageType));
			} else {
				retData.getStruct("SYS_HEAD").getField("MESSAGE_TYPE").setValue(messageType);
			}
			// doPack
			CompositeDataHelper.deepCopy(retData, resDataBeforePack);
			dispatchResult = pack(retData);

			JournalLogger.addRpData(dispatchResult, "GBK");
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("[应用调度组件]进入调度器统一异常处理");
			}
			// 异常打印
			ExEsbException exception;
			String tranId = null;
			if (identify != null) {
				tranId = identify.getTranID();
			}
			// An ExEsbException keeps its codes and gets the channel, transaction id and subsystem
			// "01". Any other exception becomes E999. The transaction id is null if failure came
			// before identification.
			if (e instanceof ExEsbException) {
				exception = (ExEsbException) e;
				exception.setChannelName(channel);
				exception.setServiceCode(tranId);
				exception.setSubSystem("01");
			} else {
				exception = new ExEsbException(channel, tranId, "01", "80", "E999", "ESB未定义异常", reqData, e);
			}

			JournalLogger.doErrorDataHeader(exception);

			if (log.isErrorEnabled()) {
				StringBuilder sb = new StringBuilder("\n");
				sb.append("######[ConsumerMBSDDispatchImpl]捕获运行时异常,开始打印异常信息...\n");
				sb.append("######[ESB错误编号]：" + exception.getEsbErrorNo() + "\n");
				sb.append("######[ESB错误代码]：" + exception.getErrorCode() + "\n");
				sb.append("######[ESB错误信息]：" + exception.getMessage() + "\n");
				sb.append("######[ESB异常堆栈]：");
				if (log.isErrorEnabled()) {
					log.error(sb.toString(), exception);
					log.error("\n######[ConsumerMBSDDispatchImpl]打印异常信息结束");
				}
			}

			JournalLogger.addExpData(exception, exception.getEsbErrorNo());

			try {
				if (log.isErrorEnabled()) {
					log.error("[应用调度组件]尝试组织异常返回报文...");
				}
				// Builds a configured failure reply with status "F" from the request; if that
				// throws, a default reply with the same code and message is used.
				retData = EsbExceptionConfig.getEsbExceptionRetData(exception.getErrorCode(), exception.getMessage(), "F", reqData);
			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error("[应用调度组件]组织异常返回报文失败,返回默认异常报文");
				}
				retData = DataTools.getRetData(exception.getErrorCode(), exception.getMessage(), "F");
			}
			JournalLogger.addRpData(retData);

			repDataBeforeMapping = retData;

			try {
				if (log.isErrorEnabled()) {
					log.error("[应用调度组件]开始异常映射");
				}
				// If error mapping throws, the failure is only logged and the unmapped error reply
				// is packed.
				retData = doErrorMapping(channel, retData);
			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error("[应用调度组件]异常映射失败", ex);
				}
			}

			CompositeDataHelper.deepCopy(retData, resDataBeforePack);
			// Packing here is not guarded, so an exception from it propagates to the caller after
			// the finally block runs.
			dispatchResult = pack(retData);

			JournalLogger.addRpData(dispatchResult, "GBK");

		} finally {

			// Timestamps 2 and 3 are filled only if earlier stages did not set them; timestamp 4
			// is set on every call.
			if (JournalLogger.getProperties().getProperty("JTimeStamp2") == null) {
				JournalLogger.addJournalProp("JTimeStamp2", String.valueOf(System.currentTimeMillis()));
			}

			if (JournalLogger.getProperties().getProperty("JTimeStamp3") == null) {
				JournalLogger.addJournalProp("JTimeStamp3", String.valueOf(System.currentTimeMillis()));
			}

			JournalLogger.addJournalProp("JTimeStamp4", String.valueOf(System.currentTimeMillis()));

			JournalLogger.doRecordResData(resDataBeforePack, repDataBeforeMapping);

			if (log.isInfoEnabled()) {
				log.info("[应用调度组件]记录应用流水日志..");
			}

			try {
				// A journal write failure is only logged so it cannot replace the reply being
				// returned.
				JournalLogger.writeAndClearC();
			} catch (Exception e) {
				if (log.isWarnEnabled()) {
					log.warn("[应用调度组件]记录流水号:[" + esbFlowNum + "]流水失败", e);
				}
			}

			// 清理ThreadLocal
			JMSThreadLocal.remove();
			sessionManager.removeSession();
		}

		if (log.isInfoEnabled()) {
			log.info("[应用调度组件][ConsumerMBSDDispatchImpl][doDispatch]执行完成..");
		}

		return dispatchResult;
	}

	@Override
	public CompositeData dispatch(String channelID, Object reqMsg) {
		return null;
	}

	@Override
	public void setConfig(DispatchConfig config) {
		// Only stores component names; the components themselves are resolved lazily by
		// componentsLoader. fileMode keeps its NAS default unless a fileMode parameter is set.
		this.config = config;
		this.connoisseurName = this.config.getServiceIdentifyName();
		this.mappingHandlerName = this.config.getMappingHandlerName();
		this.serviceExecutorName = this.config.getServiceExecutorName();
		this.sessionManagerName = this.config.getSessionManagerName();

		if (this.config.getParameter("fileAdapter") != null) {
			this.fileAdapterName = this.config.getParameter("fileAdapter");
		}
		if (this.config.getParameter("fileMode") != null) {
			this.fileMode = this.config.getParameter("fileMode");
		}
	}

	public ServiceResult doService(Identify identify, CompositeData reqData) {
		ServiceResult s = null;
		// The identify service id names the service to run; with the fallback identify this is the
		// destination attribute.
		s = this.serviceExecutor.execute(identify.getServiceID(), reqData);
		return s;
	}

	/**
	 * Double-checked loading on a volatile flag, so components are looked up once per instance.
	 * Later setConfig calls change the names but not the loaded components, except the identifier,
	 * which doIdentify reloads.
	 */
	private void componentsLoader() {
		if (this.componentsIsLoad) {
			return;
		}
		synchronized (this) {
			if (this.componentsIsLoad) {
				return;
			}
			ComponentManager manager = ComponentManagerGetter.getManager();
			this.connoisseur = (TranConnoisseur) manager.getComponent(this.connoisseurName);
			this.mappingHandler = (MappingHandler) manager.getComponent(this.mappingHandlerName);
			this.serviceExecutor = (ServiceExecutor) manager.getComponent(serviceExecutorName);
			this.sessionManager = (SessionManager) manager.getComponent(this.sessionManagerName);
			if (fileAdapterName != null) {
				fileAdapter = (Adapter) manager.getComponent(fileAdapterName);
			}
			componentsIsLoad = true;
		}
	}

	private CompositeData doUnpack(byte data[]) {
		if (log.isDebugEnabled()) {
			// new String(data) here decodes with the platform charset, not GBK, so the log text
			// may differ from the journal's.
			log.debug("[应用调度组件]请求报文拆包开始，拆包前数据为:[" + new String(data) + "]");
		}
		CompositeData response = new CompositeData();
		response = DataTools.unPack(data);
		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]请求报文拆包结束，拆包后数据为:[" + response + "]");
		}
		return response;
	}

	private byte[] pack(CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]响应报文组包开始，组包前数据为：[" + data + "]");
		}
		byte[] responseByte = DataTools.pack(data);
		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]响应报文组包结束，组包后数据为：[" + new String(responseByte) + "]");
		}
		return responseByte;
	}

	/**
	 * Copies the whole message, then replaces only SYS_HEAD and APP_HEAD with the mapped heads, so
	 * the body stays as received. Channel "abc" gives mapping id "abctoESB".
	 */
	private CompositeData doReqMapping(String channel, CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]请求报文数据映射开始，映射前数据为[" + data + "]");
		}
		String mappingId = channel + "toESB";
		CompositeData reqData = new CompositeData();
		CompositeDataHelper.deepCopy(data, reqData);

		CompositeData mdata = mappingHandler.requestMapping(mappingId, data, channel);

		reqData.removeObject("SYS_HEAD");
		reqData.removeObject("APP_HEAD");
		reqData.addStruct("SYS_HEAD", mdata.getStruct("SYS_HEAD"));
		reqData.addStruct("APP_HEAD", mdata.getStruct("APP_HEAD"));

		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]请求报文数据映射完成，映射后为[" + reqData + "]");
		}
		return reqData;
	}

	/**
	 * Uses the same "toESB" mapping id as the request direction; again only the two heads come
	 * from the mapping result.
	 */
	private CompositeData doResMapping(String channel, CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]返回报文数据映射开始，映射前数据为[" + data + "]");
		}
		String mappingId = channel + "toESB";
		CompositeData resData = new CompositeData();
		CompositeDataHelper.deepCopy(data, resData);

		CompositeData mdata = mappingHandler.responseMapping(mappingId, data, channel);
		resData.removeObject("SYS_HEAD");
		resData.removeObject("APP_HEAD");
		resData.addStruct("SYS_HEAD", mdata.getStruct("SYS_HEAD"));
		resData.addStruct("APP_HEAD", mdata.getStruct("APP_HEAD"));

		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]返回报文数据映射完成，映射后为[" + resData + "]");
		}
		return resData;
	}

	/**
	 * Unlike the other mappings, the handler's result is returned whole rather than merged into a
	 * copy of the input.
	 */
	private CompositeData doErrorMapping(String channel, CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]返回报文数据映射开始，映射前数据为[" + data + "]");
		}
		String mappingId = channel + "toESB";
		CompositeData mdata = mappingHandler.failMapping(mappingId, data, channel);
		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]返回报文数据映射完成，映射后为[" + data + "]");
		}
		return mdata;
	}

	/**
	 * Any exception from identification is swallowed and reported as null, which makes doDispatch
	 * build a fallback identify.
	 */
	private Identify doIdentify(String channel, CompositeData data) {
		connoisseur = (TranConnoisseur) ComponentManagerGetter.getManager().getComponent(config.getServiceIdentifyName());
		Identify identify = null;
		try {
			identify = connoisseur.identify(channel, data);
		} catch (TranConnoisseurException e) {
			identify = null;
		} catch (Exception e) {
			identify = null;
		}
		if (identify != null) {
			if (log.isDebugEnabled()) {
				log.debug("[应用调度组件]服务识别结果:" + identify.getTranID());
			}
		}
		return identify;
	}

	@Override
	public byte[] doDispatch(String channelID, Object reqMsg) {
		// Uses a fresh map, so any destination and encoding written during dispatch are not
		// visible to this caller.
		return doDispatch(channelID, reqMsg, new HashMap<String, String>());
	}
}
