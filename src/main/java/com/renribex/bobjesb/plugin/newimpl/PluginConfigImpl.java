/*
 * Holds plugin configurations in a scope → place → module map and resolves them into ordered
 * plugin instances. addPlugin files each configuration under the global, channel or service scope,
 * creating map levels as needed. getPlugins concatenates the global list for the place, the
 * channel list for the module and the service list for the transaction id, in that order. Each
 * list is sorted by sequence in place, and every entry's id is turned into a Plugin through
 * PluginProxy metadata. Writes and the sort-and-read step share the lock on containerMap.
 */
package com.renribex.bobjesb.plugin.newimpl;

import com.renribex.integrator.channel.platform.adapter.config.PluginBeanConfig;
import com.renribex.integrator.channel.platform.plugin.Plugin;
import com.renribex.integrator.channel.platform.plugin.manage.PluginProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 插件配置实现
 */
public class PluginConfigImpl implements IPluginConfig{
	
	/**
	 * getPlugins looks global configurations up with "global" as both scope and module, so they
	 * are only found when added under module "global".
	 */
	private final String GLOBAL = "global";
	private final String CHANNEL = "channel";
	private final String SERVICE = "service";
	
	private static Log log = LogFactory.getLog(PluginConfigImpl.class);

	/**
	 * 插件配置容器: scope -> place -> module -> 插件配置列表
	 */
	private Map<String,Map<String,Map<String,List<PluginBeanConfig>>>> containerMap = Collections.synchronizedMap(new HashMap<String,Map<String,Map<String,List<PluginBeanConfig>>>>());
	
	/**
	 * 获取插件
	 * place:ESB平台标记
	 * module:应用/系统标记
	 * tranId:服务标记
	 */
	public List<Plugin> getPlugins(String place,String module,String tranId){
		if(log.isInfoEnabled()){
			log.info("\u83b7\u53d6["+place+"]\u7684["+module+"]\u4e0e["+tranId+"]\u63d2\u4ef6!");
		}
		List<Plugin> resultList = new ArrayList<Plugin>();
		//1,获取全局插件
		List<Plugin> globalList = getPlugin(GLOBAL, place, GLOBAL);
		if(log.isInfoEnabled()){
			log.info(place+"\u7684\u5168\u5c40\u63d2\u4ef6\u5171"+globalList.size()+"\u4e2a!");
		}
		if(globalList.size()>0){
			resultList.addAll(globalList);
		}
		//2,获取渠道插件
		List<Plugin> channelList = getPlugin(CHANNEL, place, module);
		if(log.isInfoEnabled()){
			log.info(place+"\u7684\u6e20\u9053\u63d2\u4ef6\u5171"+channelList.size()+"\u4e2a!");
		}
		if(channelList.size()>0){
			resultList.addAll(channelList);
		}
		//3,获取服务插件
		List<Plugin> serviceList = getPlugin(SERVICE, place, tranId);
		if(log.isInfoEnabled()){
			log.info(place+"\u7684\u670d\u52a1\u63d2\u4ef6\u5171"+serviceList.size()+"\u4e2a!");
		}
		if(serviceList.size()>0){
			resultList.addAll(serviceList);
		}
		if(log.isInfoEnabled()){
			log.info(place+"\u7684\u5168\u90e8\u63d2\u4ef6\u5171"+resultList.size()+"\u4e2a!");
		}
		return resultList;
	}
	
	/**
	 * 获取插件,将插件配置转换为IPlugin对象
	 * @param place
	 * @param module
	 * @param scope
	 * @return
	 */
	private List<Plugin> getPlugin(String scope,String place,String module){
		// A scope with no entries yields an empty list.
		List<Plugin> resultList = new ArrayList<Plugin>();
		//判断container中是否存在插件配置信息,不存在时返回空集合
		if(containerMap.containsKey(scope)){
			// When the place or module is absent this fresh empty list is kept, so nothing is
			// sorted or resolved.
			List<PluginBeanConfig> tempList = new ArrayList<PluginBeanConfig>();
			Map<String,Map<String,List<PluginBeanConfig>>> tempMap = containerMap.get(scope);
			if(tempMap.containsKey(place) && tempMap.get(place).containsKey(module)){
				tempList = tempMap.get(place).get(module);
			}
			if(log.isInfoEnabled()){
				log.info("\u5f97\u5230["+scope+"]:["+place+"]\u63d2\u4ef6\u914d\u7f6e\u5171["+tempList.size()+"]\u4e2a!");
			}
			// The stored list is sorted and read under the lock that addPlugin holds.
			synchronized (containerMap) {
				//按sequence排序插件
				compositor(tempList);
				//获取插件元数据
				PluginProxy pp = PluginProxy.getInstance();
				// The result follows the sorted sequence. The module argument (the tran id for
				// service scope, "global" for global scope) is passed to PluginProxy together with
				// each id.
				for(PluginBeanConfig pluginBeanConfig : tempList){
					//插件组件ID
					String id = pluginBeanConfig.getId();
					resultList.add(pp.getPluginMetaData(module, id).getPlugin());
				}
			}
		}
		return resultList;
	}
	
