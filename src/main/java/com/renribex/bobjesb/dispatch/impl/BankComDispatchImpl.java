/*
 * Runs one bank-channel request end to end. It takes either a ready CompositeData or raw bytes,
 * and unpacks bytes with the standard ESB package converter. It then identifies the target
 * service, maps the request when a mapping id exists, executes the service, maps the response and
 * packs it into bytes for the caller. Components are looked up lazily by the names that setConfig
 * stores, so setConfig must run before the first dispatch. Per-request state travels through the
 * journal properties, the thread-local Properties and the session manager. Any exception inside
 * the main try block becomes a packed bank-format failure response, and the finally block then
 * writes the journal and removes the session.
 */
package com.renribex.bobjesb.dispatch.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.data.CompositeData;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.dc.eai.util.CompositeDataHelper;
import com.renribex.bobjesb.conv.packconv.StandardESBPackageConverter;
import com.renribex.bobjesb.dispatch.IChannelSupport;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.journallog.SequenceGenerator;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;
import com.renribex.integrator.channel.platform.dispatch.DispatchConfig;
import com.renribex.integrator.channel.platform.exception.app.DispatchException;
import com.renribex.integrator.channel.platform.exception.app.TranConnoisseurException;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.TranConnoisseur;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;
import com.renribex.integrator.channel.platform.mapping.MappingHandler;
import com.renribex.integrator.channel.platform.service.ServiceExecutor;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 *  类名:      BankComDispatchImpl<br/>
 *  功能:实现银行的转发流程<br/>
 * <p>
 */

public class BankComDispatchImpl implements ApplicationDispatch,IChannelSupport {

    private static Log log = LogFactory.getLog(BankComDispatchImpl.class);

    /**
     * Set by setConfig; its component names are copied into the name fields below.
     */
    private DispatchConfig config;

    /**
     * Each name field is read from the config in setConfig and resolved by componentsLoader into
     * the instance field that follows it.
     */
    private String connoisseurName;

    /**
     * Assigned in componentsLoader and assigned again on every doIdentify call, using the config's
     * identify name.
     */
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
     * Flag for the double-checked load in componentsLoader. It is volatile, so a thread that reads
     * true also sees the component fields written before it.
     */
    private volatile Boolean componentsIsLoad = false;

    @Override
    public void setConfig(DispatchConfig cf) {
        this.config = cf;
        // Get Service Identify Name
        connoisseurName = this.config.getServiceIdentifyName();
        // Get Convert Name
        converterName = this.config.getConverterName();
        // Get Mapping Handler Name
        mappingHandlerName = this.config.getMappingHandlerName();
        // Get Service Execute Name
        serviceExecutorName = this.config.getServiceExecutorName();
        // Get Session Manager Name
        sessionManagerName = this.config.getSessionManagerName();

    }

