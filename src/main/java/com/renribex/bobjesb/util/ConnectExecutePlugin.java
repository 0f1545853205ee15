/*
 * Runs the plugin group configured for one of four stages of an exchange: before receiving, after
 * receiving, before responding and after responding. Each public method asks getPluginList for
 * that stage's list from the PluginConfig. If the list is non-empty, it asks getExecutor for a
 * PluginExecutor built from that list and hands the executor the list plus the stage's payload:
 * the ProtocolRequest, a PluginBean or the response bytes. A missing list or a missing executor
 * becomes a ConnectorException carrying a code. An empty list only writes a debug log and lets
 * processing go on.
 */
package com.renribex.bobjesb.util;

import com.renribex.integrator.channel.platform.adapter.ProtocolRequest;
import com.renribex.integrator.channel.platform.adapter.config.PluginConfig;
import com.renribex.integrator.channel.platform.exception.app.ConnectorException;
import com.renribex.integrator.channel.platform.plugin.PluginBean;
import com.renribex.integrator.channel.platform.plugin.PluginExecutor;
import com.renribex.integrator.channel.platform.plugin.PluginExecutorFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 通讯接入插件管理
 *
 */
public class ConnectExecutePlugin {

	private static Log log = LogFactory.getLog(ConnectExecutePlugin.class);

	/**
	 * 获取要执行的插件组
	 * @param config
	 * @param flag
	 * @return
	 */
	private static List getPluginList(PluginConfig config,String flag){
		List list = null;
		//根据状态选择要执行的插件
		if(flag.equals("before_receive")){
			//接收前的插件组信息
			list = config.getBeforeRecieve();
		}else if(flag.equals("after_receive")){
			//接收后的插件组信息
			list = config.getAfterRecieve();
		}else if(flag.equals("before_response")){
			//响应前的插件组信息
			list = config.getBeforeResponse();
		}else{
			//响应后的插件组信息
			list = config.getAfterResponse();
		}

		//校验
		if (null == list) {
			if (log.isDebugEnabled()) {
				log.debug("\u83b7\u53d6\u6267\u884c\u63d2\u4ef6\u7ec4\u65f6\u51fa\u73b0\u9519\u8bef\uff0c\u629b\u51fa\u901a\u8baf\u63a5\u5165\u5f02\u5e38\uff01");
			}
			// A null group counts as an error, not as an empty group: the caller gets
			// ConnectorException code 2110 instead of a return value. So callers never receive
			// null from this method.
			throw new ConnectorException("2110");
		}else{
			if (log.isDebugEnabled()) {
				log.debug("\u9700\u8981\u6267\u884c\u7684\u63d2\u4ef6\u6570\u91cf\u4e3a\uff1a[" + list.size() + "]");
			}
		}
		return list;
	}

	/**
	 * 获取执行器
	 * @param pluginList
	 * @return
	 */
	private static PluginExecutor getExecutor(List pluginList){
		// The factory picks the executor from the contents of the list itself. A null result is
		// turned into ConnectorException code 2111 just below.
		PluginExecutor executor = PluginExecutorFactory.getInstance(pluginList);
		if (null == executor) {
			if (log.isDebugEnabled()) {
				log.debug("\u672a\u83b7\u53d6\u5230\u63d2\u4ef6\u6267\u884c\u5668\uff0c\u629b\u51fa\u901a\u8baf\u63a5\u5165\u5f02\u5e38\uff01");
			}
			throw new ConnectorException("2111");
		}
		return executor;
	}

	/**
	 * 执行配置的Protocol插件组
	 * 在接收客户端数据前
	 * @param config
	 * @param request
	 */
	public static void executeBeforeRecieve(PluginConfig config,ProtocolRequest request) {
		//获取插件组
		List list = getPluginList(config,"before_receive");
		// getPluginList has already thrown on null, so only the size test decides anything here.
		// An empty group skips the executor lookup entirely, so code 2111 cannot arise.
		if (null != list && list.size() != 0) {
			//获取执行器
			PluginExecutor executor = getExecutor(list);
			//去执行列表中的类
			executor.execute(list, request);
		}else{
			if(log.isDebugEnabled()){
				log.debug("\u63a5\u6536\u6570\u636e\u524d\u63d2\u4ef6\u7ec4\u4e2d\u6ca1\u6709\u9700\u8981\u6267\u884c\u7684\u63d2\u4ef6\uff0c\u7ee7\u7eed\u540e\u7eed\u64cd\u4f5c\uff01");
			}
		}
	}

	/**
	 * 执行配置的插件组
	 * 在接收客户端数据后
	 * @param config
	 * @param pluginBean
	 */
	public static void executeAfterRecieve(PluginConfig config,PluginBean pluginBean) {
		//获取插件组
		List list = getPluginList(config,"after_receive");
		if (null != list && list.size() != 0) {
			//获取执行器
			PluginExecutor executor = getExecutor(list);
			//去执行列表中的类
			executor.execute(list, pluginBean);
		}else{
			if(log.isDebugEnabled()){
				log.debug("\u63a5\u6536\u6570\u636e\u540e\u63d2\u4ef6\u7ec4\u4e2d\u6ca1\u6709\u9700\u8981\u6267\u884c\u7684\u63d2\u4ef6\uff0c\u7ee7\u7eed\u540e\u7eed\u64cd\u4f5c\uff01");
			}
		}
	}

	/**
	 * 执行配置的插件组
	 * 在响应客户端数据前
	 * @param config
	 * @param pluginBean
	 */
	public static void executeBeforeResponse(PluginConfig config,PluginBean pluginBean) {
		//获取插件组
		List list = getPluginList(config,"before_response");
		if (null != list && list.size() != 0) {
			//获取执行器
			PluginExecutor executor = getExecutor(list);
			//去执行列表中的类
			executor.execute(list, pluginBean);
		}else{
			if(log.isDebugEnabled()){
				log.debug("\u54cd\u5e94\u6570\u636e\u524d\u63d2\u4ef6\u7ec4\u4e2d\u6ca1\u6709\u9700\u8981\u6267\u884c\u7684\u63d2\u4ef6\uff0c\u7ee7\u7eed\u540e\u7eed\u64cd\u4f5c\uff01");
			}
		}
	}


	/**
	 * 执行配置的插件组
	 * 在响应客户端数据后
	 * @param config
	 * @param backmsg
	 */
	public static void executeAfterResponse(PluginConfig config,byte[] backmsg) {
		//获取插件组
		List list = getPluginList(config,"after_response");
		// There is no null test here, but getPluginList never returns null, so this stage behaves
		// the same as the other three.
		if (list.size() != 0) {
			//获取执行器
			PluginExecutor executor = getExecutor(list);
			//去执行列表中的类
			executor.execute(list, backmsg);
		}else{
			if(log.isDebugEnabled()){
				log.debug("\u54cd\u5e94\u6570\u636e\u540e\u63d2\u4ef6\u7ec4\u4e2d\u6ca1\u6709\u9700\u8981\u6267\u884c\u7684\u63d2\u4ef6\uff0c\u7ee7\u7eed\u540e\u7eed\u64cd\u4f5c\uff01");
			}
		}
	}

}
