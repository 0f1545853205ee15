/*
 * Fills in the consumer id on an incoming message. The raw bytes are unpacked with DataTools, and
 * when SYS_HEAD lacks CONSUMER_ID, or holds it as null, the configured "channel" parameter is
 * added in its place. The message is then repacked and stored back in the bean.
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.plugin.AfterRecievePlugin;
import com.renribex.integrator.channel.platform.plugin.PluginBean;
import com.renribex.integrator.channel.platform.plugin.impl.AbstractPlugin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 类说明:添加服务所在渠道系统注册码
 */
public class FillChannelIdPlugin extends AbstractPlugin implements AfterRecievePlugin 
{
	private static Log log = LogFactory.getLog(FillChannelIdPlugin.class); 

	public void execute(PluginBean pluginbean) {
		if(log.isInfoEnabled())
			log.info("渠道接入_添加渠道标识插件[FillChannelIdPlugin][execute]开始执行..");

		byte[] message = pluginbean.getByteArray();

		String channel = this.getParameter("channel");

		CompositeData cd = DataTools.unPack(message);

		// A CONSUMER_ID that is already present keeps its value; only a missing key or null field
		// is filled.
		if(!cd.getStruct("SYS_HEAD").contains("CONSUMER_ID")||cd.getStruct("SYS_HEAD").getField("CONSUMER_ID") == null ){

			cd.getStruct("SYS_HEAD").addField("CONSUMER_ID", DataTools.getStringField(channel));

		}

		// Repacking runs even when nothing was added, so the bytes always pass through
		// DataTools.pack.
		message = DataTools.pack(cd);
		pluginbean.setByteArray(message);

		if (log.isInfoEnabled()){
			log.info("渠道接入_添加渠道标识插件[FillChannelIdPlugin][execute]执行结束!");
		}
	}

}
