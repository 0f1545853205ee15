/*
 * Calls a back-end system for one request and turns its reply into a ServiceResult. execute stamps
 * the configured channel into SYS_HEAD, builds an Identify from the session's identify plus the
 * configured provider and packageType, and passes the request through doReqMapping and pack. It
 * then sends the bytes through sendMSG, checks the reply bytes, runs unPack, fills in any missing
 * heads with addSysData and applies doResMapping. setConfig must run before execute, because init
 * resolves the session manager, adapter, converter and mapping handler that execute uses. Any
 * failure becomes an ExEsbException, which is turned into an error reply, fail-mapped when a
 * mapping id exists, and returned with status ERROR. The finally block always records journal
 * timestamps and the response data.
 */
package com.renribex.bobjesb.service.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 消费者穿透服务
 *
 */
public class ConsumerPierceServiceImpl implements SimpleService {
    /* org.apache.commons.logging.Log */
    private static Log log = LogFactory.getLog(ConsumerPierceServiceImpl.class);

    /* 处理session的组件 */
    protected SessionManager sessionManager = null;

    /**
     * Component name used to look up mappingHandler; it stays "Mapping" unless the
     * "mappingHandler" config parameter overrides it.
     */
    private String mappingHandlerName = "Mapping";

    /**
     * Resolved in init and used by both mapping methods, but only when the identify carries a
     * non-empty mapping id.
     */
    private MappingHandler mappingHandler;

    /**
     * Largest accepted reply size in bytes. The default 0, or any negative value, turns the check
     * off, because execute also requires maxByte > 0.
     */
    private int maxByte = 0;

    /* 配置信息 */
    private ServiceConfig config = null;

    /**
     * Looked up by the "adapterName" parameter; when that parameter is missing or empty, init only
     * logs an error and this stays null.
     */
    protected Adapter adapter = null;

    /*处理的渠道号*/
    private String provider = "";

    /**
     * When not blank, written into SYS_HEAD.CONSUMER_SVR_ID of every request before anything else
     * happens.
     */
    private String channel = "";

    /**
     * When non-empty, replaces the transaction id taken from the session identify, both before
     * packing and again in unPack.
     */
    private String packageType = "";

    /**
     * 消息转换组件
     */
    private MessageConverter converter;

    /*
     * @param conf
     */
    public void setConfig(ServiceConfig conf) {
        // Must be assigned before init, because init reads "adapterName" through this.config
        // rather than through its parameter.
        this.config = conf;
        init(conf);
    }

    /*
     * @param config
     */
    private void init(ServiceConfig config) {
        // With a null config nothing is resolved, so execute would later use null components.
        if (config != null) {
            ComponentManager manager = ComponentManagerGetter.getManager();
            String sessionManagerName = config.getParameter("session"); // session处理组件名
            // The session manager's component name comes from the "session" parameter; execute
            // reads the "identify" value from it.
            this.sessionManager = (SessionManager) manager.getComponent(sessionManagerName);
            //如果配置了最大读取长度  则初始化
            if (null != config.getParameter("maxByte")) {
                // A value that is not numeric makes parseInt throw NumberFormatException, which
                // leaves setConfig without resolving any later component.
                maxByte = Integer.parseInt(config.getParameter("maxByte"));
            }
            String adapterName = this.config.getParameter("adapterName");

            if (adapterName == null || "".equals(adapterName)) {
                if (log.isErrorEnabled()) {
                    log.error("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u672a\u914d\u7f6e\u901a\u8baf\u63a5\u51fa\u9002\u914d\u5668, \u8bf7\u68c0\u67e5");
                }
            } else {
                this.adapter = (Adapter) manager.getComponent(adapterName);
            }

            // Each optional parameter below keeps its field default ("" or "Mapping") when absent,
            // so these fields are never null.
            if (null != config.getParameter("provider")) {
                provider = config.getParameter("provider");
            }

            if (null != config.getParameter("packageType")) {
                packageType = config.getParameter("packageType");
            }

            if (null != config.getParameter("mappingHandler")) {
                mappingHandlerName = config.getParameter("mappingHandler");
            }

            if (null != config.getParameter("channel")) {
                channel = config.getParameter("channel");
            }

            // 初始化交易处理的组件
            this.converter = (MessageConverter) manager.getComponent("Convert");
            // Looked up after the optional override above, so a configured "mappingHandler" name
            // takes effect.
            mappingHandler = (MappingHandler) manager.getComponent(mappingHandlerName);
        }
    }

