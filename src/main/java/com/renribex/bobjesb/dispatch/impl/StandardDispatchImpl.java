/*
 * Turns one inbound channel message into a packed response by running it through a fixed sequence:
 * unpack the bytes, optionally run a security check, identify the service, map the request,
 * execute the backend service, map the response, and pack it. doDispatch drives the sequence. Each
 * private helper wraps one component that componentsLoader fetches once from the component
 * manager. Journal properties such as the flow number, timestamps and request and response data
 * build up in JournalLogger during the call and are written and cleared in the finally block,
 * which also removes the thread's session. Exceptions raised in the main path become an error
 * response built by errpack rather than propagating.
 */
package com.renribex.bobjesb.dispatch.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.dc.eai.util.CompositeDataHelper;
import com.renribex.bobjesb.dispatch.IChannelSupport;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.journallog.SequenceGenerator;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;
import com.renribex.integrator.channel.platform.dispatch.DispatchConfig;
import com.renribex.integrator.channel.platform.exception.app.ConfigContainerException;
import com.renribex.integrator.channel.platform.exception.app.DispatchException;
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

public class StandardDispatchImpl implements ApplicationDispatch, IChannelSupport {
	private static Log log = LogFactory.getLog(StandardDispatchImpl.class);
	/**
	 * Source of component names, captured by setConfig; doIdentify also reads the identifier name
	 * from it on every call.
	 */
	private DispatchConfig config;
	
	private String connoisseurName;
	/**
	 * Loaded by componentsLoader but reassigned by doIdentify on each identification.
	 */
	private TranConnoisseur connoisseur;
	private String converterName;
	private MessageConverter converter;
	private String mappingHandlerName;
	private MappingHandler mappingHandler;
	private String serviceExecutorName;
	private ServiceExecutor serviceExecutor;
	private com.renribex.integrator.channel.platform.session.SessionManager sessionManager = null;
	private String sessionManagerName = null;
	/**
	 * Volatile so that a thread seeing true also sees the component fields assigned before it was
	 * set in componentsLoader.
	 */
	private volatile Boolean componentsIsLoad = false;
	
	/**
	 * 对config中的相关组件名称进行配置赋值
	 * 
	 */
	public void setConfig(DispatchConfig config) {
		// Must be called before the first doDispatch, because componentsLoader resolves components
		// by the names captured here; later changes to config are not seen except by doIdentify.
		this.config = config;
		
		connoisseurName = this.config.getServiceIdentifyName();
		converterName = this.config.getConverterName();
		mappingHandlerName = this.config.getMappingHandlerName();
		serviceExecutorName = this.config.getServiceExecutorName();
		sessionManagerName = this.config.getSessionManagerName();
	}
	
	
	
