/*
 * Echoes the request back as the service output without calling any backend and marks it SUCCESS,
 * or returns an E001 error reply when the request is null. setConfig resolves the session manager
 * and reads the optional maxByte parameter.
 */
package com.renribex.bobjesb.service.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.service.SimpleService;
import com.renribex.integrator.channel.platform.service.config.ServiceConfig;
import com.renribex.integrator.channel.platform.session.SessionManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @Description: <br>
 *               起类描述：代理交易空服务类 <br>
 */

public class ProxySimpleServiceImpl implements SimpleService {
    private static Log log = LogFactory.getLog(ProxySimpleServiceImpl.class);
    private SessionManager sessionManager = null;
    private int maxByte = 0;
    private ServiceConfig config = null;

    @Override
	public void setConfig(ServiceConfig conf) {
        this.config = conf;
        init(conf);

    }

    /**
     * A null config resolves nothing. When maxByte is absent it stays 0, and a value that is not a
     * decimal integer makes Integer.parseInt throw NumberFormatException out of setConfig.
     */
    private void init(ServiceConfig config) {
        if (config != null) {
            ComponentManager manager = ComponentManagerGetter.getManager();
            String sessionManagerName = config.getParameter("session");
            sessionManager = (SessionManager) manager
                    .getComponent(sessionManagerName);
            // 获得配置文件相关参数
            if (null != config.getParameter("maxByte")) {
                maxByte = Integer.parseInt(config.getParameter("maxByte"));
            }
        }
    }

    @Override
	public ServiceResult execute(CompositeData data) {
        if (log.isInfoEnabled()) {
            log.info("空服务执行开始，请求数据为[" + data + "]");
        }
        ServiceResult result = new ServiceResult();
        CompositeData repData = null;
        // Null input gets a fixed E001 reply with flag "F" and returns early, so the rest of
        // execute always works on non-null data.
        if (null == data) {
            // 日志打印
            if (log.isErrorEnabled()) {
                log.error("请求数据为空,组错误信息返回");
            }
            repData = DataTools.getRetData("E001", "请求数据为空,不能执行", "F");
            result.setOutput(repData);
            result.setStatus(ServiceResultStatus.ERROR);
            return result;
        }
        // The request itself is returned as the output, with no backend call and no change.
        repData = data;
        result.setOutput(repData);
        // 判断输入参数是否合法，合法则执行成功
        if (setCheckState(repData)) {
            result.setStatus(ServiceResultStatus.SUCCESS);
        } else {
            // 如果为非法的，执行异常
            result.setStatus(ServiceResultStatus.ERROR);
        }
        if (log.isInfoEnabled()) {
            log.info("空服务执行结束");
        }
        return result;
    }

    /**
     * 判断输入参数是否合法
     */
	public boolean setCheckState(CompositeData data) {
        // Being non-null is the only validity rule applied.
        return data != null;
    }
}