    /**
     * The request must contain a SYS_HEAD struct whenever channel is set. The session must hold an
     * "identify" value, since its mapping id, service id and transaction id are read before the
     * try block.
     */
    public ServiceResult execute(CompositeData req) {
        //如果 serviceId不为空 设制服务ID的值
        if (null != channel && channel.trim().length() != 0) {
            // If CONSUMER_SVR_ID is absent, a new field is added, so the request always leaves
            // with the channel value.
            Field field = req.getStruct("SYS_HEAD").getField("CONSUMER_SVR_ID");
            if (null == field) {
                field = DataTools.getStringField(channel);
                req.getStruct("SYS_HEAD").addField("CONSUMER_SVR_ID", field);
            }
            field.setValue(channel);
        }
        if (log.isInfoEnabled()) {
            log.info("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u6267\u884c\u5f00\u59cb\uff0c\u8bf7\u6c42\u6570\u636e\u4e3a:\n[" + req + "]");
        }

        // Keeps the caller's request, because req is reassigned by doReqMapping. oriData supplies
        // the heads for addSysData and the base for the error reply.
        CompositeData oriData = req;
        //返回结果
        ServiceResult result = new ServiceResult();
        //返回数据
        CompositeData repData = null;
        //从会话中获取识别码
        Identify identify = (Identify) this.sessionManager.getSessionValue("identify");
        //从工厂获取识别码
        Identify _identify = IdentifyFactory.getInstance();
        //设置渠道号等信息
        _identify.setChannel(this.provider);
        // Mapping id and service id always come from the session identify; only the channel and
        // transaction id can come from config.
        _identify.setMappingID(identify.getMappingID());
        _identify.setServiceID(identify.getServiceID());
        // Example: with packageType "T01" the packer and unpacker use transaction id T01; with
        // packageType "" they use the session identify's transaction id.
        if (packageType != null && packageType.length() != 0) {
            _identify.setTranID(packageType);
        } else {
            _identify.setTranID(identify.getTranID());
        }

        try {
            //请求字节流
            byte[] sendByte = null;
            //返回字节流
            byte[] backByte = null;
            //拆包组包的服务服务名
            String provider_name = _identify.getChannel();
            /*进行请求数据映射*/
            req = this.doReqMapping(provider_name, _identify, req);
            /********* 通过识别码组包步骤 ***************/
            sendByte = this.pack(req, _identify);
            //判断组包返回值是否为空
            if (sendByte == null) {
                // pack wraps converter exceptions itself, but a converter that returns null
                // without throwing reaches this check; it yields error E301.
                throw new ExEsbException("60", "E301", "[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u4e0a\u9001\u6570\u636e\u6253\u5305\u7ed3\u679c\u4e3a\u7a7a", req);
            }
            // new String(sendByte) decodes with the platform default charset, so the logged text
            // can differ from the wire encoding.
            if (log.isDebugEnabled()) {
                //日志记录
                log.debug("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u5f00\u59cb\u8c03\u7528\u901a\u8baf\u9002\u914d\u5668\u8fdb\u884c\u901a\u8baf\u63a5\u51fa,\u63a5\u51fa\u6570\u636e\u4e3a\uff1a[" + new String(sendByte) + "]");
            }
            // 放发送后台开始时间TimeStamp2
            JournalLogger.addJournalProp("JTimeStamp2", System.currentTimeMillis());
            /*************** 后台系统通讯步骤 *************************************/
            backByte = this.sendMSG(sendByte);
            //放收到后台结束时间TimeStamp3
            JournalLogger.addJournalProp("JTimeStamp3", System.currentTimeMillis());

            //判断返回数据是否为空
            if (null == backByte) {
                // A null reply from the adapter becomes error E002 before any size check runs.
                if (log.isWarnEnabled()) {
                    log.warn("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u540e\u53f0\u670d\u52a1\u7cfb\u7edf\u6ca1\u6709\u8fd4\u56de\u7ed3\u679c");
                }
                throw new ExEsbException("60", "E002", "[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u670d\u52a1\u7cfb\u7edf\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a", req);
            }
            //如果返回数据长度大于最大长度 并非未配置
            if (backByte.length > this.maxByte && this.maxByte > 0) {
                // Reached only when maxByte > 0 and the reply is longer. For example, with maxByte
                // 4096 a 4097-byte reply throws E008, while a 4096-byte reply passes.
                if (log.isWarnEnabled()) {
                    log.warn("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u540e\u53f0\u670d\u52a1\u7cfb\u7edf\u8fd4\u56de\u62a5\u6587\u8d85\u957f,\u8fd4\u56de\u62a5\u6587\u957f\u5ea6\u4e3a[" + backByte.length + "]\u7ea6\u5b9a\u6700\u5927\u957f\u5ea6\u4e3a[" + maxByte + "]");
                }
                throw new ExEsbException("60", "E008", "\u540e\u53f0\u670d\u52a1\u7cfb\u7edf\u8fd4\u56de\u62a5\u6587\u8d85\u957f,\u8fd4\u56de\u62a5\u6587\u957f\u5ea6\u4e3a[" + backByte.length + "]\u7ea6\u5b9a\u6700\u5927\u957f\u5ea6\u4e3a["
                        + maxByte + "]", req);
            }
            if (log.isDebugEnabled()) {
                log.debug("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u5bf9\u8fd4\u56de\u7ed3\u679c\u8fdb\u884c\u62c6\u5305\u5904\u7406");
            }
            /****************通过返回的字节码进行拆包处理*************************/
            repData = this.unPack(backByte, _identify);

            // A null result from unPack becomes E007; the exception carries repData, which is null
            // at this point.
            if (null == repData) {
                if (log.isWarnEnabled()) {
                    log.warn("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u670d\u52a1\u7cfb\u7edf\u8fd4\u56de\u6570\u636e\u975e\u6cd5,\u62c6\u5305\u540e\u4e3a\u7a7a");
                }
                throw new ExEsbException("60", "E007", "[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u670d\u52a1\u7cfb\u7edf\u8fd4\u56de\u6570\u636e\u975e\u6cd5,\u62c6\u5305\u540e\u4e3a\u7a7a", repData);
            }
            //补齐返回报文的SYS_HEAD、APP_HEAD
            repData = this.addSysData(repData, oriData);
            //返回映射后的返回数据
            repData = this.doResMapping(provider_name, _identify, ServiceResultStatus.SUCCESS, repData);
            //设制返回数据
            result.setOutput(repData);
            // setCheckState only tests for null, so a response mapping that returns null gives
            // status ERROR with a null output.
            if (this.setCheckState(repData)) {
                result.setStatus(ServiceResultStatus.SUCCESS);

            } else {
                result.setStatus(ServiceResultStatus.ERROR);
            }
            if (log.isInfoEnabled()) {
                log.info("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u6267\u884c\u7ed3\u675f, \u8fd4\u56de\u7ed3\u679c" + repData);
            }
        } catch (Exception e) {
            // Every failure in the try block lands here, including runtime exceptions from the
            // adapter, the converter or the mapping handler.
            if (log.isErrorEnabled()) {
                log.error("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6][ConsumerPierceServiceImpl]\u6267\u884c\u5f02\u5e38", e);
            }
            ExEsbException ex = null;
            // Foreign exceptions are wrapped with code E999 and the transaction id from _identify.
            // Existing ExEsbExceptions instead get the provider, the session identify's
            // transaction id and subsystem "05" set on them.
            if (!(e instanceof ExEsbException)) { // 其他未知异常
                ex = new ExEsbException(this.provider, _identify.getTranID(), "05",
                        "60",
                        "E999", "[ConsumerPierceServiceImpl]\u6267\u884c\u5f02\u5e38" + e.getMessage(), req, e);
            } else {
                ex = (ExEsbException) e;
                ex.setChannelName(this.provider); // 设置渠道
                ex.setServiceCode(identify.getTranID()); // 设置交易码
                ex.setSubSystem("05");
            }
            //打印返回数据
            JournalLogger.doErrorDataHeader((ExEsbException) ex);
            // The full exception, with its ESB error number, code and message, is logged only when
            // error logging is on. The journal header above is written regardless.
            if (log.isErrorEnabled()) {
                StringBuilder sb = new StringBuilder("\n");
                sb.append("######[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6][ConsumerPierceServiceImpl]\u6355\u83b7\u8fd0\u884c\u65f6\u5f02\u5e38,\u5f00\u59cb\u6253\u5370\u5f02\u5e38\u4fe1\u606f...\n");
                sb.append("######[ESB\u9519\u8bef\u7f16\u53f7]\uff1a" + ex.getEsbErrorNo() + "\n");
                sb.append("######[ESB\u9519\u8bef\u4ee3\u7801]\uff1a" + ex.getErrorCode() + "\n");
                sb.append("######[ESB\u9519\u8bef\u4fe1\u606f]\uff1a" + ex.getMessage() + "\n");
                sb.append("######[ESB\u5f02\u5e38\u5806\u6808]\uff1a");
                //打印异常堆栈信息
                if (log.isErrorEnabled()) {
                    log.error(sb.toString(), ((ExEsbException) ex));
                    log.error("\n######[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6][ConsumerPierceServiceImpl]\u6253\u5370\u5f02\u5e38\u4fe1\u606f\u7ed3\u675f");
                }
            }
            //组织异常返回报文
            try {
                if (log.isErrorEnabled()) {
                    log.error("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u5c1d\u8bd5\u7ec4\u7ec7\u5f02\u5e38\u8fd4\u56de\u62a5\u6587...");
                }
                // Builds the error reply from the exception's code and message with flag "F",
                // based on the original request. If that throws, a default reply from DataTools is
                // used instead.
                repData = EsbExceptionConfig.getEsbExceptionRetData(ex.getErrorCode(), ex.getMessage(), "F", oriData);
            } catch (Exception exx) {
                if (log.isErrorEnabled()) {
                    log.error("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u7ec4\u7ec7\u5f02\u5e38\u8fd4\u56de\u62a5\u6587\u5931\u8d25,\u8fd4\u56de\u9ed8\u8ba4\u5f02\u5e38\u62a5\u6587");
                }
                repData = DataTools.getRetData(ex.getErrorCode(), ex.getMessage(), "F");
            }

            //如果异常处理存在映射ID
            if (null != identify.getMappingID() && !identify.getMappingID().equals("")) {
                //执行映射
                try {
                    if (log.isErrorEnabled()) {
                        log.error("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u5f00\u59cb\u5f02\u5e38\u6620\u5c04");
                    }
                    // Fail mapping runs only when the session identify has a non-empty mapping id.
                    // If the mapping throws, the failure is logged and the unmapped error reply is
                    // kept.
                    repData = this.doResMapping(_identify.getChannel(), _identify, ServiceResultStatus.ERROR, repData);

                } catch (Exception ext) {
                    if (log.isErrorEnabled()) {
                        log.error("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u5f02\u5e38\u6620\u5c04\u5931\u8d25", ext);
                    }
                }
            }
            // A fresh result replaces any output or status set before the failure, so callers
            // never see a partial success.
            result = new ServiceResult();
            // 返回的是错误打包报文
            result.setOutput(repData);
            result.setStatus(ServiceResultStatus.ERROR);
            // Returning here still runs the finally block, so error replies are journaled too.
            return result;
        } finally {

            // Fills in any send/receive timestamp that was never set because the failure happened
            // before or during the call to the adapter.
            if (JournalLogger.getProperties().getProperty("JTimeStamp2") == null) {
                JournalLogger.addJournalProp("JTimeStamp2", String.valueOf(System.currentTimeMillis()));
            }
            if (JournalLogger.getProperties().getProperty("JTimeStamp3") == null) {
                JournalLogger.addJournalProp("JTimeStamp3", String.valueOf(System.currentTimeMillis()));
            }
            // repData is the mapped reply on success or the error reply on failure; it is checked
            // and recorded in both cases.
            DataTools.checkStatus(repData);

            JournalLogger.doRecordResData(repData, null);
        }
        // Reached only on the success path, because the catch block returns its own result.
        return result;
    }

