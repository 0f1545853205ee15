/*
 * Re-encodes the raw request bytes after receipt. The bytes are decoded with the charset named by
 * the srcEnCode parameter and encoded with desEnCode, and the result replaces the bean's byte
 * array. For example, with srcEnCode GBK and desEnCode UTF-8, a GBK message leaves as UTF-8 bytes.
 */
package com.renribex.bobjesb.plugin;

import com.renribex.integrator.channel.platform.exception.app.PluginException;
import com.renribex.integrator.channel.platform.plugin.AfterRecievePlugin;
import com.renribex.integrator.channel.platform.plugin.PluginBean;
import com.renribex.integrator.channel.platform.plugin.impl.AbstractPlugin;

import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 类说明:<br>
 * 
 * 1.作用:渠道接入报文转码插件<br>
 * 
 */
@SuppressWarnings("unchecked")
public class ChannelComp15 extends AbstractPlugin implements AfterRecievePlugin {

	private static Log log = LogFactory.getLog(ChannelComp15.class);

	public void execute(PluginBean pluginbean) {
		if (log.isInfoEnabled()) {
			log.info("渠道接入_报文转码插件[ChannelComp15][execute]开始执行..");
		}
		byte[] message = pluginbean.getByteArray();
		String srcEnCode = this.getParameter("srcEnCode");// 源编码格式
		String desEnCode = this.getParameter("desEnCode");// 转换后编码格式
		try {
			String getMsg = new String(message, srcEnCode);
			if (log.isDebugEnabled()) {
				log.debug("将输入字节数组序列化为字符串，处理后数据为:[" + getMsg + "]");
			}
			// Round-trips the text through desEnCode; characters that charset cannot represent
			// come back as its replacement character.
			getMsg = new String(getMsg.getBytes(desEnCode), desEnCode);
			if (log.isDebugEnabled()) {
				log.debug("将原编码格式的字符串转换为目标编码格式的字符串，处理后数据为:[" + getMsg + "]");
			}
			message = getMsg.getBytes(desEnCode);
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log
						.error(
								"系统运行时出现可知异常，错误码为[600003],错误原因为[报文转码异常],异常堆栈为:",
								e);
			}
			// An unknown charset name stops processing with error code 600003 and leaves the
			// bean's bytes unchanged.
			throw new PluginException("600003", "报文转码异常");
		}
		pluginbean.setByteArray(message);
		if (log.isInfoEnabled()) {
			log.info("渠道接入_报文转码插件[ChannelComp15][execute]执行结束!");
		}
	}

	public static void main(String[] args) {
	}

}
