package com.renribex.bobjesb.plugin.newimpl;

import com.renribex.integrator.channel.platform.plugin.Plugin;

/**
 * @description: 新版拆组包变更逻辑的基类 
 */
public interface IPlugin extends Plugin{
	
	/**
	 * 执行插件方法
	 * 此方法不要抛出异常
	 */
	public void execute(Object data);
 
}
