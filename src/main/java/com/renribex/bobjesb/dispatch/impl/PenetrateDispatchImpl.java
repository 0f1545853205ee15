/*
 * Turns a raw byte request from a channel into a service call and packs the service output back
 * into bytes. The request is unpacked with the rule named by the "packagetype" attribute, and the
 * target service is then identified. When identification gives no result, the "destination"
 * attribute is used as the service instead. Converter, identifier, executor and session manager
 * are looked up once by the names stored in setConfig, so setConfig must run before the first
 * dispatch. Per-request journal properties and session values are shared across the steps and
 * cleared at the end. Every failure is turned into a packed error response rather than thrown to
 * the caller.
 */
package com.renribex.bobjesb.dispatch.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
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
import com.renribex.integrator.channel.platform.exception.app.TranConnoisseurException;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.TranConnoisseur;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;
import com.renribex.integrator.channel.platform.service.ServiceExecutor;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 应用调度组件实现类
 */
public class PenetrateDispatchImpl implements ApplicationDispatch,IChannelSupport {

	/**
	 * 类logger
	 */
	private static Log log=LogFactory.getLog(PenetrateDispatchImpl.class);

	/**
	 * 调度组件配置
	 */
	private  DispatchConfig config;

	/**
	 * 服务识别组件名称
	 */
	private String connoisseurName;
	/**
	 * 服务识别组件
	 */
	private TranConnoisseur connoisseur;

	/**
	 * 报文转换器组件名称
	 */
	private String converterName;

	/**
	 * 报文转换器组件
	 */
	private MessageConverter converter;

	/**
	 * 服务执行器组件名称
	 */
	private String serviceExecutorName;

	/**
	 * 服务执行器组件
	 */
	private ServiceExecutor serviceExecutor;

	/**
	 * 会话管理组件
	 */
	private SessionManager sessionManager=null;

	/**
	 * 会话管理组件名称
	 */
	private String sessionManagerName=null;

	/**
	 * 组件加载标识
	 */
	private volatile Boolean componentsIsLoad = false;


	/* (non-Javadoc)
	 * @see com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch#dispatch(java.lang.String, java.lang.Object)
	 */
	@Override
	public CompositeData dispatch(String channel, Object rq) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch#setConfig(com.renribex.integrator.channel.platform.dispatch.DispatchConfig)
	 */
	@Override
	public void setConfig(DispatchConfig config) {
		// Only the component names are stored here; the components themselves are resolved on the
		// first doDispatch. Calling this again after that does not reload them, because the loaded
		// flag stays set.
		this.config=config;
		this.connoisseurName = this.config.getServiceIdentifyName();
		this.converterName = this.config.getConverterName();
		this.serviceExecutorName = this.config.getServiceExecutorName();
		this.sessionManagerName = this.config.getSessionManagerName();
	}