    /**
     * 将返回报文补齐必要的SYS_HEAD、APP_HEAD
     *
     * @param response CompositeData 接出返回报文
     * @param request CompositeData  接出请求报文
     * @return CompositeData 接出返回报文
     */
    private CompositeData addSysData(CompositeData response, CompositeData request) {
        // Only missing heads are copied, as the same struct objects from the request; heads the
        // back end returned are left untouched.
        if (! (response.contains( "SYS_HEAD"))) {       //添加SYS_HEAD
            if (log.isWarnEnabled()){
                 log.warn("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u670d\u52a1\u7cfb\u7edf\u8fd4\u56de\u6570\u636e\u4e0d\u5305\u542bSYS_HEAD\u7ed3\u6784\u4f53,\u7cfb\u7edf\u81ea\u52a8\u6dfb\u52a0\u8bf7\u6c42\u6570\u636eSYS_HEAD\u7ed3\u6784\u4f53");}
            response.addStruct("SYS_HEAD", request.getStruct("SYS_HEAD"));
        }
        if (! (response.contains("APP_HEAD"))) {        //添加APP_HEAD
            if (log.isWarnEnabled()){
                 log.warn("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u670d\u52a1\u7cfb\u7edf\u8fd4\u56de\u6570\u636e\u4e0d\u5305\u542bAPP_HEAD\u7ed3\u6784\u4f53,\u7cfb\u7edf\u81ea\u52a8\u6dfb\u52a0\u8bf7\u6c42\u6570\u636eAPP_HEAD\u7ed3\u6784\u4f53");}
            response.addStruct("APP_HEAD", request.getStruct("APP_HEAD"));
        }
        return response;
    }

