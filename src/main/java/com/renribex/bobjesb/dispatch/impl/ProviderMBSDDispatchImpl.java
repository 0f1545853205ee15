/*
 * Dispatches one outbound provider request and always answers with a CompositeData message unless
 * the channel or payload is null. It validates the input, reuses or creates an ESB flow number in
 * the journal properties, maps the request headers, identifies the service and executes it. It
 * then puts the request's SERVICE_CODE into the reply and maps the reply headers. Any failure
 * inside that flow becomes an ExEsbException, is turned into an error reply and is error-mapped. A
 * finally block records timestamps and reply data, writes and clears the journal, and removes the
 * session. setConfig must run before the first dispatch, because components are resolved once by
 * the names it reads.
 */
package com.renribex.bobjesb.dispatch.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.util.CompositeDataHelper;
import com.renribex.bobjesb.exception.EsbExceptionConfig;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.journallog.SequenceGenerator;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;
import com.renribex.integrator.channel.platform.dispatch.DispatchConfig;
import com.renribex.integrator.channel.platform.exception.app.TranConnoisseurException;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.TranConnoisseur;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyImpl;
import com.renribex.integrator.channel.platform.mapping.MappingHandler;
import com.renribex.integrator.channel.platform.service.ServiceExecutor;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @remark 根据接出服务提供者返回的CompositeData对象，进行应用调度处理，
 * 对于异常信息，组织为相应的异常报文并经异常映射后返回
 */
public class ProviderMBSDDispatchImpl implements ApplicationDispatch {

    private static Log log = LogFactory.getLog(ProviderMBSDDispatchImpl.class);

    /**	应用调度组件配置	*/
    private DispatchConfig config;

    /**	服务识别器名称配置	*/
    private String connoisseurName;

    /**	服务识别器	*/
    private TranConnoisseur connoisseur;
    /**	报文映射处理器名称配置	*/
    private String mappingHandlerName;

    /**	报文映射处理器	*/
    private MappingHandler mappingHandler;

    /**	服务执行器名称配置	*/
    private String serviceExecutorName;
    /**	服务执行器	*/
    private ServiceExecutor serviceExecutor;

    /**	交易事务管理器名称配置	*/
    private String sessionManagerName = null;

    /**	交易事务管理器	*/
    private SessionManager sessionManager = null;

    /**	交易服务ID	*/
    private String serviceID;
    /**	是否已经加载组件	*/
    private volatile Boolean componentsIsLoad = false;