	@Override
	public byte[] doDispatch(String channel, Object obj,HashMap<String, String> attributes) {
		if(log.isInfoEnabled()){
			log.info("[应用调度组件][StandardDispatchImpl][doDispatch]开始执行..");
		}
		
		// JMS配置信息
		Properties prop = JMSThreadLocal.get();		
		// Reuses Properties already bound to the thread, so an outer dispatch's JMS settings
		// survive; a fresh empty set is bound only when none exists.
		if( null == prop )
		{
			prop = new Properties();										
		}
		JMSThreadLocal.set( prop );
				
		/**
		 * 交易流水处理
		 * 1、生成交易流水
		 * 2、配置交易流水信息
		 */
		boolean newflowno = false;
		//流水号
		String esbFlowNum = JournalLogger.getProperties().getProperty("ESBFlowNo");
		// A missing flow number marks the first dispatch on this journal, which generates the
		// number and stamps start time, location and thread. A nested dispatch finding an existing
		// number reuses it and leaves the start stamps untouched.
		if(esbFlowNum == null){//第一个Dispatch，需要记流水
			newflowno = true;
			//生成交易流水号
			esbFlowNum = SequenceGenerator.getInstance().generate();
			//将流水号放入至JournalLogger对象
			JournalLogger.addJournalProp("ESBFlowNo", esbFlowNum);
			JournalLogger.addJournalProp("JTimeStamp1", String.valueOf(System.currentTimeMillis()));
			JournalLogger.addJournalProp("LocationId", ESBConfig.getConfig().getProperty("com.renribex.esb.client.instanceid"));
			JournalLogger.addJournalProp("ThreadNo", Thread.currentThread().getName());
		}		
		
		//调用实例载入函数
		componentsLoader();
		
		byte[] respByte = null;
		CompositeData reqData = null;
		CompositeData repData = null;
		CompositeData repDataBeforeMapping = null;
		// Created non-null so the finally block can record it even when a failure occurs before
		// any deep copy fills it.
		CompositeData resDataBeforePack=new CompositeData();
		ServiceResult result = null;
		Identify identify = null;
		Identify packIdentify = null;
		
		// 未传入属性时按空属性处理
		if (attributes == null) {
			// The two-argument doDispatch passes null here, so an empty map makes every attribute
			// lookup below return null instead of throwing.
			attributes = new HashMap<String, String>();
		}
		String packageType = attributes.get("packagetype");
		String securityFlag = attributes.get("SECURITYFlag");
		String isSplitChannel = attributes.get("isSplitChannel");
		String isInterceptPre4Char = attributes.get("isInterceptPre4Char");
		
		CompositeData errData = new CompositeData();
		// Defaults to true, so requests without the security flag go straight to the normal path.
		boolean checkResut = true;
		
		try {
			// A null payload fails as E001 in the catch block, where identify is still null and
			// the tranId stays null.
			if (obj == null) {
				throw new ExEsbException("80",
						"E001", "[应用调度组件]请求数据为空", null);
			}
			// packIdentify carries the original channel and the packagetype attribute as tranID.
			// It is used for unpacking and for both packing paths, independent of the identify
			// produced later by service identification.
			packIdentify = IdentifyFactory.getInstance();
			packIdentify.setChannel(channel);
			packIdentify.setTranID(packageType);

			// A CompositeData payload skips raw logging, trimming and unpacking. Any other type is
			// cast to byte[], so an unexpected type throws ClassCastException and ends as an E999
			// error response.
			if (obj instanceof com.dc.eai.data.CompositeData) {
				reqData = (com.dc.eai.data.CompositeData) obj;
			} else {
				byte[] reqByte = (byte[]) obj;
				/**
				 * 写入请求日志
				 */
				JournalLogger.addRqData(reqByte, "GBK");
				
				//去除实例报文左右侧空格和特殊字符
				reqByte = DataTools.byteTrim(reqByte);

				reqData = doUnpack(reqByte,	packIdentify);
			}
			
			// Only the value "Y" after trimming triggers the check. The security manager reports
			// failure through its return value and fills errData.
			if(securityFlag != null && securityFlag.trim().equals("Y")){
				checkResut = com.renribex.bobjesb.security.SecurityManager.getManager().doCheck(channel, reqData, errData, attributes);
			}
			
			//如果未拆分渠道,则需要获取渠道号
			if(isSplitChannel == null || !isSplitChannel.trim().equals("Y")){
				//获取渠道号
				Field consumerSvrID = reqData.getStruct("SYS_HEAD").getField("CONSUMER_SVR_ID");
				// Unless the channel is already split, a non-blank CONSUMER_SVR_ID in SYS_HEAD
				// replaces the channel; for example " ABC " becomes "ABC". packIdentify keeps the
				// channel it was given earlier.
				if(consumerSvrID!=null && consumerSvrID.strValue().trim().length()>0){
					channel = consumerSvrID.strValue().trim();
				}
			}
			
			if(log.isInfoEnabled()){
				log.info("[应用调度组件]获取到的渠道名为["+channel+"]"+",获取到拆组包标识为["+packageType+"],ESB交易流水号为:["+esbFlowNum+"]");
			}
			// Records the channel after any override, so the journal shows the resolved channel.
			JournalLogger.addJournalProp("ChannelId", channel);
			/**
			 * 写入请求日志
			 */	
			JournalLogger.addRqUnpackData(reqData);	
			
		
			if(checkResut){ //认证通过，进入正常逻辑
				if(log.isInfoEnabled()){
					log.info("[应用调度组件]请求数据为:[" + reqData + "]");
				}
				// 服务识别
				identify = doIdentify(channel, reqData);
				
				// When identification yields nothing, the destination attribute serves as the
				// service ID and the channel as the tranID. No mapping ID is set, so both mapping
				// steps pass data through unchanged.
				if(identify == null){
					String destination = attributes.get("destination");
					if(destination == null || (destination).equals("")){
						if(log.isDebugEnabled())
							log.debug("[应用调度组件]数据错误, 服务识别结果为空");
						
						// Journals the failed identification with null IDs before throwing E402.
						JournalLogger.addIdtyInfo(channel, null, null, null);
						throw new ExEsbException("80",
								"E402", "[应用调度组件]服务识别结果为空", reqData);
					}else{
						identify = IdentifyFactory.getInstance();
						identify.setChannel(channel);
						identify.setServiceID(destination);
						identify.setTranID(channel);
					}
				}
				
				// 记录服务识别返回的mappingid,tranid,serviceid		
				JournalLogger.addIdtyInfo(channel, identify.getMappingID(), identify.getTranID(),identify.getServiceID());
				
				//把identify 放入会话
				sessionManager.putSessionValue("identify", identify);
				// 服务请求前数据映射
				reqData = doMapping(channel, identify, reqData);
				
				//判断是否透传服务
				DataTools.detectIsPenetrateService(identify, attributes);
				
				/**
				 * 写入请求日志
				 */	
				JournalLogger.doRecordReqData(reqData, identify);
				
				// The request is journaled after mapping, which is the form sent to the backend.
				JournalLogger.addRqData(reqData);	
				//执行后端服务
				result = doService(identify, reqData);
				
				JournalLogger.addRpData(result.getOutput());
				
				// Selects which DataTools status check inspects the backend output. If the check
				// throws, control goes to the catch block and an error response results.
				if(isInterceptPre4Char != null && isInterceptPre4Char.equals("Y")){ //根据前4个字符判断交易是否成功
					DataTools.checkPre4PositonStatus(result.getOutput());
				}else{
					DataTools.checkStatus(result.getOutput());
				}
				// Keeps the unmapped backend output so the finally block can journal it next to
				// the packed-side copy.
				repDataBeforeMapping = result.getOutput();
				
				if (log.isInfoEnabled()) {
					log.info("[应用调度组件]服务返回数据:[" + repDataBeforeMapping + "]");
				}
				//服务返回数据映射
				repData = doMapping(channel, identify, result.status(), result.getOutput());
				
			}else{ //认证失败，不进入正常逻辑
				// On security failure the filled errData becomes the response and goes through
				// normal pack, not errpack. The C0/EC01 exception is only journaled, never thrown.
				repData = errData;
				JournalLogger.addRpData(repData);
 
				ExEsbException exception = new ExEsbException("C0",
						"EC01", "[应用调度组件]安全认证失败", reqData);
				
				exception.setChannelName(channel);
				exception.setSubSystem("01");
				exception.setServiceCode(packageType);
				
				JournalLogger.doErrorDataHeader(exception);
				JournalLogger.addExpData(exception, exception.getEsbErrorNo());
			}
			
			JournalLogger.addRpMapAData(repData);
			
			// Snapshot of the final response data before packing, recorded in finally by
			// doRecordResData.
			CompositeDataHelper.deepCopy(repData, resDataBeforePack);
			
			// 组包
			respByte = doPack(packIdentify, repData);
			/**
			 * 写入应答日志
			 */
			JournalLogger.addRpData(respByte, "GBK");
			
		} catch (Exception e) {
			//容错处理
			if(log.isDebugEnabled()){
				log.debug("[应用调度组件]进入调度器异常统一处理");
			}
			
			//取到的交易码，异常处理时使用
			String tranId = null;
			
			// tranId is available only if service identification has already run; otherwise the
			// exception keeps a null service code.
			if(identify != null)
				tranId = identify.getTranID();
			
			ExEsbException exception;
			// An ExEsbException keeps its own channel, service code and subsystem, and only empty
			// ones are filled. Any other exception is wrapped as code 80/E999 with the original as
			// cause.
			if(e instanceof ExEsbException){
				exception = (ExEsbException)e;
				
				if(exception.getChannelName() == null) exception.setChannelName(channel);
				if(exception.getServiceCode() == null) exception.setServiceCode(tranId);
				if(exception.getSubSystem() == null) exception.setSubSystem("01");
				
			}else{
				exception = new ExEsbException(
						channel, tranId, "01",
						"80" ,"E999",
						"ESB未定义异常", reqData, e);
			}

			JournalLogger.doErrorDataHeader(exception);

			if (log.isErrorEnabled()) {
	            StringBuilder logErr = new StringBuilder("\n");
	            logErr.append("######[StandardDispatchImpl]捕获运行时异常,开始打印异常信息...\n");
	            logErr.append("######[ESB错误编号]：").append(exception.getEsbErrorNo()).append("\n");
	            logErr.append("######[ESB错误代码]：").append(exception.getErrorCode()).append("\n");
	            logErr.append("######[ESB错误信息]：").append(exception.getMessage()).append("\n");
	            logErr.append("######[ESB异常堆栈]：\n");
	            if(log.isErrorEnabled()){
		            log.error(logErr.toString(),e);
		            log.error("\n######[StandardDispatchImpl]打印异常信息结束\n");
	            }
	        }
			
			JournalLogger.addExpData(exception, exception.getEsbErrorNo());
		      
			// Builds the error reply from the exception's code and message with flag "F".
			repData = DataTools.getRetData(exception.getErrorCode(), exception.getMessage(), "F");
			
			JournalLogger.addRpData(repData);
			
			// Makes the finally block journal the error reply as both the pre-mapping and pre-pack
			// data.
			repDataBeforeMapping = repData;
			
			CompositeDataHelper.deepCopy(repData, resDataBeforePack);
			
			// Uses packIdentify, so the error reply is packed for the original channel and package
			// type.
			respByte = doErrorPack(packIdentify, repData);
			/**
			 * 写入应答日志
			 */
			JournalLogger.addRpData(respByte, "GBK");

		} finally {
			
			// Stamps 2 and 3 are filled only if nothing earlier in the call set them; stamp 4
			// always marks the end time.
			if(JournalLogger.getProperties().getProperty("JTimeStamp2") == null) JournalLogger.addJournalProp("JTimeStamp2", String.valueOf(System.currentTimeMillis()));
			if(JournalLogger.getProperties().getProperty("JTimeStamp3") == null) JournalLogger.addJournalProp("JTimeStamp3", String.valueOf(System.currentTimeMillis()));
			JournalLogger.addJournalProp("JTimeStamp4", String.valueOf(System.currentTimeMillis()));
			
			
			JournalLogger.doRecordResData(resDataBeforePack,repDataBeforeMapping);
			if(log.isInfoEnabled()) log.info("[应用调度组件]记录应用流水日志.." );
			
			//记录应用层流水
			try{
				// A journal write failure is only logged, so the response is still returned and
				// the session is still removed.
				JournalLogger.writeAndClearC();
			}catch(Exception e){
				if(log.isWarnEnabled()) log.warn("[应用调度组件]记录流水号:["+esbFlowNum+"]流水失败", e);
			}
			
			// 删除请求Thread上绑定的会话对应的数据
			sessionManager.removeSession();
		}
		
		if (log.isInfoEnabled()) {
			log.info("[应用调度组件][StandardDispatchImpl][doDispatch]执行完成");
		}
		return respByte;
	}
	