	/**
	 * 插件排序,根据配置中的sequence进行升序排序
	 * @param tempList
	 */
	private void compositor(List<PluginBeanConfig> tempList){
		// Selection sort on the stored list itself: for each i it finds the smallest sequence from
		// i onward and moves that entry to i. With sequences 3, 1, 2 the first pass gives 1, 3, 2
		// and the second gives 1, 2, 3.
		for(int i=0;i<tempList.size();i++){
			int min=i;
			for(int j=i;j<tempList.size();j++){
				// The strict greater-than keeps the earliest entry among equal sequences, and
				// remove-then-insert shifts the rest in order, so ties stay in insertion order.
				if(Integer.valueOf(tempList.get(min).getSequence()) > Integer.valueOf( tempList.get(j).getSequence())){
					min=j;
				}
			}
			PluginBeanConfig tempPBC = tempList.get(min);
			tempList.remove(min);
			tempList.add(i, tempPBC);
		}
	}
	

	/**
	 * 将插件添加到插件容器中
	 * @param scope
	 * @param place
	 * @param module
	 * @param pluginbeanconfig
	 */
	public void addPlugin(String scope, String place, String module, PluginBeanConfig pluginbeanconfig) {
		if(log.isDebugEnabled()){
			log.debug("\u6dfb\u52a0\u63d2\u4ef6scope:["+scope+"],place:["+place+"],module:["+module+"]");
		}
		// Scopes other than the three constants are ignored without error.
		synchronized (containerMap) {
			if(GLOBAL.equals(scope)){ //全局插件
				setContainer(GLOBAL, place, module, pluginbeanconfig);
			}else if(CHANNEL.equals(scope)){ //渠道插件
				setContainer(CHANNEL, place, module, pluginbeanconfig);
			}else if(SERVICE.equals(scope)){//服务插件
				setContainer(SERVICE, place, module, pluginbeanconfig);
			}
		}
		if(log.isDebugEnabled()){
			log.debug("\u63d2\u4ef6\u5bb9\u5668\u5185\u5bb9\u4e3a:["+containerMap+"]");
		}
	}
	
	/**
	 * 将插件配置放到容器中
	 * @param scope
	 * @param place
	 * @param module
	 * @param pluginbeanconfig
	 */
	private void setContainer(String scope, String place, String module, PluginBeanConfig pluginbeanconfig){
		// Creates each missing level on the way down and appends to an existing list, so a
		// configuration added twice is returned twice by getPlugins. Callers must hold the
		// containerMap lock, as addPlugin does, because the inner HashMaps and lists are not
		// synchronized.
		if(!containerMap.containsKey(scope)){ //新的scope通道
			Map<String,Map<String,List<PluginBeanConfig>>> tempMap1 = new HashMap<String,Map<String,List<PluginBeanConfig>>>();
			Map<String,List<PluginBeanConfig>> tempMap2 = new HashMap<String, List<PluginBeanConfig>>();
			List<PluginBeanConfig> tempList = new ArrayList<PluginBeanConfig>();
			tempList.add(pluginbeanconfig);
			tempMap2.put(module, tempList);
			tempMap1.put(place, tempMap2);
			containerMap.put(scope, tempMap1);
		}else{
			Map<String,Map<String, List<PluginBeanConfig>>> tempMap1 = containerMap.get(scope);
			if(!tempMap1.containsKey(place)){ //新的place通道
				Map<String,List<PluginBeanConfig>> tempMap2 = new HashMap<String, List<PluginBeanConfig>>();
				List<PluginBeanConfig> tempList = new ArrayList<PluginBeanConfig>();
				tempList.add(pluginbeanconfig);
				tempMap2.put(module, tempList);
				tempMap1.put(place, tempMap2);
			}else{
				Map<String,List<PluginBeanConfig>> tempMap2 = tempMap1.get(place);
				if(!tempMap2.containsKey(module)){ //新的module通道
					List<PluginBeanConfig> tempList = new ArrayList<PluginBeanConfig>();
					tempList.add(pluginbeanconfig);
					tempMap2.put(module, tempList);
				}else{
					//追加到已有的插件配置列表
					tempMap2.get(module).add(pluginbeanconfig);
				}
			}
		}
	}
}
