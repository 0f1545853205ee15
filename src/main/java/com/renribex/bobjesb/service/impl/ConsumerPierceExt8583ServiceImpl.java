/*
 * Sends a request out through a configured communication adapter and turns the reply back into
 * structured data. execute maps the request, fills default fields, packs detail records and then
 * the whole message into bytes, sends them, checks the reply, unpacks it, copies missing header
 * structs from the request and maps the reply. setConfig must run first, because init looks up the
 * session manager, adapter, converter and mapping handler that every later step uses. Any failure
 * becomes an ExEsbException and an error reply. A finally block stamps journal times and records
 * the reply on both paths.
 */
package com.renribex.bobjesb.service.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.renribex.bobjesb.conv.packconv.impl.NonStd8583DetailsPackImp;
import com.renribex.bobjesb.conv.packconv.impl.NonStd8583DetailsUnpackImp;
import com.renribex.bobjesb.exception.EsbExceptionConfig;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;
import com.renribex.integrator.channel.platform.mapping.MappingHandler;
import com.renribex.integrator.channel.platform.service.SimpleService;
import com.renribex.integrator.channel.platform.service.config.ServiceConfig;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsumerPierceExt8583ServiceImpl implements SimpleService {
	private static Log log = LogFactory.getLog(ConsumerPierceExt8583ServiceImpl.class);
	
	private SessionManager sessionManager = null;
	/**
	 * Upper limit on reply length in bytes; 0, the default, turns the check off because execute
	 * also requires maxByte > 0.
	 */
	private int maxByte = 0;
	
	private ServiceConfig config = null;
	
	private Adapter adapter = null;
	
	/**
	 * Built only when adapterName is configured, and then holds at most the adapter's packagetype
	 * attribute.
	 */
	private HashMap<String, String> adapterAttributes = null;
	
	/**
	 * 渠道标识
	 */
	private String provider = "";
	
	//拆组包转换名
	private String converterName;
	// 拆组包处理对象
	private MessageConverter converter;
	//报文定义映射名
	private String mappingHandlerName;
	//报文定义映射处理对象
	private MappingHandler mappingHandler;

	//明细拆包
	private NonStd8583DetailsUnpackImp detailsUnpackHandler = new NonStd8583DetailsUnpackImp();
	//明细组包
	private NonStd8583DetailsPackImp detailsPackHandler = new NonStd8583DetailsPackImp();
	/**
	 * 设置配置对象
	 * @param conf 配置对象
	 */
	public void setConfig(ServiceConfig conf) {
		// Stored before init because init reads some parameters through this.config rather than
		// its argument.
		this.config = conf;
		
		init(conf);
	}
	
	/**
	 * 参数初始化
	 * @param config 配置对象
	 */
	private void init(ServiceConfig config) {
		// With a null config every component stays null and maxByte stays 0.
		if (config != null) {
			ComponentManager manager = ComponentManagerGetter.getManager();
			String sessionManagerName = config.getParameter("session");
			this.sessionManager = (SessionManager) manager.getComponent(sessionManagerName);
			if (null != config.getParameter("maxByte")) {
				// A non-numeric maxByte makes parseInt throw NumberFormatException out of
				// setConfig.
				this.maxByte = Integer.parseInt(config.getParameter("maxByte"));
			}
			if (null != config.getParameter("provider")) {
				this.provider = config.getParameter("provider");
			}
			// 获取适配器名称
			String adapterName = this.config.getParameter("adapterName");
			if (adapterName != null && !"".equals(adapterName)) {
				// 获取适配器实例
				this.adapter = (Adapter) manager.getComponent(adapterName);
				this.adapterAttributes = new HashMap<String, String>();
				// packagetype chooses the detail packing style and is used as the tranID when
				// packing and unpacking the whole message.
				if (this.adapter.getConfig().containsAttribute("packagetype")) {
					this.adapterAttributes.put("packagetype", this.adapter.getConfig().getAttribute("packagetype"));
				}
			} else {
				if (log.isErrorEnabled()) {
					log.error("[接出服务组件]未配置通讯接出适配器, 请检查");
				}
			}
			
			//获取拆组包处理对象
			converterName = this.config.getParameter("converterName");
			// Only a missing parameter falls back to "Convert" or "Mapping"; an empty string is
			// passed to getComponent as it is.
			if (converterName == null) {
				converterName = "Convert";
			}
			converter = (MessageConverter) manager.getComponent(converterName);
			//获取报文映射处理对象
			mappingHandlerName = this.config.getParameter("mappingHandlerName");
			if (mappingHandlerName == null) {
				mappingHandlerName = "Mapping";
			}
			mappingHandler = (MappingHandler)manager.getComponent(mappingHandlerName);
		}
	}

	/**
	 * 交易数据接出主要处理过程
	 * @param data 请求交易数据
	 * @return ServiceResult 对象
	 */
	public ServiceResult execute(CompositeData data) {
		if (log.isInfoEnabled()) {
			log.info("[接出服务组件]执行开始，请求数据为[" + data + "]");
		}
		// Keeps the data as it came in, since data is reassigned to the mapped result; addSysData
		// takes header structs from it.
		CompositeData oriData = data;
		// The session must already hold "identify". Its mapping, service and tran IDs are copied
		// into a new Identify whose channel is provider, and that Identify is stored under
		// "provideridentfy".
		Identify identify = (Identify) this.sessionManager.getSessionValue("identify");
		Identify channelIdentify = IdentifyFactory.getInstance();
		channelIdentify.setChannel(this.provider);
		channelIdentify.setMappingID(identify.getMappingID());
		channelIdentify.setServiceID(identify.getServiceID());
		channelIdentify.setTranID(identify.getTranID());
		this.sessionManager.putSessionValue("provideridentfy", channelIdentify);
		ServiceResult result = new ServiceResult();
		CompositeData repData = null;
		
		
		try {

			// 请求数据交易映射
			data = doReqMapping(channelIdentify.getChannel(), channelIdentify, data);
			// Read after request mapping, so a field the mapping produced counts as present and
			// the config defaults below are skipped.
			Field tranType = data.getField("trantype");
			Field tranSource = data.getField("transource");
			
			
			// When not set already, single becomes "1" if a details object exists and "0"
			// otherwise.
			if (data.getField("single") == null) {
				if (data.getObject("details") != null) {
					data.addField("single", DataTools.getStringField("1"));
				} else {
					data.addField("single", DataTools.getStringField("0"));
				}
			}
			if ((tranType == null) && (config.getParameter("trantype") != null)) {
				data.addField("trantype", DataTools.getStringField(config.getParameter("trantype")));
			}
			if ((tranSource == null) && (config.getParameter("transource") != null)) {
				data.addField("transource", DataTools.getStringField(config.getParameter("transource")));
			}
			//组包
			if (log.isDebugEnabled()) {
				log.debug("[接出服务组件]组包开始");
			}
			
			// 明细组包调用
			if (String.valueOf(this.adapterAttributes.get("packagetype")).startsWith("XML8583")) {
				String adapEncoding = this.adapter.getConfig().getAttribute("encoding");
				if (adapEncoding==null){
					adapEncoding = "GBK";
				}
				detailsPackHandler.xmlDetailsPack(converter, data, provider, identify.getTranID(), adapEncoding);
			} else if (String.valueOf(this.adapterAttributes.get("packagetype")).startsWith("BJ8583")) {
				detailsPackHandler.detailsPack(converter, data, provider, identify.getTranID());
			}
			
			// The tranID is swapped to packagetype here and restored at the details unpack step,
			// so the response mapping sees the original transaction ID.
			channelIdentify.setTranID(this.adapterAttributes.get("packagetype"));
			byte[] reqByte = pack(data);
			//组包不应该为空
			if (null == reqByte) {
				throw new ExEsbException("60", "E301", "[接出服务组件]组包后数据为空", data);
			}
			//通讯接出
			if (log.isDebugEnabled()) {
				log.debug("[接出服务组件]开始调用通讯适配器进行通讯接出");
			}
			// JTimeStamp2 and JTimeStamp3 bracket the adapter call; finally fills in whichever is
			// missing, so a failure before sending still records both.
			JournalLogger.addJournalProp("JTimeStamp2", System.currentTimeMillis());
			byte[] commByte = sendMSG(reqByte);
			JournalLogger.addJournalProp("JTimeStamp3", System.currentTimeMillis());
			// 返回数据为空报错处理
			if (null == commByte) {
				if (log.isWarnEnabled()) {
					log.warn("[接出服务组件]后台服务系统没有返回结果");
				}
				throw new ExEsbException("60", "E002", "[接出服务组件]服务系统返回数据为空", data);
			}
			// 返回数据过长
			if (commByte.length > this.maxByte && this.maxByte > 0) {
				if (log.isWarnEnabled()) {
					log.warn("[接出服务组件]后台服务系统返回报文超长,返回报文长度为[" + commByte.length + "]约定最大长度为[" + this.maxByte + "]");
				}
				throw new ExEsbException("60", "E008", "[接出服务组件]后台服务系统返回报文超长,返回报文长度为[" + commByte.length + "]约定最大长度为[" + this.maxByte + "]", data);
			}
			//返回结果拆包
			if (log.isDebugEnabled()) {
				log.debug("[接出服务组件]对返回结果进行拆包处理");
			}
			repData = unPack(commByte);
			channelIdentify.setTranID(identify.getTranID());
			// Detail records are unpacked from the main unpacked data using the original tranID,
			// not packagetype.
			this.detailsUnpackHandler.detailsUnpack(converter, repData, channelIdentify);
			//添加SYS_HEAD
			repData = addSysData(repData, oriData);

			//处理返回数据并进行返回数据映射
			repData = doResMapping(channelIdentify.getChannel(), channelIdentify, ServiceResultStatus.SUCCESS, repData);
			result.setOutput(repData);
			result.setStatus(ServiceResultStatus.SUCCESS);
			if (log.isInfoEnabled()) {
				log.info("[接出服务组件]执行结束，返回数据为[" + repData + "]");
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("[接出服务组件]执行异常", e);
			}
			ExEsbException exesb = null;
			// Non-ESB exceptions are wrapped as E999. Existing ESB exceptions keep their codes but
			// get the channel, service code and subsystem "05" overwritten.
			if (!(e instanceof ExEsbException)) {
				exesb = new ExEsbException(provider, identify.getTranID(), "05", "60",
						"E999",
						"[接出服务组件]执行捕获ESB未定义异常", data, e);
			} else {
				exesb = (ExEsbException) e;
				exesb.setChannelName(provider);
				exesb.setServiceCode(identify.getTranID());
				exesb.setSubSystem("05");
			}
			JournalLogger.doErrorDataHeader(exesb);
			if (log.isErrorEnabled()) {
				StringBuilder sb = new StringBuilder("\n");
				sb.append("######[接出服务组件][ConsumerPierceExt8583ServiceImpl]捕获运行时异常,开始打印异常信息...\n");
				sb.append("######[ESB错误编号]：" + exesb.getEsbErrorNo() + "\n");
				sb.append("######[ESB错误代码]：" + exesb.getErrorCode() + "\n");
				sb.append("######[ESB错误信息]：" + exesb.getMessage() + "\n");
				sb.append("######[ESB异常堆栈]：");
				if (log.isErrorEnabled()) {
					log.error(sb.toString(), exesb);
					log.error("\n######[接出服务组件][ConsumerPierceExt8583ServiceImpl]打印异常信息结束");
				}
			}
			//返回报文拼装
			try {
				if (log.isErrorEnabled()) {
					log.error("[接出服务组件]尝试组织异常返回报文...");
				}
				// Builds the error reply from the exception table; if that throws, DataTools
				// builds a default reply with the same code, message and "F" flag.
				repData = EsbExceptionConfig.getEsbExceptionRetData(exesb.getErrorCode(), exesb.getMessage(), "F", data);
			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error("[接出服务组件]组织异常返回报文失败,返回默认异常报文");
				}
				repData = DataTools.getRetData(exesb.getErrorCode(), exesb.getMessage(), "F");
			}
			// Error mapping runs only when a mapping ID exists. If it fails, the unmapped error
			// reply is returned.
			if (identify != null && identify.getMappingID() != null && !identify.getMappingID().equals("")) {
				try {
					if (log.isErrorEnabled()) {
						log.error("[接出服务组件]开始异常映射");
					}
					repData = doResMapping(channelIdentify.getChannel(), channelIdentify, ServiceResultStatus.ERROR, repData);
				} catch (Exception ex) {
					if (log.isErrorEnabled()) {
						log.error("[接出服务组件]异常映射失败", ex);
					}
				}
			}
			// Returns from inside catch; the finally block still runs first and records this error
			// reply.
			result = new ServiceResult();
			result.setOutput(repData);
			result.setStatus(ServiceResultStatus.ERROR);
			return result;
		} finally {
			// Runs on both paths: it stamps missing times, checks the status of repData and
			// records it in the journal.
			if (JournalLogger.getProperties().getProperty("JTimeStamp2") == null) {
				//表示请求适配器执行失败
				JournalLogger.addJournalProp("JTimeStamp2", String.valueOf(System.currentTimeMillis()));
			}
			if (JournalLogger.getProperties().getProperty("JTimeStamp3") == null) {
				JournalLogger.addJournalProp("JTimeStamp3", String.valueOf(System.currentTimeMillis()));
			}
			DataTools.checkStatus(repData);
			JournalLogger.doRecordResData(repData,null);
		}
		// Reached only when no exception occurred.
		return result;
	}

	/**
	 * 发送MSG消息
	 * @param data 请求交易数据
	 * @return 返回交易数据
	 */
	private byte[] sendMSG(byte[] data) {
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]adapter通讯接出开始");
		}
		byte[] repData = null;
		try {
			// Adapter exceptions are logged and swallowed here, so execute never sees the original
			// cause.
			repData = (byte[]) this.adapter.doComm(data);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("[接出服务组件]adapter通讯出现异常", e);
			}
			return null;
		}
		if ((repData == null) && (log.isErrorEnabled())) {
			log.error("[接出服务组件]adapter通讯返回数据为空!");
		}
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]adapter通讯接出结束");
		}
		return repData;
	}

	/**
	 * 请求交易数据封装成报文
	 * @param data 请求交易数据
	 * @return 封装后的报文信息
	 */
	private byte[] pack(CompositeData data) {
		byte[] response = null;
		Identify providerIdentify = IdentifyFactory.getInstance();
		providerIdentify.setChannel(this.provider);
		
		// The converter picks the message layout by package type, used as the tranID. Unlike
		// unPack, no service ID is set here.
		providerIdentify.setTranID(this.adapterAttributes.get("packagetype"));
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]请求报文组包开始");
		}
		try {
			response = converter.pack(data, providerIdentify);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("[接出服务组件]请求报文组包时发生异常", e);
			}
			// Converter failures become E301 with "30" as the first code, while execute's own null
			// check for the same code uses "60".
			throw new ExEsbException("30", "E301", "[接出服务组件]请求报文组包错", data, e);
		}
		if ((response == null) && (log.isErrorEnabled())) {
			log.error("[接出服务组件]请求报文经过组包后为null");
		}
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]报文组包结束");
		}
		return response;
	}

	/**
	 * 处理返回报文的拆包
	 * @param data 返回报文数据
	 * @return 拆包后的数据
	 */
	private CompositeData unPack(byte[] data) {
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]返回报文拆包开始");
		}
		// This empty object is only the data attached to the exception if the converter throws.
		CompositeData tranData = new CompositeData();
		Identify identify = (Identify) this.sessionManager.getSessionValue("identify");		
		Identify providerIdentify = IdentifyFactory.getInstance();
		providerIdentify.setChannel(this.provider);
		providerIdentify.setServiceID(identify.getServiceID());
		providerIdentify.setTranID(this.adapterAttributes.get("packagetype"));
		try {
			tranData = converter.unpack(data, providerIdentify);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("[接出服务组件]返回数据处理拆包时出现异常", e);
			}
			throw new ExEsbException("30", "E311", "[接出服务组件]返回报文拆包错", tranData, e);
		}
		if (tranData == null) {
			// A converter that returns null is treated like a failed unpack, E311.
			throw new ExEsbException("30", "E311", "[接出服务组件]返回报文拆包为NULL", tranData);
		}
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]报文拆包结束");
		}
		return tranData;
	}

	/**
	 * 设置检查状态
	 * @return 数据不为空时返回true
	 */
	public boolean setCheckState(CompositeData data) {
		// Only reports whether data is non-null.
		return data!=null;
	}

	/**
	 * 请求数据映射
	 * @param channel 渠道标识
	 * @param identify 交易标识
	 * @param data 请求交易数据
	 * @return 映射后的数据
	 */
	private CompositeData doReqMapping(String channel, Identify identify, CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]接出前映射开始");
		}
		String mappingid = identify.getMappingID();
		// A null or empty mapping ID skips mapping and returns the same object that was passed in.
		if ((mappingid == null) || (mappingid.length() == 0)) {
			if (log.isWarnEnabled()) {
				log.warn(new StringBuffer().append("[接出服务组件]当前处理交易[").append(identify.getTranID()).append("]无数据映射配置，该处理不执行。"));
			}
			return data;
		}
		CompositeData mdata = this.mappingHandler.requestMapping(mappingid, data, channel);
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]接出前映射结束");
		}
		return mdata;
	}

	/**
	 * 返回数据映射
	 * @param channel 渠道标识
	 * @param identify 交易标识
	 * @param status 交易处理状态
	 * @param data 需要被映射的数据
	 * @return 映射后的数据
	 */
	private CompositeData doResMapping(String channel, Identify identify, ServiceResultStatus status, CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]返回数据映射开始");
		}
		CompositeData mdata = null;
		String mappingid = identify.getMappingID();
		if ((null == mappingid) || (mappingid.length() == 0)) {
			if (log.isInfoEnabled()) {
				log.info(new StringBuffer().append("[接出服务组件]当前处理交易[").append(identify.getTranID()).append("]无数据映射配置，该处理不执行。"));
			}
			return data;
		}
		// SUCCESS goes to responseMapping and ERROR to failMapping; any other status returns the
		// data unmapped.
		if (status.equals(ServiceResultStatus.SUCCESS)) {
			mdata = this.mappingHandler.responseMapping(mappingid, data, channel);
		} else if (status.equals(ServiceResultStatus.ERROR)) {
			mdata = this.mappingHandler.failMapping(mappingid, data, channel);
		} else {
			if (log.isInfoEnabled()) {
				log.info(new StringBuffer().append("[接出服务组件]当前执行的交易[").append(identify.getTranID()).append("]后端返回结果既非成功也非失败，无法执行映射！"));
			}
			mdata = data;
		}
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]返回数据映射结束");
		}
		return mdata;
	}
	
	/**
	 * 检查返回数据并且在没有SYS_HEAD、APP_HEAD的情况下从请求数据添加
	 * @param response 返回数据
	 * @param request 请求数据
	 * @return 补充后的返回数据
	 */
	private CompositeData addSysData(CompositeData response, CompositeData request) {
		// Only missing heads are copied from the request; heads already in the reply are kept.
		if (!response.contains("SYS_HEAD")) {
			if (log.isWarnEnabled()) {
				log.warn("[接出服务组件]服务系统返回数据不包含SYS_HEAD结构体,系统自动添加请求数据SYS_HEAD结构体");
			}
			response.addStruct("SYS_HEAD", request.getStruct("SYS_HEAD"));
		}
		if (!response.contains("APP_HEAD")) {
			if (log.isWarnEnabled()) {
				log.warn("[接出服务组件]服务系统返回数据不包含APP_HEAD结构体,系统自动添加请求数据APP_HEAD结构体");
			}
			response.addStruct("APP_HEAD", request.getStruct("APP_HEAD"));
		}
		return response;
	}

}
