/*
 * Sends a request record to a back-end system through a configured adapter and turns the reply
 * into a result record. setConfig must run first, since it gets the session manager, the adapter
 * with its package type and the message converter from the component manager. execute fills in
 * default header fields and lets the detail pack helper reshape the request by package type. It
 * then packs the request to bytes with the converter, sends them through the adapter, checks the
 * reply length, unpacks the reply, runs the detail unpack helper and copies the caller's header
 * fields into the reply where they are missing. Failures after packing surface as ExEsbException,
 * stamped with the provider and the caller's transaction code.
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

/**
 * Holds configuration-wide state only; the per-call identity is read again from the session
 * manager on every execute, pack and unpack.
 */
public class FrontExt8583SimpleServiceImp implements SimpleService {
    private static Log log = LogFactory.getLog(FrontExt8583SimpleServiceImp.class);

    private SessionManager sessionManager = null;
    /**
     * Upper limit in bytes on the reply length; the default 0 turns the check off, because execute
     * only throws when the limit is positive.
     */
    private int maxByte = 0;
    private ServiceConfig config = null;
    private Adapter adapter = null;
    /**
     * Holds at most the adapter's packagetype attribute and stays null until an adapterName is
     * configured; execute, pack and unPack read it with no null check, so an adapter must be
     * configured before execute runs.
     */
    private HashMap<String, String> adapterAttributes = null;
    /**
     * Channel name placed on every identify built here and on the exceptions execute rethrows; it
     * stays empty when the provider parameter is absent.
     */
    private String provider = "";
    private String resultField = null;

    private String converterName;
    /**
     * Resolved in init from converterName, or from the component named "Convert" when no name is
     * set; it packs and unpacks the main message and is also passed to both detail helpers.
     */
    private MessageConverter converter;
    
    /**
     * Reworks the detail section of the unpacked reply, using an identify that carries the
     * caller's transaction code rather than the package type.
     */
    private NonStd8583DetailsUnpackImp detailsUnpackHandler = new NonStd8583DetailsUnpackImp();

    //非标8583转成内部xml格式报文
    private NonStd8583DetailsPackImp detailsPackHandler = new NonStd8583DetailsPackImp();

    /**
     * A null config is stored but leaves every other field as it was, because init does nothing in
     * that case.
     */
    public void setConfig(ServiceConfig conf) {
        this.config = conf;
        init(conf);
    }

    private void init(ServiceConfig config) {
        if (config != null) {
            ComponentManager manager = ComponentManagerGetter.getManager();
            String sessionManagerName = config.getParameter("session");
            sessionManager = (SessionManager) manager.getComponent(sessionManagerName);
            if (null != config.getParameter("maxByte")) {
                // Integer.parseInt throws NumberFormatException for a non-numeric maxByte, and it
                // propagates out of setConfig.
                maxByte = Integer.parseInt(config.getParameter("maxByte"));
            }
            if (null != config.getParameter("provider")) {
                provider = config.getParameter("provider");
            }
            if (null != config.getParameter("resultField")) {
                resultField = config.getParameter("resultField");
            }
            // With no adapterName only an error is logged, and adapter and adapterAttributes keep
            // their earlier values, which are null on first configuration.
            String adapterName = this.config.getParameter("adapterName");
            if ((adapterName != null) && (!"".equals(adapterName))) {
                adapter = (Adapter) manager.getComponent(adapterName);
                adapterAttributes = new HashMap<>();
                //读取adapter包类型
                if (adapter.getConfig().containsAttribute("packagetype")) {
                    // The package type chooses the detail pack branch in execute and becomes the
                    // transaction code of the identify used to pack and unpack the main message.
                    adapterAttributes.put("packagetype", adapter.getConfig().getAttribute("packagetype"));
                }
            } else if (log.isErrorEnabled()) {
                log.error("[接出服务组件]未配置通讯接出适配器, 请检查");
            }
            converterName = this.config.getParameter("converterName");
            if (converterName == null) {
                converterName = "Convert";
            }
            converter = (MessageConverter) manager.getComponent(converterName);
        }
    }