    /**
     * 同后台系统通讯
     *
     * @param req 报文字节流
     * @return 服务系统返回字节流
     */
    private byte[] sendMSG(byte[] req) {
        if (log.isDebugEnabled()) {
            log.debug("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]adapter\u901a\u8baf\u63a5\u51fa\u5f00\u59cb");
        }
        // The adapter's result is cast to byte[]; any other type throws ClassCastException, which
        // execute turns into error E999.
        byte[] repData = (byte[]) adapter.doComm(req);
        if (log.isDebugEnabled()) {
            log.debug("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]adapter\u901a\u8baf\u63a5\u51fa\u7ed3\u675f");
        }
        return repData;
    }

    /**
     * 将请求报文进行组包
     *
     * @param data     业务数据
     * @param identify 识别码
     * @return 组包结果
     */
    protected byte[] pack(CompositeData data, Identify identify) {
        if (log.isDebugEnabled()) {
            log.debug("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u8bf7\u6c42\u62a5\u6587\u7ec4\u5305\u5f00\u59cb");
        }
        byte[] reponse = null;
        try{
        // Any converter exception becomes E301 carrying the data being packed. A null result is
        // returned as is, and execute checks for it.
        reponse = this.converter.pack(data, identify);
        }catch(Exception e){
        	throw new ExEsbException("60", "E301", "[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u4e0a\u9001\u6570\u636e\u6253\u5305\u5f02\u5e38", data,e);
        }
        if (log.isDebugEnabled()) {
            log.debug("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u62a5\u6587\u7ec4\u5305\u7ed3\u675f");
        }
        return reponse;
    }

