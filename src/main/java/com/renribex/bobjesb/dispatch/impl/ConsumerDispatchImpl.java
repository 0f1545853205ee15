/*
 * Runs one request through a fixed pipeline: identify the transaction, unpack it into
 * CompositeData, map the request, execute the service, map the response and pack it back into
 * bytes. setConfig only stores component names, and componentsLoader resolves them from the
 * ComponentManager on the first dispatch, so setConfig must be called before any dispatch.
 * JournalLogger collects audit properties (flow number, timestamps, request and response data)
 * through the call, and the finally block writes them out and removes the session. Exceptions
 * inside the pipeline become an ExEsbException, which is turned into an error response, mapped and
 * packed, so such failures come back as response bytes rather than as a thrown exception.
 */
package com.renribex.bobjesb.dispatch.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.dc.eai.util.CompositeDataHelper;
import com.renribex.bobjesb.dispatch.IChannelSupport;
import com.renribex.bobjesb.exception.EsbExceptionConfig;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.journallog.SequenceGenerator;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.impls.esb.ESBConfig;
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

import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ESB主调组件
 * @see JournalLogger 审计日志记录工具类,所有的审计日志以及流水号的记录均在此进行
 */
public class ConsumerDispatchImpl implements ApplicationDispatch,IChannelSupport{

	private static Log log = LogFactory.getLog(ConsumerDispatchImpl.class);

	/**应用调度组件配置对象*/
	private DispatchConfig config;

	/**服务识别组件名称*/
	private String connoisseurName;

	/**服务识别组件实例*/
	private TranConnoisseur connoisseur;

		/**报文转换组件名称*/
	private String converterName;
	
	/**报文转换组件实例*/
	private MessageConverter converter;

	/**数据映射组件名称*/
	private String mappingHandlerName;

	/**数据映射组件实例*/
	private MappingHandler mappingHandler;

	/**服务调用组件名称*/
	private String serviceExecutorName;

	/**服务调用组件实例*/
	private ServiceExecutor serviceExecutor;

	/**异常处理组件名称*/
	private String exceptionHandlerName;
	
	/**会话管理者实例*/
	private SessionManager sessionManager = null;

	/**会话管理组件名称*/
	private String sessionManagerName = null;
	
		/**异常处理组件实例*/
	private ExceptionHandler exceptionHandler = null;	
	
	/**组件加载标志*/
	private volatile Boolean componentsIsLoad = false;

	/**ConsumerDispatchImpl 为程序设置各项配置信息
	*/
	public void setConfig(DispatchConfig config) {
		// Only the names are copied here. The instances are looked up once in componentsLoader, so
		// changing the config after the first dispatch does not reload them, except the identify
		// component, which doIdentify fetches again on every call.
		this.config = config;

		//获取各组件在Resource中指定名称
		connoisseurName = this.config.getServiceIdentifyName();
		converterName = this.config.getConverterName();
		mappingHandlerName = this.config.getMappingHandlerName();
		serviceExecutorName = this.config.getServiceExecutorName();
		exceptionHandlerName = this.config.getExceptionHandlerName();
		sessionManagerName = this.config.getSessionManagerName();
	}	
	