	@Override
	public byte[] doDispatch(String channel, Object obj, HashMap<String, String> attributes) {
		if(log.isInfoEnabled()){
			log.info("[应用调度组件][PenetrateDispatchImp][doDispatch]开始执行...");
		}
		//交易流水
		Properties prop = (Properties)JMSThreadLocal.get();
		if (null == prop)
			prop = new Properties();
		JMSThreadLocal.set(prop);
		boolean newflowno = false;

		// A flow number already present in the journal properties is reused. Otherwise a new one
		// is generated, together with the start timestamp, instance id and thread name.
		String esbFlowNum = (String)JournalLogger.getProperties().getProperty("ESBFlowNo");
		if(esbFlowNum == null){
			newflowno = true;
			esbFlowNum = SequenceGenerator.getInstance().generate();
			JournalLogger.addJournalProp("ESBFlowNo",esbFlowNum);
			JournalLogger.addJournalProp("JTimeStamp1", String.valueOf(System.currentTimeMillis()));
			JournalLogger.addJournalProp("LocationId",ESBConfig.getConfig().getProperty("com.renribex.esb.client.instanceid"));
			JournalLogger.addJournalProp("ThreadNo",Thread.currentThread().getName());
		}
		// Loading must happen before validation: the finally block calls
		// sessionManager.removeSession, which needs the component even when the input checks fail.
		this.componentsLoader();

		byte[] dispatchResult = null;
		CompositeData reqData = null;
		CompositeData repData = null;
		ServiceResult result = null;
		Identify identify = null;
		Identify unPackIdentify = null;
		// Through the two-argument doDispatch the map is empty, so this is null and the request
		// fails with E201.
		String tranId = attributes.get("packagetype");

		try {
			//检查传入参数
			if(null == channel){
				if(log.isErrorEnabled()){
					log.error("[应用调度组件]数据错误, 渠道ID为null。");
				}
				throw new ExEsbException("80","E201","[应用调度组件]渠道系统标识为空",null);
			}
			if(null == tranId){
				if(log.isErrorEnabled()){
					log.error("[应用调度组件]数据错误, 拆组包规则标识为null。");
				}
				throw new ExEsbException("80","E201","[应用调度组件]渠道配置中的拆组包规则(packagetype)标识为空",null);
			}
			if(null == obj){
				if(log.isErrorEnabled()){
					log.error("[应用调度组件]数据错误, 请求数据为null。");
				}
				throw new ExEsbException("80","E001","[应用调度组件]请求数据为空",null);
			}
			if(log.isInfoEnabled()){
				log.info("[应用调度组件]获取到的渠道名为["+channel+"],获取到拆组包标识为["+tranId+"],ESB交易流水号为:["+esbFlowNum+"]");
			}
			JournalLogger.addJournalProp("ChannelId", channel);

			// A non-byte[] object throws ClassCastException here, which the outer handler reports
			// as E999.
			byte[] request = (byte[])obj;
			if(log.isInfoEnabled()){
				//消息登记
				log.info("[应用调度组件]进入调度处理的数据长度为["+request.length+"]");
			}
			JournalLogger.addRqData(request,"GBK");
			// An unpack failure is only logged, and processing continues with an empty
			// CompositeData. Identification then usually finds nothing, and the destination
			// fallback decides whether the request can proceed.
			try {
				unPackIdentify = IdentifyFactory.getInstance();
				unPackIdentify.setChannel(channel);
				unPackIdentify.setTranID(tranId);
				reqData = this.doUnpack(unPackIdentify, request);
			}catch(Exception e){
				if(log.isWarnEnabled()){
					log.warn("[应用调度组件]拆主包发生异常",e);
				}
				reqData = new CompositeData();
			}

			JournalLogger.addRqUnpackData(reqData);
			if(log.isInfoEnabled()){
				log.info("[应用调度组件]请求数据为:["+reqData+"]");
			}

			// Null here means the identifier threw TranConnoisseurException; any other identifier
			// failure has already become E401.
			identify = doIdentify(channel, reqData);
			//服务识别结果为null，服务识别异常
			if(identify==null){
				//获取配置中的目标服务
				String destination = attributes.get("destination");
				// Without a non-empty destination the request cannot be routed, so E402 is raised
				// after journaling an empty identification.
				if(destination==null||destination.equals("")){
					if(log.isErrorEnabled()){
						log.error("[应用调度组件]数据错误, 服务识别结果为空");
					}
					JournalLogger.addIdtyInfo(channel, null, null, null);
					throw new ExEsbException("80",
							"E402",
							"[应用调度组件]服务识别结果为空",
							reqData);
				}
				if(log.isDebugEnabled()){
					log.debug("[应用调度组件]开始执行穿透处理...");
				}
				//创建Identify 
				identify = IdentifyFactory.getInstance();
				identify.setChannel(channel);
				identify.setServiceID(destination);
				identify.setTranID(channel);
			}
			/**2 记录服务识别信息*/
			JournalLogger.addIdtyInfo(channel, identify.getMappingID(), identify.getTranID(), identify.getServiceID());
			// The identify and the original bytes are exposed through the session so the service
			// can read them. A service that stores "resultData" there makes doPack return those
			// bytes unchanged.
			sessionManager.putSessionValue("identify", identify);
            sessionManager.putSessionValue("originalData", request);
			JournalLogger.addJournalProp("ISPENETRATE", "1");
			/**4 请求原始数据记录*/
			JournalLogger.doRecordReqData(reqData, identify);
			/**5 请求业务信息记录*/
			JournalLogger.addRqData(reqData);
			/**6 正式执行服务*/
			result = doService(identify, reqData);
			/**7 获取服务的处理数据*/
			repData = result.getOutput();
			if(log.isInfoEnabled()){
				log.info("[应用调度组件]服务返回数据:["+repData+"]");
			}
			/**8 原始返回数据记录*/
			JournalLogger.addRpData(repData);
			/**9 返回业务信息记录*/
			JournalLogger.addRpMapAData(repData);
			/**10 组包*/
			dispatchResult = doPack(identify, result.status(),repData,attributes);
			/**11 组包后消息记录*/
			JournalLogger.addRpData(dispatchResult,"GBK");
		}catch(Exception e){ //一般异常，获取错误错误信息组织返回报文再组包。
			if(log.isDebugEnabled()){
				log.debug("[应用调度组件]进入调度器统一异常处理");
			}
			// The error's service code uses the identified tran id when one exists. In the
			// destination fallback that is the channel name, not the packagetype.
			if(identify!=null){
				tranId= identify.getTranID();
			}
			ExEsbException exception;
			if (e instanceof ExEsbException) {
				exception = (ExEsbException) e;
				// Fields already set by the thrower are kept; only missing channel, service code
				// and subsystem are filled in.
				if (exception.getChannelName() == null) {
					exception.setChannelName(channel);
				}
				if (exception.getServiceCode() == null) {
					exception.setServiceCode(tranId);
				}
				if (exception.getSubSystem() == null) {
					exception.setSubSystem("01");
				}
			} else {
				// ESB未定义异常
				exception = new ExEsbException(channel, tranId, "01", "80",
						"E999",
						"ESB未定义异常", reqData, e);
			}
			JournalLogger.doErrorDataHeader(exception);
			if (log.isErrorEnabled()) {
				StringBuilder sb = new StringBuilder("\n");
				sb.append("######[ConsumerDispatchExt8583Impl]捕获运行时异常,开始打印异常信息...\n");
				sb.append("######[ESB错误编号]：" + exception.getEsbErrorNo() + "\n");
				sb.append("######[ESB错误代码]：" + exception.getErrorCode() + "\n");
				sb.append("######[ESB错误信息]：" + exception.getMessage() + "\n");
				sb.append("######[ESB异常堆栈]：");
				if (log.isErrorEnabled()) {
					log.error(sb.toString(), exception);
					log.error("\n######[ConsumerDispatchExt8583Impl]打印异常信息结束");
				}
			}
			JournalLogger.addExpData(exception, exception.getEsbErrorNo());
			/**9 ESB异常返回*/
			try {
			    if(log.isErrorEnabled()){
				   log.error("[应用调度组件]尝试组织异常返回报文...");
				}
				// The error body is built from configuration first. If that fails, DataTools
				// supplies a minimal body with the same code, message and "F" flag.
				repData = EsbExceptionConfig.getEsbExceptionRetData(exception.getErrorCode(),exception.getMessage(),"F",reqData);
			} catch (Exception ex) {
				if(log.isErrorEnabled()){
					log.error("[应用调度组件]组织异常返回报文失败,返回默认异常报文");
				}
				repData= DataTools.getRetData(exception.getErrorCode(),
						exception.getMessage(),
						"F");
			}

			JournalLogger.addRpData(repData);
			/**10 补充错误码字段 */
			if(!repData.contains("PP039")){
				repData.addField("PP039",DataTools.getStringField(exception.getErrorCode()));
			}
			result = new ServiceResult();
			result.setOutput(repData);
			result.setStatus(ServiceResultStatus.ERROR);

			/**11 组装异常报文 */
			identify = IdentifyFactory.getInstance();
			identify.setChannel(channel);
			identify.setTranID(attributes.get("packagetype"));
			try{
				dispatchResult=doPack(identify, result.status(),repData,attributes);
			}catch(Exception ex){
				if(log.isErrorEnabled()){
					log.error("[应用调度组件]异常组包失败");
				}
				//发生异常，组包调接口失败，防止异常漫游，手工组织数据。
				dispatchResult="ESBFATALERROR".getBytes();
			}

			JournalLogger.addRpData(dispatchResult,"GBK");
		}finally{
			/**12 记录最后一次的记录时间*/
			if(JournalLogger.getProperties().getProperty("JTimeStamp2") == null){
				JournalLogger.addJournalProp("JTimeStamp2", String.valueOf(System.currentTimeMillis()));
			}
			if(JournalLogger.getProperties().getProperty("JTimeStamp3") == null){
				JournalLogger.addJournalProp("JTimeStamp3", String.valueOf(System.currentTimeMillis()));
			}
			JournalLogger.addJournalProp("JTimeStamp4",String.valueOf(System.currentTimeMillis()));
			/**13 执行一次记录至日志表中*/
			JournalLogger.doRecordResData(repData, repData);
			if(log.isInfoEnabled()){
				log.info("[应用调度组件]记录应用流水日志..");
			}

			try {
				// A failure writing the journal is only logged, so the response is still returned.
				JournalLogger.writeAndClearC();
			} catch (Exception e) {
				if(log.isWarnEnabled()){
					log.warn("[应用调度组件]记录流水号:["+ esbFlowNum +"]流水失败",e);
				}
			}
			// 交易结束后清除消息session
			sessionManager.removeSession();
		}
		if(log.isInfoEnabled()){
			log.info("[应用调度组件][PenetrateDispatchImp][doDispatch]执行完成..");
		}
		return dispatchResult;
	}

