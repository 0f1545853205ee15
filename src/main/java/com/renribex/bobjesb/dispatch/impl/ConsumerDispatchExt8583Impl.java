/*
 * Turns one raw byte request from a channel into a service call and turns the service reply back
 * into bytes. doDispatch unpacks the bytes into CompositeData, identifies the target service,
 * unpacks detail records, optionally maps the request, runs the service, then maps and packs the
 * reply. Any exception along that path is turned into an error reply, which is also mapped and
 * packed, so the caller gets bytes back instead of an exception. Journal properties and session
 * values carry the identification result, the flow number and timestamps between steps, and the
 * finally block writes the journal and clears the session. The five components are resolved by
 * name once per instance, so setConfig must be called before the first dispatch.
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
 * Holds no per-request state in fields; per-request data lives in locals, the journal properties
 * and the session manager, while the fields below are set once and shared by all dispatching
 * threads.
 */
public class ConsumerDispatchExt8583Impl implements ApplicationDispatch, IChannelSupport {
	private static Log log = LogFactory.getLog(ConsumerDispatchExt8583Impl.class);

	/**
	 * Kept after setConfig because doIdentify reads the identify component name straight from it
	 * on every call.
	 */
	private DispatchConfig config;

	/**
	 * Each name field is copied from the config by setConfig and resolved into the matching
	 * component field by componentsLoader.
	 */
	private String connoisseurName;

	private TranConnoisseur connoisseur;

	private String converterName;

	private MessageConverter converter;

	private String mappingHandlerName;

	private MappingHandler mappingHandler;

	private String serviceExecutorName;

	private ServiceExecutor serviceExecutor;

	private SessionManager sessionManager = null;

	private String sessionManagerName = null;

	/**
	 * Guard for the double-checked load in componentsLoader; once true it is never reset, so later
	 * setConfig calls do not reload the components.
	 */
	private volatile Boolean componentsIsLoad = false;
	/**
	 * A single unpack handler and a single pack handler serve every dispatch of this instance.
	 */
	private NonStd8583DetailsUnpackImp detailsUnpackHandler = new NonStd8583DetailsUnpackImp();
	private NonStd8583DetailsPackImp detailsPackHandler = new NonStd8583DetailsPackImp();

	/**
	 * Only copies the component names; the components themselves are looked up on the first
	 * doDispatch.
	 */
	public void setConfig(DispatchConfig config) {
		this.config = config;
		this.connoisseurName = this.config.getServiceIdentifyName();
		this.converterName = this.config.getConverterName();
		this.mappingHandlerName = this.config.getMappingHandlerName();
		this.serviceExecutorName = this.config.getServiceExecutorName();
		this.sessionManagerName = this.config.getSessionManagerName(); 
	}