    @Override
    public byte[] doDispatch(String channel, Object obj,final HashMap<String,String> attributes) {
        if (log.isInfoEnabled()) {
            log.info("[应用调度组件][BankComDispatchImpl][doDispatch]开始执行..");
        }
        //初始化线程变量
        Properties prop = JMSThreadLocal.get();
        if(null==prop){
            prop=new Properties();
        }
        JMSThreadLocal.set(prop);
        
        boolean newflowno = false;
        // A missing ESBFlowNo marks a new flow, which then records a new sequence number, a start
        // timestamp, the instance id and the thread name. When a flow number is already present it
        // is reused and those values are left as they are.
        String esbFlowNum = JournalLogger.getProperties().getProperty(
                "ESBFlowNo");
        if (esbFlowNum == null) {
            newflowno = true;
            esbFlowNum = SequenceGenerator.getInstance().generate();
            JournalLogger.addJournalProp("ESBFlowNo",
                    esbFlowNum);
            JournalLogger.addJournalProp("JTimeStamp1",
                    String.valueOf(System.currentTimeMillis()));
            JournalLogger.addJournalProp("LocationId", ESBConfig
                    .getConfig().getProperty("com.renribex.esb.client.instanceid"));
            JournalLogger.addJournalProp("ThreadNo", Thread
                    .currentThread().getName());
        }
        // 加载指定组件
        componentsLoader();
        byte[] respByte = null;
        CompositeData reqData = null;
        CompositeData repDataBeforeMapping = null;
        // Created empty up front so the finally block can journal it even when the flow fails
        // before a response is copied in.
        CompositeData resDataBeforePack = new CompositeData();
        CompositeData repData = null;
        ServiceResult result = null;
        Identify identify = null;

        // A null or blank encoding falls back to GBK. For example, the empty map passed by the
        // two-argument doDispatch gives GBK.
        String encoding = (String) attributes.get("Encoding");
        if (encoding == null || encoding.trim().equals("")) {
            encoding = "GBK";
        }
        try {
            if (channel == null) {
                if (log.isErrorEnabled()) {
                    log.error("[应用调度组件]数据错误, 渠道ID为null。");
                }
                throw new ExEsbException("80",
                        "E201",
                        "[应用调度组件]渠道系统标识为空",null);
            }
            if (obj == null) {
                throw new ExEsbException("80",
                        "E001",
                        "[应用调度组件]请求数据为空",null);
            }
            // A CompositeData is used as it is, and anything else is cast to byte[]. Any other
            // type throws ClassCastException, which the catch turns into the unknown-error
            // response.
            if (obj instanceof CompositeData) {
                reqData = (CompositeData) obj;
            } else {
                // 解包
                byte[] reqByte = (byte[]) obj;
                // The trimmed bytes are journaled in the request encoding before they are
                // unpacked.
                reqByte = DataTools.byteTrim(reqByte);
                JournalLogger.addRqData(reqByte, encoding);
                reqData = doUnpack(reqByte);
            }
            if (log.isInfoEnabled()) {
                log.info("[应用调度组件]获取到的渠道名为[" + channel
                        + "],ESB交易流水号为:[" + esbFlowNum + "]");
            }

            JournalLogger.addJournalProp("ChannelId",
                    channel);

            // When the fifth character (index 4) of SYS_HEAD.SERVICE_CODE is '9', the request is
            // passed through checkField and SERVICE_SCENE defaults to "01" if absent. A code
            // shorter than five characters throws here and ends in the error response.
            if (reqData.getStruct("SYS_HEAD").getField(
                    "SERVICE_CODE").strValue().charAt(4) == '9') {
                reqData = DataTools.checkField(reqData);
                if (reqData.getStruct("SYS_HEAD").getField(
                        "SERVICE_SCENE") == null) {
                    reqData.getStruct("SYS_HEAD").addField(
                            "SERVICE_SCENE",
                            DataTools.getStringField("01"));
                }
            }
            if (log.isInfoEnabled()) {
                log.info("[应用调度组件]请求数据为:[" + reqData + "]");
            }
            //开始做服务识别 
            identify = doIdentify(channel, reqData);
            //穿透逻辑
            if (identify == null) {
                String destination = (String) attributes.get("destination");
                // A null identification, which doIdentify returns for a TranConnoisseurException,
                // is accepted only as pass-through. That needs a non-empty destination attribute
                // and a '9' at index 4 of the service code. Otherwise the identity is journaled as
                // empty and E402 is thrown.
                if ((destination == null)
                        || (destination.equals(""))
                        || (reqData.getStruct("SYS_HEAD").getField(
                                "SERVICE_CODE").strValue().charAt(4)!='9')) {
                    if (log.isDebugEnabled()) {
                        log.debug("[应用调度组件]数据错误, 服务识别结果为空");
                    }
                    JournalLogger.addIdtyInfo(channel, null, null, null);
                    throw new ExEsbException("80",
                            "E402",
                            "[应用调度组件]服务识别结果为空", reqData);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("[应用调度组件]开始执行穿透处理...");
                    }
                    // Builds the pass-through identity here: the destination becomes the service
                    // id and the service code becomes the transaction id.
                    identify = IdentifyFactory.getInstance();
                    identify.setChannel(channel);
                    identify.setServiceID(destination);
                    identify.setTranID(reqData.getStruct("SYS_HEAD").getField(
                            "SERVICE_CODE").strValue());
                }
            }
            JournalLogger.addIdtyInfo(channel,
                    identify.getMappingID(), identify.getTranID(),
                    identify.getServiceID());
            // Stored in the session for the rest of this request; removeSession in the finally
            // block clears them.
            sessionManager.putSessionValue(
                    "identify", identify);
            sessionManager.putSessionValue(
                    "connectorAttr", attributes);
            JournalLogger.addRqUnpackData(reqData);
            // With a mapping id, the request is mapped before the service runs and ISPENETRATE is
            // "0". Without one, the unmapped request is kept in the session as originalData and
            // ISPENETRATE is "1".
            if (identify.getMappingID() != null) {
                reqData = doMapping(channel, identify, reqData);
                JournalLogger.addJournalProp("ISPENETRATE", "0");
            } else {
                sessionManager.putSessionValue(
                        "originalData", reqData);
                JournalLogger.addJournalProp("ISPENETRATE", "1");
            }
            // 穿透判断
            DataTools.detectIsPenetrateService(identify, attributes);
            JournalLogger.doRecordReqData(reqData, identify);
            JournalLogger.addRqData(reqData);
            result = doService(identify, reqData);
            
            // The status check reads the service code of the request after mapping. A '9' at index
            // 4 selects checkStatus, and any other character selects checkBankComStatus.
            if(reqData.getStruct("SYS_HEAD").getField(
                    "SERVICE_CODE").strValue().charAt(4) == '9'){
                DataTools.checkStatus(result.getOutput());
            }else{
                DataTools.checkBankComStatus(result.getOutput());
            }       
            repData = result.getOutput();
            if (log.isInfoEnabled()) {
                log.info("[应用调度组件]服务返回数据:[" + repData + "]");
            }

            JournalLogger.addRpData(repData);
            // The service output before response mapping is kept for doRecordResData in the
            // finally block.
            repDataBeforeMapping = repData;
            // Response mapping runs only for a non-null, non-empty mapping id. result.status() is
            // cast to ServiceResultStatus so the overload can pick success or failure mapping.
            if (identify.getMappingID() != null
                    && !identify.getMappingID().equals("")) {
                repData = doMapping(channel, identify, (ServiceResultStatus) result
                        .status(), repData);
            }

            JournalLogger.addRpMapAData(repData);
            // Overwrites the transaction id with the packagetype attribute before packing, so
            // doPack sees that value instead of the service code. With no such attribute it is
            // null.
            identify.setTranID(attributes.get("packagetype"));
            // A deep copy is taken before packing so the finally block can journal the response as
            // it was before packing.
            CompositeDataHelper.deepCopy(repData, resDataBeforePack);
            respByte = doPack(identify, repData);
            JournalLogger.addRpData(respByte, encoding);

        } catch (Exception e) {

            if (log.isDebugEnabled()) {
                log.debug("[应用调度组件]进入调度器异常统一处理");
            }
            ExEsbException exception = null;
            // tranId stays null when the failure happened before identification produced a result.
            String tranId = null;
            if (identify != null) {
                tranId = identify.getTranID();
            }
            // An ExEsbException keeps its own fields, with only a missing channel, service code or
            // sub-system filled in. Any other exception is wrapped as E999 together with reqData,
            // which is still null if unpacking failed.
            if (e instanceof ExEsbException) {
                exception = (ExEsbException) e;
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
                exception = new ExEsbException(channel, tranId,
                        "01", // 01表示当前底层平台子系统
                        "80", // ESB错误编号
                        "E999",
                        "ESB未定义异常", reqData, e);
            }
            //记录应用异常日志信息
            JournalLogger.doErrorDataHeader(exception);
            //在错误日志中打印异常信息
            if(log.isErrorEnabled()){
              StringBuilder sb=new StringBuilder("\n");
              sb.append("######[BankComDispatchImpl]捕获运行时异常,开始打印异常信息...\n");
              sb.append("######[ESB错误编号]："+exception.getEsbErrorNo()+"\n");
              sb.append("######[ESB错误代码]："+exception.getErrorCode()+"\n");
              sb.append("######[ESB错误信息]："+exception.getMessage()+"\n");
              sb.append("######[ESB异常堆栈]："+"\n");
              if(log.isErrorEnabled()){
                  log.error(sb.toString(),e);
                  log.error("\n"+"######[BankComDispatchImpl]打印异常信息结束\n");
              }
            }
            JournalLogger.addExpData(exception, exception.getEsbErrorNo());
            // 设置银行格式的失败响应信息
            repData = getRetDataBankCom(exception.getErrorCode(), exception
                    .getMessage(), "F");
            JournalLogger.addRpData(repData);
            repDataBeforeMapping = repData;
            CompositeDataHelper.deepCopy(repData, resDataBeforePack);
            // 组包返回
            respByte = doErrorPack(repData);
            JournalLogger.addRpData(respByte, encoding);

        } finally {
            // JTimeStamp2 and JTimeStamp3 take the current time only if they are still absent,
            // while JTimeStamp4 is always overwritten.
            if (JournalLogger.getProperties().getProperty("JTimeStamp2") == null) {
                JournalLogger.addJournalProp("JTimeStamp2", String
                        .valueOf(System.currentTimeMillis()));
            }
            if (JournalLogger.getProperties().getProperty("JTimeStamp3") == null) {
                JournalLogger.addJournalProp("JTimeStamp3", String
                        .valueOf(System.currentTimeMillis()));
            }
            JournalLogger.addJournalProp("JTimeStamp4", String
                    .valueOf(System.currentTimeMillis()));            
            
            JournalLogger.doRecordResData(resDataBeforePack,
                            repDataBeforeMapping);
            
            if (log.isInfoEnabled()) {
                log.info("[应用调度组件]记录应用流水日志..");
            }

            // A failed journal write is only logged as a warning, so the response computed above
            // is still returned.
            try {
                JournalLogger.writeAndClearC();
            } catch (Exception e) {
                if (log.isWarnEnabled()) {
                    log.warn("[应用调度组件]记录流水号:["
                            + esbFlowNum + "]流水失败", e);
                }
            }
          // Clears the session after journaling on every exit from the try block.
          sessionManager.removeSession();
        }
        if (log.isInfoEnabled()) {
            log.info("[应用调度组件][BankComDispatchImpl][doDispatch]执行完成");
        }

