/*
 * Encrypts a response body before it goes back to the channel by replacing the plugin bean's bytes
 * with their 3DES ciphertext under a key built from the configured channelId parameter. If
 * reading, key building or encryption throws, the bean instead receives a packed error structure
 * with code E001, message text and status F.
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.packconv.StandardPackageConverter;
import com.dc.eai.data.CompositeData;
import com.renribex.integrator.channel.platform.plugin.BeforeResponsePlugin;
import com.renribex.integrator.channel.platform.plugin.PluginBean;
import com.renribex.integrator.channel.platform.plugin.impl.AbstractPlugin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 下送渠道报文加密类
 */
public class EncryptResMsgPlugin extends AbstractPlugin implements
		BeforeResponsePlugin {

	private static Log log = LogFactory.getLog(EncryptResMsgPlugin.class);

	public void execute(PluginBean pluginbean) {
		
		if (log.isInfoEnabled()) {
			log.info("下送渠道响应报文加密[EncryptResMsgPlugin]开始执行.....");
		}

		byte[] message = null;
		try {
			message = pluginbean.getByteArray();

			String channel = this.getParameter("channelId");

			// The key depends only on the channel id, so every response for one channel is
			// encrypted with the same key.
			byte[] key = com.renribex.bobjesb.util.DataTools.createKeyByChannel(channel);

			message = com.renribex.bobjesb.util.EncryTool.encrypt3DESByte(key, message);

		} catch (Exception e) {

			if (log.isErrorEnabled()) {
				log.error("下送渠道响应报文加密[EncryptResMsgPlugin]异常", e);
			}

			// The fallback body is packed with the standard converter and stored without
			// encryption.
			CompositeData comp = com.renribex.bobjesb.util.DataTools.getRetData(
					"E001", "响应数据加密异常", "F");
			StandardPackageConverter standardConverter = new StandardPackageConverter();
			OutputPacket out = new OutputPacket();
			standardConverter.pack(out, comp, new IOConfig());
			message = out.getBuff();

		}

		// Runs on both paths: after success it holds the ciphertext, and after a failure it holds
		// the unencrypted error packet.
		pluginbean.setByteArray(message);

		if (log.isInfoEnabled()) {
			log.info("下送渠道响应报文加密[EncryptResMsgPlugin]执行结束");
		}

	}
}