	/**
	 * Expects attributes to be non-null and to carry "packagetype", the pack/unpack rule key. On
	 * success it returns the packed reply. On failure it returns a packed error reply, or the
	 * bytes of "ESBFATALERROR" if even the error reply cannot be packed.
	 */
	public byte[] doDispatch(String channel, Object obj, HashMap<String, String> attributes) {
		
		if(log.isInfoEnabled()) {
			log.info("[应用调度组件][ConsumerDispatchExt8583Impl][doDispatch]开始执行...");
		}
		// Makes sure this thread has a properties object in JMSThreadLocal before any later step
		// reads it.
		Properties prop = JMSThreadLocal.get();
		if(null == prop) {
			prop = new Properties();
		}
		JMSThreadLocal.set(prop);

		//标识一笔交易的开始（入队列）的流水号
		boolean newflowno = false;
		// A flow number already in the journal is reused; only when none exists is a new one
		// generated, together with the start timestamp, instance id and thread name.
		String esbFlowNum = JournalLogger.getProperties().getProperty("ESBFlowNo");
		if(esbFlowNum == null) {
			newflowno = true;
			esbFlowNum = SequenceGenerator.getInstance().generate();
			JournalLogger.addJournalProp("ESBFlowNo", esbFlowNum);
			JournalLogger.addJournalProp("JTimeStamp1", String.valueOf(System.currentTimeMillis()));
			JournalLogger.addJournalProp("LocationId", ESBConfig.getConfig().getProperty("com.renribex.esb.client.instanceid"));
			JournalLogger.addJournalProp("ThreadNo", Thread.currentThread().getName());
		}

		// Components must exist before the converter, mapping handler or session manager is used
		// below; this call sits outside the try, so its exceptions reach the caller directly
		// instead of becoming an error reply.
		componentsLoader();

		byte[] dispatchResult = null;
		CompositeData reqData = null;
		CompositeData repData = null;
		CompositeData repDataBeforeMapping = null;
		// Created before the try so the finally block always has a non-null object to record, even
		// when the failure happens before packing.
		CompositeData resDataBeforePack = new CompositeData();
		ServiceResult result = null;
		Identify identify = null;
		Identify unPackIdentify = null;
		// Used first as the unpack rule key and, in the catch block, replaced by the identified
		// TranID so the exception carries it.
		String tranId = attributes.get("packagetype");
		try {
			//Step 1
			//A. 检查渠道系统标志
			if(null == channel) {
				if (log.isErrorEnabled()) {
					log.error("[应用调度组件]应用调度数据错误, 渠道ID为null。");
				}
				throw new ExEsbException("80", "E201", "[应用调度组件]渠道系统标识为空", null);
			}
			//B. 检查拆组包规则标识
			if (null == tranId) {
				if (log.isErrorEnabled()) {
					log.error("[应用调度组件]应用调度数据错误, 拆组包规则标识为null。");
				}
				throw new ExEsbException("80", "E201", "[应用调度组件]渠道配置中的拆组包规则(packagetype)标识为空", null);
			}
			//C. 检查请求数据
			if(null == obj) {
				if (log.isErrorEnabled()) {
					log.error("[应用调度组件]数据错误, 请求数据为null。");
				}
				throw new ExEsbException("80", "E001", "[应用调度组件]请求数据为空", null);
			}
			//D. 日志相关处理【设置渠道标识，设置请求报文】
			if (log.isInfoEnabled()) {
				log.info("[应用调度组件]获取到的渠道名为[" + channel + "],获取到拆组包标识为[" + tranId +"],ESB交易流水号为:[" + esbFlowNum + "]");
			}
			JournalLogger.addJournalProp("ChannelId", channel);
			// The body must be a byte array; any other type raises a ClassCastException, which the
			// catch block wraps as the generic E999 error.
			byte[] request = (byte[]) obj;
			if(log.isInfoEnabled()) {
				log.info("[应用调度组件]进入调度处理的数据长度为[" + request.length +"]");
			}
			// Records the raw request in the journal, decoded as GBK.
			JournalLogger.addRqData(request, "GBK");
			
			
			//Step2 进行调度处理-----------------------------
			//A. 获取电文的交易码
			unPackIdentify = IdentifyFactory.getInstance();
			unPackIdentify.setChannel(channel);
			unPackIdentify.setTranID(tranId);
			// 执行调度处理
			//B. 交易分片，转换EAI内部XML格式
			reqData = doUnpack(unPackIdentify, request);
			//C. 记录原始请求数据
			if (log.isInfoEnabled()) {
				log.info("[应用调度组件]请求数据为:["+reqData+"]");
			}
			//E. 交易服务识别
			identify = doIdentify(channel, reqData);
			if(identify == null) {
				String destination = attributes.get("destination");
				if(destination == null || destination.equals("")) {
					if(log.isErrorEnabled()) {
						log.error("[应用调度组件]调度数据错误, 服务识别结果为空");
					}
					JournalLogger.addIdtyInfo(channel, null, null, null);
					throw new ExEsbException("80", "E402", "[应用调度组件]服务识别结果为空", reqData);
				}
				//透传服务处理
				if(log.isDebugEnabled()) {
					log.debug("[应用调度组件]开始执行穿透处理...");
				}
				//单笔穿透处理
				identify = IdentifyFactory.getInstance();
				identify.setChannel(channel);
				identify.setServiceID(destination);
				identify.setTranID(channel);//透传时tranId为渠道系统标识
			}
			
			//记录Identify结果
			JournalLogger.addIdtyInfo(channel, identify.getMappingID(), identify.getTranID(), identify.getServiceID());

			// Stored in the session so that components reached later in this request can read the
			// identification; the finally block removes the whole session.
			sessionManager.putSessionValue("identify", identify);
			
			//归类调度后插件执行
			pluginsExecute("AterIdentify_Plugin", channel, identify==null?null:identify.getTranID(), reqData);

			//F. 拆明细
			this.doDetailsUnpack(identify, reqData);
			JournalLogger.addRqUnpackData(reqData);

			//G. 数据映射, 如果有
			if(identify.getMappingID() == null || identify.getMappingID().equals("")) {
	        	sessionManager.putSessionValue("originalData", request);
	        	JournalLogger.addJournalProp("ISPENETRATE", "1");
	        }
	        else {//数据映射
	        	
	        	JournalLogger.addJournalProp("ISPENETRATE", "0");
	        	// The unmapped request is kept because dealinConsumerid needs both the data before
	        	// and after mapping; it runs only when packagetype contains "8583", so "BJ8583_X"
	        	// qualifies and "SELFSEARCH_X" does not.
	        	CompositeData tmpreqData=reqData;
				reqData = doMapping(channel, identify, reqData);
	        	//组写8583报文反馈consumerid的特殊处理
	        	if(tranId!=null&&!tranId.trim().equals("")&&tranId.indexOf("8583")!=-1){
	        		DataTools.dealinConsumerid(tmpreqData, reqData);	        		
	        	}		        	
	        	tmpreqData=null;
	        }
	        //检测并设置服务是否透传处理
	        DataTools.detectIsPenetrateService(identify, attributes);
			//H. 记录映射后数据到日志
			JournalLogger.doRecordReqData(reqData, identify);
			JournalLogger.addRqData(reqData);
			//I. 调用EAI服务
			result = doService(identify, reqData);
			//J. 处理返回结果，查看状态
			repData = result.getOutput();
			// If the reply status check throws, the reply never reaches mapping or packing and the
			// catch block builds an error reply instead.
			DataTools.checkStatus(repData);
			if(log.isInfoEnabled()) {
				 log.info("[应用调度组件]服务返回数据:[" + repData + "]");
			}
			JournalLogger.addRpData(repData);
			
			// Plugins run on the raw service reply before any reply mapping.
			pluginsExecute("BeforePack_Plugin", channel, identify.getTranID(), repData);
			
			//K. 记录返回数据到日志
			repDataBeforeMapping = repData;
			
	        //L. 返回数据映射
	        if(identify.getMappingID() != null && !identify.getMappingID().equals("")) {
	        	// The same mapping ID used for the request selects the reply mapping, and the
	        	// result status chooses between success and failure mapping.
	        	repData = doMapping(channel, identify, result.status(), repData);
	        }
	        JournalLogger.addRpMapAData(repData);

	        //M. 返回数据打包
	        CompositeDataHelper.deepCopy(repData, resDataBeforePack); //生成解析错误产生存储冲和状态信息的拷贝
	        dispatchResult = doPack(identify, result.status(), repData,attributes);

	        JournalLogger.addRpData(dispatchResult, "GBK");
	        
		} catch (Exception e) {
			
			if(log.isDebugEnabled()) {
				log.debug("[应用调度组件]进入调度器统一异常处理");
			}
			//异常现场表采集
			if ( identify != null ) tranId = identify.getTranID();
			ExEsbException exception = null;
			// An existing ExEsbException only has its missing channel, service code and subsystem
			// filled in; any other exception is wrapped as E999 with the request data.
			if(e instanceof ExEsbException) {
				exception = (ExEsbException)e;
				if(exception.getChannelName() == null)
					exception.setChannelName(channel);
				if(exception.getServiceCode() == null)
					exception.setServiceCode(tranId);
				if(exception.getSubSystem() == null)
					exception.setSubSystem("01");
			} else {
				exception = new ExEsbException(channel, tranId, "01", "80", "E999", "ESB未定义异常", reqData, e);
			}
			
			JournalLogger.doErrorDataHeader(exception);

			if (log.isErrorEnabled()) {
				StringBuilder sb = new StringBuilder("\n");
				sb.append("######[ConsumerDispatchExt8583Impl]捕获运行时异常,开始打印异常信息...\n");
				sb.append("######[ESB错误编号]：" + exception.getEsbErrorNo() + "\n");
				sb.append("######[ESB错误代码]：" + exception.getErrorCode() +"\n");
				sb.append("######[ESB错误信息]：" + exception.getMessage() + "\n");
				sb.append("######[ESB异常堆栈]：");
				if (log.isErrorEnabled())
					log.error(sb.toString(), exception);
				if (log.isErrorEnabled()) {
					log.error("\n######[ConsumerDispatchExt8583Impl]打印异常信息结束");
				}
			}
			JournalLogger.addExpData(exception, exception.getEsbErrorNo());

			try {
				if (log.isErrorEnabled()) {
					log.error("[应用调度组件]尝试组织异常返回报文...");
			    }
				// The error reply comes from the exception configuration; if building it fails, a
				// default reply from DataTools is used. reqData may still be null here when the
				// failure came before unpacking.
				repData = EsbExceptionConfig.getEsbExceptionRetData(exception.getErrorCode(), exception.getMessage(), "F", reqData);
			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error("[应用调度组件]组织异常返回报文失败,返回默认异常报文");
				}
				repData = DataTools.getRetData(exception.getErrorCode(), exception.getMessage(), "F");
			}
			JournalLogger.addRpData(repData);
			repDataBeforeMapping = repData;

			// Error mapping runs only when identification succeeded with a mapping ID; if it
			// fails, the unmapped error reply is kept.
			if (identify != null) {
				if (identify.getMappingID() != null && !identify.getMappingID().equals("")) {
					try {
						if (log.isErrorEnabled()) {
							log.error("[应用调度组件]开始异常映射");
						}
						repData = doMapping(channel, identify, ServiceResultStatus.ERROR, repData);
					} catch (Exception ex) {
						if (log.isErrorEnabled()) {
							log.error("[应用调度组件]异常映射失败", ex);
						}
					}
				}
			}
			// Ensures the error code is present in PP039 and that "single" is "0", whatever the
			// configured or mapped reply contained.
			if (!repData.contains("PP039")) {
				repData.addField("PP039", DataTools.getStringField(exception.getErrorCode()));
			}
			if(repData.contains("single")) {
				repData.getField("single").setValue("0");
			} else {
				repData.addField("single", DataTools.getStringField("0"));
			}

			result = new ServiceResult();
			result.setOutput(repData);
			result.setStatus(ServiceResultStatus.ERROR);

			// A fresh Identify with only the channel and packagetype is used for packing, so the
			// error reply is packed by the channel rule and not by the service's TranID.
			identify = IdentifyFactory.getInstance();
			identify.setChannel(channel); //设置渠道标识
			identify.setTranID(attributes.get("packagetype")); //设置交易码
			//生成解析错误产生存储冲和状态信息的拷贝
			CompositeDataHelper.deepCopy(repData, resDataBeforePack);
			try {
				dispatchResult = doPack(identify, result.status(), repData, attributes);
			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error("[应用调度组件]异常组包失败");
				}
				// Last-resort reply so the caller still receives bytes.
				dispatchResult = "ESBFATALERROR".getBytes();
			}
			JournalLogger.addRpData(dispatchResult, "GBK");
			
		} finally {
			//Step 3 收尾工作（记流水日志等）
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
				// A journal write failure is only logged, so it cannot replace the reply already
				// built.
				JournalLogger.writeAndClearC(); //记录流水号：esbFlowNum
			} catch (Exception e) {
				if (log.isWarnEnabled()) {
					log.warn("[应用调度组件]记录流水号" + ":[" + esbFlowNum + "]流水失败", e);
				}
			}
			// Clears every session value of this request, including "identify" and "originalData",
			// so the next dispatch starts with an empty session.
			sessionManager.removeSession();
		}
		if (log.isInfoEnabled()) {
			log.info("[应用调度组件][ConsumerDispatchImpl][doDispatch]执行完成..");
		}
		return dispatchResult;
	}
	
	//调用后台插件进行处理
	private void pluginsExecute(String place, String module, String tranId, Object data) {
		PluginConfigImpl pluginConfigImpl = PluginConfigContainerFactory.getContainer();
		PluginExecutor executor =  new PluginExecutorImpl();
		List identifyAfterPluginList = pluginConfigImpl.getPlugins(place, module, tranId);
		executor.execute(identifyAfterPluginList, data);
	}

	public CompositeData dispatch(String channel, Object obj) {
		return null;
	}

	/**
	 * Fetches the identify component again by its config name on each call, overwriting the field
	 * set by componentsLoader. A TranConnoisseurException means "not identified" and yields null,
	 * while any other exception becomes E401.
	 */
	private Identify doIdentify(String channel, Object data) {
		connoisseur = (TranConnoisseur) ComponentManagerGetter.getManager().getComponent(config.getServiceIdentifyName());
		Identify identify = null;
		try {
			identify = this.connoisseur.identify(channel, (CompositeData) data);
		} catch (TranConnoisseurException e) {
			identify = null;
		} catch (Exception e) {
			throw new ExEsbException("80", "E401", "[应用调度组件]服务识别发生异常", (CompositeData) data, e);
		}
		return identify;
	}

	/**
	 * A null unpack result becomes E315; the ExEsbException catch rethrows it unchanged so the
	 * generic catch does not rewrap it as E311.
	 */
	private CompositeData doUnpack(Identify identify, byte[] obj) {
		
		if(log.isDebugEnabled()) {
			log.debug("[应用调度组件]进入应用调度拆包方法");
		}

		CompositeData tranData = null;
		try {
			tranData = this.converter.unpack(obj, identify);
			if (null == tranData) {
				throw new ExEsbException("80", "E315", "[应用调度组件]请求数据拆包错", null);
			}
		} catch (ExEsbException e) {
			throw e;
		} catch (Exception e) {
			throw new ExEsbException("80", "E311", "[应用调度组件]渠道上送数据拆包异常", null, e);
		}

		if(log.isDebugEnabled()) {
			log.debug("[应用调度组件]拆主包结束:["+tranData+"]");
		}
		return tranData;
	}

	/**
	 * Runs only when the data has a "details" entry and the service has no before-plugins; if the
	 * service has such plugins, the details are left untouched here.
	 */
	private void doDetailsUnpack(Identify identify, CompositeData data) {
		if(log.isDebugEnabled()) {
			log.debug("[应用调度组件]进入明细拆包方法");
		}
		try {
			if(data.contains("details")) {
				//在配置容器中寻找后台服务对应的插件
				ServicePluginManager manager = ServicePluginManagerImpl.getInstance();
		        List plugins = manager.getServiceBeforePlugin(identify.getServiceID());
		        if(plugins == null || plugins.size() == 0) {
		        	//如果插件容器中未找到插件，则在调度器中拆明细
					if(log.isDebugEnabled()) {
						log.debug("[应用调度组件]调度器拆明细");
					}
					detailsUnpackHandler.detailsUnpack(converter, data, identify);
					if (log.isInfoEnabled()) {
						log.info("[应用调度组件]明细拆包结果:[" + data + "]");
					}
		    	}
			}
		}catch (ConfigContainerException e) {
			// A missing detail configuration is tolerated only for a pass-through request (no
			// mapping ID) whose error first code is "2206"; for example, an empty mapping ID with
			// "2206" is skipped, while mapping ID "M1" with "2206" throws E331.
			if ((identify.getMappingID() != null && !identify.getMappingID().equals(""))||(!e.getFirstCode().equals("2206"))) {
				throw new ExEsbException("80", "E331", "[应用调度组件]渠道上送数据拆明细包配置异常,请检查拆组包配置", null, e);
			}
			if(log.isDebugEnabled()) {
				log.debug("[应用调度组件]未配置明细,不拆明细");
			}
		}
		catch (ExEsbException e) {
			throw e;
		} catch (Exception e) {
			throw new ExEsbException("80", "E331", "[应用调度组件]渠道上送数据拆明细包异常", null, e);
		}
	}

	/**
	 * Mutates data by adding or overwriting "single", "batch_count" and "return_batch_count"
	 * before packing. The "packagetype" attribute is read with startsWith, so a missing value
	 * makes packing fail as E301.
	 */
	private byte[] doPack(Identify identify, ServiceResultStatus status, CompositeData data,HashMap<String, String> attributes) {
		byte[] response = null;
		String tranID=null;
		tranID=identify.getTranID();
		// For a request without a mapping ID, a raw reply already stored in the session under
		// "resultData" is returned as is and removed, skipping all packing.
		if((identify.getMappingID() == null || identify.getMappingID().equals(""))&&sessionManager.getSessionValue("resultData") != null){
			response = (byte[]) sessionManager.getSessionValue("resultData");
			if(log.isInfoEnabled()) {
				log.info("[应用调度组件]穿透服务传递原始返回数据");
			}
			sessionManager.removeSessionValue("resultData");
			return response;
		}
    	
		Identify packIdentify = IdentifyFactory.getInstance();
		packIdentify.setChannel(identify.getChannel());
		packIdentify.setTranID(identify.getTranID());
		
		try {
			//查看拆组包插件容器中是否有此交易配置
			ConfigContainer container = PackUnpackContainerFactory.getContainer();
			if(container == null) {
				if(log.isDebugEnabled()) {
					log.debug("[应用调度组件]未从工厂中获取到拆组包插件配置容器，抛出拆包异常！");
		    	}
				throw new ExEsbException("80", "E302", "[应用调度组件]未从工厂中获取到拆组包插件配置容器", data);
			}
			// A pack configuration for the TranID means the converter handles details itself;
			// without one, this method packs the details and later switches the key to
			// packagetype.
			PackUnpackPluginConfig puconfig = (PackUnpackPluginConfig)container.getConfig(packIdentify.getTranID());
			// With details present, "single" defaults to "1"; without details it is forced to "0",
			// even if it was already set.
			if(data.contains("details")) {
				if(!data.contains("single")) {
					data.addField("single", DataTools.getStringField("1"));
				}
				
				//检测是否存在明细域，如果存在则进行明细组包，并设置批量个数
		        if(data.getObject("details") instanceof Array) {
		        	// The batch count is the number of detail entries, so a details array of 3
		        	// sets "batch_count" to "3", overwriting any existing value.
		        	String batchNum = String.valueOf(data.getArray("details").size());
		        	if(null != data.getField("batch_count")) {
		        		data.getField("batch_count").setValue(batchNum);
		        	} else {
		        		Field batchNumField = DataTools.getField("batch_count", batchNum);
		        		data.addField("batch_count", batchNumField);
		        	}
					if(puconfig == null) {
						if(log.isDebugEnabled()) {
							log.debug("[应用调度组件]调度器组包");
						}
						// The detail packing style depends on the packagetype prefix: "BJ8583"
						// uses the plain form, "XML8583" the XML form with the "encoding"
						// attribute, and any other prefix packs no details here.
						if(attributes.get("packagetype").startsWith("BJ8583")){
							detailsPackHandler.detailsPack(converter, data, packIdentify.getChannel(), packIdentify.getTranID());
						}else if(attributes.get("packagetype").startsWith("XML8583")){
							detailsPackHandler.xmlDetailsPack(converter, data, packIdentify.getChannel(), packIdentify.getTranID(), attributes.get("encoding"));
						}
					}
		        } else {
		        	if (log.isDebugEnabled()) {
						log.debug("[应用调度组件]组包完成");
					}
		        }
			} else {
				if(!data.contains("single")) {
					data.addField("single", DataTools.getStringField("0"));
				} else { 
					data.getField("single").setValue("0");
				}
			}
			
			if(puconfig == null)
				packIdentify.setTranID(attributes.get("packagetype"));//重新设置拆组包标识
			
			// Only the presence of the attribute key counts; its value is ignored and the field is
			// always set to "true".
			if(attributes.containsKey("return_batch_count") && !data.contains("return_batch_count"))
				data.addField("return_batch_count", DataTools.getStringField("true"));
			
			// A "SELFSEARCH" packagetype restores the identified TranID as the pack key, undoing
			// the switch to packagetype above.
			if(attributes.get("packagetype").startsWith("SELFSEARCH")){
				packIdentify.setTranID(tranID);
			}
			// Only SUCCESS uses the normal pack; ERROR and any other status go through errpack.
			if(status.equals(ServiceResultStatus.SUCCESS)) {
				response = this.converter.pack(data, packIdentify);
				
			} else {
				response = this.converter.errpack(data, packIdentify);
			}
		} catch (ExEsbException e) {
			throw e;
		} catch (Exception e) {
			throw new ExEsbException("80", "E301", "[应用调度组件]数据打包异常", data, e);
		}
		if (response == null) {
			throw new ExEsbException("80", "E303", "[应用调度组件]打包后数据为空", data);
		}
		return response;
	}

	/**
	 * A null mapping ID returns the data unchanged; callers check for the empty string before
	 * calling, so that case never reaches requestMapping.
	 */
	private CompositeData doMapping(String channel, Identify identify, CompositeData data) {
		
		String mappingid = identify.getMappingID();
        if(null == mappingid) {
            if(log.isInfoEnabled()) {
                log.info(new StringBuffer().append("[应用调度组件]当前处理交易[")
                    .append(identify.getTranID())
                    .append("]无数据映射配置，该处理不执行。"));
            }
            return data;
        } 
        
        CompositeData mdata = this.mappingHandler.requestMapping(mappingid, data, channel);
        if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]请求映射后数据为:" + mdata);
		}
		return mdata;
	}

	/**
	 * SUCCESS selects responseMapping and ERROR selects failMapping; any other status, like a null
	 * mapping ID, leaves the data unchanged.
	 */
	private CompositeData doMapping(String channel, Identify identify, ServiceResultStatus status, CompositeData data) {
		CompositeData mdata = null;
		String mappingid = identify.getMappingID();
        if(null == mappingid) {
            if(log.isInfoEnabled()){
                log.info(new StringBuffer().append("[应用调度组件]当前处理交易[")
                        .append(identify.getTranID())
                        .append("]无数据映射配置，该处理不执行。"));
            }
            return data;
        } 

        if(status.equals(ServiceResultStatus.SUCCESS)) {
        	mdata = this.mappingHandler.responseMapping(mappingid, data, channel);
		} else if(status.equals(ServiceResultStatus.ERROR)) {
		    mdata = this.mappingHandler.failMapping(mappingid, data, channel);
		} else {
			if(log.isInfoEnabled()) {
	             log.info(new StringBuffer().append("[应用调度组件]当前执行的交易[")
	                 .append(identify.getTranID())
	                 .append("]后端返回结果既非成功也非失败，无法执行映射！"));
			}
			mdata = data;
		}
        if(log.isDebugEnabled()) {
        	log.debug("[应用调度组件]返回映射后数据为:["+mdata+"]");
        }
        return mdata;
	}

	/**
	 * A null service ID becomes E602, and any non-ExEsbException failure from the executor becomes
	 * E601, with the request data attached.
	 */
	private ServiceResult doService(Identify identify, CompositeData data) {
		ServiceResult s = null;
		try {
			String serviceid = identify.getServiceID();
            if(null == serviceid) {
                if(log.isInfoEnabled()) {
                    log.info(new StringBuffer().append("[应用调度组件]当前执行的交易[")
                        .append(identify.getTranID())
                        .append("]无对应的服务设置，无法继续执行！"));
                }
                throw new ExEsbException("80", "E602", "[应用调度组件]服务ID为空", data);
            }
			s = this.serviceExecutor.execute(serviceid, data);
		} catch (ExEsbException e) {
			throw e;
		} catch (Exception e) {
			throw new ExEsbException("80", "E601", "[应用调度组件]服务执行异常", data, e);
		}
		return s;
	}

	/**
	 * Double-checked loading: the volatile flag is set only after all five components are
	 * assigned, so a thread that sees it true also sees the assigned fields.
	 */
	private void componentsLoader() {
		if(componentsIsLoad) return;
		
		synchronized (this) {
			if(componentsIsLoad) return;
			ComponentManager manager = ComponentManagerGetter.getManager();
			this.connoisseur = (TranConnoisseur)manager.getComponent(this.connoisseurName);
			this.converter = (MessageConverter)manager.getComponent(this.converterName);
			this.mappingHandler = (MappingHandler)manager.getComponent(this.mappingHandlerName);
			this.serviceExecutor = (ServiceExecutor)manager.getComponent(this.serviceExecutorName);
			this.sessionManager = (SessionManager)manager.getComponent(this.sessionManagerName);
			componentsIsLoad = true;
		}
	}

	/**
	 * With an empty attribute map the packagetype check in doDispatch always fails, so this
	 * overload always takes the error path.
	 */
	@Override
	public byte[] doDispatch(String channel, Object object) {
		return doDispatch(channel, object, new HashMap<String, String>());
	}
}
