/*
 * Packs and unpacks provider messages for the front subsystem, using the adapter's packagetype as
 * the converter transaction id in both directions. Before packing, it sets CONSUMER_SVR_ID in
 * SYS_HEAD to a fixed service name and creates the field when absent, so the request must already
 * contain a SYS_HEAD struct. Both methods take the converter and the caller's identify from the
 * session and keep only the identify's channel.
 */
package com.renribex.bobjesb.service.impl;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 前置子系统规范服务名的处理类
 * <p/>
 * 组包前将系统头的CONSUMER_SVR_ID设为SmartESB，组包和拆包均使用适配器配置的packagetype
 */
public class ProviderFrontServiceImpl extends ProviderSimpleServiceImpl {

    private static Log log = LogFactory.getLog(ProviderFrontServiceImpl.class);

    /**
     * 请求报文组包
     */
    @Override
    protected byte[] pack(CompositeData data) {
        if (log.isDebugEnabled()) {
            log.debug("请求报文组包开始");
        }
        // Overwrites any caller-supplied CONSUMER_SVR_ID, so every request leaves with the same
        // consumer id.
        Field channelField = data.getStruct("SYS_HEAD").getField("CONSUMER_SVR_ID");
        if (channelField == null) {
            channelField = DataTools.getStringField("SmartESB");
            data.getStruct("SYS_HEAD").addField("CONSUMER_SVR_ID", channelField);
        } else {
            channelField.setValue("SmartESB");
        }
        MessageConverter converter = (MessageConverter) sessionManager.getSessionValue("converter");
        Identify identify = (Identify) sessionManager.getSessionValue("identify");
        Identify packIdentify = IdentifyFactory.getInstance();

        packIdentify.setChannel(identify.getChannel());
        // This tranID is replaced by packagetype inside the try block, so only the channel from
        // identify reaches the converter.
        packIdentify.setTranID(identify.getTranID());

        byte[] response = null;
        try {
            log.debug("channel:" + packIdentify.getChannel());
            packIdentify.setTranID(adapter.getConfig().getAttribute("packagetype"));
            log.debug("packagetype:" + packIdentify.getTranID());
            response = converter.pack(data, packIdentify);

        } catch (ExEsbException e) {
            throw e;
        } catch (Exception e) {
            throw new ExEsbException("60", "E301",
                    "请求报文组包异常:" + e.getMessage(), data, e);
        }
        if (response == null && log.isErrorEnabled()) {
            log.error("请求报文经过组包后为null");
        }
        if (log.isDebugEnabled()) {
            log.debug("报文组包结束");
        }
        return response;
    }

    /**
     * 返回报文拆包
     *
     * @param data 接收的通讯返回数据
     */
    @Override
    protected CompositeData unPack(byte[] data) {
        if (log.isDebugEnabled()) {
            log.debug("返回报文拆包开始");
        }
        MessageConverter converter = (MessageConverter) sessionManager.getSessionValue("converter");
        Identify identify = (Identify) sessionManager.getSessionValue("identify");
        Identify packIdentify = IdentifyFactory.getInstance();
        packIdentify.setChannel(identify.getChannel());
        // Unlike ProviderExt8583ServiceImpl, this class ignores any __ suffix in the transaction
        // id and does not unpack details.
        packIdentify.setTranID(adapter.getConfig().getAttribute("packagetype"));

        CompositeData tranData = null;
        try {
            tranData = converter.unpack(data, packIdentify);
        } catch (Exception e) {
            // Converter failures become 60/E311 with no data attached; a null result is returned
            // without being logged.
            throw new ExEsbException("60", "E311",
                    "返回数据拆包异常", null, e);
        }
        if (log.isDebugEnabled()) {
            log.debug("报文拆包结束");
        }
        return tranData;
    }
}
