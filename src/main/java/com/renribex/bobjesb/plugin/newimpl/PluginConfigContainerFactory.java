/*
 * Lazily creates one shared PluginConfigImpl under the class lock and returns that same instance
 * to every caller.
 */
package com.renribex.bobjesb.plugin.newimpl;

/**
 * PluginConfigImpl实例工厂
 * 
 *
 */
public final class PluginConfigContainerFactory {

	private static PluginConfigImpl pluginConfigImpl;
	
	public static synchronized PluginConfigImpl getContainer(){
		if(null == pluginConfigImpl){
			pluginConfigImpl = new PluginConfigImpl();
		}
		return pluginConfigImpl;
	}
}
