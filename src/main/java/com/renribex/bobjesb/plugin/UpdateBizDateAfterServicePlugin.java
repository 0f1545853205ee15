/*
 * Clears the stored business date for a branch after a service call when the response carries a
 * configured return code. setParameters must run first. It sets the session manager name and the
 * code list, and builds a channel-to-branch map from "channel:branch" pairs. execute takes the
 * caller's channel from the session's identify value and reads SYS_HEAD, RET[0], RET_CODE from the
 * response. If that code is listed, it calls CommJournalManagerTools.updateBizDate with the branch
 * and an empty string.
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.renribex.bobjesb.util.CommJournalManagerTools;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.plugin.AfterServicePlugin;
import com.renribex.integrator.channel.platform.plugin.Plugin;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 更新业务起始日期插件，服务后执行 当目标系统返回特定代码的时候，需要把对应渠道的业务起始日期清空
 * 
 * 
 */
public class UpdateBizDateAfterServicePlugin implements AfterServicePlugin, Plugin
{
	private static final Log log = LogFactory.getLog(UpdateBizDateAfterServicePlugin.class);

	// sessionManger
	private String sessionManagerName = null;

	// 渠道号列表
	private String channelList = null;

	// 需要清空的返回错误码
	private String errorDateRetCodeList = null;

	// 渠道与分行对应关系
	private HashMap<String, String> channelListMap = new HashMap<String, String>();

	/**
	 * 实现接口执行方法，
	 */
	public void execute(CompositeData data)
	{
		if (log.isInfoEnabled())
		{
			log.info("插件[UpdateBizDateAfterServicePlugin]执行开始...");
		}
		SessionManager sessionManager = (SessionManager) ComponentManagerGetter.getManager().getComponent(sessionManagerName);
		Identify identify = (Identify) sessionManager.getSessionValue("identify");
		// 得到渠道号
		String channel = identify.getChannel();
		// 看看是不是存在于渠道列表中
		String branchid = channelListMap.get(channel);
		// Channels missing from the map skip all checks. branchid is looked up first and is only
		// used when the key exists.
		if (channelListMap.containsKey(channel))
		{
			// 判断返回码，如在清空列表中，则清空业务日期库中对应记录
			CompositeData sysHead = data.getStruct("SYS_HEAD");
			// 得到RET结构
			if (sysHead != null)
			{
				Array array = sysHead.getArray("RET");
				// Only the first RET entry is examined.
				if (array.size() > 0)
				{
					CompositeData ret = array.getStruct(0);
					// 得到RET_CODE
					Field retcodeField = ret.getField("RET_CODE");
					if (retcodeField != null)
					{
						String retcode = retcodeField.strValue();

						// 在清空列表中找到，清空时间
						if (errorDateRetCodeList.indexOf(retcode + ",") != -1)
						{
							CommJournalManagerTools.updateBizDate(branchid, "");
						}
					}
				}
			}
		}
		if (log.isInfoEnabled())
		{
			log.info("插件[UpdateBizDateAfterServicePlugin]执行结束...");
		}

	}

	/**
	 * 获得name对应参数的值
	 */
	public String getParameter(String para)
	{

		return null;
	}

	/**
	 * 设置参数列表
	 */
	public void setParameters(Map map)
	{
		// 从xml配置文件中获得sessionmanger名字
		sessionManagerName = (String) map.get("sessionManger");
		// 从xml配置文件中获得errorDateRetCodeList
		errorDateRetCodeList = (String) map.get("errorDateRetCodeList");
		// 从xml配置文件中获得channelList，并转换成hashmap
		channelList = (String) map.get("channelList");
		// For example, "01:0001,02:0002" gives {01→0001, 02→0002}. An entry without a colon throws
		// ArrayIndexOutOfBoundsException, and a repeated channel keeps its last branch.
		String[] channelListArr = channelList.split(",");
		for (int i = 0; i < channelListArr.length; i++)
		{
			// 按冒号拆分渠道号与分行号
			String channelinfo = channelListArr[i];
			String[] channelinfoArr = channelinfo.split(":");
			channelListMap.put(channelinfoArr[0], channelinfoArr[1]);

		}

	}

}
