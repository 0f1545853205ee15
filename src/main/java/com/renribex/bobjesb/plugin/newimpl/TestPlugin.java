/*
 * Logs any byte-array input as comma-separated signed decimal byte values, e.g. {1, -2} becomes
 * "1,-2", and ignores other input types.
 */
package com.renribex.bobjesb.plugin.newimpl;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 新插件接口测试
 * 
 *
 */
public class TestPlugin implements IPlugin{

	private static final Log log = LogFactory.getLog(TestPlugin.class);	
	
	public void execute(Object data) {
		if(data instanceof byte[]){
			byte[] tempData = (byte[])data;
			StringBuffer buffer = new StringBuffer();
			for(byte b:tempData){
				buffer.append(b).append(",");
			}
			// The substring cuts off the trailing comma added after the last byte.
			log.error("\u6d4b\u8bd5\u65b0\u63d2\u4ef6!,\u63a5\u6536\u5230\u7684\u6570\u636e\u4e3a"+buffer.toString().substring(0,buffer.length()-1));
		}
	}
	
	public String getParameter(String para) {
		return null;
	}

	/**
	 * Accepts and ignores any parameters.
	 */
	public void setParameters(Map map) {
		
	}

}