    /**
     * 执行服务操作
     *
     */
    public ServiceResult execute(CompositeData data) {

        if (log.isInfoEnabled()) {
            log.info("[接出服务组件]执行开始，请求数据为[" + data + "]");
        }

        // The caller's identify must already be in the session under "identify"; its service ID is
        // reused, and its transaction code drives detail packing and error tagging.
        Identify identify = (Identify) sessionManager.getSessionValue("identify");
        Identify channelIdentify = IdentifyFactory.getInstance();
        channelIdentify.setChannel(provider);
        channelIdentify.setServiceID(identify.getServiceID());
        // The transaction code here is the package type, not the service's own code, so the main
        // converter works by message format; it is switched to the caller's code only before
        // detail unpacking.
        channelIdentify.setTranID(adapterAttributes.get("packagetype"));
        //封装接出组件通道信息到session
        sessionManager.putSessionValue("provideridentfy", channelIdentify);
        //封装adapter信息到session供组包使用
        sessionManager.putSessionValue("adapterAttr", adapterAttributes);

        ServiceResult result = new ServiceResult();
        CompositeData repData = null;
        try {
            // These references are taken before any defaults are added, so the later copy-back
            // restores only fields the caller really sent; for example, a request with no single
            // gets a default single below, but that value is not copied into the reply.
            Field tranType = data.getField("trantype");
            Field tranSource = data.getField("transource");
            Field single = data.getField("single");

            Field branchId = data.getField("branchid");
            Field branchSeqno = data.getField("branchseqno");
            Field transforMode = data.getField("transformode");

            // Default for single is "1" when a details object is present and "0" otherwise; for
            // example, a request that carries details but no single is sent with single "1".
            if (data.getField("single") == null) {
                //为兼容新的主包外层单笔交易标识标签类型
                if (data.getObject("details") != null) {
                    data.addField("single", DataTools.getStringField("1"));
                } else {
                    data.addField("single", DataTools.getStringField("0"));
                }
            }

            // A missing trantype or transource is taken from the service parameter of the same
            // name; if that parameter is absent too, the field stays missing.
            if (tranType == null) {
                if (config.getParameter("trantype") != null) {
                    data.addField("trantype", DataTools.getStringField(config.getParameter("trantype")));
                }
            }
            if (tranSource == null) {
                if (config.getParameter("transource") != null) {
                    data.addField("transource", DataTools.getStringField(config.getParameter("transource")));
                }
            }

            byte[] reqByte;
            byte[] commByte;
            if (log.isDebugEnabled()) {
                log.debug("[接出服务组件]组包开始");
            }

            // XML8583 and XML8583P use the XML detail pack with the adapter's encoding, or UTF-8
            // when none is set, while BJ8583A and BJ8583E use the plain detail pack; any other
            // package type goes straight to the main pack.
            if ("XML8583".equals(adapterAttributes.get("packagetype"))||"XML8583P".equals(adapterAttributes.get("packagetype"))) {
                String adapEncoding = adapter.getConfig().getAttribute("encoding");
                if (adapEncoding == null) {
                    adapEncoding = "UTF-8";
                }
                detailsPackHandler.xmlDetailsPack(converter, data, provider, identify.getTranID(), adapEncoding);
            } 
            else if ("BJ8583A".equals(adapterAttributes.get("packagetype"))||
            		"BJ8583E".equals(adapterAttributes.get("packagetype"))) {
                //组非标准的8583交易顺序
                detailsPackHandler.detailsPack(converter, data, provider, identify.getTranID());
            }

            //调用组件进行组包
            reqByte = pack(data);

            // A null pack result returns an ERROR result with code E001 instead of throwing, and
            // the finally block still runs on this path.
            if (null == reqByte) {
                if (log.isErrorEnabled()) {
                    log.error("[接出服务组件]请求数据组包异常,组错误信息返回");
                }
                repData = DataTools.getRetData("E001", "请求数据组包异常,不能执行", "F");
                result.setOutput(repData);
                result.setStatus(ServiceResultStatus.ERROR);
                return result;
            }

            if (log.isDebugEnabled()) {
                log.debug("[接出服务组件]开始调用通讯适配器进行通讯接出");
            }
            // These two timestamps bracket the adapter call for the journal; the finally block
            // fills in any that were never set, for example when packing failed.
            JournalLogger.addJournalProp("JTimeStamp2", System.currentTimeMillis());
            commByte = sendMSG(reqByte);
            JournalLogger.addJournalProp("JTimeStamp3", System.currentTimeMillis());
            // Null covers both an empty reply and an adapter failure swallowed by sendMSG, and
            // both raise E002 with the request record attached.
            if (null == commByte) {
                if (log.isWarnEnabled()) {
                    log.warn("[接出服务组件]后台服务系统没有返回结果");
                }
                throw new ExEsbException("60", "E002", "[接出服务组件]服务系统返回数据为空", data);
            } else if (commByte.length > maxByte) {
                if (maxByte > 0) {
                    if (log.isWarnEnabled()) {
                        log.warn("[接出服务组件]后台服务系统返回报文超长,返回报文长度为[" + commByte.length + "]约定最大长度为[" + this.maxByte + "]");
                    }
                    throw new ExEsbException("60", "E008", "后台服务系统返回报文超长,返回报文长度为[" + commByte.length + "]约定最大长度为[" + this.maxByte + "]", data);
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("[接出服务组件]对返回结果进行拆包处理");
            }
            repData = unPack(commByte);

            log.debug("[接出服务组件]返回数据拆包后：" + "repData = " + repData);

            if (repData == null) {
                if (log.isErrorEnabled()) {
                    log.error("[接出服务组件]远程服务执行结果为空");
                }
                throw new ExEsbException("60", "E002", "[接出服务组件]远程服务执行结果为空!", data);
            }

            DataTools.readSwapFile(repData);

            if (log.isDebugEnabled()) {
                log.debug("[接出服务组件]服务执行返回的数据为：[" + repData + "]");
            }

            // Status is set to SUCCESS before detail unpacking, but an exception from the detail
            // helper still reaches the catch block and is rethrown, so this result is not returned
            // then.
            result.setOutput(repData);
            result.setStatus(ServiceResultStatus.SUCCESS);

            // Switching this identify to the caller's transaction code lets the detail unpack
            // helper choose its layout by transaction instead of by package type.
            channelIdentify.setTranID(identify.getTranID());
            //非标8583拆解报文详细信息
            detailsUnpackHandler.detailsUnpack(converter,repData,channelIdentify);

            // single is added to the reply only when the request had it and the reply lacks it,
            // using the same details rule as on the request side.
            if (single != null && repData.getField("single") == null) {
                //为兼容新的主包外层单笔交易标识标签类型
                if (repData.getObject("details") != null) {
                    repData.addField("single", DataTools.getStringField("1"));
                } else {
                    repData.addField("single", DataTools.getStringField("0"));
                }
            }

            // Header fields are copied only where the reply has none, so values returned by the
            // back end take precedence over the caller's.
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
            result.setOutput(repData);

            if (log.isInfoEnabled()) {
                log.info("[接出服务组件]穿透服务执行结束，返回数据为[" + repData + "]");
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("[接出服务组件]服务执行异常", e);
            }
            ExEsbException exesb;
            // Other exceptions are wrapped as E999 under subsystem "05". An ExEsbException keeps
            // its own codes but is stamped with this provider, the caller's transaction code and
            // subsystem "05" before it is rethrown.
            if (!(e instanceof ExEsbException)) {
                exesb = new ExEsbException(this.provider, identify.getTranID(), "05", "60", "E999", "[接出服务组件]服务执行捕获ESB未定义异常", data, e);
            } else {
                exesb = (ExEsbException) e;
                exesb.setChannelName(this.provider);
                exesb.setServiceCode(identify.getTranID());
                exesb.setSubSystem("05");
            }
            throw exesb;
        } finally {
            // Runs on every exit, including the early E001 return, so that both journal timestamps
            // get a value.
            if (JournalLogger.getProperties().getProperty("JTimeStamp2") == null) {
                JournalLogger.addJournalProp("JTimeStamp2", String.valueOf(System.currentTimeMillis()));
            }
            if (JournalLogger.getProperties().getProperty("JTimeStamp3") == null) {
                JournalLogger.addJournalProp("JTimeStamp3", String.valueOf(System.currentTimeMillis()));
            }
            // repData here is the E001 record on the early return, the unpacked reply on success,
            // and null when the failure came before unpacking or unpacking gave null.
            DataTools.checkStatus(repData);
        }

        return result;

    }


    /**
     * 进行通信处理，调用通信接出组件发送报文，并接受返回报文
     */
    private byte[] sendMSG(byte[] data) {
        byte[] repData = null;
        if (log.isDebugEnabled()) {
            log.debug("[接出服务组件]服务adapter通讯接出开始");
        }
        try {
            // The reply is cast to byte[] inside the try, so any exception from doComm, including
            // a failed cast, is logged and becomes a null return instead of propagating.
            repData = (byte[]) adapter.doComm(data);
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("[接出服务组件]穿透服务adapter通讯出现异常", e);
            }
            return null;
        }
        if ((repData == null) && (log.isErrorEnabled())) {
            log.error("[接出服务组件]穿透服务adapter通讯返回数据为空!");
        }
        if (log.isDebugEnabled()) {
            log.debug("[接出服务组件]穿透服务adapter通讯接出结束");
        }
        return repData;
    }

