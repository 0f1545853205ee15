/*
 * Sends a request out through a configured communication adapter and returns the unpacked reply as
 * a service result. setConfig must run first: it looks up the session manager, adapter and message
 * converter, and fills a pool of delay tokens. execute takes a token and sleeps that long, then
 * fills default header fields and runs detail packing chosen by the adapter's package type. It
 * then packs the body with the converter, sends it, checks the reply length, unpacks it and copies
 * request header fields back onto the reply. pack and unPack both derive the converter's
 * transaction ID from the session identify; apart from a null pack result, failures leave execute
 * as an ExEsbException tagged with the provider and transaction ID.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance serves every execute call; the token pool is guarded by synchronizing on it, while
 * the other fields are set during setConfig and read afterwards.
 */
public class PenetrateBJRCBServiceImpl implements SimpleService {
	
	private static Log log = LogFactory.getLog(PenetrateBJRCBServiceImpl.class);
	
	//在正常延时上增加的偏移量
	public static final int DELAYTIME_OFFSET = 400;
	private SessionManager sessionManager = null;
	private ServiceConfig config = null;
    private HashMap<String, String> adapterAttributes = null;

	/**
	 * Largest accepted reply length in bytes; zero or any negative value disables the check in
	 * execute.
	 */
	private int maxByte = 0;
	private Adapter adapter = null;
	private MessageConverter converter;
	private String converterName;

	/**
	 * Base delay in milliseconds from delayTime; execute prefers the token equal to this value.
	 */
	private int delay = 0;
	/**
	 * Extra milliseconds for the second token, taken from delayTimeOffset, or DELAYTIME_OFFSET
	 * when that parameter is blank.
	 */
	private int dtOffset = DELAYTIME_OFFSET;
	
	// 延时令牌池，每个令牌为线程发送前需等待的毫秒数
	private List<Integer> delayToken = Collections.synchronizedList(new ArrayList<Integer>());
	
	private NonStd8583DetailsUnpackImp detailsUnpackHandler = new NonStd8583DetailsUnpackImp();
	private NonStd8583DetailsPackImp detailsPackHandler = new NonStd8583DetailsPackImp();
	/**
	 * Channel name from the provider parameter; stamped on every identify built here and on each
	 * rethrown ExEsbException.
	 */
	private String provider = "";

	@Override
	public void setConfig(ServiceConfig conf) {
		this.config = conf;
		
		init(config);
	}

	/**
	 * Does nothing for a null config. Each call appends two tokens, delay and delay + dtOffset, so
	 * delayTime 100 with no offset gives the pool [100, 500]; repeated calls grow the pool and
	 * with it the number of calls that can run at once.
	 */
	private void init(ServiceConfig config) {
		if (config != null) {
            ComponentManager manager = ComponentManagerGetter.getManager();

			String sessionManagerName = config.getParameter("session");  
			sessionManager = (SessionManager) manager.getComponent(sessionManagerName);

            if (null != config.getParameter("provider")) {
                this.provider = config.getParameter("provider");
            }

			// A non-numeric value makes parseInt throw NumberFormatException out of setConfig.
			if (null != config.getParameter("maxByte")) {
    			maxByte = Integer.parseInt(config.getParameter("maxByte"));
    		}
			
			String delayOff = this.config.getParameter("delayTimeOffset");
			if (delayOff != null && !"".equals(delayOff)) {
				dtOffset = Integer.parseInt(delayOff);
			} else {
				dtOffset = DELAYTIME_OFFSET;
			}
			
			String delayTime = this.config.getParameter("delayTime");
			if (delayTime != null && !"".equals(delayTime)) {
				delay = Integer.parseInt(delayTime);
			} else {
				delay = 0;
			}
			delayToken.add(delay);
			delayToken.add(delay + dtOffset);
			
			String adapterName = this.config.getParameter("adapterName");
            if (adapterName != null && !"".equals(adapterName)) {
                adapter = (Adapter) manager.getComponent(adapterName);
                adapterAttributes = new HashMap<String, String>();
                // Only packagetype is copied; execute, pack and unPack use it as the converter
                // transaction ID and to choose detail packing.
                if (adapter.getConfig().containsAttribute("packagetype")) {
                    adapterAttributes.put("packagetype", adapter.getConfig().getAttribute("packagetype"));
                }
            } else {
                if (log.isErrorEnabled()) {
                    log.error("[接出服务组件]未配置通讯接出适配器, 请检查");
                }
            }
			
			converterName = this.config.getParameter("converterName");
			// Without converterName the component named Convert is used.
			if (converterName == null) {
				converterName = "Convert";
			}
			
			converter = (MessageConverter) manager.getComponent(converterName);
		}

	}
	