	/**
	 * attributes must not be null, because its Encoding entry is read before any check. Null
	 * channel or obj returns null. Every other outcome returns packed response bytes, or the
	 * fallback bytes from the error path.
	 */
	public byte[] doDispatch(String channel, Object obj, HashMap<String, String> attributes){
		if (log.isInfoEnabled())
			log.info("[应用调度组件][ConsumerDispatchImpl][doDispatch]开始执行..");
		
		//初始化 ThreadLocal
		Properties prop = JMSThreadLocal.get() ;
		// Reuses the thread's existing Properties when there is one, and otherwise installs a
		// fresh one, so code later on this thread always finds a non-null object.
		if( null == prop ){
			prop = new Properties() ;
		}
		JMSThreadLocal.set(prop) ;
		
		//加载组件
		componentsLoader();
		
		byte[] dispatchResult = null;
		//设置请求报文
		CompositeData reqData = null;
		//设置映射前响应报文
		CompositeData repDataBeforeMapping = null;
		// Created up front, not null, so the finally block can hand doRecordResData an object even
		// when the failure happens before any response is packed.
		CompositeData resDataBeforePack = new CompositeData();
		//设置响应报文
		CompositeData repData = null;
		//设置服务调用结果
		ServiceResult result = null;
		//设置服务识别组件
		Identify identify = null;
		//设置编码格式
		String encoding = (String)attributes.get("Encoding");
		// A missing, empty or whitespace-only Encoding falls back to GBK. For example, " " trims
		// to "" and becomes GBK.
		if(encoding == null||encoding.trim().equals(""))
			encoding = "GBK";
		
		// These checks return before the try block, so the finally block never runs for them:
		// nothing is journaled and the session is not removed. The ThreadLocal and the components
		// have already been set up by this point.
		if(null==channel)
		{
			if (log.isErrorEnabled()) 
				log.error("[应用调度组件]数据错误, 渠道ID为null...");
			return null;
		}
		
		if(null==obj)
		{
			if (log.isErrorEnabled())
				log.error("[应用调度组件]数据错误, 请求数据为null...");
			return null;
		}
		
		boolean newflowno = false;
		//获取ESB流水号
		String esbFlowNum = JournalLogger.getProperties().getProperty("ESBFlowNo");
		// A new flow number is generated only when the journal properties lack ESBFlowNo.
		// JTimeStamp1, LocationId and ThreadNo are recorded only in that case, so an existing flow
		// number keeps its earlier values.
		if(esbFlowNum == null) {
			newflowno = true;
			esbFlowNum = SequenceGenerator.getInstance().generate();
			JournalLogger.addJournalProp("ESBFlowNo",esbFlowNum);
			JournalLogger.addJournalProp("JTimeStamp1",String.valueOf(System.currentTimeMillis()));
			JournalLogger.addJournalProp("LocationId",ESBConfig.getConfig().getProperty("com.renribex.esb.client.instanceid"));
			JournalLogger.addJournalProp("ThreadNo",Thread.currentThread().getName());
		}
		
		try{
			//开始执行调度组件主逻辑
			if (log.isInfoEnabled())
				log.info("[应用调度组件]获取到的渠道名为["+channel+"],"+"ESB交易流水号为:["+esbFlowNum+"]");
			
			//设置渠道到审计日志
			JournalLogger.addJournalProp("ChannelId",channel);
			
			//进行服务识别(类型为XML报文的直接识别)
			if(obj instanceof CompositeData){
				// A CompositeData request is identified as it is. Any other object is cast to
				// byte[], and a failed cast is caught below and reported as the generic wrapped
				// error.
				CompositeData data = (CompositeData)obj;
				if (log.isDebugEnabled())
					log.debug("[应用调度组件]请求报文为:["+data+"]"+",对XML报文进行服务识别！");
				identify = doIdentify(channel,data);
			}else{
				//类型为定长报文的记录请求数据后进行服务识别
				byte[] request = (byte[])obj;
				JournalLogger.addRqData(request,encoding);
				if (log.isDebugEnabled())
					log.debug("[应用调度组件]请求报文内容为："+"["+new String(request)+"],"+"对定长报文进行服务识别！");
				// doIdentify throws instead of returning null, so identify is non-null on every
				// line after this one in the try block.
				identify = doIdentify(channel,request);
			}
			
			//添加服务识别信息至审计日志
			JournalLogger.addIdtyInfo(channel,identify.getMappingID(),identify.getTranID(),identify.getServiceID());
			
			//放入 服务识别结果 对象 到session中
			sessionManager.putSessionValue("identify",identify);
			
			//进行拆包,转换成内部数据格式
			reqData = doUnpack(identify);
			
			// reqData now holds the unpack result. It is journaled once before mapping and once
			// after.
			if (log.isInfoEnabled())
				log.info("[应用调度组件]请求数据映射开始，映射前数据为：[\n"+reqData+"\n]");
			JournalLogger.addRqUnpackData(reqData);
			//进行请求数据映射
			reqData = doMapping(channel,identify,reqData);
			//检测服务类型;
			DataTools.detectIsPenetrateService(identify,attributes);
			//记录贯通类型服务输入数据
			JournalLogger.doRecordReqData(reqData,identify);
			//添加最终请求数据至审计日志
			JournalLogger.addRqData(reqData);
			
			//执行指定服务
			result = doService(identify,reqData);
			repData = result.getOutput();
			// The status check runs before the response is logged and journaled, so anything it
			// throws skips response mapping and goes straight to the error path.
			DataTools.checkStatus(repData);
			
			if (log.isInfoEnabled())
				log.info("[应用调度组件]服务返回数据:[" + repData + "]");
			JournalLogger.addRpData(repData);
			
			//记录映射前响应报文
			repDataBeforeMapping = repData;
			//进行响应数据的映射处理
			repData = doMapping(channel, identify, result.status(), result.getOutput());
			//记录响应映射数据
			JournalLogger.addRpMapAData(repData);
			//执行组接动作
			CompositeDataHelper.deepCopy(repData,resDataBeforePack);
			// resDataBeforePack gets a deep copy of the mapped response before packing, for the
			// recording step in finally. doPack picks pack or errpack from the service's own
			// status.
			dispatchResult = doPack(identify, result.status(), repData, attributes);
			JournalLogger.addRpData(dispatchResult,encoding);

		}catch( Exception e) {
			//开始应用异常处理
			if (log.isDebugEnabled())
				log.debug("[应用调度组件]进入调度器统一异常处理");
			//统一异常处理
			//获取交易码，尝试将其添加到异常对象
			String tranId = null;
			// tranId stays null when identification itself failed.
			if(identify!=null){
				tranId = identify.getTranID();
			}
			ExEsbException exception;
			//判断抛出异常类型
			if(e instanceof ExEsbException){
				// An existing ESB exception keeps any channel, service code and subsystem it
				// already carries. Only null fields are filled in, with subsystem defaulting to
				// "01".
				exception = (ExEsbException)e;
				if(exception.getChannelName()==null){
					exception.setChannelName(channel);
				}
				if(exception.getServiceCode()==null){
					exception.setServiceCode(tranId);
				}
				if(exception.getSubSystem()==null){
					exception.setSubSystem("01");
				}
			}else{
				// Any other exception is wrapped with fixed codes. reqData is passed along, and it
				// is still null if the failure came before unpacking.
				exception = new ExEsbException(channel,tranId,"01","80","E999","ESB未定义异常",reqData, e);
			}

			//记录异常标志
			JournalLogger.doErrorDataHeader(exception);
			//打印日志信息
			if (log.isErrorEnabled()) {
				StringBuilder sb = new StringBuilder("\n");
				sb.append("######[ConsumerDispatchExt8583Impl]捕获运行时异常,开始打印异常信息...\n");
				sb.append("######[ESB错误编号]："+exception.getEsbErrorNo()+"\n");
				sb.append("######[ESB错误代码]："+exception.getErrorCode()+"\n");
				sb.append("######[ESB错误信息]："+exception.getMessage()+"\n");
				sb.append("######[ESB异常堆栈]：");
				if (log.isErrorEnabled())
					log.error(sb.toString(),exception);
				log.error("\n######[ConsumerDispatchExt8583Impl]打印异常信息结束");

			}
			//记录异常标志
			JournalLogger.addExpData(exception,exception.getEsbErrorNo());

			try {
				//组织异常报文
				if (log.isErrorEnabled())
					log.error("[应用调度组件]尝试组织异常返回报文...");
				// The configured error response is built from the error code, the message, status
				// "F" and the request data. If building it throws, the simpler DataTools response
				// with the same code and message is used instead.
				repData = EsbExceptionConfig.getEsbExceptionRetData(exception.getErrorCode(), exception.getMessage(), "F", reqData);
			} catch (Exception ex) {
				if (log.isErrorEnabled())
					log.error("[应用调度组件]组织异常返回报文失败,返回默认异常报文");
				repData = DataTools.getRetData(exception.getErrorCode(), exception.getMessage(), "F");
			}
			
			//保存响应报文，用于审计日志记录
			JournalLogger.addRpData(repData);
			
			//记录映射前响应报文
			repDataBeforeMapping = repData;
			
			// Error mapping runs only when a non-empty mapping id exists. If it fails, the error
			// is logged and the unmapped error response is kept.
			if(identify!=null && identify.getMappingID()!=null && !identify.getMappingID().equals("")){
				try {
					//开始进行异常映射
					if (log.isErrorEnabled())
						log.error("[应用调度组件]开始异常映射");
					repData = doMapping(channel, identify, ServiceResultStatus.ERROR, repData);
				} catch (Exception ex) {
					if (log.isErrorEnabled())
						log.error("[应用调度组件]异常映射失败", ex);
				}
			}
			// A synthetic ERROR result makes doPack take the errpack branch, and it matches the
			// status passed to the error mapping above.
			result = new ServiceResult();
			result.setOutput(repData);
			result.setStatus(ServiceResultStatus.ERROR);
			CompositeDataHelper.deepCopy(repData, resDataBeforePack);
			try {
				//尝试对异常报文组包
				dispatchResult = doPack(identify,result.status(),repData, attributes);
			}catch(Exception ex){
				if (log.isErrorEnabled())
					log.error("[应用调度组件]异常组包失败");
				// If even the error packing fails, the caller receives the literal bytes
				// ESBFATALERROR, so a response is still returned.
				dispatchResult = ("ESBFATALERROR").getBytes();
			}

			// The error-path response is journaled with GBK, whatever encoding the request used.
			JournalLogger.addRpData(dispatchResult,"GBK");
		}finally{
			//补刷第二三时间戳
			if(JournalLogger.getProperties().getProperty("JTimeStamp2")==null)
				JournalLogger.addJournalProp("JTimeStamp2",String.valueOf(System.currentTimeMillis()));
			
			// JTimeStamp2 and JTimeStamp3 get the current time only when nothing set them earlier
			// in the call. JTimeStamp4 is always written here.
			if(JournalLogger.getProperties().getProperty("JTimeStamp3")==null)
				JournalLogger.addJournalProp("JTimeStamp3",String.valueOf(System.currentTimeMillis()));			

			//添加第四时间戳
			JournalLogger.addJournalProp("JTimeStamp4",String.valueOf(System.currentTimeMillis()));

			//记录贯通
			JournalLogger.doRecordResData(resDataBeforePack,repDataBeforeMapping);

			if (log.isInfoEnabled()) 
				log.info("[应用调度组件]记录应用流水日志..");
			// A journal write failure is only logged as a warning. dispatchResult is still
			// returned, and the session is still removed afterwards.
			try{
				// 调用审计日志组件记录日志;
				JournalLogger.writeAndClearC();
			}catch(Exception e){
				if (log.isWarnEnabled())
					log.warn("[应用调度组件]记录流水号:["+esbFlowNum+"]流水失败",e);
			}
			//移除会话上下文
			sessionManager.removeSession();
		}
		
		if (log.isInfoEnabled())
			log.info("[应用调度组件][ConsumerDispatchImpl][doDispatch]执行完成..");

		return dispatchResult;
	}



