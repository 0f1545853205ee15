/*
 * Runs one channel request through service identification, request mapping, back-end service
 * execution and response mapping, and returns the resulting CompositeData. Each stage is a
 * component looked up by name from the shared ComponentManager; the names come from the
 * DispatchConfig given to setConfig, and the components are fetched once, lazily, on the first
 * dispatch call. Bad input, an empty service result or any exception during processing is turned
 * into fixed error data from DataTools (E001, E002 or E003, status F) instead of being thrown. The
 * identify result, the converter and the original request are put into the SessionManager before
 * mapping and execution run.
 */
package com.renribex.bobjesb.dispatch.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.renribex.bobjesb.util.DataTools;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 应用调度组件简单实现
 * 
 */
public class ProxyServiceDispatchImpl implements ApplicationDispatch {
	/**日志实例**/
	private static Log log = LogFactory.getLog(ProxyServiceDispatchImpl.class);

	/**应用调度配置**/
	private DispatchConfig config;

	/** 服务识别器名称 **/
	private String connoisseurName;

	/** 服务识别器 **/
	private TranConnoisseur connoisseur;

	/** 数据转换器组件Name **/
	private String converterName;

	/**数据转换器组件**/
	private MessageConverter converter;

	/** 前后数据映射处理组件Name **/
	private String mappingHandlerName;

	/** 前后数据映射处理组件 **/
	private MappingHandler mappingHandler;

	/** 服务执行组件Name **/
	private String serviceExecutorName;

	/** 服务执行组件 **/
	private ServiceExecutor serviceExecutor;

	/** 异常处理组件Name **/
	private String exceptionHandlerName;

	/** 会话管理组件 **/
	private SessionManager sessionManager = null;

	/** sessionManagerName **/
	private String sessionManagerName = null;

	/** 异常处理组件 **/
	private ExceptionHandler exceptionHandler = null;

	/**组件加载标识**/
	private volatile Boolean componentsIsLoad = false;

	/**
	 * Copies every component name out of the config. It must run before the first dispatch,
	 * because componentsLoader resolves components by these names and doIdentify reads config
	 * directly. A null config fails here with a NullPointerException.
	 */
	public void setConfig(DispatchConfig config) {
		this.config = config;
		connoisseurName = this.config.getServiceIdentifyName();
		converterName = this.config.getConverterName();
		mappingHandlerName = this.config.getMappingHandlerName();
		serviceExecutorName = this.config.getServiceExecutorName();
		exceptionHandlerName = this.config.getExceptionHandlerName();
		sessionManagerName = this.config.getSessionManagerName();
	}

	public byte[] doDispatch(String channel, Object obj) {
		return null;
	}

