/*
 * Runs a list of plugins in list order, passing each the same data object.
 */
package com.renribex.bobjesb.plugin.newimpl;

import com.renribex.integrator.channel.platform.plugin.PluginExecutor;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PluginExecutor接口的实现类
 * 
 *
 */
public class PluginExecutorImpl implements PluginExecutor{
	
	private static Log log = LogFactory.getLog(PluginExecutorImpl.class);

	public void execute(List list, Object data) {
		if(log.isInfoEnabled()){
			log.info("\u6267\u884c\u63d2\u4ef6!,\u5171:["+list.size()+"]\u4e2a");
		}
		// Each element must be an IPlugin or the cast throws ClassCastException, and an exception
		// from one plugin propagates and skips the rest.
		for(int i=0;i<list.size();i++){
			IPlugin plugin = (IPlugin)list.get(i);
			plugin.execute(data);
		}
	}
}