	/**
	 * 服务识别
	 * @param channel 消息渠道
	 * @param data 拆包后的报文
	 * @return 服务识别信息
	 */
	private Identify doIdentify(String channel, Object data) {
		//重新获取服务识别组件
		connoisseur = (TranConnoisseur) ComponentManagerGetter.getManager().getComponent(this.config.getServiceIdentifyName());
		Identify identify = null;
		try{
			// A TranConnoisseurException means no match and yields null. Any other exception
			// becomes E401 with the unpacked data attached.
			identify = connoisseur.identify(channel,(CompositeData)data);
		}catch(TranConnoisseurException e){
			identify = null;
		}catch(Exception e){
			throw new ExEsbException("80",
						"E401",
						"[应用调度组件]服务识别发生异常",
						(CompositeData)data,
						e);
		}
		return identify;
	}

	/**
	 * 拆包
	 * @param identify 拆包规则标识
	 * @param unpackData 待拆包的数据
	 * @return 拆包后的CompositeData对象
	 */
	private CompositeData doUnpack(Identify identify, byte[] unpackData){
		if(log.isDebugEnabled()){
			log.debug("[应用调度组件]进入应用调度拆包方法");
		}
		CompositeData tranData = null;
		//防御设计
		try {
			tranData = converter.unpack(unpackData,identify);
			// A null unpack result is treated as a failure (E315) rather than passed on.
			if(null==tranData){
				throw new ExEsbException("80",
						"E315",
						"[应用调度组件]请求数据拆包错",
						null);
			}
		}catch(ExEsbException e){
			// ExEsbException is rethrown unchanged so E315 or a converter's own code is not
			// replaced by the generic E311.
			throw e;
		}catch (Exception e) {
			throw new ExEsbException("80",
									"E311",
									"[应用调度组件]渠道上送数据拆包异常",
									null,
									e);
		}
		if(log.isDebugEnabled()){
			log.debug("[应用调度组件]拆主包结束:["+tranData+"]");
		}
		return tranData;
	}