    /**
     * 执行接出服务调度，异常时返回异常报文
     */
    public CompositeData dispatch(String channel, Object obj) {
        if (log.isInfoEnabled()) {
            log.info("[应用调度组件][ProviderBranchDispatchImpl][doDispatch]开始执行..");
        }
        // 定义返回对象
        CompositeData retData = null;

        // Journal properties come from the thread-local holder when an earlier stage has set them,
        // so one flow number can follow the request across stages.
        Properties prop = null;

        //调度的交易标识对象
        Identify identify = null;

        //接出服务接收到的数据
        CompositeData reqData = null;

        //接收到返回数据的备份（未经映射）
        CompositeData repDataBeforeMapping = null;

        //加载组件
        this.componentsLoader();

        // This check and the next one run before the try block, so their exceptions reach the
        // caller directly and skip the error reply and the finally journaling. Components are
        // already loaded at this point.
        if (channel == null) {
            if (log.isErrorEnabled()) {
                log.error("[应用调度组件]数据错误, 渠道ID为null");
            }
            throw new ExEsbException("80", "E201", "[应用调度组件]服务系统ID标识为null", null);
        }

        if (obj == null) {
            if (log.isDebugEnabled()) {
                log.debug("[应用调度组件]数据错误, 请求数据为null");
            }
            throw new ExEsbException("80", "E001", "[应用调度组件]请求数据为null", null);
        }

        // These are declared outside the try so that catch and finally can read them. If a failure
        // occurs before SERVICE_CODE is read, the exception's service code stays null.
        String servicecode = null;
        String flowNo = null;
        try {
            // 接出服务方调度
            reqData = (CompositeData) obj;

            // The original request service code is captured before mapping so it can be written
            // back into the provider's reply later.
            servicecode = reqData.getStruct("SYS_HEAD").getField("SERVICE_CODE").strValue();

            // 处理交易流水号
            prop = JMSThreadLocal.get();
            // When no thread-local properties exist, a fresh Properties object is used for this
            // call only. This code does not store it back into the thread-local holder.
            if (prop == null) {
                prop = new Properties();
            }
            JournalLogger.setProperties(prop);
            flowNo = prop.getProperty("ESBFlowNo");
            // An upstream flow number is reused as is. Only when none exists is a new one
            // generated and recorded in both the journal and the local properties.
            if (flowNo == null) {
                flowNo = SequenceGenerator.getInstance().generate();
                JournalLogger.addJournalProp("ESBFlowNo", flowNo);

                //放入日志用属性参数
                prop.put("ESBFlowNo", flowNo);
            }
            //添加服务提供者ID
            JournalLogger.addJournalProp("ProviderId", channel);

            //放入日志用属性参数
            JournalLogger.addJournalProp("ThreadNo", Thread.currentThread().getName());

            if (log.isInfoEnabled()) {
                log.info("[应用调度组件]获取到的服务系统标识为:[" + channel + "]," + "ESB交易流水号为:[" + flowNo + "]");
            }

            if (log.isDebugEnabled()) {
                log.debug("[应用调度组件]请求数据为:[" + reqData + "]");
            }

            // 增加请求报文映射前数据

            JournalLogger.addRqMapBData(reqData);
            // 对请求数据进行映射

            // 作接口映射
            reqData = this.doRequestMapping(channel, reqData);

            // 增加请求报文映射后数据
            JournalLogger.addRqMapAData(reqData);

            //识别调用交易id serviceId
            identify = this.doIdentify(channel, reqData);
            // Identification returns null on any failure. The fallback uses an empty transaction
            // ID and the serviceID parameter read in setConfig. If that parameter is absent,
            // doService throws E602.
            if (identify == null) {
                identify = new IdentifyImpl();
                identify.setChannel(channel);
                identify.setTranID("");
                identify.setData(reqData);
                identify.setServiceID(serviceID);
            }

            JournalLogger.addIdtyInfo(channel, "", identify.getTranID(), identify.getServiceID());
            JournalLogger.checkServiceid(reqData, identify);

            //将交易标识对象放入Session
            sessionManager.putSessionValue("identify", identify);

            //执行服务
            ServiceResult result = this.doService(identify, reqData);

            // A missing result or output raises E007 inside the try, so the catch below turns it
            // into an error reply like any other failure.
            if (null == result || null == result.getOutput()) {
                if (log.isErrorEnabled()) {
                    log.error("[应用调度组件]返回数据为空");
                }
                throw new ExEsbException("80", "E007", "[应用调度组件]返回数据为null", reqData);
            }

            retData = result.getOutput();

            if (log.isDebugEnabled()) {
                log.debug("[应用调度组件]接出服务接收到的返回结果为:[" + retData + "]");
            }

            //用请求中的服务代码替换返回报文中的服务代码
            Field field = retData.getStruct("SYS_HEAD").getField("SERVICE_CODE");
            // Any SERVICE_CODE the provider returned is removed first, so the reply carries
            // exactly the code captured from the request.
            if (field != null) {
                retData.getStruct("SYS_HEAD").removeObject("SERVICE_CODE");
            }
            retData.getStruct("SYS_HEAD").addField("SERVICE_CODE", DataTools.getField("SERVICE_CODE", servicecode));

            // 增加返回报文映射前数据
            JournalLogger.addRpMapBData(retData);
            // The reference to the unmapped reply is kept for doRecordResData in finally, which
            // receives both the pre-mapping and the post-mapping data.
            repDataBeforeMapping = retData;
            //作接口映射
            retData = this.doResponseMapping(channel, retData);

            // 增加返回报文映射后数据
            JournalLogger.addRpMapAData(retData);

            if (log.isDebugEnabled()) {
                log.debug("[应用调度组件]服务系统返回数据为:[" + retData + "]");
            }

        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("[应用调度组件]进入调度器统一异常处理");
            }
            //进入异常处理模块
            String tranId = null;
            // A transaction ID is available only if identification was reached. Otherwise the
            // wrapped exception gets null.
            if (identify != null) {
                tranId = identify.getTranID();
            }

            ExEsbException exception;

            // ESB exceptions raised in this flow, such as E007 or E602, keep their own codes but
            // are stamped with channel, service code and subsystem "02". Any other exception is
            // wrapped as E801 with the same subsystem and the request data.
            if (e instanceof ExEsbException) {
                exception = (ExEsbException) e;
                // 设置异常信息中的服务系统标识和服务代码
                exception.setChannelName(channel);
                exception.setServiceCode(servicecode);
                exception.setSubSystem("02");
            } else {
                //将其他异常组织封装为ESB异常
                exception = new ExEsbException(channel, tranId, "02", "80", "E801", "[ProviderMBSDDispatchImpl]调度执行异常", reqData, e);
            }

            if (log.isErrorEnabled()) {
                StringBuilder sb = new StringBuilder("\n");
                sb.append("######[ProviderMBSDDispatchImpl]捕获运行时异常,开始打印异常信息...\n");
                sb.append("######[ESB错误编号]：" + exception.getEsbErrorNo() + "\n");
                sb.append("######[ESB错误代码]：" + exception.getErrorCode() + "\n");
                sb.append("######[ESB错误信息]：" + exception.getMessage() + "\n");
                sb.append("######[ESB异常堆栈]：");
                if (log.isErrorEnabled()) {
                    log.error(sb.toString(), exception);
                    log.error("\n######[ProviderMBSDDispatchImpl]打印异常信息结束");
                }
            }

            //放入交易流水记录
            JournalLogger.doErrorDataHeader(exception);

            // Building the configured error reply can fail itself. In that case a default reply
            // with the same error code, message and status "F" is produced instead, so retData is
            // set on this path.
            try {
                if (log.isErrorEnabled()) {
                    log.error("[应用调度组件]尝试组织异常返回报文...");
                }
                //组织异常返回报文
                retData = EsbExceptionConfig.getEsbExceptionRetData(exception.getErrorCode(), exception.getMessage(), "F", reqData);
            } catch (Exception ex) {
                if (log.isErrorEnabled()) {
                    log.error("[应用调度组件]组织异常返回报文失败,返回默认异常报文");
                }
                //若异常，返回默认异常报文
                retData = DataTools.getRetData(exception.getErrorCode(), exception.getMessage(), "F");
            }

            // 增加返回报文映射前数据
            JournalLogger.addRpMapBData(retData);
            // The unmapped error reply is recorded as the pre-mapping data, mirroring the success
            // path.
            repDataBeforeMapping = retData;
            // If error mapping fails, only a log entry is written and the unmapped error reply is
            // returned.
            try {
                if (log.isErrorEnabled()) {
                    log.error("[应用调度组件]开始异常映射");
                }
                retData = this.doErrorMapping(channel, retData);
            } catch (Exception ex) {
                if (log.isErrorEnabled()) {
                    log.error("[应用调度组件]异常映射失败", ex);
                }
            }

            //放入交易流水记录
            // 增加返回报文映射后数据
            JournalLogger.addRpMapAData(retData);
        } finally {
            // This block runs on both the success and the error path, after retData has been set
            // by one of them.
            DataTools.checkProvStatus("", retData);
            //Journal表中TimeStamp2
            if (JournalLogger.getProperties().getProperty("JTimeStamp2") == null) {
                // A timestamp is filled in only when no earlier step has recorded it. When both
                // are missing, both get nearly the same current time.
                JournalLogger.addJournalProp("JTimeStamp2", String.valueOf(System.currentTimeMillis()));
            }
            //Journal表中TimeStamp3
            if (JournalLogger.getProperties().getProperty("JTimeStamp3") == null) {
                JournalLogger.addJournalProp("JTimeStamp3", String.valueOf(System.currentTimeMillis()));
            }
            //放入交易流水记录
            JournalLogger.doRecordResData(retData, repDataBeforeMapping);

            if (log.isInfoEnabled()) {
                log.info("[应用调度组件]记录应用流水日志..");
            }
            //记录ESB日志

            try {
                // A failure to write the journal is only logged, so it never replaces or blocks
                // the reply being returned.
                JournalLogger.writeAndClearP();
            } catch (Exception e) {
                if (log.isWarnEnabled()) {
                    log.warn("[应用调度组件]记录流水号:[" + flowNo + "]流水失败", e);
                }
            }
            // 移除session
            sessionManager.removeSession();
        }