	@Override
	public ServiceResult execute(CompositeData data) {
		if (log.isInfoEnabled()) {
			log.info("[接出服务组件]穿透接出服务执行开始，请求数据为[" + data + "]");
		}
		
		Identify identify = (Identify)sessionManager.getSessionValue("identify");

        Identify channelIdentify = IdentifyFactory.getInstance();
        channelIdentify.setChannel(this.provider);
        channelIdentify.setServiceID(identify.getServiceID());
        channelIdentify.setTranID(this.adapterAttributes.get("packagetype"));

		ServiceResult result = new ServiceResult();
		
		CompositeData repData = null;
		int dtimer = -1;
		
		try {
			// The base-delay token is taken if present, otherwise the first remaining one. With
			// pool [0, 400], the first concurrent call waits 0 ms and the second 400 ms, while a
			// third finds the pool empty and fails with E002 until a token is returned.
			synchronized (delayToken) {
				if (delayToken.contains(delay)) {
					dtimer = delayToken.remove(delayToken.indexOf(delay));
				} else {
					if (delayToken.size() == 0) {
						throw new ExEsbException("60", 
												 "E002",
												 "[接出服务组件]并发数过高导致获取不到足够的令牌",
												 data);
					} else {
						dtimer = delayToken.remove(0);
					}
				}
				
				if (log.isInfoEnabled()) {
					log.info("[接出服务组件]当前线程将等待[" + dtimer + "]毫秒");
				}
			}

			Thread.currentThread();
			// Sleeps outside the lock so other threads can take tokens meanwhile.
			Thread.sleep(dtimer);
			
			// These fields are captured before the defaults below are added, so values filled from
			// config are not copied back onto the reply.
			Field tranType = data.getField("trantype");
			Field tranSource = data.getField("transource");
			Field single = data.getField("single");
			Field branchId = data.getField("branchid");
			Field branchSeqno = data.getField("branchseqno");
			Field transforMode = data.getField("transformode");

			// single defaults to 1 when a details object is present, otherwise 0.
			if (data.getField("single") == null) {
                if (data.getObject("details") != null) {
                	data.addField("single", DataTools.getStringField("1"));
                } else {
                	data.addField("single", DataTools.getStringField("0"));
                }
            }
			if (tranType == null && this.config.getParameter("trantype") != null) {
				data.addField("trantype", DataTools.getStringField(this.config.getParameter("trantype")));
            }

			if (tranSource == null && this.config.getParameter("transource") != null) {
				data.addField("transource", DataTools.getStringField(this.config.getParameter("transource")));
            }
			
			if (log.isDebugEnabled()) {
				log.debug("[接出服务组件]组包开始");
			}

            // XML8583 types pack details with the adapter's encoding, or UTF-8 when it is unset.
            // BJ8583 types pack them without an encoding, and any other type skips detail packing.
            if (this.adapterAttributes.get("packagetype").startsWith("XML8583")) {
            	String adapEncoding = this.adapter.getConfig().getAttribute("encoding");
            	if (adapEncoding == null) {
            		adapEncoding = "UTF-8";
            	}
                this.detailsPackHandler.xmlDetailsPack(converter, data, provider, identify.getTranID(), adapEncoding);
            } else if (this.adapterAttributes.get("packagetype").startsWith("BJ8583")) {
                this.detailsPackHandler.detailsPack(converter, data, provider, identify.getTranID());
            }
			// 组包
			byte[] reqByte = pack(data);

			if (null == reqByte) {// 检查是否组包成功
				if (log.isErrorEnabled()) {
					log.error("[接出服务组件]请求数据组包异常,组错误信息返回");
				}

				repData = DataTools.getRetData("E001",
						"[接出服务组件]请求数据组包异常,不能执行",
						"F");
				result.setOutput(repData);
				result.setStatus(ServiceResultStatus.ERROR);

				return result;
			}
			
			if (log.isDebugEnabled()) {
				log.debug("[接出服务组件]开始调用通讯适配器进行通讯接出");
			}
			// Timestamps around the adapter call; finally fills them with the current time if this
			// point is never reached.
			JournalLogger.addJournalProp("JTimeStamp2",System.currentTimeMillis());
			// 调用通讯接出
			byte[] commByte = sendMSG(reqByte);
			JournalLogger.addJournalProp("JTimeStamp3",System.currentTimeMillis());
			
			//数据为空判断
			if (null == commByte) {
				if (log.isWarnEnabled()) {
					log.warn("[接出服务组件]后台服务系统没有返回结果");
				}
				throw new ExEsbException("60", "E002", "[接出服务组件]服务系统返回数据为空", data);
			} else { // 报文超长判断
				// With maxByte 4096, a 5000-byte reply is rejected with E008; with maxByte 0 it
				// passes.
				if (commByte.length > this.maxByte && maxByte > 0) {
					if (log.isWarnEnabled()) {
						log.warn("[接出服务组件]后台服务系统返回报文超长,返回报文长度为["
								+ commByte.length + "]约定最大长度为["
								+ maxByte + "]");
					}
					
					throw new ExEsbException(
							"60",
							"E008",
							"[接出服务组件]后台服务系统返回报文超长,返回报文长度为["
									+ commByte.length + "]约定最大长度为["
									+ maxByte + "]", data);
				}
			}
			
			
			if (log.isDebugEnabled()) {
				log.debug("[接出服务组件]对返回结果进行拆包处理");
			}
			
			// 拆包
			repData = unPack(commByte);
			// Detail unpacking uses the session's own transaction ID, not the package type set on
			// channelIdentify earlier.
			channelIdentify.setTranID(identify.getTranID());
            this.detailsUnpackHandler.detailsUnpack(converter, repData, channelIdentify);
            
			// single is added to the reply only if the request carried it before defaults, using
			// the same details rule as for the request.
			if (single != null && repData.getField("single") == null) {
				if (repData.getObject("details") != null) {
                	repData.addField("single", DataTools.getStringField("1"));
                } else {
                	repData.addField("single", DataTools.getStringField("0"));
                }
			}
			
			if (tranType != null && repData.getField("trantype") == null) {
				repData.addField("trantype", tranType);
			}
			
			if (tranSource != null && repData.getField("transource") == null) {
				repData.addField("transource", tranSource);
			}
			
            if (branchId != null && repData.getField("branchid") == null) {
                repData.addField("branchid", branchId);
            }

            if (branchSeqno != null && repData.getField("branchseqno") == null) {
                repData.addField("branchseqno", branchSeqno);
            }

            if (transforMode != null && repData.getField("transformode") == null) {
                repData.addField("transformode", transforMode);
            }
			
			// Overwrites any SYS_HEAD from the backend with a success head carrying code 0000 and
			// status S.
			repData.addStruct("SYS_HEAD", DataTools.getRetData("0000",
					"[接出服务组件]快速通道处理成功",
					"S")
					.getStruct("SYS_HEAD"));

			result.setStatus(ServiceResultStatus.SUCCESS);
			result.setOutput(repData);
		} catch (Exception e) {
			result.setStatus(ServiceResultStatus.ERROR);
			ExEsbException exesb = null;
			
			// Exceptions of other types are wrapped as E999; ExEsbException instances keep their
			// code but get the provider, transaction ID and subsystem 05.
			if (!(e instanceof ExEsbException)) {
				exesb = new ExEsbException(
						this.provider,
						identify.getTranID(),
						"05",
						"60",
						"E999",
						"[接出服务组件]穿透服务执行捕获ESB未定义异常",
						data, e);
			} else {
				exesb = (ExEsbException) e;
				exesb.setChannelName(this.provider);
				exesb.setServiceCode(identify.getTranID());
				exesb.setSubSystem("05");
			}
			
			throw exesb;
		} finally {
			// dtimer stays -1 when no token was taken, so a failed acquisition puts nothing back
			// into the pool.
			synchronized (delayToken) {
				if (dtimer != -1) {
					delayToken.add(dtimer);
				}
			}
			
			// Fallback values are stored as strings, while the normal path passes a long.
			if(JournalLogger.getProperties().getProperty("JTimeStamp2")==null){
				JournalLogger.addJournalProp("JTimeStamp2",String.valueOf(System.currentTimeMillis()));
			}
			if(JournalLogger.getProperties().getProperty("JTimeStamp3")==null){
				JournalLogger.addJournalProp("JTimeStamp3",String.valueOf(System.currentTimeMillis()));
			}
			DataTools.checkStatus(repData);
			
			if (log.isInfoEnabled()) {
				log.info("[接出服务组件]穿透服务执行结束，返回数据为[" + repData + "]");
			}
		}

		return result;
	}
	
