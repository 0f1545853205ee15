/*
 * Overrides packing and unpacking of a provider call for 8583-style messages that may carry a
 * detail list. Both steps take the converter and the caller's identify from the session and build
 * a fresh identifier with the same channel. pack sets the single and batch_count fields and packs
 * an Array of details with the handler picked by the adapter's packagetype prefix. It then chooses
 * the transaction id for the whole message. unPack picks that id by the same rule and, when the
 * reply contains details, unpacks them with the detail handler.
 */
package com.renribex.bobjesb.service.impl;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.renribex.bobjesb.conv.packconv.impl.NonStd8583DetailsPackImp;
import com.renribex.bobjesb.conv.packconv.impl.NonStd8583DetailsUnpackImp;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 8583报文生产方服务处理类
 * <p/>
 * 按适配器packagetype(BJ8583/XML8583)对明细进行组包，返回报文中含明细时进行明细拆包
 */
public class ProviderExt8583ServiceImpl extends ProviderSimpleServiceImpl {

    private static Log log = LogFactory.getLog(ProviderExt8583ServiceImpl.class);

    /**
     * 明细专用的非标拆包处理类
     */
    private NonStd8583DetailsUnpackImp detailsUnpackHandler = new NonStd8583DetailsUnpackImp();

    /**
     * 明细专用的非标组包处理类
     */
    private NonStd8583DetailsPackImp detailsPackHandler = new NonStd8583DetailsPackImp();

    /**
     * 请求报文组包
     */
    @Override
    protected byte[] pack(CompositeData data) {
        if (log.isDebugEnabled()) {
            log.debug("请求报文组包开始");
        }

        MessageConverter converter = (MessageConverter) sessionManager.getSessionValue("converter");
        Identify identify = (Identify) sessionManager.getSessionValue("identify");
        Identify packIdentify = IdentifyFactory.getInstance();
        packIdentify.setChannel(identify.getChannel());
        String identifyTranID = identify.getTranID();
        packIdentify.setTranID(identifyTranID);
        byte[] response = null;

        try {
            // With an Array of details, single defaults to 1 and batch_count becomes the entry
            // count; for example, three entries give batch_count 3. A value that is not an Array
            // is treated as already packed.
            if (data.contains("details")) {
                Object object = data.getObject("details");

                if (object instanceof Array) {
                    if (!data.contains("single")) {
                        data.addField("single", DataTools.getStringField("1"));
                    }

                    String batchNum = String.valueOf(data.getArray("details").size());   //获得明细笔数
                    if (null != data.getField("batch_count")) {
                        data.getField("batch_count").setValue(batchNum);
                    } else {
                        Field batchNumField = DataTools.getField("batch_count", batchNum);
                        data.addField("batch_count", batchNumField);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("简单服务开始组明细");
                    }

                    // The detail handler receives the caller's full transaction id, because the __
                    // rewrite below happens only after details are packed. Only the BJ8583 and
                    // XML8583 prefixes are accepted; any other raises E301 with code 30.
                    if (adapter.getConfig().getAttribute("packagetype").startsWith("BJ8583")) {
                        detailsPackHandler.detailsPack(converter, data, packIdentify.getChannel(), packIdentify.getTranID());
                    } else if (adapter.getConfig().getAttribute("packagetype").startsWith("XML8583")) {
                        detailsPackHandler.xmlDetailsPack(converter, data, packIdentify.getChannel(), packIdentify.getTranID(),
                                adapter.getConfig().getAttribute("encoding"));
                    } else {
                        throw new ExEsbException("30", "E301",
                                "适配器配置的packageType不符", data);
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("明细已经打包了");
                    }
                }
            } else {
                // Without details, single is forced to 0, overwriting any value already present.
                if (!data.contains("single")) {
                    data.addField("single", DataTools.getStringField("0"));
                } else {
                    data.getField("single").setValue("0");
                }
            }

            // For a transaction id such as A__B, the text after the first __ becomes the pack id,
            // and A__B__C gives B. Otherwise the adapter's packagetype is used.
            if (identifyTranID.indexOf("__") != -1) {             //报文识别采用交易码__对方包识别
                String[] identifyTranIDArr = identifyTranID.split("__", -1);
                packIdentify.setTranID(identifyTranIDArr[1]);
                if (log.isInfoEnabled()) {
                    log.info("报文组包服务识别中存在特殊标识:[__], 使用其后标识配置:[" + identifyTranIDArr[1] + "]进行组包处理...");
                }
            } else {
                packIdentify.setTranID(adapter.getConfig().getAttribute("packagetype"));
            }
            response = converter.pack(data, packIdentify);
        } catch (ExEsbException e) {
            throw e;
        } catch (Exception e) {
            throw new ExEsbException("60", "E301",
                    "请求报文组包异常:" + e.getMessage(), data, e);
        }
        // A null result is only logged and is still returned to the caller.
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
        String identifyTranID = identify.getTranID();
        // Same id choice as in pack, so request and reply resolve to the same converter entry.
        if (identifyTranID.indexOf("__") != -1) {             //报文识别采用交易码__对方包识别
            String[] identifyTranIDArr = identifyTranID.split("__", -1);
            packIdentify.setTranID(identifyTranIDArr[1]);
            if (log.isInfoEnabled()) {
                log.info("报文拆包服务识别中存在特殊标识:[__], 使用其后标识配置:[" + identifyTranIDArr[1] + "]进行拆包处理...");
            }
        } else {
            packIdentify.setTranID(adapter.getConfig().getAttribute("packagetype"));
        }

        CompositeData tranData = null;
        try {
            tranData = converter.unpack(data, packIdentify);
        } catch (Exception e) {
            throw new ExEsbException("60", "E311",
                    "返回数据拆包异常", null, e);
        }

        if (tranData == null && log.isErrorEnabled()) {
            log.error("返回报文经过拆包后为null");
        }

        // Details are unpacked with the caller's own identify rather than the pack identifier, and
        // only when the converter returned data.
        if (tranData != null && tranData.contains("details")) {
            detailsUnpackHandler.detailsUnpack(converter, tranData, identify);
        }

        if (log.isDebugEnabled()) {
            log.debug("报文拆包结束");
        }
        return tranData;
    }
}