        if (log.isInfoEnabled()) {
            log.info("[应用调度组件][ProviderMBSDDispatchImpl][doDispatch]执行完成..");
        }
        return retData;
    }

    /* (non-Javadoc)
     * @see com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch#doDispatch(java.lang.String, java.lang.Object)
	 */
    public byte[] doDispatch(String channel, Object obj) {
        // This byte-array entry point performs no dispatch and always returns null. All processing
        // is in dispatch.
        return null;
    }

    /**
     * 设置调度配置并读取各组件名称
     *
     * @param config
     */
    public void setConfig(DispatchConfig config) {
        // Only component names and the fallback serviceID are read here. The components themselves
        // are resolved lazily by componentsLoader on the first dispatch.
        this.config = config;
        //获得服务识别名称
        this.connoisseurName = this.config.getServiceIdentifyName();
        //获得映射处理器名称
        this.mappingHandlerName = this.config.getMappingHandlerName();
        //获得服务执行器名称
        this.serviceExecutorName = this.config.getServiceExecutorName();
        //获得交易事务管理器名称
        this.sessionManagerName = this.config.getSessionManagerName();
        // This value is the fallback service ID used when identification returns null.
        this.serviceID = this.config.getParameter("serviceID");
    }

    /**
     * 首次调用时从组件管理器加载各组件
     */
    private void componentsLoader() {
        // The check uses double-checked locking on a volatile flag. The flag is set only after all
        // four components are assigned, so a thread that sees true also sees them. If a lookup
        // throws, the flag stays false and the next call retries.
        if (componentsIsLoad)
            return;
        synchronized (this) {
            if (componentsIsLoad)
                return;
            ComponentManager manager = ComponentManagerGetter.getManager();
            //获得映射处理器
            mappingHandler = (MappingHandler) manager.getComponent(this.mappingHandlerName);
            //获得服务识别器
            connoisseur = (TranConnoisseur) manager.getComponent(this.connoisseurName);
            //获得执行器
            serviceExecutor = (ServiceExecutor) manager.getComponent(this.serviceExecutorName);
            //获得交易事务管理器
            sessionManager = (SessionManager) manager.getComponent(this.sessionManagerName);
            componentsIsLoad = true;
        }
    }

    /**
     * 接出服务执行
     *
     * @param identify
     * @param data
     * @return ServiceResult
     */
    public ServiceResult doService(Identify identify, CompositeData data) {
        //获取服务ID
        String serviceid = identify.getServiceID();

        //服务ID为空时抛出异常
        if (serviceid == null) {
            // This exception is raised inside dispatch's try, so it becomes an error reply with
            // code E602.
            throw new ExEsbException("80", "E602", "[应用调度组件]服务ID为空", data);
        }

        ServiceResult s = null;
        // The identified service ID selects what the executor runs. The request data passed here
        // is the already mapped copy.
        s = serviceExecutor.execute(serviceid, data);
        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]接出服务执行结束");
        }
        return s;
    }

    /**
     * 执行请求数据映射
     *
     * @param channel 渠道ID
     * @param data 数据
     * @return CompositeData 映射后数据
     */
    private CompositeData doRequestMapping(String channel, CompositeData data) {
        //映射开始
        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]请求报文数据映射开始，映射前数据为[" + data + "]");
        }
        // The mapping ID is built from the channel. For example, channel "ABC" gives "ESBtoABC".
        // The same ID is used for request, response and error mapping.
        String mappingId = "ESBto" + channel;
        CompositeData reqData = new CompositeData();
        // The deep copy keeps the request body. Only SYS_HEAD and APP_HEAD are taken from the
        // mapping result, so any body changes made by requestMapping are dropped.
        CompositeDataHelper.deepCopy(data, reqData);

        // The original data, not the copy, is given to the mapper. The copy is what gets returned.
        CompositeData mdata = mappingHandler.requestMapping(mappingId, data, channel);
        //映射成功

        // 用映射后的SYS_HEAD和APP_HEAD替换原报文头
        reqData.removeObject("SYS_HEAD");
        reqData.removeObject("APP_HEAD");
        reqData.addStruct("SYS_HEAD", mdata.getStruct("SYS_HEAD"));
        reqData.addStruct("APP_HEAD", mdata.getStruct("APP_HEAD"));

        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]请求报文数据映射完成，映射后为[" + reqData + "]");
        }

        return reqData;
    }

    /**
     * 执行返回数据映射
     *
     * @param channel 渠道ID
     * @param data 输入数据
     * @return CompositeData 映射后数据
     */
    private CompositeData doResponseMapping(String channel, CompositeData data) {
        //映射开始
        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]返回报文数据映射开始，映射前数据为[" + data + "]");
        }

        String mappingId = "ESBto" + channel;
        CompositeData resData = new CompositeData();
        // As with requests, only the two header structs come from the mapping result. The reply
        // body is the deep copy of the unmapped input.
        CompositeDataHelper.deepCopy(data, resData);

        CompositeData mdata = mappingHandler.responseMapping(mappingId, data, channel);
        //映射成功

        // 用映射后的SYS_HEAD和APP_HEAD替换原报文头
        resData.removeObject("SYS_HEAD");
        resData.removeObject("APP_HEAD");
        resData.addStruct("SYS_HEAD", mdata.getStruct("SYS_HEAD"));
        resData.addStruct("APP_HEAD", mdata.getStruct("APP_HEAD"));

        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]返回报文数据映射完成，映射后为[" + resData + "]");
        }
        return resData;
    }

    /**
     * 执行异常数据映射
     *
     * @param channel 渠道ID
     * @param data 输入数据
     * @return CompositeData 映射后数据
     */
    private CompositeData doErrorMapping(String channel, CompositeData data) {
        //映射开始
        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]返回报文数据映射开始，映射前数据为[" + data + "]");
        }

        String mappingId = "ESBto" + channel;
        // Unlike request and response mapping, the error-mapping result is returned whole, with no
        // header merge onto a copy.
        CompositeData mdata = mappingHandler.failMapping(mappingId, data, channel);

        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]返回报文数据映射完成，映射后为[" + mdata + "]");
        }
        return mdata;
    }

    /**
     * 执行服务识别，识别失败时返回null
     *
     * @param channel 渠道ID
     * @param data 请求数据
     * @return Identify
     */
    private Identify doIdentify(String channel, CompositeData data) {
        // The identifier is looked up again by its configured name on every call, overwriting the
        // instance loaded by componentsLoader.
        connoisseur = (TranConnoisseur) ComponentManagerGetter.getManager().getComponent(config.getServiceIdentifyName());
        Identify identify = null;
        // Every exception, including TranConnoisseurException, is swallowed and yields null, which
        // makes dispatch fall back to the configured serviceID.
        try {
            identify = connoisseur.identify(channel, data);
        } catch (TranConnoisseurException e) {
            identify = null;
        } catch (Exception e) {
            identify = null;
        }
        if (identify != null && log.isDebugEnabled()) {
            log.debug("[应用调度组件]服务识别结果:[" + identify.getTranID() + "]");
        }
        return identify;
    }

}