    /**
     * Hands the packed bytes to the adapter and returns its reply unchanged, possibly null;
     * execute turns null into E002.
     */
    private byte[] sendMSG(byte[] data) {
		if(log.isDebugEnabled()){
			log.debug("[接出服务组件]快速通道adapter通讯接出开始");
		}
		byte[] repData = (byte[])adapter.doComm(data);
		if(repData==null){
			if(log.isErrorEnabled()){
				log.error("[接出服务组件]快速通道adapter通讯返回数据为空!");
			}
		}
		if(log.isDebugEnabled()){
			log.debug("[接出服务组件]快速通道adapter通讯接出结束");
        }
        return repData;
    }

	/**
	 * Uses packagetype as the transaction ID unless the session transaction ID contains __. In
	 * that case the segment after the first __ is used: A__B gives B, A__B__C gives B, and A__
	 * gives an empty ID. Converter exceptions become E301, and a null result is returned as is.
	 */
	private byte[] pack(CompositeData data) {
		byte[] response = null;
        Identify identify = (Identify)this.sessionManager.getSessionValue("identify");

        Identify providerIdentify = IdentifyFactory.getInstance();
        providerIdentify.setChannel(this.provider);
        providerIdentify.setServiceID(identify.getServiceID());
        providerIdentify.setTranID(this.adapterAttributes.get("packagetype"));

		if (this.log.isDebugEnabled()) {
			this.log.debug("[接出服务组件]穿透主包组包服务识别开始，channel=[" + this.provider
					+ "],serviceID=[" + identify.getServiceID() + "],TranID=["
					+ providerIdentify.getTranID() + "]");
		}

		String identifyTranID = identify.getTranID();
		if (identifyTranID.indexOf("__") != -1) {
			String[] identifyTranIDArr = identifyTranID.split("__", -1);
			providerIdentify.setTranID(identifyTranIDArr[1]);
			if (this.log.isInfoEnabled()) {
				this.log.info("[接出服务组件]报文组包服务识别中存在特殊标识:[__], 使用其后标识配置:["
						+ identifyTranIDArr[1] + "]进行组包处理...");
			}
		}
		try {
			response = this.converter.pack(data, providerIdentify);
		} catch (Exception e) {
			if (this.log.isErrorEnabled()) {
				this.log.error("[接出服务组件]请求报文组包时发生异常", e);
			}
			throw new ExEsbException("30", "E301", "快速通道请求报文组包错", data, e);
		}

		if ((response == null) && (this.log.isErrorEnabled())) {
			this.log.error("[接出服务组件]请求报文经过组包后为null");
		}
		if ((response != null) && this.log.isInfoEnabled())
			this.log.info("[接出服务组件]报文组包结束,数据长度:" + response.length);

		return response;
	}

