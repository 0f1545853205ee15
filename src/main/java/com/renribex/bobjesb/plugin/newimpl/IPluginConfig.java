package com.renribex.bobjesb.plugin.newimpl;

import com.renribex.integrator.channel.platform.adapter.config.PluginBeanConfig;

import java.util.List;

/**
 * 插件配置接口
 * 
 *
 */
public interface IPluginConfig {
	
	/**
	 * 获取插件
	 * place:ESB平台标记
	 * module:应用/系统标记
	 * tranId:服务标记
	 */
	public List<?> getPlugins(String place,String module,String tranId);

	
	/**
	 * 添加插件到容器中
	 * @param scope
	 * @param place
	 * @param module
	 * @param pluginbeanconfig
	 */
	public void addPlugin(String scope,String place,String module,PluginBeanConfig pluginbeanconfig);

}