    /**
     * 对返回数据进行拆包 取得拆包结果对应的业务数据
     *
     * @param data     返回原始的报文
     * @param identify 识别码
     * @return 业务数据
     */
    protected CompositeData unPack(byte[] data, Identify identify) {
        if (log.isDebugEnabled()) {
            log.debug("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u8fd4\u56de\u62a5\u6587\u62c6\u5305\u5f00\u59cb");
        }
        // Changes the identify it is given: the channel is set to provider and, when packageType
        // is non-empty, the transaction id is set to packageType. In execute this repeats values
        // that are already set.
        identify.setChannel(this.provider);
        if (!this.packageType.equals("")) {
            identify.setTranID(this.packageType);
        }
        CompositeData tranData = null;
        try{
         if (log.isDebugEnabled()){
             log.debug("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u63a5\u6536\u5230\u7684\u8fd4\u56de\u62a5\u6587\u4e3a[" + new String(data) + "]");
         }
        // The debug dump above uses the platform default charset, like the request dump in
        // execute.
        tranData = this.converter.unpack(data, identify);
        }catch(Exception e){
        	// Unpack failures also use code E301, but with null data, since no CompositeData
        	// exists yet.
        	throw new ExEsbException("60", "E301", "[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u8fd4\u56de\u6570\u636e\u62c6\u5305\u5f02\u5e38", null, e);
        }
        if (log.isDebugEnabled()) {
            log.debug("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u62a5\u6587\u7ec4\u5305\u7ed3\u675f");
        }
        return tranData;
    }