        return respByte;
    }

    @Override
    public CompositeData dispatch(String channel, Object obj) {
        // Always returns null; this class's processing runs only through the byte-array doDispatch
        // methods.
        return null;
    }

    /**
     * 
     * 功能描述：服务识别<br/>
     * 
     * @param channel
     *            渠道标识
     * @param data
     *            请求数据
     * @return
     */
    private Identify doIdentify(String channel, Object data) {
        // Fetches the identify component again by the config's name on each call and overwrites
        // the connoisseur field. A TranConnoisseurException means no match and yields null, and
        // any other exception becomes an E402 ExEsbException carrying the request.
        connoisseur = (TranConnoisseur) ComponentManagerGetter.getManager()
                .getComponent(config.getServiceIdentifyName());
        Identify identify = null;
        try {
            // 服务识别
            identify = connoisseur.identify(channel, (CompositeData) data);
        } catch (TranConnoisseurException e) {
            identify = null;
        } catch (Exception ex) {
            throw new ExEsbException("80",
                    "E402",
                    "[应用调度组件]服务识别异常", (CompositeData) data, ex);
        }
        return identify;
    }

    /**
     * 
     * 功能描述：请求数据解包<br/>
     * 
     * @param reqByte
     * @return
     */
    private CompositeData doUnpack(byte[] reqByte) {

        // The debug text decodes the bytes with the platform default charset, not with the request
        // encoding.
        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]拆包前收到的请求报文为["
                    + new String(reqByte) + "]");
        }

        // Each call uses a new StandardESBPackageConverter with a default IOConfig, independent of
        // the configured converter.
        StandardESBPackageConverter conv = new StandardESBPackageConverter();
        CompositeData data = new CompositeData();
        InputPacket packet = new InputPacket(reqByte);
        conv.unpack(packet, data, new IOConfig());

        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]拆包结束");
        }

        return data;
    }

    /**
     * 
     * 功能描述：数据组包<br/>
     * 
     * @param identify
     * @param data
     * @return byte[]
     */
    private byte[] doPack(Identify identify, CompositeData data) {

        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]组包开始");
        }

        byte[] response = null;
        // Packs with the configured MessageConverter, passing the Identify whose transaction id
        // was just set from packagetype.
        response = converter.pack(data, identify);

        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]组包后返回报文为:["
                    + new String(response) + "]");
        }

        // 返回生成包
        return response;
    }

    /**
     * 功能描述：异常响应组包<br/>
     * @param data
     * @return
     */
    private byte[] doErrorPack(CompositeData data) {

        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]异常组包开始");
        }

        // Uses the same standard converter and empty IOConfig as doUnpack, in the packing
        // direction. The result is the OutputPacket's buffer.
        StandardESBPackageConverter conv = new StandardESBPackageConverter();
        OutputPacket packet = new OutputPacket();
        conv.pack(packet, data, new IOConfig());

        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]异常组包后返回报文为:["
                    + new String(packet.getBuff()) + "]");
        }
        // 返回生成包
        return packet.getBuff();
    }

    /**
     * 功能描述：请求前映射<br/>
     * @param channel
     * @param identify
     * @param data
     * @return
     */
    private CompositeData doMapping(String channel, Identify identify,
            CompositeData data) {

        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]服务请求前映射开始");
        }

        // Returns the data unchanged when there is no mapping id; doDispatch calls this only when
        // one exists.
        String mappingid = identify.getMappingID();
        if (null == mappingid) {
            if (log.isInfoEnabled()) {
                log.info(new StringBuffer("[应用调度组件]当前处理交易[").append(
                        identify.getTranID()).append("]无数据映射配置，该处理不执行。"));
            }

            return data;
        }
        
        CompositeData mdata = this.mappingHandler.requestMapping(mappingid, data, channel);

        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]服务请求前映射结束");
        }

        return mdata;
    }

    /**
     * 
     * 功能描述：响应后映射<br/>
     * 
     * @param channel
     * @param identify
     * @param data
     * @return
     */
    private CompositeData doMapping(String channel, Identify identify,
            ServiceResultStatus status, CompositeData data) {

        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]服务执行后映射开始");
        }

        CompositeData mdata = null;
        // A null mapping id returns the data unchanged before the status is examined.
        String mappingid = identify.getMappingID();
        if (null == mappingid) {
            if (log.isInfoEnabled()) {
                log.info(new StringBuffer("[应用调度组件]当前处理交易[").append(
                        identify.getTranID()).append("]无数据映射配置，该处理不执行。"));
            }
            return data;
        }
        // SUCCESS uses responseMapping and ERROR uses failMapping. Any other status logs at info
        // level and returns the data unmapped.
        if (status.equals(ServiceResultStatus.SUCCESS)) {

            mdata = this.mappingHandler.responseMapping(mappingid, data, channel);

        } else if (status.equals(ServiceResultStatus.ERROR)) {

            mdata = this.mappingHandler
                    .failMapping(mappingid, data, channel);

        } else {
            if (log.isInfoEnabled()) {
                log.info(new StringBuffer("[应用调度组件]当前执行的交易[").append(
                        identify.getTranID()).append(
                        "]后端返回结果既非成功也非失败，无法执行映射！"));
            }
            mdata = data;
        }
        
        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]服务执行后映射结束");
        }
        
        return mdata;
    }

    /**
     * 功能描述：服务执行<br/>
     * @param identify
     * @param data
     * @return
     */
    private ServiceResult doService(Identify identify, CompositeData data) {

        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]服务执行开始");
        }

        ServiceResult s = null;
        String serviceid = identify.getServiceID();
        // A null service id throws DispatchException "2008", which doDispatch's catch handles like
        // any other failure. Otherwise the named service runs through the configured executor.
        if (null == serviceid) {
            if (log.isErrorEnabled()) {
                log.error(new StringBuffer("[应用调度组件]当前执行的交易[").append(
                        identify.getTranID()).append("]无对应的服务设置，无法继续执行！"));
            }
            throw new DispatchException(
                    "2008");

        }
        s = this.serviceExecutor.execute(serviceid, data);

        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]服务执行结束");
        }
        return s;
    }

    /**
     * 
     * 功能描述：获取银行响应头数据<br/>
     * @return
     */
    public static CompositeData getRetDataBankCom(String code,String msg,String status) {
        // Builds a minimal response: SYS_HEAD.RET holds RET_CODE and RET_MSG, and
        // SYS_HEAD.RET_STATUS holds the status. For example, ("E001", msg, "F") gives a head with
        // code E001, that message and status F.
        CompositeData retData = new CompositeData();
        CompositeData sys_data=new CompositeData();
        retData.addStruct("SYS_HEAD",sys_data);
        CompositeData ret=new CompositeData();
        ret.addField("RET_CODE", DataTools.getStringField(code));
        ret.addField("RET_MSG", DataTools.getStringField(msg));
 
        sys_data.addStruct("RET", ret);
        retData.getStruct("SYS_HEAD").addField("RET_STATUS",
                DataTools.getStringField(status));
        return retData;

    }

    /**
     * 
     * 功能描述：初始化多实例组件<br/>
     * 
     */
    private void componentsLoader() {
        // The unlocked check skips the lock once loading is done. The second check inside the lock
        // stops two threads from both loading.
        if (componentsIsLoad) {
            return;
        }
        synchronized (this) {
            if (componentsIsLoad) {
                return;
            }
            ComponentManager manager = ComponentManagerGetter.getManager();
            // Get Service Identify Group
            connoisseur = (TranConnoisseur) manager
                    .getComponent(connoisseurName);
            // Get Convert Group
            converter = (MessageConverter) manager.getComponent(converterName);
            // Get Mapping Handler Group
            mappingHandler = (MappingHandler) manager
                    .getComponent(mappingHandlerName);
            // Get Service Execute Group
            serviceExecutor = (ServiceExecutor) manager
                    .getComponent(serviceExecutorName);
            // Get Session Manager
            sessionManager = (SessionManager) manager
                    .getComponent(sessionManagerName);
            // Set last, so a thread sees true only after all five components have been assigned.
            componentsIsLoad = true;
        }
    }


    @Override
    public byte[] doDispatch(String channel, Object request) {
        // Delegates with an empty attribute map. As a result the encoding is GBK, pass-through
        // cannot apply because there is no destination, and packagetype is null.
        return this.doDispatch(channel, request, new HashMap<String, String>());
    }

}
