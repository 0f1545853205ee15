/*
 * Dispatches one inbound byte message from a channel. The message is main-unpacked, the service is
 * identified, details are split out, the request is mapped, the service is executed, and the
 * response is mapped and packed into the returned bytes. setConfig must be called first: it
 * supplies the component names that componentsLoader resolves once per instance on the first
 * dispatch. During a call, JournalLogger collects the flow number, timestamps and data snapshots,
 * which the finally block writes and clears; doDispatch and doPack share the identify,
 * originalData and resultData values through the session manager, whose session is removed at the
 * end. Any exception becomes an ExEsbException, from which an error reply is built, fail-mapped
 * when a mapping ID exists, and packed; if that packing fails, fixed marker bytes are returned.
 */
package com.renribex.bobjesb.dispatch.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.dc.eai.util.CompositeDataHelper;
import com.renribex.bobjesb.conv.packconv.impl.NonStd8583DetailsPackImp;
import com.renribex.bobjesb.conv.packconv.impl.NonStd8583DetailsUnpackImp;
import com.renribex.bobjesb.dispatch.IChannelSupport;
import com.renribex.bobjesb.exception.EsbExceptionConfig;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.journallog.SequenceGenerator;
import com.renribex.bobjesb.plugin.newimpl.PluginConfigContainerFactory;
import com.renribex.bobjesb.plugin.newimpl.PluginConfigImpl;
import com.renribex.bobjesb.plugin.newimpl.PluginExecutorImpl;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.integrator.channel.platform.config.ConfigContainer;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.convert.config.PackUnpackPluginConfig;
import com.renribex.integrator.channel.platform.convert.others.PackUnpackContainerFactory;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;
import com.renribex.integrator.channel.platform.dispatch.DispatchConfig;
import com.renribex.integrator.channel.platform.exception.app.ConfigContainerException;
import com.renribex.integrator.channel.platform.exception.app.TranConnoisseurException;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.TranConnoisseur;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;
import com.renribex.integrator.channel.platform.mapping.MappingHandler;
import com.renribex.integrator.channel.platform.plugin.PluginExecutor;
import com.renribex.integrator.channel.platform.service.ServiceExecutor;
import com.renribex.integrator.channel.platform.service.ServicePluginManager;
import com.renribex.integrator.channel.platform.service.impl.ServicePluginManagerImpl;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance holds the components reused by every call. Per-request data stays in local
 * variables and is handed to JournalLogger and the session manager, so the instance fields are
 * written only by setConfig, componentsLoader and doIdentify.
 */
public class SpecConsumerDispatchImpl implements ApplicationDispatch, IChannelSupport {

	/**
	 * 日志变量
	 */
	private static Log log =
			LogFactory.getLog(SpecConsumerDispatchImpl.class);

	/**
	 * 配置项
	 */
	private DispatchConfig config;

	/**
	 * 服务识别组件名称
	 */
	private String connoisseurName;

	/**
	 * 服务识别组件
	 */
	private TranConnoisseur connoisseur;

	/**
	 * 拆组包转换器名称
	 */
	private String converterName;

	/**
	 * 拆组包转换器
	 */
	private MessageConverter converter;

	/**
	 * 映射组件名称
	 */
	private String mappingHandlerName;

	/**
	 * 映射组件
	 */
	private MappingHandler mappingHandler;

	/**
	 * 服务执行器名称
	 */
	private String serviceExecutorName;

	/**
	 * 服务执行器
	 */
	private ServiceExecutor serviceExecutor;

	/**
	 * 上下文管理组件
	 */
	private SessionManager sessionManager = null;

	/**
	 * 上下文管理组件名称
	 */
	private String sessionManagerName = null;

	/*
	 * 组件加载标记
	 */
	private volatile Boolean componentsIsLoad = false;
	
	/**
	 * 明细拆解组件
	 */
	private NonStd8583DetailsUnpackImp detailsUnpackHandler =
			new NonStd8583DetailsUnpackImp();
	
	/**
	 * 明细打包组件
	 */
	private NonStd8583DetailsPackImp detailsPackHandler =
			new NonStd8583DetailsPackImp();


	/**
	 * 设置配置项
	 * 
	 * @param cfg
	 *            参数配置
	 */
	public void setConfig(DispatchConfig cfg) {
		// Only the component names are copied here; the components themselves are resolved on the
		// first dispatch. A later setConfig call changes the names but does not reload the
		// components, because componentsIsLoad stays true.
		config = cfg;
		connoisseurName = config.getServiceIdentifyName();
		converterName = config.getConverterName();
		mappingHandlerName = config.getMappingHandlerName();
		serviceExecutorName = config.getServiceExecutorName();
		sessionManagerName = config.getSessionManagerName();
	}