	/**
	 * Returns mapped service output on success, or DataTools error data: E001 for a null channel
	 * or request, E002 for an empty service result, and E003 for any exception.
	 */
	public CompositeData dispatch(String channel, Object obj) {
		if (log.isInfoEnabled())
			log.info("[应用调度组件][ProxyServiceDispatchImpl][doDispatch]开始执行..");

		CompositeData retData = null;
		// Called before the try block, so a failure while loading components is not turned into
		// E003 and reaches the caller.
		this.componentsLoader();
		try {
			/*检查调度数据*/
			if (channel == null) {
				if (log.isDebugEnabled())
					log.debug("应用调度数据错误, 渠道ID为null");
				retData = DataTools.getRetData("E001", "请求数据非法", "F");
				return retData;
			}
			if (obj == null) {
				if (log.isDebugEnabled())
					log.debug("应用调度数据错误, 请求数据为null");
				retData = DataTools.getRetData("E001", "请求数据非法", "F");
				return retData;
			}

			Identify identify = null;
			// The request is always cast to CompositeData, so a request of any other type throws
			// ClassCastException and ends as E003. sourceData keeps the object as received, while
			// reqData is later rebound to the mapped request.
			CompositeData reqData = (CompositeData) obj;
			// 保存请求源数据
			CompositeData sourceData = (CompositeData) obj;

			/*前置-服务识别*/
			identify = doIdentify(channel, reqData);

			if (log.isDebugEnabled())
				log.debug("组合交易服务识别中 ServiceID = " + identify.getServiceID());
			if (log.isDebugEnabled())
				log.debug("组合交易服务识别中  channel  = " + identify.getChannel());

			// put 识别器、转换器与源数据在session中
			sessionManager.putSessionValue("identify", identify);
			// Stored after identification succeeds and before doMapping and doService run.
			sessionManager.putSessionValue("converter", converter);
			sessionManager.putSessionValue("sourceData", sourceData);

			if (log.isDebugEnabled())
				log.debug("渠道编号为：" + channel);

			/*前置-数据映射*/
			reqData = doMapping(channel, identify, reqData);
			if (log.isDebugEnabled())
				log.debug("组合交易服务识别为：" + identify);

			if (log.isDebugEnabled())
				log.debug("组合交易请求数据为：" + reqData);

			/*前置-交易调度处理*/
			ServiceResult result = doService(identify, reqData);
			if (log.isDebugEnabled())
				log.debug("接出服务接收到的返回结果为[" + (result == null ? null : result.getOutput()) + "]");

			// A missing result or a result without output returns E002 at once, and response
			// mapping is skipped.
			if (null == result || null == result.getOutput()) {
				if (log.isErrorEnabled())
					log.error("返回数据是否为空");
				retData = DataTools.getRetData("E002", "服务系统返回数据为空", "F");
				return retData;
			}

			// This value is only logged; the line after the log replaces it with the
			// response-mapped output.
			retData = result.getOutput();

			if (log.isDebugEnabled())
				log.debug("服务系统返回数据为[" + retData + "]");

			/*后置-数据映射处理*/
			//结果：retData
			retData = doMapping(channel, identify, result.status(), result.getOutput());

		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("调度执行异常", e);
			// DispatchException from doIdentify or doService also ends here, so its specific code
			// is only logged and the caller always receives E003.
			retData = DataTools.getRetData("E003", "应用调度执行异常", "F");
			return retData;
		}
		if (log.isInfoEnabled())
			log.info("[应用调度组件][ProxyServiceDispatchImpl][doDispatch]执行完成..");
		return retData;
	}

	/**
	 * 服务识别
	 * @param channel
	 * @param data
	 * @return 识别结果
	 */
	private Identify doIdentify(String channel, Object data) {
		if (log.isDebugEnabled())
			log.debug("服务识别开始");
		
		// Fetches the identifier again on each call using the name from config, which overwrites
		// the instance componentsLoader stored.
		connoisseur = (TranConnoisseur) (ComponentManagerGetter.getManager().getComponent(config.getServiceIdentifyName()));
		Identify identify = null;
		// Data that is not a CompositeData is cast to byte[]. Called from dispatch, the data is
		// always a CompositeData.
		if (data instanceof CompositeData) {
			identify = connoisseur.identify(channel, (CompositeData) data);
		} else {
			identify = connoisseur.identify(channel, (byte[]) data);
		}
		// A null identification stops dispatch with the exception code registered under "unknown".
		if (identify == null) {
			if (log.isDebugEnabled()) {
				log.debug("应用调度数据错误, 服务识别结果为空");
			}
			throw new DispatchException(ExceptionConstant.getExceptionCode("unknown"));
		}

		if (log.isDebugEnabled())
			log.debug("服务识别结束");
		return identify;
	}

	/**
	 * 前映射调度
	 * @param channel 渠道ID
	 * @param identify 服务识别结果
	 * @param data 请求数据
	 * @return 映射结果
	 */
	private CompositeData doMapping(String channel, Identify identify, CompositeData data) {
		if (log.isDebugEnabled())
			log.debug("接出前映射开始");
		// A null mapping ID means the request is passed on unchanged. Otherwise the mapping
		// handler builds the request from the mapping ID, the data and the channel.
		String mappingid = identify.getMappingID();
		//数据处于非映射配置，则无需映射
		if (mappingid == null) {
			if (log.isWarnEnabled())
				log.warn(new StringBuffer().append("当前处理交易[").append(identify.getTranID()).append("]无数据映射配置，该处理不执行。"));
			return data;
		}
		//将数据连同配置ID一起传入mappingHandler
		CompositeData mdata = mappingHandler.requestMapping(mappingid, data, channel);
		if (log.isDebugEnabled())
			log.debug("接出前映射结束");
		return mdata;
	}

