/*
 * Routes one provider-side request through service identification, request mapping, outbound
 * service execution and response mapping, and turns any failure into an error reply built from an
 * ExEsbException. dispatch drives the flow. On first use, componentsLoader looks up the
 * identifier, converter, mapping handler, executor and session manager in the ComponentManager by
 * the names setConfig copied from DispatchConfig, so setConfig must run before the first dispatch.
 * Per-call state lives in a thread-bound Properties shared with JournalLogger and in the session
 * manager. Both are filled during the call, then journaled or removed in the finally block. Both
 * doMapping overloads return the data unchanged when the identify carries no mapping ID; the
 * response overload can also copy a configured field into SYS_HEAD.RET[0].RET_MSG.
 */
package com.renribex.bobjesb.dispatch.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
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
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.TranConnoisseur;
import com.renribex.integrator.channel.platform.mapping.MappingHandler;
import com.renribex.integrator.channel.platform.service.ServiceExecutor;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Component fields are assigned once by componentsLoader and afterwards read without locking on
 * every dispatch.
 */
public class ProviderStandardDispatchImpl implements ApplicationDispatch {

	private static Log log = LogFactory.getLog(ProviderStandardDispatchImpl.class);

	private DispatchConfig config;

	private String connoisseurName;

	private TranConnoisseur connoisseur;

	private String converterName;

	private MessageConverter converter;

	private String mappingHandlerName;

	private MappingHandler mappingHandler;

	private String serviceExecutorName;
	
	private ServiceExecutor serviceExecutor;
	
	private SessionManager sessionManager=null;
	private String sessionManagerName = null; 
	/**
	 * Channel IDs wrapped in leading and trailing commas so membership can be tested with
	 * indexOf(","+channel+","). For example, AS400 matches ",AS400," but AS4 does not. A
	 * replacement list from configuration needs the same outer commas for its first and last
	 * entries to match.
	 */
	private String dateResMappingSystemList = ",AS400,";
	/**
	 * Name of the field read from the unmapped backend response and copied into RET_MSG when the
	 * channel-list rule applies.
	 */
	private String dateFieldName ="PP043";
	/**
	 * Set to true only after all five components are assigned; volatile so the unlocked first
	 * check in componentsLoader sees assignments made inside the lock.
	 */
	private volatile Boolean componentsIsLoad=false;

	/** 
	 * <p>函数功能：设置应用调度组件配置对象。</p> 
	 * @param config 应用调度组件配置对象。
	 * @see com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch#setConfig(com.renribex.integrator.channel.platform.dispatch.DispatchConfig)
	 */
	public void setConfig(DispatchConfig config) {
		// Only names are stored here; the components themselves are resolved on the first
		// dispatch.
		this.config = config;
		this.connoisseurName = this.config.getServiceIdentifyName();
		
		this.converterName = this.config.getConverterName();
		
		this.mappingHandlerName = this.config.getMappingHandlerName();
		
		this.serviceExecutorName = this.config.getServiceExecutorName();
		
		this.sessionManagerName=this.config.getSessionManagerName();
		
		// A parameter overrides its default only when non-null; an empty string still replaces the
		// default.
		if( config.getParameter("dateResMappingSystemList") != null){
			dateResMappingSystemList = config.getParameter("dateResMappingSystemList");
		}
		
		if( config.getParameter("dateFieldName") != null){
			dateFieldName = config.getParameter("dateFieldName");
		}
	}

