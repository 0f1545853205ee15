/*
 * Forwards the caller's original request bytes unchanged to a communication adapter, then turns
 * the reply into a CompositeData with a success return head. setConfig must run before execute,
 * because init looks up the session manager, the adapter, the adapter's packagetype attribute and
 * the converter. execute reads the raw bytes from the session value originalData and sends them
 * through the adapter. It stores the raw reply as resultData, unpacks it with the converter keyed
 * by provider and packagetype, and adds RET_CODE 0000 and RET_STATUS S under SYS_HEAD. Failures
 * leave as an ExEsbException carrying the provider, the session transaction id and subsystem 05.
 */
package com.renribex.bobjesb.service.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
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
 * 穿透服务接出组件
 * <p/>
 * 此类组件不对对外传值和传值做映射，只做原始请求直接调用后端服务并接收返回数据
 */
public class PenetrateServiceImpl implements SimpleService {
    private static Log log = LogFactory.getLog(PenetrateServiceImpl.class);
    private SessionManager sessionManager = null;
    private ServiceConfig config = null;
    /**
     * 通讯适配器属性
     */
    private HashMap<String, String> adapterAttributes = null;
    /**
     * 通讯适配器
     */
    private Adapter adapter = null;

    private MessageConverter converter;
    private String converterName;
    /**
     * Channel name set on the unpack identifier and on every exception thrown from execute; it
     * stays empty when no provider parameter is configured.
     */
    private String provider = "";


    @Override
    public void setConfig(ServiceConfig conf) {
        this.config = conf;
        this.init(conf);
    }

    /**
     * Does nothing when config is null, so every collaborator stays null. The session parameter
     * names the SessionManager component, and the converter defaults to the component named
     * Convert.
     */
    private void init(ServiceConfig config) {
        if (null != config) {
            ComponentManager manager = ComponentManagerGetter.getManager();
            String sessionManagerName = config.getParameter("session");

            sessionManager = (SessionManager) manager.getComponent(sessionManagerName);

            if (null != config.getParameter("provider")) {
                this.provider = config.getParameter("provider");
            }

            String adapterName = this.config.getParameter("adapterName");
            if (adapterName != null && !"".equals(adapterName)) {
                adapter = (Adapter) manager.getComponent(adapterName);

                adapterAttributes = new HashMap<String, String>();
                // Only packagetype is copied; when the adapter config lacks it, unPack gives the
                // provider identifier a null transaction id.
                if (adapter.getConfig().containsAttribute("packagetype"))
                    adapterAttributes.put("packagetype", adapter.getConfig().getAttribute("packagetype"));
            } else {
                // Without adapterName the adapter and its attribute map stay null and only this
                // error is logged; the converter is still looked up below.
                if (log.isErrorEnabled()) {
                    log.error("[接出服务组件]未配置通讯接出适配器, 请检查");
                }
            }

            converterName = this.config.getParameter("converterName");
            if (converterName == null)
                converterName = "Convert";
            converter = (MessageConverter) manager.getComponent(converterName);
        }
    }

