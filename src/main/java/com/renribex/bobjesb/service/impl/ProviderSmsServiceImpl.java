/*
 * Forwards a request message to a backend system through a configured communication adapter and
 * returns the reply as a service result. setConfig must run first: it resolves the session manager
 * and the adapter from the component manager, and execute depends on both. execute stamps send and
 * receive times into the journal around the adapter call. It fills any SYS_HEAD or APP_HEAD
 * missing from the reply using the session's source data, and on failure turns the exception into
 * an error reply. The finally block makes sure both timestamps exist and records the response in
 * the journal on every path.
 */
package com.renribex.bobjesb.service.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.renribex.bobjesb.exception.EsbExceptionConfig;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.service.SimpleService;
import com.renribex.integrator.channel.platform.service.config.ServiceConfig;
import com.renribex.integrator.channel.platform.session.SessionManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @Description: <br>
 *               起类描述：短信接出服务组件 <br>
 */

public class ProviderSmsServiceImpl implements SimpleService {
    private static Log log = LogFactory.getLog(ProviderSmsServiceImpl.class);
    /**
     * Resolved in init from the "session" parameter; execute reads "identify" from it and
     * addSysData reads "sourceData" from it.
     */
    private SessionManager sessionManager = null;
    private ServiceConfig config = null;
    /** 发往响应系统适配器 */
    private Adapter adapter = null;

    @Override
	public void setConfig(ServiceConfig conf) {
        // Assigned before init because init reads the adapter name through this.config; calling
        // init first would make that read hit a null config.
        this.config = conf;
        init(conf);

    }

    /**
     * With a null config nothing is resolved and both components stay null. An absent or empty
     * adapterName only logs an error and leaves adapter null, so the adapter call in sendMSG
     * throws and execute converts that into an E999 error reply.
     */
    private void init(ServiceConfig config) {
        if (config != null) {
            ComponentManager manager = ComponentManagerGetter.getManager();
            String sessionManagerName = config.getParameter("session");
            sessionManager = (SessionManager) manager
                    .getComponent(sessionManagerName);
            String adapterName = this.config.getParameter("adapterName");
            if (adapterName == null || "".equals(adapterName)) {
                if (log.isErrorEnabled()) {
                    log.error("[接出服务组件]未配置通讯接出适配器, 请检查");
                }
            } else {
                adapter = (Adapter) manager.getComponent(adapterName);
            }
        }
    }

