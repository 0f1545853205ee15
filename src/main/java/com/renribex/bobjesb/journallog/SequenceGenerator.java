/*
 * Produces journal serial numbers of the form node-timestamp-counter from a lazily created
 * singleton. The node name comes from the ESB client instanceid property and falls back to ESB
 * when it is absent or empty. generate then joins that name with the current time to the second
 * and a six-digit counter, all under one lock.
 */
package com.renribex.bobjesb.journallog;

import com.renribex.impls.esb.ESBConfig;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 生成applyid
 * 
 */
public class SequenceGenerator {

	private static Log log = LogFactory.getLog(SequenceGenerator.class);

	/**
	 * Created on the first getInstance call; the synchronized method ensures only one instance is
	 * built.
	 */
	private static SequenceGenerator instance = null;

	// 节点名称
	private String nodeName = "";
	
	private Object object = new Object();
	
	// 流水号的备注
	private int seq;

	// 六位流水号
	private DecimalFormat seqFormat = null;

	// 时间格式
	private SimpleDateFormat dateFormat = null;

	/**
	 * @return 单例实例
	 */
	public static synchronized SequenceGenerator getInstance() 
	{
		if (instance == null)            
			instance = new SequenceGenerator();
		
		return instance;
	}

	private SequenceGenerator() {
		if (ESBConfig.getConfig().getProperty("com.renribex.esb.client.instanceid") != null) {
			nodeName = ESBConfig.getConfig().getProperty("com.renribex.esb.client.instanceid");
		}
		if (nodeName == null || "".equals(nodeName)) {
			if (log.isWarnEnabled()) {
				log.warn("[流水组件] 无法获得节点名称[com.renribex.esb.client.instanceid],使用默认节点名称[ESB]");
			}
			nodeName = "ESB";
		}

		// 流水序号
		seq = 1;
		// 流水号格式
		seqFormat = new DecimalFormat("000000");		
		// 日期的format
		dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	}

	/**
	 * @return 生成的流水号
	 */
	public String generate() 
	{
		String result = "";
		int curseq = 1;
		// The formats are not thread-safe, so they are used under the same lock as the counter.
		synchronized(object){
			// The counter wraps from 999999 back to 1, so 000000 is never produced: after 999999,
			// the next call yields 000001.
			if (seq > 999999) {
				seq = 1;
			}			
			curseq = seq++;
			result = nodeName + "-" + dateFormat.format(new Date())+"-" + seqFormat.format(curseq);
		}

		return result;
	}
}