	@Override
	public CompositeData dispatch(String channel, Object obj) {
		// Always returns null; only the byte-array doDispatch variants do real work.
		return null;
	}

	/**
	 * 服务识别
	 * 
	 * @param channel
	 *            String
	 * @param data
	 *            Object
	 * @return Identify
	 */
	private Identify doIdentify(String channel, Object data) {

		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]服务识别开始");
		}

		// Looks the identifier up again by the configured name on every call, overwriting the
		// field loaded by componentsLoader.
		connoisseur = ((TranConnoisseur) ComponentManagerGetter
				.getManager().getComponent(config.getServiceIdentifyName()));

		Identify tr = null;
		
		// Config-container and connoisseur exceptions count as "not identified" and return null,
		// which lets doDispatch fall back to the destination attribute. Any other failure becomes
		// E401.
		try{
			tr = connoisseur.identify(channel, (CompositeData) data);
		}catch(ConfigContainerException e){// Identify不存在，返回空值
			tr = null;
		}catch(TranConnoisseurException e){// Identify不存在，返回空值
			tr = null;
		}catch(Exception e){
			throw new ExEsbException("80",
					"E401", "[应用调度组件]服务识别发生异常", (CompositeData)data,e);
		}

		if (null == tr) {
			if (log.isDebugEnabled()) {
				log.debug("[应用调度组件]应用调度数据错误, 服务识别结果为空");
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("[应用调度组件]服务识别结束");
			}
		}

		return tr;
	}

	/**
	 * 拆包
	 * 
	 * 将请求数据的子应用数据解释封装成映射框架数据
	 * 
	 * @param reqByte
	 *            由请求数据中取出的子应用数据
	 * @param identify
	 *            Identify
	 * @return CompositeData 拆包后的映射框架格式数据
	 */
	private CompositeData doUnpack(byte[] reqByte, Identify identify) {

		if (log.isDebugEnabled()) {
			// Decodes with the platform default charset for the log only, while the journal
			// records the same bytes as GBK.
			log.debug("[应用调度组件]拆包开始, 收到的请求报文为["
					+ new String(reqByte) + "]");
		}

		CompositeData data;
		data = converter.unpack(reqByte, identify);

		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]拆包结束, 拆包后数据为:" + data);
		}

		return data;
	}

	/**
	 * 组包
	 * 
	 * 将映射框架格式数据转换为应答数据的子应用数据
	 * 
	 * @param identify
	 *            Identify
	 * @param data
	 *            CompositeData
	 * @return byte[]
	 */
	private byte[] doPack(Identify identify, CompositeData data) {

		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]组包开始");
		}

		byte[] response = converter.pack(data, identify);

		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]返回报文为:[" + new String(response)
					+ "]");
		}

		return response;
	}
	
	/**
	 * 组包错误
	 * 
	 * 将映射框架格式数据转换为应答数据的子应用数据
	 * 
	 * @param identify
	 *            Identify
	 * @param data
	 *            CompositeData
	 * @return byte[]
	 */
	private byte[] doErrorPack(Identify identify, CompositeData data) {

		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]异常组包开始");
		}

		byte[] response = converter.errpack(data, identify);

		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]返回的错误报文为:[" + new String(response)
					+ "]");
		}

		return response;
	}

	/**
	 * 服务请求前映射数据交换
	 * 
	 * @param channel
	 *            String
	 * @param identify
	 *            Identify
	 * @param data
	 *            CompositeData
	 * @return CompositeData
	 */
	private CompositeData doMapping(String channel, Identify identify,
			CompositeData data) {

		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]服务请求前映射开始");
		}
		// A null or blank mapping ID returns the data unmapped and marks the journal with
		// ISPENETRATE=1. Only request-side mapping sets this mark.
		String mappingid = identify.getMappingID();
		if (null == mappingid || mappingid.trim().length() == 0) {
			if (log.isInfoEnabled()) {
				log.info(new StringBuffer().append(
						"[应用调度组件]当前处理交易[").append(identify.getTranID()).append(
						"]无数据映射配置，该处理不执行。"));
			}
			//记录透传服务日志
			JournalLogger.addJournalProp("ISPENETRATE", "1");
			return data;
		}

		CompositeData mdata = mappingHandler.requestMapping(mappingid, data, channel);

		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]服务请求前映射结束");
		}

		return mdata;
	}

	/**
	 * 服务执行后映射数据交换
	 * 
	 * @param channel
	 *            String
	 * @param identify
	 *            Identify
	 * @param status
	 *            ServiceResultStatus
	 * @param data
	 *            CompositeData
	 * @return CompositeData
	 */
	private CompositeData doMapping(String channel, Identify identify,
			ServiceResultStatus status, CompositeData data) {

		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]服务执行后映射开始");
		}

		CompositeData mdata = null;
		String mappingid = identify.getMappingID();
		if (null == mappingid || mappingid.trim().length() == 0) {
			if (log.isInfoEnabled()) {
				log.info(new StringBuffer().append(
						"[应用调度组件]当前处理交易[").append(identify.getTranID()).append(
						"]无数据映射配置，该处理不执行。"));
			}
			return data;
		}
		// SUCCESS uses responseMapping and ERROR uses failMapping. Any other status returns the
		// backend data unmapped.
		if (status.equals(ServiceResultStatus.SUCCESS)) {
			mdata = mappingHandler.responseMapping(mappingid, data, channel);
		} else if (status.equals(ServiceResultStatus.ERROR)) {
			mdata = mappingHandler.failMapping(mappingid, data, channel);
		} else { // 既非成功也非失败，无法执行对应映射
			if (log.isInfoEnabled()) {
				log.info(new StringBuffer().append("[应用调度组件]当前执行的交易[").append(identify.getTranID()).append(
						"]后端返回结果既非成功也非失败，无法执行映射！"));
			}
			mdata = data;
		}

		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]服务执行后映射结束");
		}

		return mdata;
	}

	/**
	 * 服务执行
	 * 
	 * @param identify
	 *            Identify
	 * @param data
	 *            CompositeData
	 * @return ServiceResult
	 */
	private ServiceResult doService(Identify identify, CompositeData data) {

		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]服务执行开始");
		}

		ServiceResult s = null;
		String serviceid = identify.getServiceID();
		// Only null is rejected with DispatchException 2008. An empty service ID is passed on to
		// the executor.
		if (null == serviceid) {
			if (log.isErrorEnabled()) {
				log.error(new StringBuffer().append(
						"[应用调度组件]当前执行的交易[").append(identify.getTranID()).append(
						"]无对应的服务设置，无法继续执行！"));
			}
			throw new DispatchException("2008");
		}

		s = serviceExecutor.execute(serviceid, data);

		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]服务执行结束");
		}

		return s;
	}
	
	/**
	 * 实例加载函数
	 * 
	 */
	private void componentsLoader(){
		//如果实例已经加载,直接返回.
		if(componentsIsLoad) return;
		
		// Second check under the lock makes only one thread load the components. The flag is set
		// last, so the unsynchronized fast-path check never sees true before every field is
		// assigned.
		synchronized (this) {
			if(componentsIsLoad) return;
			ComponentManager manager = ComponentManagerGetter.getManager();
			
			connoisseur = (TranConnoisseur) manager.getComponent(connoisseurName);
			converter = (MessageConverter) manager.getComponent(converterName);
			mappingHandler = (MappingHandler)manager.getComponent(mappingHandlerName);
			serviceExecutor = (ServiceExecutor) manager.getComponent(serviceExecutorName);
			sessionManager = (SessionManager) manager.getComponent(sessionManagerName);
			
			componentsIsLoad = true;
		}
		
		
	}

	@Override
	public byte[] doDispatch(String channel, Object obj) {
		// Passes null attributes, which doDispatch replaces with an empty map, so the security
		// check, split-channel and four-character status options stay off.
		return doDispatch(channel, obj,null);
	}
	
	
}
