/*
 * Looks up the shared plugin container, resolves the plugins for a place, mode and transaction id,
 * and runs them in order on the given data.
 */
package com.renribex.bobjesb.plugin.newimpl;

import com.renribex.integrator.channel.platform.exception.app.MessageUnpackException;
import com.renribex.integrator.channel.platform.plugin.PluginExecutor;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 插件服务实现
 *
 */
public class PluginServiceimpl {
	
	private static Log log = LogFactory.getLog(PluginServiceimpl.class);

	/**
	 * mode is passed as the module, so it selects the channel-scope plugins, while tranId selects
	 * the service-scope ones; global plugins for the place always come first.
	 */
	public void test(String place, String mode, String tranId, Object data){
		//获取插件配置
		PluginConfigImpl pluginConfigImpl = PluginConfigContainerFactory.getContainer();
		//获取插件列表
		List pluginList = pluginConfigImpl.getPlugins(place, mode, tranId);
		//执行配置的插件
		PluginExecutor executor = new PluginExecutorImpl();
		executor.execute(pluginList, data);
	}

	/**
	 * 获取插件容器
	 * @return
	 */
	private PluginConfigImpl getPluginConfigContainer() {
		// Returns the same shared instance that test uses, created on first request by the
		// factory.
		PluginConfigImpl pluginConfigImpl = PluginConfigContainerFactory.getContainer();	
		if (null == pluginConfigImpl && log.isDebugEnabled()) {
			log.debug("\u672a\u4ece\u5de5\u5382\u4e2d\u83b7\u53d6\u5230\u62c6\u7ec4\u5305\u63d2\u4ef6\u914d\u7f6e\u5bb9\u5668\uff0c\u629b\u51fa\u62c6\u5305\u5f02\u5e38\uff01");
			throw new MessageUnpackException("1502");
		}
		return pluginConfigImpl;
	}
}