	/**
	 * 
	 * doDispatch
	 * Describe: 定长的请求报文自动识别走 doDispatch(channel, obj, HashMap<String,String> map) 方法
	 * @param channel
	 * @param obj
	 * @return
	 */
	public byte[] doDispatch(String channel, Object obj) {
		// An empty attributes map means the encoding always defaults to GBK on this path.
		return this.doDispatch(channel, obj, new HashMap<String,String>());
	}


	/**
	 * 
	 * dispatch
	 * Describe: 非定长请求的业务调用接口,未实现,始终返回null;
	 * @param channel
	 * @param obj
	 * @return
	 */
	public CompositeData dispatch(String channel, Object obj) {
		return null;
	}

	/***********************************************************************************
	 *
	 * 内部方法区
	 *
	 ***********************************************************************************/
	/**
	 * 调用识别组件对报文进行识别
	 * @param channel String
	 * @param data Object
	 * @return Identify
	 */
	private Identify doIdentify(String channel, Object data) {
		// The identify component is fetched again by its configured name on each call, which
		// replaces the instance stored by componentsLoader.
		connoisseur = (TranConnoisseur) ComponentManagerGetter
				.getManager().getComponent(config.getServiceIdentifyName());
		Identify identify = null;
		if(data instanceof CompositeData){
			identify = connoisseur.identify(channel, (CompositeData)data);
		}else{
			identify = connoisseur.identify(channel, (byte[])data);
		}
		// A null identification is turned into a DispatchException with the "unknown" code, which
		// doDispatch's catch block handles.
		if ( null == identify ) {
			if (log.isDebugEnabled())
				log.debug("[应用调度组件]数据错误, 服务识别结果为空");
			throw new DispatchException(ExceptionConstant.getExceptionCode("unknown"));
		}
		return identify;
	}