	/**
	 * 组包
	 * @param identify 服务识别信息
	 * @param status 服务执行状态
	 * @param data 待组包的CompositeData对象
	 * @param attributes 渠道配置属性
	 * @return 组包后的字节流
	 */
	private byte[] doPack(Identify identify,ServiceResultStatus status,  CompositeData data,HashMap<String, String> attributes){
		byte[] response = null;
    	// Pass-through short-circuit: bytes stored by the service under "resultData" are returned
    	// without packing, whatever the status.
    	if(sessionManager.getSessionValue("resultData") != null) {
    		response = (byte[]) sessionManager.getSessionValue("resultData");
    		if(log.isInfoEnabled()){
    			log.info("[应用调度组件]穿透服务传递原始返回数据,数据长度:"+response.length);
    		}
    		return response;
    	}
		// A new identify with only channel and tran id is built, so the pack call gets just the
		// rule keys, not the service id.
		Identify packIdentify = IdentifyFactory.getInstance();
		packIdentify.setChannel(identify.getChannel());
		packIdentify.setTranID(identify.getTranID());
		try {
			if(status.equals(ServiceResultStatus.SUCCESS)){
				response = converter.pack(data,packIdentify);
			}else{
				response = converter.errpack(data,packIdentify);
			}
		}catch(ExEsbException e){ //如果已经是被捕获的异常，获取异常码
			throw e;
		} catch (Exception e) {
			throw new ExEsbException("80",
									"E301",
									"[应用调度组件]数据打包异常",
									data,
									e);
		}
		// A converter returning null is reported as E303 rather than returning null to the caller.
		if(response==null){
			throw new ExEsbException("80",
								"E303",
								"[应用调度组件]打包后数据为空",
								data);
		}
		return response;
	}