	/**
	 * 后映射调度
	 * @param identify 服务识别结果
	 * @param data 数据
	 * @return 映射结果
	 */
	private CompositeData doMapping(String channel, Identify identify, ServiceResultStatus status, CompositeData data) {
		if (log.isDebugEnabled())
			log.debug("返回数据映射开始");

		CompositeData mdata = null;
		// The result status picks the mapping: SUCCESS uses responseMapping and ERROR uses
		// failMapping. A null status throws NullPointerException at the equals call, and dispatch
		// turns it into E003.
		String mappingid = identify.getMappingID();
		//无须映射数据处理
		if (null == mappingid) {
			if (log.isInfoEnabled()) {
				log.info(new StringBuffer().append("当前处理交易[").append(identify.getTranID()).append("]无数据映射配置，该处理不执行。"));
			}
			return data;
		}
		//进行数据的转换处理
		if (status.equals(ServiceResultStatus.SUCCESS)) {//成功返回数据执行responseMapping
			mdata = mappingHandler.responseMapping(mappingid, data, channel);
		} else if (status.equals(ServiceResultStatus.ERROR)) {//失败返回执行failMapping
			mdata = mappingHandler.failMapping(mappingid, data, channel);
		} else {
			if (log.isInfoEnabled()) {
				log.info(new StringBuffer()
						.append("当前执行的交易[")
						.append(identify.getTranID())
						.append("]后端返回结果既非成功也非失败，无法执行映射！"));
			}
			// Any other status passes the back-end output through unmapped.
			mdata = data;
		}
		
		if (log.isDebugEnabled())
			log.debug("返回数据映射结束");

		return mdata;
	}

	/**
	 * 接出服务执行
	 * @param identify
	 * @param data
	 * @return 执行结果
	 */
	private ServiceResult doService(Identify identify, CompositeData data) {
		if (log.isDebugEnabled())
			log.debug("接出服务执行开始");

		ServiceResult s = null;
		String serviceid = identify.getServiceID();
		// Without a service ID nothing can be executed, so error code 2008 is thrown, and dispatch
		// reports it as E003.
		if (serviceid == null) {
			if (log.isInfoEnabled()) {
				log.info(new StringBuffer().append("当前执行的交易[").append(identify.getTranID()).append("]无对应的服务设置，无法继续执行！"));
			}
			throw new DispatchException("2008");
		}
		if (log.isDebugEnabled())
			log.debug("进入integrator前请求 ServiceID 为：" + serviceid + " ; 数据为：" + data);
		//执行接出服务，返回数据
		s = serviceExecutor.execute(serviceid, data);

		if (log.isDebugEnabled())
			log.debug("接出服务执行结束");
		return s;
	}

	/**
	 * Double-checked loading: the unsynchronized read skips the lock once loading is done. The
	 * second check inside the lock stops two threads that both saw false from loading twice.
	 */
	private void componentsLoader() {
		if (componentsIsLoad) {
			return;
		}
		synchronized (this) {
			if (componentsIsLoad) {
				return;
			}
			ComponentManager manager = ComponentManagerGetter.getManager();
			connoisseur = (TranConnoisseur) manager.getComponent(connoisseurName);
			converter = (MessageConverter) manager.getComponent(converterName);
			mappingHandler = (MappingHandler) manager.getComponent(mappingHandlerName);
			serviceExecutor = (ServiceExecutor) manager.getComponent(serviceExecutorName);
			exceptionHandler = (ExceptionHandler) manager.getComponent(exceptionHandlerName);
			sessionManager = (SessionManager) manager.getComponent(sessionManagerName);
			// Set last, after every component field is assigned. Because the flag is volatile, a
			// thread that reads true also sees those assignments.
			componentsIsLoad = true;
		}
	}
}
