/*
 * Outbound channel service that sends a request record to a backend through a communication
 * adapter and returns the unpacked reply. setConfig must run first: it looks up the session
 * manager, adapter and message converter from the component manager and reads the size limit and
 * channel name. execute then fills default request fields, packs any detail records according to
 * the adapter's packagetype, and packs the main message. It sends the bytes, checks the reply
 * length, unpacks the reply and its details, copies selected request fields back, and adds a
 * success SYS_HEAD. pack and unPack build the same converter identity, so request and reply use
 * one message format.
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
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;
import com.renribex.integrator.channel.platform.service.SimpleService;
import com.renribex.integrator.channel.platform.service.config.ServiceConfig;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChannelSimpleServiceImpl implements SimpleService {
	private static Log log = LogFactory.getLog(ChannelSimpleServiceImpl.class);
	private SessionManager sessionManager = null;
	/**
	 * Upper bound on reply length in bytes; the default 0, or any negative value, disables the
	 * check in execute.
	 */
	private int maxByte = 0;
	private ServiceConfig config = null;
	private Adapter adapter = null;
	/**
	 * Holds only the adapter's packagetype attribute, when it has one; the map exists only if an
	 * adapter name was configured.
	 */
	private HashMap<String,String> adapterAttributes = null;
	
	private String provider = "";//通道标识
	private String converterName;
	private MessageConverter converter;
    private NonStd8583DetailsUnpackImp detailsUnpackHandler = new NonStd8583DetailsUnpackImp();
    private NonStd8583DetailsPackImp detailsPackHandler = new NonStd8583DetailsPackImp();
    
	/**
	 * Stores the configuration and resolves every collaborator at once, so execute, pack and
	 * unPack depend on this having been called.
	 */
	public void setConfig(ServiceConfig conf) {
		this.config = conf;
		init(conf);
	}

	private void init(ServiceConfig config) {
		if (config != null) {
			ComponentManager cm = ComponentManagerGetter.getManager();
			// 获得会话管理器
			String sessionManagerName = config.getParameter("session");			
			sessionManager = (SessionManager) cm.getComponent(sessionManagerName);			
			if (null != config.getParameter("maxByte")) {
				// A maxByte value that is not an integer makes parseInt throw
				// NumberFormatException, and the rest of init is skipped.
				maxByte = Integer.parseInt(config.getParameter("maxByte"));
			}				
			if (null != config.getParameter("provider")) {
				provider = config.getParameter("provider");
			}				
			
			String adapterName = this.config.getParameter("adapterName");
			if(adapterName!=null && !"".equals(adapterName)){
				adapter = (Adapter) cm.getComponent(adapterName);
				adapterAttributes = new HashMap<String,String>();
				// Without a packagetype attribute the map stays empty, so later lookups give null
				// and neither details branch in execute runs.
				if(adapter.getConfig().containsAttribute("packagetype"))
					adapterAttributes.put("packagetype", adapter.getConfig().getAttribute("packagetype"));
			}else{
				if(log.isErrorEnabled())
					log.error("[接出服务组件]未配置通讯接出适配器, 请检查");
			}
			this.converterName = this.config.getParameter("converterName");
			// Falls back to the component named "Convert" when no converterName parameter is set.
			if(this.converterName==null)
				this.converterName = "Convert";
			converter = (MessageConverter) cm.getComponent(this.converterName);
		}
	}

	public ServiceResult execute(CompositeData data) {
		if(log.isInfoEnabled())
			log.info("[接出服务组件]快速通道执行开始，请求数据为["+ data +"]");
		// The caller's identity is read from the session under the key "identify"; its serviceID
		// and tranID drive format selection here and in pack and unPack.
		Identify identify = (Identify) sessionManager.getSessionValue("identify");
		//********************************************************************************************************************
		//******************************************请求数据组包与响应数据拆包服务识别********************************************
		//********************************************************************************************************************
		Identify channelIdentify = IdentifyFactory.getInstance();
		channelIdentify.setChannel(provider);
		channelIdentify.setServiceID(identify.getServiceID());
		// The tranID starts as the packagetype and is replaced by the caller's tranID before the
		// details are unpacked.
		channelIdentify.setTranID(adapterAttributes.get("packagetype"));
		//********************************************************************************************************************
		//****************************************************响应数据准备****************************************************
		//********************************************************************************************************************
		ServiceResult result = new ServiceResult();
		CompositeData repData = null;
		try {
			// These fields are captured before any defaults are added, so a trantype or transource
			// taken from the config is not later copied onto the reply; only values the caller
			// supplied are.
			Field tranType = data.getField("trantype");
			Field tranSource = data.getField("transource");
			
			Field single = data.getField("single");
			Field branchId = data.getField("branchid");
			Field branchSeqno = data.getField("branchseqno");
			Field transforMode = data.getField("transformode");
			// single flags whether detail records are present: "1" when a details object exists,
			// "0" otherwise.
			if(data.getField("single") ==null){
				if(data.getObject("details")!=null)
					data.addField("single", DataTools.getStringField("1"));
				else data.addField("single", DataTools.getStringField("0"));
			}
			if(tranType == null && config.getParameter("trantype")!=null)
				data.addField("trantype", DataTools.getStringField(config.getParameter("trantype")));
			if(tranSource == null && config.getParameter("transource")!=null)
				data.addField("transource", DataTools.getStringField(config.getParameter("transource")));
			if(log.isDebugEnabled())
				log.debug("[接出服务组件]组包开始");
			// XML8583 is tested first. Types matching neither prefix, and an unset packagetype,
			// skip details packing and go straight to pack.
			if(String.valueOf(adapterAttributes.get("packagetype")).startsWith("XML8583")){
				String adapEncoding=adapter.getConfig().getAttribute("encoding");
				if(adapEncoding==null)
					adapEncoding="UTF-8";
				detailsPackHandler.xmlDetailsPack(converter, data, provider, identify.getTranID(), adapEncoding);
			}else if(String.valueOf(adapterAttributes.get("packagetype")).startsWith("BJ8583")){
				detailsPackHandler.detailsPack(converter, data, provider, identify.getTranID());
			}
			//组包
			byte[] reqByte = pack(data);

			//********************************************************************************************************************
			//*******************************************************组包处理******************************************************
			//********************************************************************************************************************
			if(null == reqByte){
				if(log.isErrorEnabled())
					log.error("[接出服务组件]请求数据组包异常,组错误信息返回");
				// A pack result of null does not throw; an E001 error record is returned with
				// ERROR status, and the finally block still runs checkStatus on it.
				repData = DataTools.getRetData("E001","[接出服务组件]请求数据组包异常,不能执行", "F");
				result.setOutput(repData);
				result.setStatus(ServiceResultStatus.ERROR);
				return result;
			}
			//********************************************************************************************************************
			//*******************************************************通讯部分*****************************************************
			//********************************************************************************************************************
			if(log.isDebugEnabled())
				log.debug("[接出服务组件]开始调用通讯适配器进行通讯接出");
			// JTimeStamp2 and JTimeStamp3 bracket the adapter call so the journal can show the
			// time spent communicating.
			JournalLogger.addJournalProp("JTimeStamp2", System.currentTimeMillis());
			byte[] commByte = sendMSG(reqByte);
			JournalLogger.addJournalProp("JTimeStamp3", System.currentTimeMillis());
			//********************************************************************************************************************
			//******************************************************通讯返回处理**************************************************
			//********************************************************************************************************************
			if (null == commByte) {
				if(log.isWarnEnabled())
					log.warn("[接出服务组件]后台服务系统没有返回结果");
				throw new ExEsbException("60","E002", "[接出服务组件]服务系统返回数据为空", data);
			}
			// Example: with maxByte 4096, a 5000-byte reply throws E008; with maxByte 0 any length
			// passes.
			if(commByte.length > maxByte && maxByte > 0){//检测返回包的长度
				if(log.isWarnEnabled())
					log.warn("[接出服务组件]后台服务系统返回报文超长,返回报文长度为["+commByte.length+"]约定最大长度为["+maxByte+"]");
				throw new ExEsbException("60","E008", "[接出服务组件]后台服务系统返回报文超长,返回报文长度为["+commByte.length+"]约定最大长度为["+maxByte+"]", data);
			}
			//********************************************************************************************************************
			//*******************************************************拆包处理******************************************************
			//********************************************************************************************************************
			if(log.isDebugEnabled())
				log.debug("[接出服务组件]对返回结果进行拆包处理");
			repData = unPack(commByte);
			// Detail unpacking keys on the caller's tranID rather than the packagetype used for
			// the main unpack.
			channelIdentify.setTranID(identify.getTranID());
	        detailsUnpackHandler.detailsUnpack(converter, repData, channelIdentify);
	        // The reply gets a single flag only if the original request carried one and the
	        // unpacked reply has none; the value is worked out again from the reply's own details.
	        if(single!=null && repData.getField("single") ==null){
	        	if(repData.getObject("details")!=null)
	        		repData.addField("single", DataTools.getStringField("1"));
	        	else repData.addField("single", DataTools.getStringField("0"));
	        }
			// Request fields are copied back only where the reply lacks them, so values sent by
			// the backend take precedence.
			if(tranType!=null && repData.getField("trantype")==null)
				repData.addField("trantype", tranType);
			if(tranSource!=null && repData.getField("transource")==null)
				repData.addField("transource", tranSource);
			if(branchId!=null && repData.getField("branchid")==null)
				repData.addField("branchid", branchId);
			if(branchSeqno!=null && repData.getField("branchseqno")==null)
				repData.addField("branchseqno", branchSeqno);
			if(transforMode!=null && repData.getField("transformode")==null)
				repData.addField("transformode", transforMode);
			//********************************************************************************************************************
			//******************************************************构造返回结果**************************************************
			//********************************************************************************************************************
			//设置成功的系统头并设置结果状态标识
			repData.addStruct("SYS_HEAD", (DataTools.getRetData("0000","[接出服务组件]快速通道处理成功", "S")).getStruct("SYS_HEAD"));
			// SUCCESS is set only after unpacking and field copying complete; any exception before
			// this leaves the result unused and propagates from the catch block.
			result.setStatus(ServiceResultStatus.SUCCESS);
			result.setOutput(repData);
		} catch (Exception e) {
			if(log.isErrorEnabled())
				log.error("[接出服务组件]穿透服务执行异常", e);
			ExEsbException exesb = null;
			// Unknown exceptions become E999 with subsystem "05". Existing ExEsbExceptions keep
			// their code but have channel, service code and subsystem overwritten.
			if (!(e instanceof ExEsbException))
				exesb = new ExEsbException(provider,identify.getTranID(),"05", "60",
						"E999", "[接出服务组件]穿透服务执行捕获ESB未定义异常", data, e);
			else {
				exesb = ((ExEsbException) e);
				exesb.setChannelName(provider);
				exesb.setServiceCode(identify.getTranID());
				exesb.setSubSystem("05");
			}
			throw exesb;
		} finally {
			// Fills in any timestamp the failed path never recorded, so the journal always has
			// both entries; these are stored as strings, while the normal path stores longs.
			if (JournalLogger.getProperties().getProperty("JTimeStamp2") == null)
				JournalLogger.addJournalProp("JTimeStamp2", String.valueOf(System.currentTimeMillis()));
			if (JournalLogger.getProperties().getProperty("JTimeStamp3") == null)
				JournalLogger.addJournalProp("JTimeStamp3", String.valueOf(System.currentTimeMillis()));
			// When the failure happened before unpacking, repData is still null and the exception
			// thrown is kept.
			if (repData != null) {
				// checkStatus sees either the unpacked reply with its success SYS_HEAD or, on the
				// pack-failure path, the E001 error record.
				DataTools.checkStatus(repData);
			}
		}
		if(log.isInfoEnabled())
			log.info("[接出服务组件]快速通道执行结束，返回数据为["+ repData +"]");
		return result;
	}
	/**
	 * 同后台数据通讯
	 */
	private byte[] sendMSG(byte[] data) {		
		if(log.isDebugEnabled())
			log.debug("[接出服务组件]快速通道adapter通讯接出开始");
		// The adapter's result is cast to byte[]; a null reply is only logged here, and execute
		// turns it into E002.
		byte[] repData = (byte[])adapter.doComm(data);
		if(repData==null && log.isErrorEnabled())
			log.error("[接出服务组件]快速通道adapter通讯返回数据为空!");
		if(log.isDebugEnabled())
			log.debug("[接出服务组件]快速通道adapter通讯接出结束");
		return repData;
	}

	/**
	 * 组包
	 */
	private byte[] pack(CompositeData data) {
		byte response[] = null;
		Identify identify = (Identify) sessionManager.getSessionValue("identify");
		Identify providerIdentify = IdentifyFactory.getInstance();
		providerIdentify.setChannel(provider);
		providerIdentify.setServiceID(identify.getServiceID());
		providerIdentify.setTranID(adapterAttributes.get("packagetype"));
		if(log.isDebugEnabled())
			log.debug("[接出服务组件]穿透主包组包服务识别开始，channel=["+provider+"],serviceID=["+identify.getServiceID()+"],TranID=["+providerIdentify.getTranID()+"]");
		String identifyTranID = identify.getTranID();
		// A "__" marker in the caller's tranID selects the format named after it: "QRY__BJ01"
		// packs with "BJ01". Further parts are ignored, and "QRY__" yields an empty ID because
		// split keeps trailing empties with limit -1.
		if(identifyTranID.indexOf("__") != -1){
			String[] identifyTranIDArr = identifyTranID.split("__",-1);
			providerIdentify.setTranID(identifyTranIDArr[1]);
			if(log.isInfoEnabled())
				log.info("[接出服务组件]报文组包服务识别中存在特殊标识:[__], 使用其后标识配置:["+identifyTranIDArr[1]+"]进行组包处理...");
		}
		try {
			response = this.converter.pack(data, providerIdentify);
		} catch (Exception e) {
			if(log.isErrorEnabled())
				log.error("[接出服务组件]请求报文组包时发生异常", e);
			// Converter failures are wrapped as E301 with the request record attached, and
			// execute's catch block adds the channel details.
			throw new ExEsbException("30", "E301", "快速通道请求报文组包错", data, e);
		}	
		if(response==null && log.isErrorEnabled())
			log.error("[接出服务组件]请求报文经过组包后为null");
		if(log.isInfoEnabled())
			log.info("[接出服务组件]报文组包结束,数据长度:"+(response == null ? 0 : response.length));
		return response;
	}

	/**
	 * 拆包
	 */
	private CompositeData unPack(byte[] data) {
		if(log.isDebugEnabled())
			log.debug("[接出服务组件]返回报文拆包开始");
		CompositeData tranData = new CompositeData();
		Identify identify = (Identify) sessionManager.getSessionValue("identify");
		Identify providerIdentify = IdentifyFactory.getInstance();
		providerIdentify.setChannel(provider);
		providerIdentify.setServiceID(identify.getServiceID());
		providerIdentify.setTranID(adapterAttributes.get("packagetype"));
		String identifyTranID = identify.getTranID();
		// Same identity rule as pack, so a reply is unpacked with the format its request was
		// packed with.
		if(identifyTranID.indexOf("__") != -1){
			String[] identifyTranIDArr = identifyTranID.split("__",-1);
			providerIdentify.setTranID(identifyTranIDArr[1]);
			if(log.isInfoEnabled())
				log.info("[接出服务组件]报文拆包服务识别中存在特殊标识:[__], 使用其后标识配置:["+identifyTranIDArr[1]+"]进行拆包处理...");
		}
		try {
			tranData = this.converter.unpack(data, providerIdentify);
		} catch (Exception e) {
			if(log.isErrorEnabled())
				log.error("[接出服务组件]返回数据处理拆包时出现异常", e);
			// If unpack throws, tranData is still the empty record created above, and that empty
			// record is what the E311 exception carries.
			throw new ExEsbException("30", "E311", "[接出服务组件]快速通道返回报文拆包错", tranData, e);
		}
		
		if (tranData == null && log.isErrorEnabled())
			log.error("[接出服务组件]返回报文经过拆包后为null");
		if (log.isInfoEnabled())
			log.info("[接出服务组件]报文拆包结束,拆包后报文:"+tranData);
		return tranData;
	}
}