	/** 
	 * <p>函数功能：请求委托应用调度处理转换构件。</p> 
	 * @param channel 通道系统标识
	 * @param obj 请求数据对象
	 * @return 映射后的返回数据
	 */
	public CompositeData dispatch(String channel, Object obj) {
		if (log.isInfoEnabled())
			log.info("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6][ProviderStandardDispatchImpl][doDispatch]\u5f00\u59cb\u6267\u884c..");
		/* 初始化要返回的数据 */
		CompositeData retData = null;
		Properties prop =null;
		String servicecode = null;
		CompositeData reqData = null;
		// Called before the try block, so an exception thrown while loading components reaches the
		// caller directly rather than becoming an error reply or a journal entry.
		this.componentsLoader();
		Identify identify = null;
		String flowNo = null;
		// Keeps the backend response as it was before response mapping, so the journal can record
		// both the raw and the mapped reply.
		CompositeData repDataBeforeMapping =null;//用于记录返回后台影像信息
		try {
			if (channel == null) {
				if (log.isDebugEnabled())
					log.debug("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u8c03\u5ea6\u6570\u636e\u9519\u8bef, \u6e20\u9053ID\u4e3anull");
				throw new ExEsbException("80", "E201", "[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u6e20\u9053\u7cfb\u7edf\u6807\u8bc6\u4e3a\u7a7a", null);
			}

			if (obj == null) {
				if (log.isDebugEnabled())
					log.debug("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u8c03\u5ea6\u6570\u636e\u9519\u8bef, \u8bf7\u6c42\u6570\u636e\u4e3anull");
				throw new ExEsbException("80", "E001", "[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u8bf7\u6c42\u6570\u636e\u4e3a\u7a7a", null);
			}
			// 获取请求对象
			reqData = (CompositeData) obj;
			CompositeData sourceData = (CompositeData) obj;
			// Requires SYS_HEAD and SERVICE_CODE. If either is missing, the exception leaves
			// servicecode null, and the catch block then copies that null onto the exception.
			servicecode = reqData.getStruct("SYS_HEAD").getField("SERVICE_CODE").strValue();
			// 从线程变量中获取已存在属性对象
			prop = JMSThreadLocal.get();
			if (prop == null) {
				prop = new Properties();
			}
			JMSThreadLocal.set(prop);
			JournalLogger.setProperties(prop);
			// 获取此笔交易的流水号
			flowNo = prop.getProperty("ESBFlowNo");
			// 取不到流水号时生成新的流水号
			if (flowNo == null) {
				// A new flow number is generated only when an earlier stage left none. It is
				// stored both as a journal property and in the thread's Properties.
				flowNo = SequenceGenerator.getInstance().generate();
				JournalLogger.addJournalProp("ESBFlowNo", flowNo);
				prop.put("ESBFlowNo", flowNo);
			}
			
			JournalLogger.addJournalProp("ProviderId", channel);
			JournalLogger.addJournalProp("ThreadNo", Thread.currentThread().getName());
			if (log.isInfoEnabled())
				log.info("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u83b7\u53d6\u5230\u7684\u670d\u52a1\u7cfb\u7edf\u6807\u8bc6\u4e3a:[" + channel + "],ESB\u4ea4\u6613\u6d41\u6c34\u53f7\u4e3a:[" + flowNo + "]");

			if (log.isInfoEnabled())
				log.info("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u8bf7\u6c42\u6570\u636e\u4e3a:[" + reqData + "]");
			//获取服务标识
			identify = this.doIdentify(channel, reqData);
			JournalLogger.addIdtyInfo(channel, "", identify.getTranID(), identify.getServiceID()); // 服务识别后补充服务信息
			//服务发起及目标信息检查
			JournalLogger.checkServiceid(reqData, identify);
			
			// These entries let components invoked later in the call read the identify, the
			// converter and the unmapped request. They are cleared by removeSession in the finally
			// block.
			sessionManager.putSessionValue("identify", identify); //将服务识别信息放入会话对象中
			sessionManager.putSessionValue("converter", this.converter);
			sessionManager.putSessionValue("sourceData", sourceData);
			
			JournalLogger.addRqMapBData(reqData);
			//接出前数据映射，对应交易分配到的输入映射规则
			CompositeData tmpreqData = reqData;
			reqData = this.doMapping(channel, identify, reqData);

			// Runs only when a mapping ID exists and the mapped request holds at least one of the
			// five listed fields.
			if (identify.getMappingID() != null && !identify.getMappingID().equals("")) {
				if (reqData.getField("PP003") != null || reqData.getField("PP011") != null || reqData.getField("PP019") != null
						|| reqData.getField("PP032") != null || reqData.getField("PP033") != null) {
					DataTools.dealoutConsumerid(tmpreqData, reqData);
				}
			}
			tmpreqData = null;
			
			JournalLogger.addRqMapAData(reqData);
			
			// 接出服务执行
			ServiceResult result = this.doService(identify, reqData);
			if (log.isDebugEnabled())
				log.debug("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u63a5\u51fa\u670d\u52a1\u63a5\u6536\u5230\u7684\u8fd4\u56de\u7ed3\u679c\u4e3a[" + (result == null ? null : result.getOutput()) + "]");

			// A null result or null output is raised as E002, carrying the mapped request.
			if (null == result || null == result.getOutput()) {
				if (log.isErrorEnabled())
					log.error("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u8fd4\u56de\u6570\u636e\u662f\u5426\u4e3a\u7a7a");
				throw new ExEsbException("80", "E002", "[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a", reqData);
			}
			retData = result.getOutput();
			if (log.isDebugEnabled())
				log.debug("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u670d\u52a1\u7cfb\u7edf\u8fd4\u56de\u6570\u636e\u4e3a[" + retData + "]");
			
			JournalLogger.addRpMapBData(retData);
			repDataBeforeMapping =retData;//用于记录返回后台影像信息
			// 接出返回数据映射，处理结果映射
			retData =this.doMapping(channel,identify,result.status(), result.getOutput() );
			JournalLogger.addRpMapAData(retData);
			
		} catch (Exception e) {
			if(log.isDebugEnabled())
				log.debug("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u8fdb\u5165\u8c03\u5ea6\u5668\u7edf\u4e00\u5f02\u5e38\u5904\u7406");
			ExEsbException exception;
			// An ExEsbException keeps its own values, and only its null channel, service code and
			// subsystem are filled in. Any other exception is wrapped as E801, carrying whatever
			// reqData held at the failure: null, the original request, or the mapped one.
			if ( e instanceof ExEsbException ) {
				exception = (ExEsbException) e;
				if (exception.getChannelName() == null) 
					exception.setChannelName(channel);
                
				if (exception.getServiceCode() == null) 
					exception.setServiceCode(servicecode);
                
				if (exception.getSubSystem() == null)
					exception.setSubSystem("02");
			} else {
				exception = new ExEsbException(channel, servicecode, "02", "80",
						"E801", "\u8c03\u5ea6\u5668[ProviderStandardDispatchImpl]\u6267\u884c\u5f02\u5e38", reqData, e);
			}
			if(log.isErrorEnabled()){
				StringBuilder sb = new StringBuilder("\n");
				sb.append("######[ProviderStandardDispatchImpl]\u6355\u83b7\u8fd0\u884c\u65f6\u5f02\u5e38,\u5f00\u59cb\u6253\u5370\u5f02\u5e38\u4fe1\u606f...\n");
				sb.append("######[ESB\u9519\u8bef\u7f16\u53f7]\uff1a"+ exception.getEsbErrorNo()+"\n");
				sb.append("######[ESB\u9519\u8bef\u4ee3\u7801]\uff1a"+ exception.getErrorCode()+"\n");
				sb.append("######[ESB\u9519\u8bef\u4fe1\u606f]\uff1a"+ exception.getMessage()+"\n");
				sb.append("######[ESB\u5f02\u5e38\u5806\u6808]\uff1a");
				if(log.isErrorEnabled()){
					log.error(sb.toString(),exception);
					log.error("######[ProviderStandardDispatchImpl]\u6253\u5370\u5f02\u5e38\u4fe1\u606f\u7ed3\u675f");
				}
			}
			JournalLogger.doErrorDataHeader(exception);
			try {
				if(log.isErrorEnabled())
					log.error("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u5c1d\u8bd5\u7ec4\u7ec7\u5f02\u5e38\u8fd4\u56de\u62a5\u6587...");
				// First tries the configured error reply for this error code. If building it
				// throws, falls back to DataTools.getRetData with the same code, message and "F".
				retData = EsbExceptionConfig.getEsbExceptionRetData(exception.getErrorCode(),exception.getMessage(),"F",reqData);
			} catch(Exception ex){
				if(log.isErrorEnabled()){
					log.error("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u7ec4\u7ec7\u5f02\u5e38\u8fd4\u56de\u62a5\u6587\u5931\u8d25,\u8fd4\u56de\u9ed8\u8ba4\u5f02\u5e38\u62a5\u6587");
				}
				retData = DataTools.getRetData(exception.getErrorCode(),exception.getMessage(),"F");
			}
			JournalLogger.addRpMapBData(retData);
			repDataBeforeMapping =retData;//用于记录返回后台影像信息
			// The error reply goes through failMapping only when identification succeeded with a
			// mapping ID. If that mapping throws, the failure is logged and the unmapped error
			// reply is kept.
			if( identify != null && identify.getMappingID() != null && !identify.getMappingID().equals("")){
				try {
					if(log.isErrorEnabled()){
						log.error("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u5f00\u59cb\u5f02\u5e38\u6620\u5c04");
					}
					retData = this.doMapping(channel,identify,ServiceResultStatus.ERROR, retData );	
				} catch(Exception ex){
					if(log.isErrorEnabled()){
						log.error("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u5f02\u5e38\u6620\u5c04\u5931\u8d25",ex);
					}
				}
			}
			JournalLogger.addRpMapAData(retData);
		} finally {
			//检查返回数据的状态
			DataTools.checkProvStatus("",retData);
			// Each timestamp is set to the current time only if no earlier stage recorded it, so
			// the journal always contains both.
			if( JournalLogger.getProperties().getProperty("JTimeStamp2") == null ){
				JournalLogger.addJournalProp("JTimeStamp2", String.valueOf(System.currentTimeMillis()));
			}
			if( JournalLogger.getProperties().getProperty("JTimeStamp3") == null ){
				JournalLogger.addJournalProp("JTimeStamp3", String.valueOf(System.currentTimeMillis()));
			}
			JournalLogger.doRecordResData(retData,repDataBeforeMapping);
			if(log.isInfoEnabled())
				log.info("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u8bb0\u5f55\u5e94\u7528\u6d41\u6c34\u65e5\u5fd7..");
			//输出应用流水日志
			try{
				// A failure while writing the journal is logged with the flow number and
				// swallowed, so the reply is still returned.
				JournalLogger.writeAndClearP();
			}catch(Exception e){
				if(log.isWarnEnabled()){
					log.warn("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u8bb0\u5f55\u6d41\u6c34\u53f7:[" + flowNo +"]\u6d41\u6c34\u5931\u8d25", e);
				}
			}
			//请求交易处理完成
			this.sessionManager.removeSession();
		}
		if (log.isInfoEnabled())
			log.info("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6][ProviderStandardDispatchImpl][doDispatch]\u6267\u884c\u5b8c\u6210..");
		return retData;
	}

