/*
 * Keeps a process-wide registry of MBSD channel settings (channel, dispatch name, packaging mode,
 * encoding, destination, description), keyed by the upper-cased mxsdFrom value. addConnector
 * builds and stores an entry the first time a key is seen. getConnector looks entries up
 * case-insensitively and returns null until the matching entry has been added.
 */
package com.renribex.bobjesb.connector.impl;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MBSDConnector {

	private static Log log = LogFactory.getLog(MBSDConnector.class);
	
	/**
	 * Shared by all callers through the static methods; every key is stored upper-cased.
	 */
	private static HashMap<String,MBSDConnector> connectors = new HashMap<String,MBSDConnector>();
	
	// 渠道名
	private String channelName;
	
	// 入口分发名
	private String dispatchName;
	
	// 打包方式
	private String packageMode;
	
	// 编码方式
	private String encoding;
	
	// 目的节点，esb报文desc节点的desttitle节点
	private String destination;
	
	// 描述信息
	private String description;
	
	
	/**
	 * 添加一个MBSDConnector连接器实例,实例保存在静态map中
	 * 
	 * */
	public static void addConnector(String channelName,
			String mxsdFrom,
			String dispatchName,
			String packageMode,
			String encoding,
			String destination,
			String description){
		
		if( log.isDebugEnabled() ){
			log.debug("开始加载MBSD接入适配器,渠道名:[" + channelName +"]");
		}
		
		// Keys are upper-cased here and in getConnector, so 'abc' and 'ABC' name the same entry; a
		// null mxsdFrom throws NullPointerException.
		String connectorKey = mxsdFrom.toUpperCase();
		
		// The first registration for a key wins: a later call with the same key is logged but
		// leaves the stored settings unchanged.
		if( !connectors.containsKey(connectorKey) ){
			
		MBSDConnector con = new MBSDConnector();
		con.setChannelName(channelName);
		con.setDispatchName(dispatchName);
		con.setPackageMode(packageMode);
		con.setEncoding(encoding);
		con.setDestination(destination);
		con.setDescription(description);
		
		connectors.put(connectorKey, con);
			
		}
		if( log.isDebugEnabled() ){
			log.debug("加载MBSD接入适配器结束,渠道名:[" + channelName +"]");
		}	
		
	}
	
	
	public static MBSDConnector getConnector(String mxsdFromID){
		
		// A null ID returns null instead of throwing, and an unknown ID also returns null.
		return mxsdFromID == null ? null : connectors.get(mxsdFromID.toUpperCase());
		
	}
	
	
	public String getChannelName() {
		return channelName;
	}
	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
	public String getDispatchName() {
		return dispatchName;
	}
	public void setDispatchName(String dispatchName) {
		this.dispatchName = dispatchName;
	}
	public String getPackageMode() {
		return packageMode;
	}
	public void setPackageMode(String packageMode) {
		this.packageMode = packageMode;
	}
	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}


	public String getDestination() {
		return destination;
	}


	public void setDestination(String destination) {
		this.destination = destination;
	}
	
	

}