	/**
	 * doUnpack
	 * @param identify Identify
	 * @return CompositeData
	 */
	private CompositeData doUnpack(Identify identify) {

		CompositeData tranData = identify.getData();
		if (null == tranData)
			tranData = new CompositeData();
		// The converter unpacks the message carried by identify. A null result is rejected with
		// DispatchException "2006".
		tranData = converter.unpack(identify.getMessage(), identify);
		if (null == tranData) {
			throw new DispatchException("2006");
		}

		return tranData;
	}

	/**
	 * doPack
	 * @param identify Identify
	 * @param status ServiceResultStatus
	 * @param data CompositeData
	 * @param attributes HashMap
	 * @return byte[]
	 */
	private byte[] doPack(Identify identify,
			ServiceResultStatus status,
			CompositeData data,
			HashMap<String,String> attributes)
	{
		byte[] response = null;
		//后端返回成功组织返回报文
		if (status.equals(ServiceResultStatus.SUCCESS)) {
			// Only SUCCESS and ERROR can be packed. Any other status throws DispatchException
			// "2007", which on the error path leads to the ESBFATALERROR bytes.
			response = converter.pack(data, identify);
		} else if (status.equals(ServiceResultStatus.ERROR)) {
		//后端返回失败组织返回报文
			response = converter.errpack(data, identify);
		} else {
			//返回非成功或失败报文
			throw new DispatchException("2007");
		}

		return response;

	}