	/**
	 * 应用调度执行方法
	 * 
	 * @param channel 渠道名称
	 * @param obj 请求数据
	 * @param attributes 渠道属性
	 * @return 返回调度处理结果
	 */
	public byte[] doDispatch(String channel, Object obj,
			HashMap<String, String> attributes) {
		if(log.isInfoEnabled()){
			log.info("[应用调度组件][SpecConsumerDispatchImpl][doDispatch]开始执行..."); 
		}
		
		/*
		 * 确保当前线程存在JMS属性对象
		 */
		Properties prop = JMSThreadLocal.get();
		// An existing JMS property object on this thread is kept; otherwise an empty one is
		// created, and it is set back so later code on the thread always finds one.
		if(null == prop){
			prop = new Properties();
		}
		JMSThreadLocal.set(prop);
		
		/*
		 * 每笔报文处理前，加入流水号进系统，确保异步、出现异常等情况流水号流通
		 * 情况：1、以前的流水号应该流通到后续处理，所以不需要执行下面方法；
		 *      2、一开始的交易，需要加入流水号
		 */
		boolean newflowno = false;
		// A flow number already present in the journal properties comes from an earlier stage and
		// is kept. Only when it is missing are a new number, the start timestamp JTimeStamp1, the
		// instance id and the thread name recorded.
		String esbFlowNum = JournalLogger.getProperties().getProperty("ESBFlowNo");
		if (esbFlowNum == null) {
			newflowno = true;
			esbFlowNum = SequenceGenerator.getInstance().generate();
			JournalLogger.addJournalProp("ESBFlowNo", esbFlowNum);
			JournalLogger.addJournalProp("JTimeStamp1", String.valueOf(System.currentTimeMillis()));
			JournalLogger.addJournalProp("LocationId", 
					ESBConfig.getConfig().getProperty("com.renribex.esb.client.instanceid"));
			JournalLogger.addJournalProp("ThreadNo", Thread.currentThread().getName());
		}

		/*
		 * 处理组件加载
		 */
		componentsLoader();
		
		/*
		 * 变量定义
		 */
		byte[] dispatchResult = null; // 返回数据
		CompositeData reqData = null; // 请求数据
		CompositeData repData = null; // 响应数据
		CompositeData repDataBeforeMapping = null;	// 响应映射前数据
		// Created up front rather than left null, because the finally block passes it to
		// doRecordResData even when the failure happens before any packing.
		CompositeData resDataBeforePack = new CompositeData(); // 返回组包前数据
		ServiceResult result = null; // 服务执行结果
		Identify identify = null; // 包含mappingID的identify
		Identify unPackIdentify = null;	// 用于包含拆包规则的identify
		// The packagetype attribute names the channel's unpack and pack rule. The catch block also
		// reuses it as the error's service code, unless identification succeeded, in which case
		// the identify's tranID replaces it.
		String tranId = attributes.get("packagetype"); // 拆组包规则标识
		// Only the exact value "Y" lets a main-unpack failure be skipped; for example, "y" or a
		// missing attribute rethrows it as E311.
		String isUnpackExceptionJump = attributes.get("isUnpackExceptionJump"); //拆包异常是否跳过
		
		// Every exception in the main path, including the ExEsbExceptions thrown below, is caught
		// by the block after it, which builds an error reply instead of propagating the exception.
		try {
			/*
			 * 检查渠道标识、接收数据是否为空
			 */
			if(null == channel){
				if(log.isErrorEnabled()){
					log.error("[应用调度组件]数据错误, 渠道ID为null。"); 
				}
				throw new ExEsbException(
						"80",
						"E201",
						"[应用调度组件]渠道系统标识为空",
						null);
			}
			if(null == tranId){
				if(log.isErrorEnabled()){
					log.error("[应用调度组件]数据错误, 拆组包规则标识为null。"); 
				}
				throw new ExEsbException(
						"80",
						"E201",
						"[应用调度组件]渠道配置中的拆组包规则(packagetype)标识为空",
						null);
			}
			if(null == obj){
				if(log.isErrorEnabled()){
					log.error("[应用调度组件]应用调度数据错误, 请求数据为null。"); 
				}
				throw new ExEsbException(
						"80",
						"E001",
						"[应用调度组件]请求数据为空",
						null);
			}
			
			if(log.isInfoEnabled()){
				log.info("[应用调度组件]获取到的渠道名为["+channel+"],获取到拆组包标识为["+tranId
						+"],ESB交易流水号为:["+esbFlowNum+"]"); 
			}
			
			JournalLogger.addJournalProp("ChannelId", channel);

			/*
			 * 获取请求数据
			 */
			byte[] request = (byte[])obj;
			// obj has just been cast to byte[]; any other type throws ClassCastException, which
			// the catch block wraps as an E999 error.
			if(log.isInfoEnabled()){
				log.info("[应用调度组件]进入调度处理的数据长度为["+request.length+"]"); 
			}
			
			/*
			 * 记录请求报文到流水
			 */
			JournalLogger.addRqData(request, "GBK");

			/*
			 * 请求拆包处理
			 */
			unPackIdentify = IdentifyFactory.
					getInstance();
			// This identify carries only the channel and the packagetype as tranID, because the
			// service is not known until the main package has been unpacked.
			unPackIdentify.setChannel(channel);
			unPackIdentify.setTranID(tranId);
			try{
				reqData = doUnpack(unPackIdentify, request);
			}catch(Exception e){
				// When the failure is skipped, reqData becomes an empty CompositeData so that
				// identification still runs; with no identifying fields it can fall through to the
				// destination pass-through below.
				if(isUnpackExceptionJump == null || !isUnpackExceptionJump.equals("Y")){
					throw new ExEsbException(
							"80",
							"E311",
							"[应用调度组件]拆主包发生异常",
							reqData,
							e);
				}
				reqData = new CompositeData();
				if(log.isWarnEnabled()){
					log.warn("[应用调度组件]拆主包发生异常", e);
					log.warn("[应用调度组件]根据isUnpackExceptionJump标志跳过主包拆包异常!");
				}
			}

			/*
			 * 在请求数据中调用服务识别组件,获取服务识别结果
			 */
			identify = doIdentify(channel, reqData);
			// A null identify, from no match or from a TranConnoisseurException, is accepted only
			// when the channel has a non-empty destination attribute. In that case a fresh
			// identify gets serviceID = destination and tranID = channel, with no mapping ID, so
			// it follows the pass-through branch further down.
			if(identify == null){
				// 识别结果为空时按destination执行穿透处理
				String destination = attributes.get("destination");
				if(destination == null || destination.equals("")){
					if(log.isErrorEnabled()){
						log.error("[应用调度组件]数据错误, 服务识别结果为空"); 
					}
					// 填写流水
					JournalLogger.addIdtyInfo(channel,null,null, null);
					throw new ExEsbException(
							"80",
							"E402",
							"[应用调度组件]服务识别结果为空",
							reqData);
				}else{
					// 穿透处理
					if(log.isDebugEnabled()){
						log.debug("[应用调度组件]开始执行穿透处理..."); 
					}
					identify = IdentifyFactory.getInstance();
					identify.setChannel(channel);
					identify.setServiceID(destination);
					identify.setTranID(channel);
				}
			}
			
			/*
			 * 补充流水内容
			 */
			JournalLogger.addIdtyInfo(channel, identify.getMappingID(), 
					identify.getTranID(), identify.getServiceID());
			
			/*
			 * 在上下文插入identify
			 */
			sessionManager.putSessionValue("identify", identify);

			/*
			 * 插件执行
			 */
			this.pluginsExecute("AterIdentify_Plugin", channel, null == identify ? null : identify.getTranID(), reqData);
			
	        /*
	         * 明细交易数据拆包
	         */
			if(log.isInfoEnabled()){
				log.info("[应用调度组件]请求数据为:["+reqData+"]"); 
			}
	        // Runs after the AterIdentify_Plugin plugins, so those plugins see data with only the
	        // main package unpacked. It changes reqData in place rather than returning new data.
	        this.doDetailsUnpack(identify, reqData);

	        /*
	         * 加入拆主包、明细包后数据（映射前）到流水
	         */
	        JournalLogger.addRqUnpackData(reqData);

			/*
			 * 映射组件调用，仅在配置了映射规则时执行
			 */
			if(identify.getMappingID() != null && 
					!identify.getMappingID().equals("")){
				// ISPENETRATE "0" marks a mapped flow. tmpreqData keeps the unmapped request so
				// that, for rules whose packagetype contains "8583" (for example "BJ8583..."),
				// dealinConsumerid receives both the unmapped and the mapped data.
				JournalLogger.addJournalProp("ISPENETRATE", "0");
				CompositeData tmpreqData = reqData;
				reqData = doMapping(channel,identify, reqData);
				// 8583报文时处理映射前后数据中的消费方标识
				if (tranId != null && !tranId.trim().equals("") && tranId.indexOf("8583") != -1) {
					DataTools.dealinConsumerid(tmpreqData, reqData);
				}
				tmpreqData = null;
			}else{
				/*
				 * 穿透时保存原始请求数据，并在流水中标记穿透
				 */
				sessionManager.putSessionValue("originalData", request);
				// Without a mapping ID, the request goes to the service unmapped; the raw bytes
				// are stored in the session under originalData, and ISPENETRATE "1" marks
				// pass-through in the journal.
				JournalLogger.addJournalProp("ISPENETRATE", "1");
			}
			
			/* 
			 * 检查是否为穿透服务
			 */
			DataTools.detectIsPenetrateService(identify, attributes);
			
	        /*
	         * 检查交易是否需要保存报文到流水中
	         */
	        JournalLogger.doRecordReqData(reqData, identify);

	        /*
	         * 加入请求映射后数据到流水
	         */
	        JournalLogger.addRqData(reqData);
	        
			/*
			 * 服务执行，获取返回结果
			 */
			result = doService(identify, reqData);
			// repData is the service output before response mapping. If checkStatus throws,
			// control goes to the catch block, which builds an error reply from reqData.
			repData = result.getOutput();
			
			/*
			 * 检查服务返回状态
			 */
			DataTools.checkStatus(repData);

			if(log.isInfoEnabled()){
				log.info("[应用调度组件]服务返回数据:["+repData+"]"); 
			}

	        /*
	         * 将响应映射前数据加入到流水，并执行组包前插件
	         */
	        JournalLogger.addRpData(repData);
	        // The BeforePack_Plugin plugins receive the unmapped service output, which is also
	        // what repDataBeforeMapping keeps for the journal.
	        this.pluginsExecute("BeforePack_Plugin", channel, identify.getTranID(), repData);

			/*
			 * 保存映射前数据
			 */
			repDataBeforeMapping = repData;

			/*
			 * 响应映射处理，仅在配置了映射规则时执行
			 */
			if(identify.getMappingID() != null && 
					!identify.getMappingID().equals("")){
				// The service status chooses the mapping: SUCCESS uses responseMapping, ERROR uses
				// failMapping, and any other status leaves the data unchanged.
				repData = doMapping(channel,identify, result.status(), repData);		
			}
			
			/* 
			 * 加入响应映射后数据到流水
			 */
			JournalLogger.addRpMapAData(repData);
			
			// The deep copy is taken before doPack, which adds fields such as single, batch_count
			// and return_batch_count to repData, and detail packing can change it further. The
			// finally block journals this pre-pack copy.
			CompositeDataHelper.deepCopy(repData, resDataBeforePack);
			/*
			 * 组包处理
			 */
			dispatchResult = doPack(identify, result.status(), repData, attributes);
			
			/*
			 * 加入响应报文数据到流水
			 */
			JournalLogger.addRpData(dispatchResult, "GBK");

		} catch (Exception e) {
			
            /*
			 * 记录异常日志
			 */
            if(log.isDebugEnabled()){
			    log.debug("[应用调度组件]进入调度器统一异常处理");
			}
			
            // An identify that was set before the failure supplies the service code; otherwise the
            // packagetype read at the start is used.
            if(identify != null){
            	tranId = identify.getTranID();
            }
            ExEsbException exception = null;
            // An ExEsbException keeps the codes set where it was thrown, and only its empty
            // channel, service code and subsystem are filled in. Any other exception is wrapped as
            // E999 with reqData, which is still null when the main unpack failed.
            if(e instanceof ExEsbException){
            	exception = (ExEsbException)e;
            	if(exception.getChannelName() == null){
            		exception.setChannelName(channel);
            	}
            	if(exception.getServiceCode() == null){
            		exception.setServiceCode(tranId);
            	}
            	if(exception.getSubSystem() == null){
            		exception.setSubSystem("01"); // 为避免空异常ESBCODE
            	}
            }else{
	            exception = new ExEsbException(
						channel,
						tranId,
						"01",
						"80",
						"E999",
						"ESB未定义异常",
						reqData,
						e);	            
            }
			
			/*
			 * 加入异常数据流水
			 */
			JournalLogger.doErrorDataHeader(exception);

			/*
			 * 记录异常日志
			 */
			if(log.isErrorEnabled()){
				// Builds one multi-line log entry holding the error number, code and message,
				// followed by the stack trace of the wrapped exception.
				StringBuilder sb = new StringBuilder("\n");
				sb.append("######[SpecConsumerDispatchImpl]捕获运行时异常,开始打印异常信息...\n");
				sb.append("######[ESB错误编号]：" + exception.getEsbErrorNo() + "\n");
				sb.append("######[ESB错误代码]：" + exception.getErrorCode() + "\n");
				sb.append("######[ESB错误信息]：" + exception.getMessage() + "\n");
				sb.append("######[ESB异常堆栈]：");
				if (log.isErrorEnabled()) {
					log.error(sb.toString(), exception);
					log.error("\n######[SpecConsumerDispatchImpl]打印异常信息结束");
				}
			}

			/*
			 * 记录异常数据到流水
			 */
			JournalLogger.addExpData(exception, exception.getEsbErrorNo());
			
			/*
			 * 异常返回
			 */
			try{
				if(log.isErrorEnabled()){
					log.error("[应用调度组件]尝试组织异常返回报文..."); 
				}
				// The error reply is built from the configured exception settings with status flag
				// "F" and the original request. If that fails, DataTools.getRetData builds a
				// default reply from only the code and message.
				repData = EsbExceptionConfig.getEsbExceptionRetData(
						exception.getErrorCode(), 
						exception.getMessage(),
						"F",
						reqData);
			}catch(Exception ex){
				if(log.isErrorEnabled()){
					log.error("[应用调度组件]组织异常返回报文失败,返回默认异常报文");
				}
				repData = DataTools.getRetData(
						exception.getErrorCode(),
						exception.getMessage(),
						"F");
			}	
	
			/*
			 * 记录响应数据到流水
			 */
			JournalLogger.addRpData(repData);
	        // repDataBeforeMapping now points to the unmapped error reply, so the finally block
	        // journals that reply instead of any earlier service output.
	        repDataBeforeMapping = repData;
	        /*
	         * 应答报文映射，配置了映射规则时按失败映射处理
	         */
	        if(identify!=null && identify.getMappingID()!=null && !identify.getMappingID().equals("")){
	        	try{
	        		if(log.isErrorEnabled()){
		        		log.error("[应用调度组件]开始异常映射");
		        	}
	        		repData = doMapping(channel,identify, ServiceResultStatus.ERROR, repData);
	        	}catch(Exception ex){
	        		if(log.isErrorEnabled()){
		        		log.error("[应用调度组件]异常映射失败", ex);
		        	}
	        	}
	        }
	        // 补充错误码及单笔标志
	        if(!repData.contains("PP039")){
	        	// PP039 receives the error code only when the reply lacks it, so a code set by
	        	// mapping is kept.
	        	repData.addField("PP039", DataTools.getStringField(exception.getErrorCode()));
	        }
	        if(repData.contains("single")){
	        	// single is forced to "0". doPack adds single only when it is absent in the
	        	// details case, so this value reaches the converter.
	        	repData.getField("single").setValue("0");
	        }else{
	        	repData.addField("single", DataTools.getStringField("0"));
	        }
	        
	        // The result is rebuilt with status ERROR so that doPack calls converter.errpack
	        // instead of pack.
	        result = new ServiceResult();
	        result.setOutput(repData);
	        result.setStatus(ServiceResultStatus.ERROR);
	        
	        /*
	         * 返回异常打包
	         */
	        identify = IdentifyFactory.getInstance();
	        // The fresh identify has only the channel and packagetype and no mapping ID. doPack
	        // therefore uses the converter only when the session holds no resultData; otherwise it
	        // returns those stored bytes.
	        identify.setChannel(channel);
	        identify.setTranID(attributes.get("packagetype"));
	        // The pre-pack snapshot is taken again, this time from the prepared error reply, for
	        // the finally block.
	        CompositeDataHelper.deepCopy(repData, resDataBeforePack);
	        try{
				dispatchResult = doPack(identify, result.status(), repData, attributes);
			}catch(Exception ex){
				if(log.isErrorEnabled()){
					log.error("[应用调度组件]异常组包失败");
				}
				// If even the error packing fails, the caller gets these fixed marker bytes in the
				// platform default charset.
				dispatchResult = "ESBFATALERROR".getBytes();
			}
			
			/*
			 * 将响应数据加入到流水
			 */
			JournalLogger.addRpData(dispatchResult, "GBK");
		} finally {	

			/*
			 * 加入调度器关键时间戳
			 */
			if(JournalLogger.getProperties().getProperty("JTimeStamp2")==null){				
				// JTimeStamp2 and JTimeStamp3 are filled here only when no earlier stage set them,
				// so the record carries them even after an early failure. JTimeStamp4 is always
				// written with the end time.
				JournalLogger.addJournalProp("JTimeStamp2", String.valueOf(System.currentTimeMillis()));
			}
			if(JournalLogger.getProperties().getProperty("JTimeStamp3")==null){
				JournalLogger.addJournalProp("JTimeStamp3", String.valueOf(System.currentTimeMillis()));
			}
			JournalLogger.addJournalProp("JTimeStamp4", String.valueOf(System.currentTimeMillis()));
			
			/*
			 * 记录应用流水日志
			 */
			JournalLogger.doRecordResData(resDataBeforePack, repDataBeforeMapping);

			// The journal write below happens on both the success and the error path, after
			// doRecordResData has received the pre-pack and pre-mapping snapshots.
			if(log.isInfoEnabled()){
				log.info("[应用调度组件]记录应用流水日志..");
			}

			/*
			 * 记录流水，并清空流水对象
			 */
			try{
				// A failure to write the journal is logged with the flow number and does not
				// change the returned bytes. The session removal that follows runs either way.
				JournalLogger.writeAndClearC();
			}catch(Exception e){
				if(log.isWarnEnabled()){
					log.warn("[应用调度组件]记录流水号:["+esbFlowNum+"]流水失败", e);
				}
			}	
			
			/*
			 * 资源释放
			 */
			sessionManager.removeSession();
		}
        
		// dispatchResult is the packed reply on success, the packed error reply, or the marker
		// bytes; it is null only if doPack returned null without throwing.
		if(log.isInfoEnabled()){
			log.info("[应用调度组件][SpecConsumerDispatchImpl][doDispatch]执行完成.."); 
		}
		return dispatchResult;

	}
	
	
	/**
	 * 插件执行
	 * @param place		插件位置
	 * @param module	模块名称
	 * @param tranId	交易码
	 * @param data		待执行的数据
	 */
	private void pluginsExecute(String place, String module, String tranId,Object data){
		// Plugins are selected by position, module and transaction code; doDispatch passes the
		// channel as the module. A new executor is created on every call.
		PluginConfigImpl pluginConfigImpl = PluginConfigContainerFactory.getContainer();
		PluginExecutor executor = new PluginExecutorImpl();
		List identifyAfterPluginList = pluginConfigImpl.getPlugins(place, module, tranId);
		executor.execute(identifyAfterPluginList, data);
	}
	