	/**
	 * Derives the transaction ID the same way as pack. Converter exceptions become E311 and carry
	 * the empty CompositeData created here rather than the reply bytes.
	 */
	private CompositeData unPack(byte[] data) {
		if (this.log.isDebugEnabled()) {
			this.log.debug("[接出服务组件]返回报文拆包开始");
		}

		CompositeData tranData = new CompositeData();

        Identify identify = (Identify)this.sessionManager.getSessionValue("identify");

        Identify providerIdentify = IdentifyFactory.getInstance();
        providerIdentify.setChannel(this.provider);
        providerIdentify.setServiceID(identify.getServiceID());
        providerIdentify.setTranID(this.adapterAttributes.get("packagetype"));

		String identifyTranID = identify.getTranID();
		if (identifyTranID.indexOf("__") != -1) {
			String[] identifyTranIDArr = identifyTranID.split("__", -1);
			providerIdentify.setTranID(identifyTranIDArr[1]);
			if (this.log.isInfoEnabled()) {
				this.log.info("[接出服务组件]报文拆包服务识别中存在特殊标识:[__], 使用其后标识配置:["
						+ identifyTranIDArr[1] + "]进行拆包处理...");
			}
		}
		try {
			tranData = this.converter.unpack(data,
					providerIdentify);
		} catch (Exception e) {
			if (this.log.isErrorEnabled()) {
				this.log.error("[接出服务组件]返回数据处理拆包时出现异常", e);
			}
			throw new ExEsbException("30", "E311",
					"[接出服务组件]快速通道返回报文拆包错", tranData, e);
		}

		if ((tranData == null) && (this.log.isErrorEnabled())) {
			this.log.error("[接出服务组件]返回报文经过拆包后为null");
		}
		if (this.log.isInfoEnabled())
			this.log.info("[接出服务组件]报文拆包结束,拆包后报文:" + tranData);

		return tranData;
	}
	
	public static void main(String[] args){
		ArrayList<Integer> altest = new ArrayList<Integer>();
		altest.add(100);
		altest.add(400);
		int my = altest.remove(100);
		System.out.println(my);
		System.out.println(altest);
	}
}