	/** 
	 * <p>函数功能：请求委托应用调度处理转换构件，未实现，始终返回null。</p> 
	 * @param channel 通道系统标识
	 * @param obj 数据
	 * @return null
	 * @see com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch#doDispatch(java.lang.String, java.lang.Object)
	 */
	public byte[] doDispatch(String channel, Object obj) {
		// Always returns null; callers needing the reply use dispatch.
		return null;
	}

	/**
	 * <p>
	 * 函数功能：请求服务识别。
	 * </p>
	 * 
	 * @param channel
	 *            通道系统标识
	 * @param data
	 *            请求数据对象
	 * @return 请求的服务标识对象
	 */
	private Identify doIdentify(String channel, Object data) {
		if (log.isDebugEnabled())
			log.debug("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u8fdb\u5165\u670d\u52a1\u8bc6\u522b\u524d\u63a5\u5165\u7684\u6570\u636e\u4e3a\uff1a[" + data + "]");
		// Fetches the identifier from the component manager by the configured name on each call,
		// replacing the instance componentsLoader stored.
		connoisseur = (TranConnoisseur) ComponentManagerGetter.getManager().getComponent(
				config.getServiceIdentifyName());
		Identify identify = null;
		identify = connoisseur.identify(channel, (CompositeData) data);
		// 服务识别结果为空，后续无法运行，抛出异常中断运行
		if (identify == null) {
			if (log.isDebugEnabled())
				log.debug("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u5e94\u7528\u8c03\u5ea6\u6570\u636e\u9519\u8bef, \u670d\u52a1\u8bc6\u522b\u7ed3\u679c\u4e3a\u7a7a");
			throw new ExEsbException("80", "E402", "\u670d\u52a1\u8bc6\u522b\u7ed3\u679c\u4e3a\u7a7a", (CompositeData) data);
		}
		// A blank or whitespace-only mapping ID becomes null, so both doMapping overloads treat it
		// as having no mapping configured.
		if (identify.getMappingID().trim().length() == 0)
			identify.setMappingID(null);
		if (log.isDebugEnabled())
			log.debug("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u670d\u52a1\u8bc6\u522b\u7ed3\u675f");
		return identify;
	}