	/**
	 * 调用数据映射组件，对数据进行正向映射处理
	 * @param channel String
	 * @param identify Identify
	 * @param data CompositeData
	 * @return CompositeData
	 */
	private CompositeData doMapping(String channel, Identify identify,
			CompositeData data) {
		CompositeData mdata;
		String mappingid = identify.getMappingID();
		// With no mapping id, the request passes through unchanged, and ISPENETRATE=1 is recorded
		// in the journal.
		if ( null == mappingid ) {
			if (log.isInfoEnabled())
				log.info(new StringBuffer().append("[应用调度组件]当前处理交易[").append(
						identify.getTranID()).append("]无数据映射配置，该处理不执行。"));
			JournalLogger.addJournalProp("ISPENETRATE","1");
			return data;
		}
		mdata = mappingHandler.requestMapping(mappingid, data, channel);

		return mdata;
	}

	private CompositeData doMapping(String channel, Identify identify,ServiceResultStatus status,
			CompositeData data) {
		CompositeData mdata = null;
		String mappingid = identify.getMappingID();
		// Unlike the request overload, a missing mapping id here returns the data unchanged
		// without touching ISPENETRATE.
		if ( null == mappingid ) {
			if (log.isInfoEnabled())
				log.info(new StringBuffer().append("[应用调度组件]当前处理交易[").append(
						identify.getTranID()).append("]无数据映射配置，该处理不执行。"));

			return data;
		}
		// SUCCESS uses responseMapping and ERROR uses failMapping. Any other status leaves the
		// data unmapped and only logs it.
		if (status.equals(ServiceResultStatus.SUCCESS)) {
			//后端返回成功执行返回映射
			mdata = mappingHandler.responseMapping(mappingid, data, channel);
		} else if (status.equals(ServiceResultStatus.ERROR)) {
			//后端返回失败,执行异常映射
			mdata = mappingHandler.failMapping(mappingid, data, channel);
		} else {
			if (log.isInfoEnabled())
				log
						.info(new StringBuffer().append(
								"[应用调度组件]当前执行的交易[").append(identify.getTranID())
								.append("]后端返回结果既非成功也非失败，无法执行映射！"));
			mdata = data;
		}
		return mdata;
	}


	/**
	 * 调用服务调用组件，执行具体的服务
	 * @param identify Identify
	 * @param data CompositeData
	 * @return ServiceResult
	 */
	private ServiceResult doService(Identify identify, CompositeData data) {

		ServiceResult s = null;
		String serviceid = identify.getServiceID();
		// A transaction with no service id cannot run and fails with DispatchException "2008".
		// Otherwise the executor's result is returned as it is.
		if (null == serviceid) {
			if (log.isInfoEnabled())
				log
						.info(new StringBuffer().append("[应用调度组件]当前执行的交易[")
								.append(identify.getTranID()).append(
										"]无对应的服务设置，无法继续执行！"));
			throw new DispatchException("2008");
		}
		s = serviceExecutor.execute(serviceid, data);

		return s;
	}




	
	/**
	 * 组件加载函数
	 */
	private void componentsLoader(){
		// This is double-checked locking on a volatile flag. The flag is written only after all
		// six components are assigned, so a thread that reads true also sees the loaded fields.
		// Loading happens once per instance and is never retried.
		if(componentsIsLoad){
			return;
		}else{
			synchronized(this){
				if(componentsIsLoad){
					return;
				}
				ComponentManager manager = ComponentManagerGetter.getManager();
				connoisseur = (TranConnoisseur)manager.getComponent(connoisseurName);
				converter=(MessageConverter)manager.getComponent(converterName);
				mappingHandler = (MappingHandler)manager.getComponent(mappingHandlerName);
				serviceExecutor = (ServiceExecutor)manager.getComponent(serviceExecutorName);
				exceptionHandler = (ExceptionHandler)manager.getComponent(exceptionHandlerName);
				sessionManager = (SessionManager)manager.getComponent(sessionManagerName);
				componentsIsLoad = true;
			}
		}
	}	
	

}
