/*
 * Routes one request object from a provider channel through service identification, request
 * mapping, service execution and response mapping, and returns the mapped reply as a
 * CompositeData. setConfig supplies the component names, and the first dispatch call resolves
 * those names into components once through componentsLoader. Per-request state lives in a
 * thread-local Properties object that the journal logger also uses, and in the session manager.
 * The finally block journals and clears both. Errors raised inside the main try are turned into an
 * ExEsbException and rendered as an error reply with status "F" rather than rethrown.
 */
package com.renribex.bobjesb.dispatch.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.renribex.bobjesb.exception.EsbExceptionConfig;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.journallog.SequenceGenerator;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;
import com.renribex.integrator.channel.platform.dispatch.DispatchConfig;
import com.renribex.integrator.channel.platform.exception.ExceptionConstant;
import com.renribex.integrator.channel.platform.exception.ExceptionHandler;
import com.renribex.integrator.channel.platform.exception.app.DispatchException;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.TranConnoisseur;
import com.renribex.integrator.channel.platform.mapping.MappingHandler;
import com.renribex.integrator.channel.platform.service.ServiceExecutor;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProviderDispatchImpl implements ApplicationDispatch {
	private static Log log = LogFactory
			.getLog(ProviderDispatchImpl.class);

	/*******************************************************************
	 * 配置所要使用的组件
	 ******************************************************************/
	private DispatchConfig config;
	/**
	 * Each name field is filled by setConfig and read by componentsLoader, which resolves it to
	 * the matching component field.
	 */
	private String connoisseurName;
	private TranConnoisseur connoisseur;// 识别
	private String converterName;
	private MessageConverter converter;// 转换
	private String mappingHandlerName;
	private MappingHandler mappingHandler;// 映射
	private String serviceExecutorName;
	private ServiceExecutor serviceExecutor;// 执行
	private String exceptionHandlerName;
	private SessionManager sessionManager = null;
	private String sessionManagerName = null;
	private ExceptionHandler exceptionHandler = null;
	/**
	 * The flag is read outside the lock in componentsLoader and is set to true only after all six
	 * components have been assigned.
	 */
	private volatile Boolean componentsIsLoad = false;

	/**
	 * setConfig only copies names and resolves no component, so it must run before the first
	 * dispatch, when componentsLoader reads these names.
	 */
	public void setConfig(DispatchConfig config) {
		this.config = config;
		this.connoisseurName = this.config.getServiceIdentifyName();
		this.converterName = this.config.getConverterName();
		this.mappingHandlerName = this.config.getMappingHandlerName();
		this.serviceExecutorName = this.config.getServiceExecutorName();
		this.exceptionHandlerName = this.config.getExceptionHandlerName();
		this.sessionManagerName = this.config.getSessionManagerName();
	}

	public byte[] doDispatch(String channel, Object obj) {
		return null;
	}

	public CompositeData dispatch(String channel, Object obj) {
		if (log.isInfoEnabled()) {
			log.info("[应用调度组件][ProviderDispatchImpl][doDispatch]开始执行..");
		}
		CompositeData retData = null;
		Properties prop = null;
		String servicecode = null;
		CompositeData reqData = null;
		CompositeData sourceData = null;
		Identify identify = null;
		String flowNo = null;
		CompositeData repDataBeforeMapping = null;
		// componentsLoader runs before the try, so an exception from it bypasses the error-reply
		// building and the finally cleanup.
		componentsLoader();
		try {
			// The channel is checked first, so when both arguments are null the result is E201,
			// not E001.
			if (channel == null) {
				if (log.isDebugEnabled()) {
					log.debug("[应用调度组件]调度数据错误, 渠道ID为null");
				}
				throw new ExEsbException("80", "E201",
						"[应用调度组件]服务系统ID标识为null", null);
			}
			if (obj == null) {
				if (log.isDebugEnabled()) {
					log.debug("[应用调度组件]调度数据错误, 请求数据为null");
				}
				throw new ExEsbException("80", "E001",
						"[应用调度组件]请求数据为null", null);
			}
			// A non-CompositeData obj throws ClassCastException here, which the catch wraps as
			// E801. sourceData keeps the original request, while reqData is later replaced by the
			// mapped one.
			reqData = (CompositeData) obj;
			sourceData = (CompositeData) obj;
			// A missing SYS_HEAD struct or SERVICE_CODE field throws here and becomes E801 with
			// servicecode still null.
			servicecode = reqData.getStruct("SYS_HEAD").getField("SERVICE_CODE")
					.strValue();
			// The thread's existing properties are reused so that a flow number set earlier on
			// this thread survives. Setting them back, and handing them to JournalLogger, makes
			// both share one object.
			prop = JMSThreadLocal.get();
			if (null == prop) {
				prop = new Properties();
			}
			JMSThreadLocal.set(prop);
			JournalLogger.setProperties(prop);
			flowNo = prop.getProperty("ESBFlowNo");
			// A flow number is generated only when none is present, and it is written to both the
			// journal and the thread properties.
			if (flowNo == null) {
				flowNo = SequenceGenerator.getInstance().generate();
				JournalLogger.addJournalProp("ESBFlowNo", flowNo);
				prop.put("ESBFlowNo", flowNo);
			}
			JournalLogger.addJournalProp("ProviderId", channel);
			JournalLogger.addJournalProp("ThreadNo", Thread.currentThread()
					.getName());
			if (log.isInfoEnabled()) {
				log.info("[应用调度组件]获取到的服务系统标识为:[" + channel
						+ "],ESB交易流水号为:[" + flowNo + "]");
			}

			if (log.isInfoEnabled()) {
				log.info("[应用调度组件]请求数据为:[" + reqData + "]");
			}
			// 服务识别
			identify = doIdentify(channel, reqData);
			JournalLogger.addIdtyInfo(channel, "", identify.getTranID(),
					identify.getServiceID());
			JournalLogger.checkServiceid(reqData, identify);
			// These session values stay visible to downstream components for the rest of this
			// request and are removed in the finally block.
			sessionManager.putSessionValue("identify", identify);
			sessionManager.putSessionValue("converter", converter);
			sessionManager.putSessionValue("sourceData", sourceData);
			JournalLogger.addRqMapBData(reqData);
			// 请求数据映射
			CompositeData tmpreqData = reqData;
			reqData = doMapping(channel, identify, reqData);
			// Consumer handling runs only when a non-empty mapping id exists and at least one of
			// the five listed fields is present in the mapped request.
			if (null != identify.getMappingID()
					&& !identify.getMappingID().equals("")) {
				if (reqData.getField("PP003") != null
						|| reqData.getField("PP011") != null
						|| reqData.getField("PP019") != null
						|| reqData.getField("PP032") != null
						|| reqData.getField("PP033") != null) {
					DataTools.dealoutConsumerid(tmpreqData, reqData);
				}
			}
			tmpreqData = null;
			JournalLogger.addRqMapAData(reqData);
			// 接出服务端
			ServiceResult result = doService(identify, reqData);
			if (log.isDebugEnabled()) {
				log.debug("[应用调度组件]接出服务接收到的返回结果为["
						+ (result == null ? null : result.getOutput()) + "]");
			}
			// A missing result or output becomes E007, carrying the mapped request for the error
			// reply.
			if (null == result || null == result.getOutput()) {
				if (log.isErrorEnabled()) {
					log.error("[应用调度组件]返回数据是否为空");
				}
				throw new ExEsbException("80", "E007",
						"[应用调度组件]返回数据为null", reqData);
			}
			retData = result.getOutput();
			if (log.isDebugEnabled()) {
				log.debug("[应用调度组件]服务系统返回数据为[" + retData + "]");
			}
			// 返回数据映射
			JournalLogger.addRpMapBData(retData);
			// The unmapped reply is kept so the journal can record it next to the mapped one in
			// the finally block.
			repDataBeforeMapping = retData;
			retData = doMapping(channel, identify, result.status(),
					result.getOutput());
			JournalLogger.addRpMapAData(retData);

			// When mapping left no RET_STATUS in SYS_HEAD, success "S" is added as the default.
			if (!retData.getStruct("SYS_HEAD").contains("RET_STATUS")) {
				retData.getStruct("SYS_HEAD").addField("RET_STATUS",
						DataTools.getStringField("S"));
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("[应用调度组件]进入调度器统一异常处理");
			}
			ExEsbException exception = null;
			// For an existing ExEsbException, only the context fields that are still null are
			// filled. The channel, the service code and subsystem "02" are used.
			if (e instanceof ExEsbException) {
				exception = (ExEsbException) e;
				if (exception.getChannelName() == null) {
					exception.setChannelName(channel);
				}
				if (exception.getServiceCode() == null) {
					exception.setServiceCode(servicecode);
				}
				if (exception.getSubSystem() == null) {
					exception.setSubSystem("02");
				}
			} else {
				// Any other exception, including DispatchException from identification, is wrapped
				// as E801 with the original as its cause.
				exception = new ExEsbException(channel, servicecode,
						"02",
						"80",
						"E801",
						"调度器[ProviderDispatchImpl]执行异常", reqData, e);
			}
			if (log.isErrorEnabled()) {
				StringBuilder sb = new StringBuilder("\n");
				sb.append("######[ProviderDispatchImpl]捕获运行时异常,开始打印异常信息...\n");
				sb.append("######[ESB错误编号]：" + exception.getEsbErrorNo() + "\n");
				sb.append("######[ESB错误代码]：" + exception.getErrorCode() + "\n");
				sb.append("######[ESB错误信息]：" + exception.getMessage() + "\n");
				sb.append("######[ESB异常堆栈]：");
				if (log.isErrorEnabled()) {
					log.error(sb.toString(), exception);
					log.error("######[ProviderDispatchImpl]打印异常信息结束");
				}
			}
			JournalLogger.doErrorDataHeader(exception);
			try {
				if (log.isErrorEnabled()) {
					log.error("[应用调度组件]尝试组织异常返回报文...");
				}
				// The configured error reply is built from the request. If building it throws, a
				// default reply with the same code, message and status "F" is used instead.
				retData = EsbExceptionConfig.getEsbExceptionRetData(
						exception.getErrorCode(), exception.getMessage(),
						"F", reqData);
			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error("[应用调度组件]组织异常返回报文失败,返回默认异常报文");
				}
				retData = DataTools.getRetData(exception
						.getErrorCode(), exception.getMessage(), "F");
			}
			JournalLogger.addRpMapBData(retData);
			repDataBeforeMapping = retData;
			// identify is still null when the failure came before identification, and then no
			// error mapping is tried. A failing error mapping is only logged, and the unmapped
			// error reply is kept.
			if ((null != identify) && (null != identify.getMappingID())
					&& !identify.getMappingID().equals("")) {
				try {
					if (log.isErrorEnabled()) {
						log.error("[应用调度组件]开始异常映射");
					}
					retData = doMapping(channel, identify,
							ServiceResultStatus.ERROR, retData);
				} catch (Exception ex) {
					if (log.isErrorEnabled()) {
						log.error("[应用调度组件]异常映射失败", ex);
					}
				}
			}
			JournalLogger.addRpMapAData(retData);
		} finally {
			// This runs on both the success and the error path. A timestamp is added only if no
			// earlier stage recorded it, so existing values are never overwritten.
			DataTools.checkProvStatus("", retData);
			if(JournalLogger.getProperties().getProperty("JTimeStamp2")==null){
				JournalLogger.addJournalProp("JTimeStamp2",
						String.valueOf(System.currentTimeMillis()));
			} 
			if(JournalLogger.getProperties().getProperty("JTimeStamp3")==null){
				JournalLogger.addJournalProp("JTimeStamp3",
					String.valueOf(System.currentTimeMillis()));
			} 
			JournalLogger.doRecordResData(retData, repDataBeforeMapping);
			if(log.isInfoEnabled()){
				log.info("[应用调度组件]记录应用流水日志..");
			}
			// A journal write failure is logged with the flow number and swallowed, so the reply
			// is still returned.
			try {
				JournalLogger.writeAndClearP();
			} catch (Exception e) {
				if (log.isWarnEnabled()) {
					log.warn("[应用调度组件]记录流水号:[" + flowNo
							+ "]流水失败", e);
				}
			}
			// This clears the identify, converter and sourceData values stored before mapping.
			sessionManager.removeSession();
		}
		if (log.isInfoEnabled())
			log.info("[应用调度组件][ProviderDispatchImpl][doDispatch]执行完成..");
		return retData;
	}

	/***************************************************************
	 *  // 服务识别
	 ***************************************************************/
	private Identify doIdentify(String channel, Object data) {
		if (log.isDebugEnabled())
			log.debug("[应用调度组件]进入服务识别前接入的数据为：[" + data + "]");
		// The connoisseur is fetched again on each call, by the config's identify name, which
		// replaces the instance set by componentsLoader.
		connoisseur = (TranConnoisseur) ComponentManagerGetter.getManager().getComponent(config.getServiceIdentifyName());
		Identify identify = null;
		// Any data that is not a CompositeData is cast to byte[], so other types throw
		// ClassCastException.
		if (data instanceof CompositeData)
			identify = connoisseur.identify(channel, (CompositeData) data);
		else
			identify = connoisseur.identify(channel, (byte[])data);

		// A null identification becomes a DispatchException, which dispatch wraps as E801.
		if (identify == null) {
			if (log.isDebugEnabled())
				log.debug("[应用调度组件]应用调度数据错误, 服务识别结果为空");
			throw new DispatchException(ExceptionConstant.getExceptionCode("unknown"));
		}
		if (log.isDebugEnabled())
			log.debug("[应用调度组件]服务识别结束");
		return identify;
	}

	/***************************************************************
	 *  数据映射
	 ***************************************************************/
	private CompositeData doMapping(String channel, Identify identify,
			CompositeData data) {
		if (log.isDebugEnabled())
			log.debug("[应用调度组件]接出前映射开始");
		String mappingid = identify.getMappingID();
		// Only a null mapping id skips mapping. An empty string is still passed to requestMapping.
		if (mappingid == null) {
			if (log.isWarnEnabled()) {
				log.warn(new StringBuffer().append("[应用调度组件]当前处理交易[").append(
						identify.getTranID()).append("]无数据映射配置，该处理不执行。"));
			}
			return data;
		}
		CompositeData mdata = mappingHandler.requestMapping(mappingid, data,
				channel);
		if (log.isDebugEnabled())
			log.debug("[应用调度组件]接出前映射结束");
		return mdata;
	}

	private CompositeData doMapping(String channel, Identify identify,
			ServiceResultStatus status, CompositeData data) {
		if (log.isDebugEnabled())
			log.debug("[应用调度组件]返回数据映射开始");
		CompositeData mdata = null;
		String mappingid = identify.getMappingID();
		if (null == mappingid) {
			if (log.isInfoEnabled()) {
				log.info(new StringBuffer().append("[应用调度组件]当前处理交易[").append(
						identify.getTranID()).append("]无数据映射配置，该处理不执行。"));
			}
			return data;
		}
		// SUCCESS selects responseMapping and ERROR selects failMapping. Any other status returns
		// the data unmapped, while a null status throws NullPointerException.
		if (status.equals(ServiceResultStatus.SUCCESS)) {
			mdata = mappingHandler.responseMapping(mappingid, data, channel);
		} else if (status.equals(ServiceResultStatus.ERROR)) {
			mdata = mappingHandler.failMapping(mappingid, data, channel);
		} else {
			if (log.isInfoEnabled()) {
				log.info(new StringBuffer().append("[应用调度组件]当前执行的交易[").append(
						identify.getTranID()).append("]后端返回结果既非成功也非失败，无法执行映射！"));
			}
			mdata = data;
		}
		if (log.isDebugEnabled())
			log.debug("[应用调度组件]返回数据映射结束");
		return mdata;
	}

	/***************************************************************
	 *  // 服务执行
	 ***************************************************************/
	private ServiceResult doService(Identify identify, CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]接出服务执行开始");
		}
		ServiceResult s = null;
		String serviceid = identify.getServiceID();
		// A null service id becomes E602, carrying the mapped request.
		if (serviceid == null) {
			throw new ExEsbException("80",
					"E602", "[应用调度组件]服务ID为空", data);
		}
		s = serviceExecutor.execute(serviceid, data);
		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]接出服务执行结束");
		}
		return s;
	}

	/**
	 * Double-checked locking makes components resolve once per instance. The second check inside
	 * the lock stops a thread that waited on the lock from loading them again.
	 */
	private void componentsLoader() {
		if (componentsIsLoad)
			return;
		synchronized (this) {
			if (componentsIsLoad)
				return;
			ComponentManager manager = ComponentManagerGetter.getManager();
			connoisseur = ((TranConnoisseur) manager
					.getComponent(this.connoisseurName));
			converter = ((MessageConverter) manager
					.getComponent(this.converterName));
			mappingHandler = ((MappingHandler) manager
					.getComponent(this.mappingHandlerName));
			serviceExecutor = ((ServiceExecutor) manager
					.getComponent(this.serviceExecutorName));
			exceptionHandler = ((ExceptionHandler) manager
					.getComponent(this.exceptionHandlerName));
			sessionManager = ((SessionManager) manager
					.getComponent(this.sessionManagerName));
			componentsIsLoad = true;
		}
	}
}