	/**
	 * 应用调度执行方法，本实现不使用
	 * 
	 * @param channel 渠道名称
	 * @param obj 请求数据
	 * @return 始终为null
	 */
	public CompositeData dispatch(String channel, Object obj) {
		// This interface method does no work; the byte-array doDispatch overloads are the ones
		// that process requests.
		return null;
	}

	/**
	 * 在请求数据中调用服务识别组件,获取服务识别结果
	 * 
	 * @param channel
	 *            渠道名称
	 * @param data
	 *            请求数据
	 * @return 服务识别结果
	 */
	private Identify doIdentify(String channel, Object data) {
		/*
		 * 从工厂中获取服务识别组件
		 */		
		connoisseur =
				(TranConnoisseur) ComponentManagerGetter.getManager().getComponent(
						config.getServiceIdentifyName());

		/*
		 * 调用服务识别组件执行服务识别操作
		 */
		Identify identify = null;

		// The component is fetched again from the manager on every call, replacing the field set
		// by componentsLoader. A TranConnoisseurException is treated as no match and yields null,
		// which lets doDispatch try pass-through; any other failure becomes E401.
		try {
			identify = connoisseur.identify(channel, (CompositeData) data);
		}catch (TranConnoisseurException e) {
			identify = null;
		}catch (Exception e) {
			throw new ExEsbException(
					"80",
					"E401",
					"[应用调度组件]服务识别发生异常",
					(CompositeData) data,
					e);
		}
		/*
		 * 返回服务识别结果
		 */
		return identify;
	}