	/** 
	 * <p>函数功能：请求数据映射</p> 
	 * @param channel 通道系统标识
	 * @param identify 服务标识对象
	 * @param data 数据对象
	 * @return 映射后的请求数据对象
	 */
	private CompositeData doMapping(String channel, Identify identify, CompositeData data) {
		if (log.isDebugEnabled())
			log.debug("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u63a5\u51fa\u524d\u6620\u5c04\u5f00\u59cb");
		//进行数据映射，服务标识返回映射ID，MappingHandler根据映射ID进行数据映射
		String mappingid = identify.getMappingID();
		// Without a mapping ID, the same request object is returned untouched.
		if (mappingid == null) {
			if(log.isWarnEnabled()){
				log.warn(new StringBuffer().append("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u5f53\u524d\u5904\u7406\u4ea4\u6613[").append(identify.getTranID())
                        .append("]\u65e0\u6570\u636e\u6620\u5c04\u914d\u7f6e\uff0c\u8be5\u5904\u7406\u4e0d\u6267\u884c\u3002"));
			}
			return data;
		}
		
		// The handler's result is returned as-is; dispatch may then call dealoutConsumerid on it.
		CompositeData mdata = mappingHandler.requestMapping(mappingid, data, channel);
		if (log.isDebugEnabled())
			log.debug("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u63a5\u51fa\u524d\u6620\u5c04\u7ed3\u675f");
		return mdata;
	}