    /**
     * 进行组包处理，调用转换组件对请求报文进行组包
     */
    private byte[] pack(CompositeData data) {
        byte[] response = null;
        Identify identify = (Identify) sessionManager.getSessionValue("identify");
        Identify providerIdentify = IdentifyFactory.getInstance();
        providerIdentify.setChannel(provider);
        providerIdentify.setServiceID(identify.getServiceID());
        // Builds a fresh identify instead of reading "provideridentfy" from the session, with the
        // same channel, service ID and package type that execute set there.
        providerIdentify.setTranID(adapterAttributes.get("packagetype"));
        if (log.isDebugEnabled()) {
            log.debug("[接出服务组件]主包组包身份识别开始，channel=[" + provider + "],serviceID=[" + identify.getServiceID() + "],TranID=[" + providerIdentify.getTranID() + "]");
        }
        if (log.isDebugEnabled()) {
            log.debug("[接出服务组件]服务请求报文组包开始");
        }
        try {
            // Converter failures become ExEsbException E301 with code "30" and the request record;
            // a null result is only logged and is left for execute to turn into E001.
            response = converter.pack(data, providerIdentify);
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("[接出服务组件]请求报文组包时发生异常", e);
            }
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
     * 进行拆包处理，调用转换组件对返回报文进行拆包
     */
    private CompositeData unPack(byte[] data) {
        if (log.isDebugEnabled()) {
            log.debug("[接出服务组件]返回报文拆包开始");
        }
        // This empty record is what gets attached to E311 when unpack throws, because the
        // assignment below never completes.
        CompositeData tranData = new CompositeData();
        Identify identify = (Identify) sessionManager.getSessionValue("identify");
        Identify providerIdentify = IdentifyFactory.getInstance();
        providerIdentify.setChannel(provider);
        providerIdentify.setServiceID(identify.getServiceID());
        // Same identify values as pack, so the reply is unpacked by the same package type that the
        // request was packed with.
        providerIdentify.setTranID(adapterAttributes.get("packagetype"));
        try {
            tranData = converter.unpack(data, providerIdentify);
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("[接出服务组件]返回数据处理拆包时出现异常", e);
            }
            throw new ExEsbException("30", "E311", "[接出服务组件]返回报文拆包错", tranData, e);
        }
        if ((tranData == null) && (log.isErrorEnabled())) {
            log.error("[接出服务组件]返回报文经过拆包后为null");
        }
        if (log.isDebugEnabled()) {
            log.debug("[接出服务组件]报文拆包结束");
        }
        return tranData;
    }

    /**
     * Returns true for any non-null record without looking at its contents.
     */
    public boolean setCheckState(CompositeData data) {
        return data != null;
    }
}