	/**
	 * 调用拆组包组件执行业务拆包操作,并标准化请求数据
	 * 
	 * @param identify
	 *            服务识别结果
	 * @param unpackData
	 *            需要拆包的数据
	 * @return 拆包后的数据
	 */
	private CompositeData doUnpack(Identify identify, byte[] unpackData) {

		// The identify passed in carries the channel and the packagetype rule; the converter
		// unpacks the whole request with it.
		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]进入应用调度拆包方法");
		}

		/*
		 * 变量定义
		 */
		CompositeData tranData = null;

		/*
		 * 调用组包转换器执行拆包操作
		 */
		try {
			// 调用组包转换组件
			tranData = converter.unpack(unpackData, identify);
			// A converter that returns null counts as an unpack error (E315).
			if (null == tranData) {
				throw new ExEsbException("80", "E315",
						"[应用调度组件]请求数据拆包错",
						null);
			}
		} catch (ExEsbException ee) {
			// Rethrown unchanged so that E315 is not re-wrapped as E311 by the general catch
			// below.
			throw ee;
		} catch (Exception ex) {
			// Any other converter failure becomes E311. doDispatch may still skip it when
			// isUnpackExceptionJump is "Y".
			throw new ExEsbException("80", "E311", 
					"[应用调度组件]渠道上送数据拆包异常", null,
					ex);
		}

		/*
		 * 返回执行结果
		 */
		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]拆主包结束:[" + tranData + "]");
		}
		return tranData;
	}
	
	/**
	 * 明细数拆解
	 * 
	 * @param identify
	 *            服务识别结果
	 * @param data
	 *            请求数据
	 */
	private void doDetailsUnpack(Identify identify, CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]进入明细拆包方法");
		}
		try {
			/*
			 * 存在details字段且服务未配置前置插件时，由调度器拆明细
			 */
			if (data.contains("details")) {
				// The dispatcher splits out details only when the data has a details field and the
				// identified service has no before-plugins configured; otherwise the data is left
				// untouched.
				ServicePluginManager manager = ServicePluginManagerImpl
						.getInstance();
				List plugins = manager.getServiceBeforePlugin(identify
						.getServiceID());
				if (plugins == null || plugins.size() == 0) {
					if (log.isDebugEnabled()) {
						log.debug("[应用调度组件]调度器拆明细");
					}
					// detailsUnpack works on data in place, using the same converter as the main
					// unpack.
					detailsUnpackHandler.detailsUnpack(converter, data,
							identify);
					if(log.isInfoEnabled()){
						log.info("[应用调度组件]明细拆包结果:"+data);
					}
				}
			}
		}catch (ConfigContainerException ce) {
	        /*
	         * 有映射规则或错误码不是2206（未配置）时视为配置异常；
	         * 否则不拆明细
	         */
	        if((identify.getMappingID()!=null && !identify.getMappingID().equals("")) ||
	        		!ce.getFirstCode().equals("2206")){
	        	// A configuration error is fatal (E331) when a mapping ID exists or the code is
	        	// not "2206". For example, code 2206 on a pass-through identify is ignored, while
	        	// the same code on a mapped identify throws.
	        	throw new ExEsbException(
	    				"80",
	    				"E331", 
	    				"[应用调度组件]渠道上送数据拆明细包配置异常,请检查拆组包配置",
	    				null,
	    				ce);
	        }else{
	        	// 未配置明细且无映射关系时，不进行明细拆包操作
	        	if (log.isDebugEnabled()) {
					log.debug("[应用调度组件]未配置明细,不拆明细");
				}
	        }
		} catch (ExEsbException ee) {
			// Rethrown unchanged so that specific codes are not turned into the generic E331
			// below.
			throw ee;
		} catch (Exception ex) {
			throw new ExEsbException("80", "E331", 
					"[应用调度组件]渠道上送数据拆明细包异常", null,
					ex);
		}
	}

	/**
	 * 调用拆组包组件执行组包操作,并标准化响应数据
	 * 
	 * @param identify
	 *            服务识别结果
	 * @param status
	 *            服务返回状态
	 * @param data
	 *            需要打包的数据
	 * @param attributes
	 *            渠道属性
	 * @return 打包后的数据
	 */
	private byte[] doPack(Identify identify, ServiceResultStatus status, 
			CompositeData data, HashMap<String, String> attributes) {

		/*
		 * 变量定义
		 */
		byte[] response = null;	// 返回报文
		// Keeps the identified transaction code, because the SELFSEARCH rule below restores it
		// after the packagetype fallback may have replaced it.
		String tranID = null;

		// 根据标识取交易标识
		tranID = identify.getTranID();

		/*
		 * 有映射规则或无穿透返回数据时，调用组包转换器执行组包操作
		 */
		if((identify.getMappingID()!=null && !identify.getMappingID().equals("")) ||
				null == sessionManager.getSessionValue("resultData")){
			// The converter is used when a mapping exists or no pass-through reply is stored. A
			// separate packIdentify is built so that changing its tranID does not alter the
			// caller's identify.
			Identify packIdentify = IdentifyFactory.getInstance();
			packIdentify.setChannel(identify.getChannel());
			packIdentify.setTranID(identify.getTranID());

			try {
				
				/*
				 * 获取拆组包插件配置容器
				 */
				ConfigContainer container =
					PackUnpackContainerFactory.getContainer();
				// Without the pack/unpack container there is no rule lookup, so packing stops with
				// E302.
				if(container == null){
					if (log.isDebugEnabled()) {
						log.debug("[应用调度组件]未从工厂中获取到拆组包插件配置容器，抛出拆包异常！");
					}
					throw new ExEsbException(
							"80",
							"E302",
							"[应用调度组件]未从工厂中获取到拆组包插件配置容器",
							data);
				}
				// A null config means this transaction has no pack rule of its own. That decides
				// both the dispatcher-side detail packing and the packagetype fallback below.
				PackUnpackPluginConfig puconfig = 
					(PackUnpackPluginConfig)container.
                    getConfig(packIdentify.getTranID());
				
				/* 
				 * 针对明细交易，进行批量计算统计
				 */
				if(data.contains("details")){
					// When details are present, single defaults to "1" (batch). If details is an
					// Array, batch_count is set to its size; for example, three entries give "3".
					if(!data.contains("single")){
						data.addField("single", DataTools.getStringField("1"));
					}
					if(data.getObject("details") instanceof Array){
						String batchNum = String.valueOf(data.getArray("details").size());
						if(null != data.getField("batch_count")){
							data.getField("batch_count").setValue(batchNum);
						}else{
							Field batchNumField = DataTools.getField("batch_count", batchNum); 
							data.addField("batch_count", batchNumField );
						}

						// The dispatcher packs the details itself only when the transaction has no
						// pack rule and the packagetype starts with BJ8583 or XML8583; the XML
						// variant also passes the channel's encoding attribute. Other prefixes
						// leave the details to the converter.
						if(puconfig == null){
							if(log.isDebugEnabled()){
							    log.debug("[应用调度组件]调度器组包");
							}
							if(attributes.get("packagetype").startsWith("BJ8583")){
								detailsPackHandler.detailsPack(converter, data, 
										packIdentify.getChannel(), packIdentify.getTranID());
							}else if(attributes.get("packagetype").startsWith("XML8583")){
								detailsPackHandler.xmlDetailsPack(converter, data, 
										packIdentify.getChannel(), packIdentify.getTranID(), attributes.get("encoding"));
							}
						}
					}else{
						if(log.isDebugEnabled()){
						    log.debug("[应用调度组件]组包完成");
						}
					}
				}else{
					// Without details, single is always "0", overwriting any existing value.
					if(!data.contains("single")){
						data.addField("single", DataTools.getStringField("0"));
					}else{
						data.getField("single").setValue("0");
					}
				}	
				
				/* 
				 * 未找到交易配置时，使用渠道拆组包规则标识组包
				 */	
				if(puconfig == null){
					// Falls back to the channel's packagetype rule when the transaction has no
					// pack rule of its own.
					packIdentify.setTranID(attributes.get("packagetype"));
				}

				/*
				 * 渠道配置了return_batch_count时，向CompositeData中放入该字段供组包使用
				 */
				if(attributes.containsKey("return_batch_count") && 
						!data.contains("return_batch_count")){
					// Any value of the channel attribute switches this on; the field is set to
					// "true" only when the data does not already have it.
					data.addField("return_batch_count", DataTools.getStringField("true"));
				}
				/* 
				 * SELFSEARCH类拆组包规则使用原交易标识组包
				 */	
				if(attributes.get("packagetype").startsWith("SELFSEARCH")){
					// Runs after the fallback, so SELFSEARCH rules always pack with the identified
					// tranID, even when the transaction has no pack config.
					packIdentify.setTranID(tranID);
				}						

				// Only SUCCESS uses pack; ERROR and any other status go through errpack.
				if(status.equals(ServiceResultStatus.SUCCESS)){
					response = converter.pack(data, packIdentify);
				}else{
					response = converter.errpack(data, packIdentify);
				}
				
				
	        }catch (ExEsbException ee) {
				throw ee;
			} catch (Exception ex) {
				throw new ExEsbException(
						"80",
						"E301", 
						"[应用调度组件]数据打包异常",
						data,
						ex);
			}
			
			// This check sits outside the try, so a null packing result is reported as E303 rather
			// than re-wrapped as E301.
			if (response == null) {
				throw new ExEsbException(
						"80",
						"E303",
						"[应用调度组件]打包后数据为空",
						data);
			}			
			
			/*
			 * 返回结果
			 */
			return response;
		} else {	
			// Pass-through reply: the stored resultData bytes are returned as they are, and
			// removed so that later reads of the session do not find them.
			response = (byte[])sessionManager.getSessionValue("resultData");
			if(log.isInfoEnabled()){
			    log.info("[应用调度组件]穿透服务传递原始返回数据");
			}
			sessionManager.removeSessionValue("resultData");
			return response;
		}
	}
	
	/**
	 * 在请求数据中调用映射组件,执行数据映射操作
	 * 
	 * @param data
	 *            包含映射标识的数据
	 * @return 映射后的数据
	 */
	private CompositeData doMapping(String channel,Identify identify, CompositeData data) {

		/*
		 * 判断映射规则是否存在
		 */
		String mappingid = identify.getMappingID();
		// Only null is checked here; doDispatch already skips this call for an empty mapping ID.
		if (null == mappingid) {
			if(log.isInfoEnabled()){
				log.info(
						(new StringBuffer())
								.append("[应用调度组件]当前处理交易[")
								.append(identify.getTranID())
								.append("]无数据映射配置，该处理不执行。"));
			}
			return data;
		}

		/*
		 * 调用映射组件进行数据映射
		 */
		CompositeData mdata = mappingHandler.requestMapping(mappingid, data, channel);
		// mdata replaces the request in doDispatch; the unmapped data stays available only through
		// the tmpreqData reference there.
		if(log.isDebugEnabled()){
			log.debug("[应用调度组件]请求映射后数据为:["+mdata+"]");
		}
		return mdata;

	}

	/**
	 * 在响应数据中调用映射组件,执行数据映射操作
	 * 
	 * @param status
	 *            服务返回状态
	 * @param data
	 *            包含映射标识的数据
	 * @return 映射后的数据
	 */
	private CompositeData doMapping(String channel,
			Identify identify, ServiceResultStatus status, CompositeData data) {

		/*
		 * 变量定义
		 */
		CompositeData mdata = null;

		/*
		 * 判断是否需要进行数据映射
		 */
		String mappingid = identify.getMappingID();
		// Only null is checked; the error path in doDispatch also filters out empty mapping IDs
		// before calling.
		if (null == mappingid) {
			if(log.isInfoEnabled()){
				log.info(
						(new StringBuffer())
								.append("[应用调度组件]当前处理交易[")
								.append(identify.getTranID())
								.append("]无数据映射配置，该处理不执行。"));
			}
			return data;
		}

		/*
		 * 调用映射组件进行数据映射
		 */
		if (status.equals(ServiceResultStatus.SUCCESS)) {
			// A successful service uses the response mapping rule of the same mapping ID.
			mdata =
					mappingHandler.responseMapping(mappingid, data, channel);
		} else if (status.equals(ServiceResultStatus.ERROR)) {
			// ERROR uses the fail mapping rule; doDispatch's catch block always calls with this
			// status.
			mdata = mappingHandler.failMapping(mappingid, data, channel);
		}else{
			// Statuses other than SUCCESS and ERROR leave the data unchanged rather than failing.
			if(log.isInfoEnabled()){
				log.info(
						(new StringBuffer())
								.append("[应用调度组件]当前执行的交易[")
								.append(identify.getTranID())
								.append("]后端返回结果既非成功也非失败，无法执行映射！"));
			}
			mdata = data;
		}
		/*
		 * 返回映射结果
		 */
		if(log.isDebugEnabled()){
			log.debug("[应用调度组件]返回映射后数据为:["+mdata+"]");
		}
		return mdata;
	}

	/**
	 * 调用服务执行组件处理服务执行
	 * 
	 * @param identify
	 *            服务识别结果
	 * @param data
	 *            需要处理的数据
	 * @return 执行后的服务结果
	 */
	private ServiceResult doService(Identify identify, CompositeData data) {
		/*
		 * 变量定义
		 */
		ServiceResult s = null;

		/*
		 * 执行服务处理
		 */
		try {
			 /*
			  * 获取服务ID
			  */
			 String serviceid = identify.getServiceID();
			 // A missing service ID stops the call with E602 before the executor is called.
			 if ((null == serviceid)) {				 
				 if(log.isInfoEnabled()){
					log.info(
						(new StringBuffer())
				   			.append("[应用调度组件]当前执行的交易[")
				   			.append(identify.getTranID())
				   			.append("]无对应的服务设置，无法继续执行！"));
				 }
				 throw new ExEsbException(
						 "80",
						 "E602",
						 "服务ID为空",
						 data);
			 }
	         // The executor runs the identified service on the mapped request; its result carries
	         // both the output and the status that drive response mapping and packing.
	         s = serviceExecutor.execute(serviceid, data);
	         return s;
		} catch (ExEsbException ee) {
			// Rethrown unchanged so that E602 is not re-wrapped as E601 by the general catch.
			throw ee;
		} catch (Exception e) {
			throw new ExEsbException(
					"80",
					"E601", 
					"[应用调度组件]服务执行异常", 
					data, 
					e);
		}
	}

	/**
	 * 装载调度器用到各种组件
	 */
	private void componentsLoader() {

		// 判断组件是否已经加载过，只加载一次
		if (componentsIsLoad) {
			// Fast path: the volatile flag is read without locking once loading has finished.
			return;
		}
		
		synchronized(this){
			// Checked again inside the lock so that only one thread loads the components. The flag
			// is set only after all five fields are assigned, so a thread that sees true also sees
			// those fields.
			if (componentsIsLoad) {
				return;
			}
			
			// 加载组件
			ComponentManager manager = ComponentManagerGetter.getManager();
	
			// 服务识别器
			this.connoisseur = (TranConnoisseur) manager
					.getComponent(this.connoisseurName);
	
			// 组包转换器
			this.converter =
				(MessageConverter) manager.getComponent(this.converterName);
	
			// 映射处理器
			this.mappingHandler =
				(MappingHandler) manager.getComponent(this.mappingHandlerName);
	
			// 服务执行器
			this.serviceExecutor =
					(ServiceExecutor) manager.getComponent(this.serviceExecutorName);
	
			// 上下文管理器
			this.sessionManager =
				(SessionManager) manager.getComponent(this.sessionManagerName);
	
			// 组件已加载完成
			componentsIsLoad = true;
		}
	}

	/**
	 * Passes empty attributes, so packagetype is null. A request with a non-null channel therefore
	 * fails the packagetype check with E201 and goes through the same error-reply path.
	 */
	public byte[] doDispatch(String channelID, Object data) {
		
		return doDispatch(channelID, data, new HashMap<String, String>());
	}
}