    @Override
	public ServiceResult execute(CompositeData data) {
        if (log.isInfoEnabled()) {
            log.info("[接出服务组件]短信接出服务执行开始，请求数据为[" + data + "]");
        }
        ServiceResult result = new ServiceResult();
        CompositeData repData = null;
        CompositeData reqData = data;
        // Read before the try so the catch block can stamp the channel and transaction ID from
        // this identity onto the exception.
        Identify identify = (Identify) sessionManager
                .getSessionValue("identify");
        try {
            // 直接请求响应系统
            if (log.isDebugEnabled()) {
                log.debug("[接出服务组件]开始调用通讯适配器进行通讯接出");
            }

            // 增加时间戳(发送报文)
            JournalLogger.addJournalProp("JTimeStamp2",
                    System.currentTimeMillis());
            CompositeData dataTemp = sendMSG(reqData);
            // 增加时间戳(接收报文)
            JournalLogger.addJournalProp("JTimeStamp3",
                    System.currentTimeMillis());

            // A null reply is thrown as an ExEsbException with code E002, so the catch block
            // builds its failure message the same way it does for adapter exceptions.
            if (null == dataTemp) {
                if (log.isWarnEnabled()) {
                    log.warn("[接出服务组件]后台服务系统没有返回结果");
                }
                throw new ExEsbException("60", "E002", "[接出服务组件]远程服务执行结果为空!",
                        data);
            }
            if (log.isDebugEnabled()) {
                log.debug("[接出服务组件]接出服务对返回结果进行拆包处理");
            }
            // 响应系统处理成功
            repData = dataTemp;
            // 添加系统头和应用头
            repData = addSysData(repData);
            result.setOutput(repData);
            result.setStatus(ServiceResultStatus.SUCCESS);
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("[接出服务组件]服务系统通讯执行异常", e);
            }
            ExEsbException exesb = null;
            // Any other exception is wrapped with code E999. An existing ExEsbException keeps its
            // own code and message but gets its channel, service code and subsystem "02" set from
            // the session identity.
            if (!(e instanceof ExEsbException)) {
                exesb = new ExEsbException(identify.getChannel(),
                        identify.getTranID(), "02", "60", "E999",
                        "[接出服务组件]服务系统通讯执行捕获ESB未定义异常", data, e);
            } else {
                exesb = (ExEsbException) e;
                exesb.setChannelName(identify.getChannel());
                exesb.setServiceCode(identify.getTranID());
                exesb.setSubSystem("02");
            }
            // 添加当前异常抛出的地方信息
            JournalLogger.doErrorDataHeader(exesb);
            // 开始打印异常信息
            if (log.isErrorEnabled()) {
                StringBuilder sb = new StringBuilder("\n");
                sb.append("######[接出服务组件][ProviderSmsServiceImpl]捕获运行时异常,开始打印异常信息...\n");
                sb.append("######[ESB错误编号]：" + exesb.getEsbErrorNo() + "\n");
                sb.append("######[ESB错误代码]：" + exesb.getErrorCode() + "\n");
                sb.append("######[ESB错误信息]：" + exesb.getMessage() + "\n");
                sb.append("######[ESB异常堆栈]：");
                if (log.isErrorEnabled()) {
                    log.error(sb.toString(), exesb);
                    log.error("\n######[ProviderSmsServiceImpl]打印异常信息结束");
                }
            }
            // The configured error template is tried first with flag "F"; if building it throws,
            // DataTools builds a plain reply from the same error code and message.
            try {
                if (log.isErrorEnabled()) {
                    log.error("[接出服务组件]尝试组织异常返回报文...");
                }
                // 组织异常返回报文
                repData = EsbExceptionConfig.getEsbExceptionRetData(
                        exesb.getErrorCode(), exesb.getMessage(), "F", data);
            } catch (Exception ex) {
                if (log.isErrorEnabled()) {
                    log.error("[接出服务组件]组织异常返回报文失败,返回默认异常报文");
                }
                // 组织默认异常返回报文
                repData = DataTools.getRetData(exesb.getErrorCode(),
                        exesb.getMessage(), "F");
            }
            // A fresh result replaces the one from the try, so nothing set there before the
            // failure carries over into the error output.
            result = new ServiceResult();
            result.setOutput(repData);
            result.setStatus(ServiceResultStatus.ERROR);
        } finally {
            // 如果发送系统时间未添加进去
            if (JournalLogger.getProperties().getProperty("JTimeStamp2") == null) {
                // Backfills whichever timestamp the try block did not reach, for example
                // JTimeStamp3 when sendMSG throws, so the journal entry always has both before the
                // response is recorded.
                JournalLogger.addJournalProp("JTimeStamp2",
                        String.valueOf(System.currentTimeMillis()));
            }
            // 如果接收系统时间未添加进去
            if (JournalLogger.getProperties().getProperty("JTimeStamp3") == null) {
                JournalLogger.addJournalProp("JTimeStamp3",
                        String.valueOf(System.currentTimeMillis()));
            }
            // 记录服务响应报文内容
            JournalLogger.doRecordResData(repData, null);
        }
        if (log.isInfoEnabled()) {
            log.info("[接出服务组件]接出服务执行结束");
        }
        return result;
    }

    /**
     * @方法名称：addSysData
     * @功能描述：添加系统头和应用头
     * @return 拼装好的报文
     */
    private CompositeData addSysData(CompositeData data) {
        // Missing headers are copied from the original request kept in the session under
        // "sourceData". Headers the reply already has are left untouched, and the reply object
        // itself is modified and returned.
        CompositeData sourceData = (CompositeData) sessionManager
                .getSessionValue("sourceData");
        // 添加系统头
        if (!data.contains("SYS_HEAD")) {
            if (log.isWarnEnabled()) {
                log.warn("[接出服务组件]服务系统返回数据不包含SYS_HEAD结构体,系统自动添加请求数据SYS_HEAD结构体");
            }
            data.addStruct("SYS_HEAD",
                    sourceData.getStruct("SYS_HEAD"));
        }
        // 添加应用头
        if (!data.contains("APP_HEAD")) {
            if (log.isWarnEnabled()) {
                log.warn("[接出服务组件]服务系统返回数据不包含APP_HEAD结构体,系统自动添加请求数据APP_HEAD结构体");
            }
            data.addStruct("APP_HEAD",
                    sourceData.getStruct("APP_HEAD"));
        }
        return data;
    }

    /**
     *
     * @方法名称：sendMSG
     * @功能描述：通过适配器发送请求报文
     * @param data 请求报文
     * @return 响应报文
     */
    private CompositeData sendMSG(CompositeData data) {
        if (log.isDebugEnabled()) {
            log.debug("[接出服务组件]adapter通讯接出开始");
        }
        // The adapter's reply is cast to CompositeData; a null reply is returned as is and
        // rejected by execute.
        CompositeData repData = (CompositeData) adapter.doComm(data);
        if (log.isDebugEnabled()) {
            log.debug("[接出服务组件]adapter通讯接出结束");
        }
        return repData;
    }

	/**
	 * Reports only whether the data is non-null.
	 */
	public boolean setCheckState(CompositeData data) {
        return data != null;
    }
}