	/**
	 * 服务调用
	 *
	 * @param identify 服务识别信息
	 * @param data 请求业务数据
	 * @return 服务返回数据
	 */
	private ServiceResult doService(Identify identify, CompositeData data){
		ServiceResult s=null;
		try {
			String serviceid = identify.getServiceID();
			// A missing service id is E602. Executor failures other than ExEsbException become
			// E601, and ExEsbException passes through with its own code.
			if(null==serviceid){
				if(log.isInfoEnabled()){
					log.info(new StringBuffer().append("[应用调度组件]当前执行的交易["+identify.getTranID()+"]无对应的服务设置，无法继续执行！"));
				}
				throw new ExEsbException("80",
										"E602",
										"[应用调度组件]服务ID为空",
										data);
			}
			s = serviceExecutor.execute(serviceid, data);
			return s;
		}catch(ExEsbException e){
			throw e;
		}catch (Exception e) {
			throw new ExEsbException("80",
									"E601",
									"[应用调度组件]服务执行异常",
									data,
									e);
		}
	}
	
	/**
	 * 组件加载,防止并发加载冲突。
	 */
	private void componentsLoader(){
		// Double-checked locking: the volatile flag lets later calls skip the lock. The recheck
		// inside the lock stops two first callers from both loading.
		if (componentsIsLoad)
			return;
		synchronized (this) {
			if (componentsIsLoad)
				return;
			ComponentManager manager = ComponentManagerGetter.getManager();
			connoisseur = (TranConnoisseur) manager.getComponent(connoisseurName);
			converter = (MessageConverter)manager.getComponent(converterName);
			serviceExecutor = (ServiceExecutor)manager.getComponent(serviceExecutorName);
			sessionManager = (SessionManager)manager.getComponent(sessionManagerName);
			//标记组件已加载，之后的调用不再进入同步块。
			componentsIsLoad = true;
		}
	}

    @Override
    public byte[] doDispatch(String channel, Object object) {
        // Delegates with an empty attribute map, so neither packagetype nor destination is present
        // and the request ends in the E201 error response.
        return doDispatch(channel, object, new HashMap<String, String>());
    }
}