    @Override
    public ServiceResult execute(CompositeData data) {
        if (log.isInfoEnabled()) {
            log.info("[接出服务组件]穿透接出服务执行开始，请求数据为[" + data + "]");
        }

        // Read before the try block so the catch branch can stamp its transaction id on the thrown
        // exception.
        Identify identify = (Identify) this.sessionManager.getSessionValue("identify");

        ServiceResult result = new ServiceResult();
        CompositeData repData = null;
        try {
            byte[] reqByte = this.pack(data);                            //包封装
            if (log.isInfoEnabled()) {
                log.info("[接出服务组件]接出服务开始调用通讯适配器进行通讯接出");
            }
            // JTimeStamp2 and JTimeStamp3 bracket the adapter call in epoch milliseconds.
            JournalLogger.addJournalProp("JTimeStamp2", System.currentTimeMillis());    //发送前时间戳
            byte[] commByte = sendMSG(reqByte);                          //调用通讯适配器
            JournalLogger.addJournalProp("JTimeStamp3", System.currentTimeMillis());    //返回后时间戳

            // A null reply is reported as E002 instead of being passed to unPack.
            if (null == commByte) {
                throw new ExEsbException("60", "E002", "[接出服务组件]服务系统返回数据为空", data);
            }
            CompositeData ret = unPack(commByte);                //接出服务返回报文拆包
            repData = addCheckHead(ret);                        //加上统一返回码的返回数据头
            result.setOutput(repData);
            result.setStatus(ServiceResultStatus.SUCCESS);      //增加成功状态返回
        } catch (Exception e) {
            // Foreign exceptions are wrapped as E999 with the cause kept. An existing
            // ExEsbException keeps its codes but gets this provider, the transaction id and
            // subsystem 05. Either way it is rethrown, so result is returned only on success.
            ExEsbException exesb;
            if (!(e instanceof ExEsbException)) {
                exesb = new ExEsbException(
                        this.provider,
                        identify.getTranID(), "05", "60", "E999",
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
            // If pack or sendMSG failed before a timestamp was recorded, the missing one is filled
            // with the current time, so the journal gets both keys.
            if (JournalLogger.getProperties().getProperty("JTimeStamp2") == null) {
                JournalLogger.addJournalProp("JTimeStamp2", String.valueOf(System.currentTimeMillis()));
            }
            if (JournalLogger.getProperties().getProperty("JTimeStamp3") == null) {
                JournalLogger.addJournalProp("JTimeStamp3", String.valueOf(System.currentTimeMillis()));
            }
            if (log.isInfoEnabled()) {
                log.info("[接出服务组件]穿透服务执行结束，返回数据为[" + repData + "]");
            }
        }
        return result;
    }

    private byte[] sendMSG(byte[] data) {
        if (log.isDebugEnabled()) {
            log.debug("[接出服务组件]穿透服务adapter通讯接出开始");
        }
        byte[] repData = (byte[]) this.adapter.doComm(data);
        if (log.isDebugEnabled()) {
            log.debug("[接出服务组件]穿透服务adapter通讯接出结束");
        }
        return repData;
    }

    /**
     * 报文据装
     */
    private byte[] pack(CompositeData data) {
        // The request sent is exactly the byte array found in the session under originalData; the
        // data argument only goes into the error.
        byte[] response = (byte[]) this.sessionManager.getSessionValue("originalData");
        if (response == null) {
            throw new ExEsbException("60", "E301", "[接出服务组件]originalData数据为空", data);
        } else {
            if (log.isInfoEnabled()) {
                log.info("[接出服务组件]穿透服务传递原始请求数据,数据长度:" + response.length);
            }
        }
        return response;
    }

    /**
     * 返回报文拆包
     *
     * @param data 接收的通讯返回数据
     */
    private CompositeData unPack(byte[] data) {
        if (log.isDebugEnabled()) {
            log.debug("[接出服务组件]返回报文拆包开始");
        }
        CompositeData tranData = new CompositeData();
        // Stored before unpacking, so the raw reply is in the session even when the converter
        // fails.
        this.sessionManager.putSessionValue("resultData", data);
        if (log.isInfoEnabled()) {
            log.info("[接出服务组件]穿透服务直接传递原始返回数据,数据长度:" + data.length);
        }
        try {
            Identify providerIdentify = IdentifyFactory.getInstance();         //获得一个标识符
            providerIdentify.setChannel(provider);                             //设置提供者(对方)的渠道
            providerIdentify.setTranID(this.adapterAttributes.get("packagetype")); //设置提供者(对方)的交易码
            tranData = converter.unpack(data, providerIdentify);
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn("[接出服务组件]返回数据处理拆包时出现异常", e);
            }
            // The service code is left empty here; the catch in execute fills it from the session
            // identify.
            throw new ExEsbException(
                    this.provider,
                    "", "05", "60", "E999",
                    "[接出服务组件]返回数据处理拆包时出现异常",
                    tranData, e);
        }
        return tranData;
    }

    /**
     * Builds a one-element RET array holding RET_CODE 0000 and a success message. It attaches that
     * array and RET_STATUS S to SYS_HEAD and returns the same object, so the unpacked reply must
     * already contain a SYS_HEAD struct.
     */
    private CompositeData addCheckHead(CompositeData data) {
        Array array = new Array();
        CompositeData ret = new CompositeData();
        array.addStruct(ret);
        ret.addField("RET_CODE", DataTools.getStringField("0000"));
        ret.addField("RET_MSG", DataTools.getStringField("[接出服务组件]穿透交易成功..."));
        data.getStruct("SYS_HEAD").addArray("RET", array);
        data.getStruct("SYS_HEAD").addField("RET_STATUS", DataTools.getStringField("S"));
        return data;
    }
}