	/**
	 * <p>
	 * 函数功能：请求返回数据映射。
	 * </p>
	 * @param channel 通道系统标识
	 * @param identify 服务标识对象
	 * @param status 服务执行结果状态
	 * @param data 请求返回数据
	 * @return 映射后返回数据
	 */
	private CompositeData doMapping(String channel, Identify identify, ServiceResultStatus status, CompositeData data) {
		if (log.isDebugEnabled())
			log.debug("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u8fd4\u56de\u6570\u636e\u6620\u5c04\u5f00\u59cb");
		CompositeData mdata = null;
		// 进行数据映射，映射ID由服务标识(Identify)中获取，供MappingHandler使用
		String mappingid = identify.getMappingID();
		// Without a mapping ID, the data is returned unchanged, and the channel-list rule below is
		// skipped as well.
		if (null == mappingid) {
			if(log.isInfoEnabled()){
				log.info(new StringBuffer().append("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u5f53\u524d\u5904\u7406\u4ea4\u6613[").append(identify.getTranID())
                        .append("]\u65e0\u6570\u636e\u6620\u5c04\u914d\u7f6e\uff0c\u8be5\u5904\u7406\u4e0d\u6267\u884c\u3002"));
			}			
			return data;
		}
		// 数据映射根据不同状态进行不同的映射
		if (status.equals(ServiceResultStatus.SUCCESS)) {
			mdata = mappingHandler.responseMapping(mappingid, data, channel);
		} else if (status.equals(ServiceResultStatus.ERROR)) { //发生错误时 
			mdata = mappingHandler.failMapping(mappingid, data, channel);
		} else {
			if(log.isInfoEnabled()){
				log.info(new StringBuffer().append("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u5f53\u524d\u6267\u884c\u7684\u4ea4\u6613[").append(identify.getTranID())
                        .append("]\u540e\u7aef\u8fd4\u56de\u7ed3\u679c\u65e2\u975e\u6210\u529f\u4e5f\u975e\u5931\u8d25\uff0c\u65e0\u6cd5\u6267\u884c\u6620\u5c04\uff01"));
			}
			mdata = data;
		}
		// Checks the channel from the identify, not the channel argument. Values are read from the
		// unmapped data and written into the mapped mdata. Example: with identify channel AS400,
		// PP039 of "1234" or absent, and dateFieldName holding value v, mdata's RET[0].RET_MSG
		// becomes v. When PP039 is exactly "0000", or the named field is missing, mdata is left
		// alone.
		if ( dateResMappingSystemList.indexOf(","+identify.getChannel()+",") != -1){
			Field pp039Field = data.getField("PP039");
			String pp039Value = null;
			if ( pp039Field != null){
				pp039Value = pp039Field.strValue();
			}
			if ( pp039Value == null || !pp039Value.equals("0000")){
				//PP039不为0000时，将日期字段的值写入RET_MSG
				Field dateField = data.getField( dateFieldName );
				if ( dateField != null){
					String dateFieldValue =dateField.strValue();
					// Requires SYS_HEAD in the mapped data. A missing RET array is created with an
					// empty struct at index 0 and attached, so the next step always finds an
					// array.
					Array array = mdata.getStruct("SYS_HEAD").getArray("RET");
					if( array == null){
						array = new Array();
						array.addStruct(0, new CompositeData());
						mdata.getStruct("SYS_HEAD").addArray("RET", array);
					}
					CompositeData ret =  array.getStruct(0);
					// If index 0 holds no struct, a new one carrying RET_MSG is inserted there.
					// Otherwise RET_MSG is added, or its existing value is overwritten.
					if ( ret == null){
						ret = new CompositeData();
						ret.addField("RET_MSG", DataTools.getStringField(dateFieldValue));
						array.addStruct(0, ret);
					}else{
						Field retMSGField = ret.getField("RET_MSG");
						if ( retMSGField == null){
							ret.addField("RET_MSG", DataTools.getStringField(dateFieldValue));
						}else{
							retMSGField.setValue(dateFieldValue);
						}
					}
				}
			}
		}
		if (log.isDebugEnabled())
			log.debug("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u8fd4\u56de\u6570\u636e\u6620\u5c04\u7ed3\u675f");
		return mdata;
	}

