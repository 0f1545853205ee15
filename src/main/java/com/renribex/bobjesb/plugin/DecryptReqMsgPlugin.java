/*
 * Decrypts the incoming request with triple DES, using a key derived from the channelId parameter,
 * and puts the plain bytes back in the plugin bean. If any step fails, the message is replaced by
 * a packed error reply instead, so no exception leaves execute.
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.packconv.StandardPackageConverter;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.EncryTool;
import com.renribex.integrator.channel.platform.plugin.AfterRecievePlugin;
import com.renribex.integrator.channel.platform.plugin.PluginBean;
import com.renribex.integrator.channel.platform.plugin.impl.AbstractPlugin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DecryptReqMsgPlugin extends AbstractPlugin implements AfterRecievePlugin{

    private static Log log = LogFactory.getLog(DecryptReqMsgPlugin.class);
    
    public void execute(PluginBean pluginbean) {
        if (log.isInfoEnabled()) {
            log.info("渠道接入报文解密插件[decryptReqMsgPlugin][execute]开始执行..");
        }
        byte[] message = null;
        try {
            String channel = this.getParameter("channelId");
            message = pluginbean.getByteArray();
            byte[] key = DataTools.createKeyByChannel(channel);
            message = EncryTool.decrypt3DESByte(key, message);
        } catch (Exception e) {
            if(log.isErrorEnabled()) {
                log.error("渠道上送请求报文解密失败：", e);
            }
            // The fallback reply carries code E001 and status F and is packed by
            // StandardPackageConverter with a default IOConfig, so later stages receive this error
            // packet in place of the request.
            CompositeData comp = DataTools.getRetData("E001", "请求数据解密异常", "F");
            StandardPackageConverter standardConverter = new StandardPackageConverter();
            OutputPacket out = new OutputPacket();
            standardConverter.pack(out, comp, new IOConfig());
            message = out.getBuff();
        }
        pluginbean.setByteArray(message);
        if (log.isInfoEnabled()) {
            log.info("渠道接入报文解密插件[encryptReqMsgPlugin][execute]执行结束");
        }
    }
}
