/*
 * Sends a request to a back-end system and turns the reply into this service's result. execute()
 * adjusts the request's SYS_HEAD, packs the detail records with doDetailsPack, packs the whole
 * message with doPack and sends it through the Adapter. It then unpacks the reply with doUnPack,
 * fills in missing headers with addSysData, copies a return code and unpacks the reply's details
 * with doDetailsUnpack. setConfig must run first, because init looks up the session manager,
 * adapter and converter from the ComponentManager and reads the adapter's packagetype, which
 * chooses the branch in every pack and unpack step. The session is shared state: "identify" and
 * "sourceData" are read from it, and "provideridentfy" and "adapterAttr" are written to it.
 */
package com.renribex.bobjesb.service.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.dc.eai.util.CompositeDataHelper;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;
import com.renribex.integrator.channel.platform.service.SimpleService;
import com.renribex.integrator.channel.platform.service.config.ServiceConfig;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FrontStandardServiceImpl implements SimpleService {

	private static Log log = LogFactory.getLog(FrontStandardServiceImpl.class);

	protected SessionManager sessionManager = null;

	/**
	 * Upper bound in bytes on a byte-array reply; zero or a negative value disables the check in
	 * doUnPack.
	 */
	private int maxByte = 0;

	private ServiceConfig config = null;

	private MessageConverter converter;

	private String converterName;

	protected Adapter adapter = null;

	/**
	 * Filled by init with the single key "packagetype", which the pack and unpack methods read and
	 * doPack also stores in the session.
	 */
	private HashMap<String, String> adapterAttributes = null;

	private String provider = "";// 服务系统标识

	private String encoding = "GBK";// 字符集编码

	/**
	 * Only the exact value "Y" makes doDetailsPack pack each detail record separately.
	 */
	private String isXML8583 = "";// Y表示明细逐笔组包

	/**
	 * Name of a top-level reply field whose value execute copies into SYS_HEAD.RET[0].RET_CODE.
	 */
	private String resultField = "";//用SERVICE响应信息的连接区字段给SERVICE的返回码赋值

	private String detailsFlag = "";// 请求\返回报文中的明细数据标识
	
	/**
	 * Compared case-insensitively with "true"; it only takes effect when packagetype is empty or
	 * "none".
	 */
	private String detailsBase64Exchange = "false";// 请求\返回明细字段是否做BASE64转换

	private String channel = "";// 接出到指定的渠道

	private String sourceChannelFieldName = "SOURCE_BRANCH_NO";// SYS_HEAD中保存请求渠道的字段名

	/**
	 * Compared case-insensitively with "true"; any other value leaves SYS_HEAD without the source
	 * channel field.
	 */
	private String sourceChannelDetailsFlag = "true";// 是否在SYS_HEAD中补充请求渠道

	/**
	 * Matched against ",<channel>,", so entries need leading and trailing commas: ",A,B," excludes
	 * channel B, while "A,B" excludes neither A nor B.
	 */
	private String base64ChannelList = "";// 不做明细Base64转换的渠道列表

	private boolean is8583Pack = false;
	
	/**
	 * Stores the configuration before init, because init reads adapterName and converterName
	 * through this.config rather than through its parameter.
	 */
	public void setConfig(ServiceConfig conf) {
		this.config = conf;
		init(conf);
	}

	/**
	 * Resolves collaborators by name from the ComponentManager and copies optional parameters over
	 * the field defaults; with a null config nothing is resolved, so sessionManager, adapter and
	 * converter stay null.
	 */
	private void init(ServiceConfig config) {
		if (config != null) {
			ComponentManager manager = ComponentManagerGetter.getManager();
			String sessionManagerName = config.getParameter("session");
			this.sessionManager = (SessionManager) manager.getComponent(sessionManagerName);

			if (null != config.getParameter("maxByte")) {
				// A non-numeric maxByte throws NumberFormatException out of setConfig.
				this.maxByte = Integer.parseInt(config.getParameter("maxByte"));
			}

			String adapterName = this.config.getParameter("adapterName");
			if (adapterName == null || adapterName.trim().equals("")) {
				throw new ExEsbException("60", "E602", "[接出服务组件]未配置通讯接出适配器, 请检查", null);
			}
			adapter = (Adapter) manager.getComponent(adapterName);

			adapterAttributes = new HashMap<String, String>();
			// packagetype is mandatory on the adapter: an empty value packs with the caller's
			// transaction ID, "none" sends the CompositeData unpacked, and any other value becomes
			// the mapping transaction ID.
			if (!adapter.getConfig().containsAttribute("packagetype")) {
				throw new ExEsbException("60", "E602", "[接出服务组件]未配置通讯接出适配器拆组包类型, 请检查", null);
			}
			String packageType = adapter.getConfig().getAttribute("packagetype");
			if (packageType.indexOf("8583") != -1)
				is8583Pack = true;
			adapterAttributes.put("packagetype", packageType);

			if (null == config.getParameter("provider")) {
				throw new ExEsbException("60", "E602", "[接出服务组件]未配置服务系统标识, 请检查", null);
			}
			provider = config.getParameter("provider");// 对端服务系统标识

			if (config.getParameter("detailsBase64Exchange") != null)
				detailsBase64Exchange = config.getParameter("detailsBase64Exchange");

			if (config.getParameter("channel") != null)
				channel = config.getParameter("channel");

			if (config.getParameter("sourceChannelDetailsFlag") != null)
				sourceChannelDetailsFlag = config.getParameter("sourceChannelDetailsFlag");

			if (config.getParameter("sourceChannelFieldName") != null)
				sourceChannelFieldName = config.getParameter("sourceChannelFieldName");

			if (null != config.getParameter("Encoding"))
				encoding = config.getParameter("Encoding");

			if (null != config.getParameter("isXML8583"))
				isXML8583 = config.getParameter("isXML8583");

			if (null != config.getParameter("resultField"))
				resultField = config.getParameter("resultField");

			if (config.getParameter("base64ChannelList") != null)
				base64ChannelList = config.getParameter("base64ChannelList");

			if (null != config.getParameter("detailsFlag"))// 获取明细标识
				detailsFlag = config.getParameter("detailsFlag");
			else
				detailsFlag = "details";
			
			//初始化转换组件
			this.converterName = this.config.getParameter("converterName");
			if ( this.converterName == null || this.converterName.trim().equals("")) {
				// Without a configured converterName, the component named "Convert" is used.
				this.converterName = "Convert";
			}
			this.converter = (MessageConverter)manager.getComponent(this.converterName);
		}
	}

	/**
	 * Either returns a SUCCESS result holding the reply or throws an ExEsbException; it never
	 * returns a failed result.
	 */
	public ServiceResult execute(CompositeData reqData) {

		if (log.isInfoEnabled()) {
			log.info("[接出服务组件]执行开始...");
		}

		ServiceResult result = new ServiceResult();

		CompositeData resData = null;

		Object reqObj = null;

		Object resObj = null;
		
		Identify identify = null;

		try {

			/**
			 * 配置了channel时，将SYS_HEAD中的CONSUMER_SVR_ID设为该渠道。
			 */
			if (this.channel != null && !this.channel.trim().equals("")) {
				// An existing CONSUMER_SVR_ID is overwritten and a missing one is added; SYS_HEAD
				// must be present in the request.
				Field svrId = reqData.getStruct("SYS_HEAD").getField("CONSUMER_SVR_ID");
				if (svrId == null) {
					svrId = DataTools.getStringField(this.channel);
					reqData.getStruct("SYS_HEAD").addField("CONSUMER_SVR_ID", svrId);
				} else {
					svrId.setValue(this.channel);
				}
			}

			// Keeps the request's headers so addSysData can put them back when the reply lacks
			// them and the session holds no "sourceData".
			CompositeData sourceData = new CompositeData();
			sourceData.addStruct("SYS_HEAD", reqData.getStruct("SYS_HEAD"));

			if (reqData.contains("APP_HEAD"))
				sourceData.addStruct("APP_HEAD", reqData.getStruct("APP_HEAD"));
			
			identify = (Identify)sessionManager.getSessionValue("identify");

			// SYS_HEAD中缺少请求渠道字段时，用接入渠道补充
			if (this.sourceChannelDetailsFlag.equalsIgnoreCase("true")) {
				// Only adds the field when it is absent, so a source channel already sent by the
				// caller is kept.
				Field sourceChannelField = reqData.getStruct("SYS_HEAD").getField(this.sourceChannelFieldName);
				if (sourceChannelField == null) {
					String sourceChannel = identify.getChannel();
					sourceChannelField = DataTools.getStringField(sourceChannel);
					reqData.getStruct("SYS_HEAD").addField(this.sourceChannelFieldName, sourceChannelField);
				}
			}

			// Details are packed before the whole message, so the detail array has already become
			// a packed field when doPack runs.
			reqData = doDetailsPack(identify, reqData);

			reqObj = doPack(identify, reqData);

			if (null == reqObj) {
				throw new ExEsbException("60", "E315", "[接出服务组件]请求数据组包结果为空", reqData);
			}

			// JTimeStamp2 and JTimeStamp3 bracket the adapter call for the journal.
			JournalLogger.addJournalProp("JTimeStamp2", System.currentTimeMillis());

			resObj = sendMSG(reqObj);

			JournalLogger.addJournalProp("JTimeStamp3", System.currentTimeMillis());

			if (null == resObj) {
				throw new ExEsbException("60", "E315", "[接出服务组件]服务系统返回数据为空", reqData);
			}

			resData = doUnPack(identify, resObj);

			if (null == resData) {
				throw new ExEsbException("60", "E315", "[接出服务组件]返回数据拆包结果为空", resData);
			}

			// Must run before the resultField step, which needs SYS_HEAD in the reply.
			resData = addSysData(sourceData, resData);

			/**
			 * 用resultField指定的字段给返回码赋值
			 */
			if (this.resultField != null && !this.resultField.equals("")) {
				// Example: with resultField "RSP_CODE", a reply RSP_CODE of "0000" and no RET
				// array, SYS_HEAD ends up with RET=[{RET_CODE:"0000"}]; a RET_CODE that is already
				// present is never overwritten.
				Field tmpField = resData.getField(this.resultField);
				if (tmpField != null) {
					Array tempArray = resData.getStruct("SYS_HEAD").getArray("RET");
					if(tempArray == null){
						tempArray = new Array();
						resData.getStruct("SYS_HEAD").addArray("RET", tempArray);
					}
					if(tempArray.size()==0){
						tempArray.addStruct(new CompositeData());
					}
					CompositeData ret = tempArray.getStruct(0);
					if(ret.getField("RET_CODE") == null)
						ret.addField("RET_CODE", DataTools.getStringField(tmpField.strValue()));
				}
			}

			try {
				resData = doDetailsUnpack(identify, result.status(), resData);
			} catch (IOException e) {
				// The IOException comes from encoding the detail strings with the configured
				// charset.
				throw new ExEsbException("60", "E315", "[接出服务组件]明细数据Base64转换捕获[IOException]", resData);
			}

			result.setOutput(resData);

			result.setStatus(ServiceResultStatus.SUCCESS);
		} catch (Exception e) {

			if (log.isErrorEnabled()) {
				log.error("[接出服务组件]服务执行异常", e);
			}

			ExEsbException exesb = null;

			// Foreign exceptions become E999; ESB exceptions keep their code but are re-stamped
			// with the provider, the transaction ID and subsystem "05".
			if (!(e instanceof ExEsbException)) {
				exesb = new ExEsbException(this.provider, identify == null ? null : identify.getTranID(), "05", "60", "E999",
						"[接出服务组件]执行捕获ESB未定义异常", reqData, e);
			} else {

				exesb = (ExEsbException) e;

				exesb.setChannelName(this.provider);

				exesb.setServiceCode(identify == null ? null : identify.getTranID());

				exesb.setSubSystem("05");
			}

			throw exesb;
		} finally {

			// Makes sure both journal timestamps exist even when failure came before or during the
			// adapter call.
			if (JournalLogger.getProperties().getProperty("JTimeStamp2") == null) {
				JournalLogger.addJournalProp("JTimeStamp2", String.valueOf(System.currentTimeMillis()));
			}

			if (JournalLogger.getProperties().getProperty("JTimeStamp3") == null) {
				JournalLogger.addJournalProp("JTimeStamp3", String.valueOf(System.currentTimeMillis()));
			}

			// On the failure path resData is still null and the exception thrown is kept.
			if (resData != null) {
				DataTools.checkNewStatus(resData, this.adapterAttributes.get("packagetype"));
			}

		}

		if (log.isInfoEnabled()) {
			log.info("[接出服务组件]执行结束...");
		}

		return result;

	}

	/**
	 * Session "sourceData" takes precedence over the captured request heads; its heads are copied
	 * without checking that they exist, while the request's heads are only used if present.
	 */
	private CompositeData addSysData(CompositeData reqData, CompositeData resData) {

		CompositeData sourceData = (CompositeData) sessionManager.getSessionValue("sourceData");

		if (sourceData != null) {

			if (!resData.contains("SYS_HEAD")) {
				if (log.isWarnEnabled()) {
					log.warn("[接出服务组件]服务系统返回数据不包含SYS_HEAD结构体,系统自动添加请求数据SYS_HEAD结构体");
				}
				resData.addStruct("SYS_HEAD", sourceData.getStruct("SYS_HEAD"));

				// MESSAGE_TYPE is adjusted only when SYS_HEAD was borrowed from the request, not
				// when the back end returned its own.
				this.dealCommonField(resData);
			}

			if (!resData.contains("APP_HEAD")) {
				if (log.isWarnEnabled()) {
					log.warn("[接出服务组件]服务系统返回数据不包含APP_HEAD结构体,系统自动添加请求数据APP_HEAD结构体");
				}
				resData.addStruct("APP_HEAD", sourceData.getStruct("APP_HEAD"));
			}
		} else {

			if (!resData.contains("SYS_HEAD") && reqData.contains("SYS_HEAD")) {
				if (log.isWarnEnabled()) {
					log.warn("[接出服务组件]服务系统返回数据不包含SYS_HEAD结构体,系统自动添加请求数据SYS_HEAD结构体");
				}
				resData.addStruct("SYS_HEAD", reqData.getStruct("SYS_HEAD"));

				this.dealCommonField(resData);
			}

			if (!resData.contains("APP_HEAD") && reqData.contains("APP_HEAD")) {
				if (log.isWarnEnabled()) {
					log.warn("[接出服务组件]服务系统返回数据不包含APP_HEAD结构体,系统自动添加请求数据APP_HEAD结构体");
				}
				resData.addStruct("APP_HEAD", reqData.getStruct("APP_HEAD"));
			}
		}

		return resData;
	}

	/**
	 * Example: a borrowed MESSAGE_TYPE "1000" becomes "1010"; a non-numeric value throws
	 * NumberFormatException, which execute wraps as E999.
	 */
	private void dealCommonField(CompositeData data) {
		// 返回的电文类型为请求电文类型＋10
		Field messageTypeField = data.getStruct("SYS_HEAD").getField("MESSAGE_TYPE");
		if (messageTypeField != null) {
			String messageType = messageTypeField.strValue();
			messageType = String.valueOf(Integer.parseInt(messageType) + 10);
			// Replaces the field by removing it and adding it again rather than setting its value.
			data.getStruct("SYS_HEAD").removeObject("MESSAGE_TYPE");
			data.getStruct("SYS_HEAD").addField("MESSAGE_TYPE", DataTools.getStringField(messageType));
		}
	}

	private Object sendMSG(Object reqObj) {
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]适配器通讯接出开始...");
		}

		// Returns whatever the adapter returns, a byte array or a CompositeData; execute rejects
		// null.
		Object resObj = adapter.doComm(reqObj);

		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]适配器通讯接出结束...");
		}
		return resObj;
	}

	/**
	 * Builds a provider Identify carrying the configured provider channel and the caller's service
	 * ID, and stores it in the session under "provideridentfy" for the converter side; every
	 * failure is wrapped as E301.
	 */
	protected Object doPack(Identify identify, CompositeData data) {

		if (log.isInfoEnabled()) {
			log.info("[接出服务组件]请求报文组包开始...");
		}

		if (log.isInfoEnabled()) {
			log.info("[接出服务组件]组包前数据为:[" + data + "]");
		}

		Object reqObj = null;

		byte[] response = null;
		
		String packType = this.adapterAttributes.get("packagetype");

		try {

			if (packType == null || packType.trim().equals("")) {// 未配置packagetype，则组包交易码默认
				Identify providerIdentify = IdentifyFactory.getInstance();
				providerIdentify.setChannel(this.provider);// 按配置文件配置渠道
				providerIdentify.setServiceID(identify.getServiceID());
				providerIdentify.setTranID(identify.getTranID());
				// 向session添加组包交易码
				this.sessionManager.putSessionValue("provideridentfy", providerIdentify);
				response = converter.pack(data, providerIdentify);
				reqObj = response;
			} else if (packType.trim().equalsIgnoreCase("none")) {// packagetype为None则不作组包处理
				// The request object itself is sent, so the adapter must accept a CompositeData.
				reqObj = data;
			} else {
				Identify providerIdentify = IdentifyFactory.getInstance();
				providerIdentify.setChannel(this.provider);// 按配置文件配置渠道
				providerIdentify.setServiceID(identify.getServiceID());
				providerIdentify.setTranID(packType);// 以配置的交易码作为映射文件交易码
				// 向session添加组包交易码
				this.sessionManager.putSessionValue("provideridentfy", providerIdentify);
				// 将适配器属性放入session
				this.sessionManager.putSessionValue("adapterAttr", adapterAttributes);
				response = converter.pack(data, providerIdentify);
				reqObj = response;
			}
		} catch (Exception e) {
			throw new ExEsbException("60", "E301", "[接出服务组件]请求报文组包异常", data, e);
		}

		if (log.isDebugEnabled()) {
			log.info("[接出服务组件]请求报文组包结束...");
		}

		return reqObj;
	}

	/**
	 * A CompositeData reply passes through unchanged; a byte array is length-checked and unpacked
	 * with the same transaction ID choice as doPack.
	 */
	protected CompositeData doUnPack(Identify identify, Object data) {
		if (log.isInfoEnabled()) {
			log.info("[接出服务组件]返回报文拆包开始...");
		}

		byte[] resByte = null;

		CompositeData tranData = null;

		try {

			// 返回数据为CompositeData时不拆包，否则按字节数组拆包
			if (data instanceof CompositeData) {
				tranData = (CompositeData) data;
			} else {
				// Any other reply type throws ClassCastException, which becomes E311 below.
				resByte = (byte[]) data;
				if (resByte.length > this.maxByte && this.maxByte > 0) {
					// Example: maxByte 4096 and a 5000-byte reply; this exception is itself caught
					// below and rethrown as the generic E311 with this one as its cause.
					throw new ExEsbException("60", "E311", "[接出服务组件]后台服务系统返回报文超长,返回报文长度为[" + resByte.length
							+ "]约定最大长度为[" + this.maxByte + "]", null);
				}

				String packType = this.adapterAttributes.get("packagetype");// 获取返回的包类型
				Identify providerIdentify = IdentifyFactory.getInstance();
				providerIdentify.setChannel(this.provider);
				providerIdentify.setServiceID(identify.getServiceID());

				if (packType == null || packType.trim().equals("")) {
					providerIdentify.setTranID(identify.getTranID());
				} else {
					providerIdentify.setTranID(packType);
				}

				tranData = converter.unpack(resByte, providerIdentify);
			}
		} catch (Exception e) {
			throw new ExEsbException("60", "E311", "[接出服务组件]返回报文拆包异常", null, e);
		}

		if (log.isInfoEnabled()) {
			log.info("[接出服务组件]返回报文拆包结束...");
		}

		if (log.isInfoEnabled()) {
			log.info("[接出服务组件]拆包后数据为:[" + tranData + "]");
		}

		return tranData;
	}

	// 对明细数据进行拆包
	@SuppressWarnings("unused")
	private CompositeData doDetailsUnpack(Identify identify, ServiceResultStatus status, CompositeData reqData)
			throws IOException {
		String packType = this.adapterAttributes.get("packagetype");
		String tranID;
		if (log.isInfoEnabled()) {
			log.info("[接出服务组件]明细拆包开始...");
		}

		if (packType != null && !packType.trim().equals("") && !packType.trim().equalsIgnoreCase("none")) {

			Object detailsReqObj = reqData.getObject(detailsFlag);

			// A value that is already an Array needs no unpacking.
			if (detailsReqObj != null && !(detailsReqObj instanceof Array)) {// 请求中包含明细数据
				if (log.isInfoEnabled()) {
					log.info("[接出服务组件]明细数据拆包执行开始...");
				}
				tranID = identify.getTranID();
				if (tranID == null) {
					tranID = "";
				}
				// Example: transaction "T001" maps details as "T001_Details"; a null transaction
				// ID gives "_Details".
				tranID += "_Details";

				// 设置拆包交易码
				Identify detailsIdentify = IdentifyFactory.getInstance();
				detailsIdentify.setChannel(this.provider);
				detailsIdentify.setTranID(tranID);

				Array array = new Array();

				if (detailsReqObj instanceof CompositeData) {
					CompositeData detailsStruct = new CompositeData();
					// Iterates a deep copy because the original entry is removed from reqData
					// before the loop.
					CompositeDataHelper.deepCopy((CompositeData) detailsReqObj, detailsStruct);
					reqData.removeObject(detailsFlag);
					Iterator detailsIterator = detailsStruct.iterator();

					// 获取明细标记下面的各个单笔域
					while (detailsIterator.hasNext()) {
						// Each string field holds one record packed separately, the shape built by
						// the isXML8583 path; empty unpack results are dropped.
						String detailsFieldName = (String) detailsIterator.next();
						Object obj = detailsStruct.getObject(detailsFieldName);

						if (obj instanceof Field) {
							Field detailsField = (Field) obj;
							CompositeData detailsSUBData = new CompositeData();
							FieldType detailsFieldType = detailsField.getFieldType();

							if (detailsFieldType == FieldType.FIELD_STRING) {
								byte[] detailsBytes = detailsField.strValue().getBytes(encoding);
								detailsSUBData = converter.unpack(detailsBytes, detailsIdentify);
								if (detailsSUBData != null && detailsSUBData.size() > 0)
									array.addStruct(detailsSUBData);
							}
						}
					}
					// If no record unpacked, detailsFlag is left absent instead of holding an
					// empty array.
					if (array.size() > 0)
						reqData.addArray(detailsFlag, array);
				} else if (detailsReqObj instanceof Field) {
					Field detailsField = (Field) detailsReqObj;
					reqData.removeObject(detailsFlag);
					CompositeData detailsSUBData = new CompositeData();
					FieldType detailsFieldType = detailsField.getFieldType();

					if (detailsFieldType == FieldType.FIELD_IMAGE) {
						byte[] detailsBytes = (byte[]) detailsField.getValue();
						detailsSUBData = converter.unpack(detailsBytes, detailsIdentify);
						if (detailsSUBData != null) {
							// For CBOD package types every Array in the unpacked details is copied
							// to the top level under its own name; otherwise only the array under
							// detailsFlag is taken.
							if (packType != null && packType.indexOf("CBOD") != -1) {
								Iterator it = detailsSUBData.iterator();
								while (it.hasNext()) {
									String name = (String) it.next();
									AtomData tempAtom = detailsSUBData.getObject(name);
									if (tempAtom instanceof Array) {
										Array tmpArray = (Array) tempAtom;
										reqData.addArray(name, tmpArray);
									}
								}
							} else {
								Object tmpObj = detailsSUBData.getObject(detailsFlag);
								if (tmpObj != null && tmpObj instanceof Array) {
									array = (Array) tmpObj;
									if (array.size() > 0)
										reqData.addArray(detailsFlag, array);
								}
							}
							// Lets the count found in the unpacked details correct the reply's
							// batch_count.
							this.setBatchCount(reqData, detailsSUBData, true);
						}
					}
				}

				if (log.isInfoEnabled()) {
					log.info("[接出服务组件]明细数据拆包执行结束...");
				}
			}
		} else {
			// Runs when packagetype is empty or "none", only when Base64 exchange is on and the
			// caller's channel is not listed.
			if (this.detailsBase64Exchange.equalsIgnoreCase("true")
					&& this.base64ChannelList.indexOf("," + identify.getChannel() + ",") == -1) {
				Object detailsObj = reqData.getObject(detailsFlag);

				if (detailsObj instanceof Field) {
					Field detailsField = (Field) detailsObj;
					FieldType fieldType = detailsField.getFieldType();

					if (fieldType == FieldType.FIELD_STRING) {
						if (log.isInfoEnabled()) {
							log.info("[接出服务组件]明细进行Base64转换...");
						}
						String detailsStrValue = detailsField.strValue();
						byte[] detailsBytesValue = DataTools.base64Decode(detailsStrValue);
						reqData.removeObject(detailsFlag);
						// A string detail field becomes an image field, the reverse of the
						// encoding done in doDetailsPack.
						reqData.addField(detailsFlag, DataTools.getImageField(detailsBytesValue));
					}
				}
			}
		}
		return reqData;
	}

	// 对明细数据进行组包
	private CompositeData doDetailsPack(Identify identify, CompositeData resData) {

		byte[] detailsBytes = null;

		CompositeData detailsPackData = new CompositeData();

		String packType = this.adapterAttributes.get("packagetype");

		if (packType != null && !packType.trim().equals("") && !packType.trim().equalsIgnoreCase("none")) {
			try {
				String tranID = identify.getTranID();
				if (tranID == null) {
					tranID = "";
				}
				tranID += "_Details";

				Identify detailsIdentify = IdentifyFactory.getInstance();
				detailsIdentify.setChannel(this.provider);
				detailsIdentify.setTranID(tranID);

				if (packType != null && packType.indexOf("CBOD") != -1) {
					CompositeData tmpcbodData = new CompositeData();
					// Iterates a deep copy so that removing the arrays from resData does not
					// disturb the iteration.
					CompositeDataHelper.deepCopy(resData, tmpcbodData);
					Iterator it = tmpcbodData.iterator();
					while (it.hasNext()) {
						String name = (String) it.next();
						AtomData tempAtom = tmpcbodData.getObject(name);

						if (tempAtom instanceof Array) {
							Array tmpArray = (Array) tempAtom;
							// For CBOD package types every top-level Array, whatever its name, is
							// moved into the details message.
							detailsPackData.addArray(name, tmpArray);
							resData.removeObject(name);
						}
					}
					if (detailsPackData.size() > 0) {
						this.getBatchCount(resData, detailsPackData, false);
						detailsBytes = converter.pack(detailsPackData, detailsIdentify);
						if (detailsBytes != null) {
							resData.addField(detailsFlag, DataTools.getImageField(detailsBytes));
						}
						this.setBatchCount(resData, detailsPackData, false);
					}
				} else {
					Object detailsResObj = resData.getObject(detailsFlag);
					if (detailsResObj != null && detailsResObj instanceof Array) {
						if (log.isInfoEnabled()) {
							log.info("[接出服务组件]明细数据组包执行开始...");
						}
						Array detailsArray = (Array) detailsResObj;
						resData.removeObject(detailsFlag);
						detailsPackData.addArray(detailsFlag, detailsArray);
						this.getBatchCount(resData, detailsPackData, false);
						// Each record is packed alone and stored as a string field named
						// detailsFlag plus its index, for example details0 and details1, inside a
						// struct under detailsFlag.
						if (this.isXML8583.equals("Y")) {
							CompositeData xml8583TmpCD = new CompositeData();
							Array xml8583ArrayTemp = new Array();
							CompositeData xml8583Details = new CompositeData();
							for (int i = 0; i < detailsArray.size(); i++) {
								xml8583ArrayTemp.addStruct(detailsArray.getStruct(i));
								xml8583TmpCD.addArray(detailsFlag, xml8583ArrayTemp);
								byte[] xmlDetailsBytes = null;
								xmlDetailsBytes = converter.pack(xml8583TmpCD, detailsIdentify);
								if (xmlDetailsBytes == null)
									return resData;
								String xmlDetailsStr = new String(xmlDetailsBytes, this.encoding);
								xml8583Details.addField(detailsFlag + i,
										DataTools.getStringField(xmlDetailsStr, false));
								xml8583ArrayTemp = new Array();
								xml8583TmpCD = new CompositeData();
							}
							resData.removeObject(detailsFlag);
							resData.addStruct(detailsFlag, xml8583Details);
						} else {
							detailsBytes = converter.pack(detailsPackData, detailsIdentify);
							if (detailsBytes != null) {
								resData.addField(detailsFlag, DataTools.getImageField(detailsBytes));
							}
							// After packing, the count taken from the details is written back to
							// the request's batch_count.
							this.setBatchCount(resData, detailsPackData, false);
						}
					}
				}
			} catch (ExEsbException e) {
				// Rethrown as is so that ESB error codes raised inside the converter are not
				// replaced by E321.
				throw e;
			} catch (Exception e) {
				throw new ExEsbException("60", "E321", "[接出服务组件]明细数据组包异常", resData, e);
			}
			if (log.isInfoEnabled()) {
				log.info("[接出服务组件]明细数据组包执行结束...");
			}
		} else {
			// The mirror of the decode branch in doDetailsUnpack: an image detail field is
			// Base64-encoded into a string field.
			if (this.detailsBase64Exchange.equalsIgnoreCase("true")
					&& this.base64ChannelList.indexOf("," + identify.getChannel() + ",") == -1) {
				Object detailsObj = resData.getObject(detailsFlag);

				if (detailsObj instanceof Field) {
					Field detailsField = (Field) detailsObj;
					FieldType fieldType = detailsField.getFieldType();

					if (fieldType == FieldType.FIELD_IMAGE) {
						if (log.isInfoEnabled()) {
							log.info("[接出服务组件]明细进行Base64转换...");
						}
						byte[] detailsBytesValue = (byte[]) detailsField.getValue();
						String detailsStrValue = DataTools.base64Encode(detailsBytesValue);
						resData.removeObject(detailsFlag);
						resData.addField(detailsFlag, DataTools.getStringField(detailsStrValue));
					}
				}
			}
		}
		return resData;
	}

	// 把头部声明的明细笔数放入明细数据中
	private void getBatchCount(CompositeData data, CompositeData detailsData, boolean isUnpack) {

		String strPackMode = "数据组包";
		if (isUnpack)
			strPackMode = "数据拆包";

		Field dataBatchCountField = data.getField("batch_count");

		if (dataBatchCountField != null) {

			// A non-numeric batch_count throws NumberFormatException.
			int dataBatchCount = Integer.parseInt(dataBatchCountField.getValue().toString());
			// 获取交易头部声明的明细笔数

			detailsData.addField("batch_count", DataTools.getStringField(dataBatchCount + ""));

			if (log.isDebugEnabled()) {
				log.debug("[接出服务组件]明细" + strPackMode + ",头部声明的明细笔数为:[" + dataBatchCount + "]...");
			}
		}
	}

	// 获取实际的明细笔数比较请求中的是否相同，并把实际的明细笔数放到返回数据头中
	private void setBatchCount(CompositeData data, CompositeData detailsData, boolean isUnpack) {

		if (detailsData == null) {
			return;
		}
		String strPackMode = "数据组包";

		if (isUnpack)
			strPackMode = "数据拆包";

		Field batchCountField = detailsData.getField("batch_count");

		if (batchCountField != null) {

			int batchcount = Integer.parseInt(batchCountField.getValue().toString());// 获取实际明细笔数
			Field dataBatchCountField = data.getField("batch_count");

			if (dataBatchCountField == null) {
				data.addField("batch_count", DataTools.getStringField(batchcount + ""));
			} else {
				int dataBatchCount = Integer.parseInt(dataBatchCountField.getValue().toString());// 获取交易头部声明的明细笔数
				if (batchcount != dataBatchCount) {
					if (log.isWarnEnabled()) {
						log.warn("[接出服务组件]明细" + strPackMode + ",明细笔数与头部声明不符!头部声明的明细笔数为:[" + dataBatchCount
								+ "],但实际的明细笔数为:[" + batchcount + "]!");
					}
					dataBatchCountField.setValue(batchcount + "");
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("[接出服务组件]明细" + strPackMode + ",实际的明细笔数为:[" + batchcount + "]...");
			}
		}
	}

	/**
	 * Reports true for any non-null data, without looking at its contents.
	 */
	public boolean setCheckState(CompositeData data) {
		return data!=null;
	}
}