	/** 
	 * <p>函数功能：服务执行</p> 
	 * @param identify 服务标识
	 * @param data 请求数据对象
	 * @return 返回的服务执行结果
	 */
	private ServiceResult doService(Identify identify, CompositeData data) {
		if (log.isDebugEnabled())
			log.debug("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u63a5\u51fa\u670d\u52a1\u6267\u884c\u5f00\u59cb");
		ServiceResult s = null;
		String serviceid = identify.getServiceID();
		// A null service ID is raised as E602 before the executor is reached.
		if (serviceid == null) {
			throw new ExEsbException("80", "E602", "[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u670d\u52a1ID\u4e3a\u7a7a", data);
		}
		
		// The executor's result is returned unchanged, even when null; dispatch turns a null
		// result into E002.
		s = serviceExecutor.execute(serviceid, data);

		if (log.isDebugEnabled())
			log.debug("[\u5e94\u7528\u8c03\u5ea6\u7ec4\u4ef6]\u63a5\u51fa\u670d\u52a1\u6267\u884c\u7ed3\u675f");
		return s;
	}
	// 首次调用时从组件管理器加载各处理组件
	private void componentsLoader(){
		if( this.componentsIsLoad) return;
		synchronized ( this ){
			if( this.componentsIsLoad) return;
			ComponentManager manager = ComponentManagerGetter.getManager();
			this.connoisseur = (TranConnoisseur) manager.getComponent(connoisseurName);
			this.converter = (MessageConverter) manager.getComponent(converterName);
			this.mappingHandler = (MappingHandler) manager.getComponent(mappingHandlerName);
			this.serviceExecutor = (ServiceExecutor) manager.getComponent(serviceExecutorName);
			this.sessionManager =(SessionManager)manager.getComponent(sessionManagerName);
			this.componentsIsLoad =true;
		}
	}
}