    /**
     * 检查返回报文状态--用于判断返回报文是否错误信息
     *
     * @param data 返回数据
     * @return true 正常返回， false 异常返回报文
     */
    public boolean setCheckState(CompositeData data) {
        // Only a null response counts as failed; response content is not inspected here.
        if (data == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 对请求报文进行映射
     *
     * @param server_name 服务请求名
     * @param identify    识别码
     * @param data        业务数据
     * @return 映射结果
     */
    private CompositeData doReqMapping(String server_name, Identify identify,
                                       CompositeData data) {
        // Without a mapping id the request passes through unchanged, and mappingHandler is not
        // touched.
        String mappingId = identify.getMappingID();
        if (mappingId == null || mappingId.length() == 0) {
            return data;
        }
        if (log.isDebugEnabled()) {
            log.debug("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u8bf7\u6c42\u62a5\u6587\u6570\u636e\u6620\u5c04\u5f00\u59cb\uff0c\u6620\u5c04\u524d\u6570\u636e\u4e3a[" + data + "]");
        }
        // server_name is the provider channel taken from _identify, so mapping rules are chosen by
        // mapping id and provider.
        CompositeData mdata = mappingHandler.requestMapping(
                mappingId,
                data,
                server_name);
        if (log.isDebugEnabled()) {
            log.debug("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u8bf7\u6c42\u62a5\u6587\u6570\u636e\u6620\u5c04\u5b8c\u6210\uff0c\u6620\u5c04\u540e\u4e3a[" + mdata + "]");
        }
        return mdata;
    }

    /**
     * 对返回报文数据进行映射
     *
     * @param server_name 服务请求名
     * @param identify    识别码
     * @param status      状态
     * @param data        报文数据
     * @return 映射后数据
     */
    private CompositeData doResMapping(String server_name, Identify identify, ServiceResultStatus status,
                                       CompositeData data) {
        if (log.isDebugEnabled()) {
            log.debug("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u8fd4\u56de\u6570\u636e\u6620\u5c04\u5f00\u59cb");
        }
        CompositeData mdata = null;
        //获取映射ID
        String mappingid = identify.getMappingID();
        //映射ID为空则直接返回
        if (null == mappingid || mappingid.length() == 0) {
        	if (log.isInfoEnabled())
            log.info(new StringBuffer().append("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u5f53\u524d\u5904\u7406\u4ea4\u6613[").append(identify.getTranID()).append("]\u65e0\u6570\u636e\u6620\u5c04\u914d\u7f6e\uff0c\u8be5\u5904\u7406\u4e0d\u6267\u884c\u3002").toString());
            return data;
        }
        // SUCCESS uses responseMapping and ERROR uses failMapping. execute only passes these two,
        // so the pass-through branch is reached only by other callers.
        if (status.equals(ServiceResultStatus.SUCCESS)) {
            mdata = mappingHandler.responseMapping(mappingid, data,
                    server_name);
        } else if (status.equals(ServiceResultStatus.ERROR)) {
            mdata = mappingHandler.failMapping(mappingid, data,
                    server_name);
        }else{
          if (log.isInfoEnabled())
           log.info( new StringBuffer("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u5f53\u524d\u6267\u884c\u7684\u4ea4\u6613[").append(identify.getTranID()).append("]\u540e\u7aef\u8fd4\u56de\u7ed3\u679c\u65e2\u975e\u6210\u529f\u4e5f\u975e\u5931\u8d25\uff0c\u65e0\u6cd5\u6267\u884c\u6620\u5c04\uff01").toString() );
           // For any other status the data is returned unmapped.
           mdata = data;
        }
        if (log.isDebugEnabled()) {
            log.debug("[\u63a5\u51fa\u670d\u52a1\u7ec4\u4ef6]\u8fd4\u56de\u6570\u636e\u6620\u5c04\u7ed3\u675f\u6620\u5c04\u540e\u4e3a[" + mdata + "]");
        }
        return mdata;
    }

}
