/*
 * Packs a CompositeData request into bytes, sends it over a new TCP socket to the host configured
 * for its SERVICE_CODE, then reads and unpacks the reply. setConfig must run first, as it builds
 * the MBSDTCPAdapterConfig instance that doComm queries by service code. doComm copies that
 * per-service map, sets its TIMEOUT entry to the waittime value and hands the copy to
 * MBSDAdapterUtils for writing and reading. A timeout wrapped in ExEsbException becomes a
 * synthesised reply carrying retcode; most other failures are thrown.
 */
package com.renribex.bobjesb.adapter.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.config.AdapterConfig;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.esb.util.NewConvertUtil;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.MBSDAdapterUtils;
import com.renribex.bobjesb.util.MBSDTCPAdapterConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BOBESBTCPAdapter implements Adapter{
	private static Log log = LogFactory.getLog(BOBESBTCPAdapter.class);
	private AdapterConfig config;
	/**
	 * Written as a string into the TIMEOUT entry of the per-service map; stays 8 unless waittime
	 * is configured.
	 */
	private int time = 8;
	private String retcode = "0000";
	
	private static final String waittimeFlag = "waittime";	
	private static final String retcodeFlag = "retcode";
	
	public void setConfig(AdapterConfig config) {
		this.config = config;	
		MBSDTCPAdapterConfig.newInstance(config);
	}

	public AdapterConfig getConfig() {
		return config;
	}
	
	private void init(AdapterConfig config) {
		if(null != config.getAttribute(waittimeFlag)) {
			this.time = Integer.parseInt(config.getAttribute(waittimeFlag));
		}
		if(null != config.getAttribute(retcodeFlag)) {
			this.retcode = config.getAttribute(retcodeFlag);
		}
	}

	public Object doComm(Object request) {
		if(log.isInfoEnabled()) {
			log.info("通讯接出开始处理请求！");
		}
		// Re-read on every call; an absent attribute leaves the previous value, starting from 8
		// and "0000".
		init(config);
		
		CompositeData reqData = (CompositeData)request;
		CompositeData resData = null;
		byte[] req = null;
		byte[] res = null;
		Socket client = null;
		String serviceCode = null;	
		String address = null;	
		int commport = 0;
		int conntimeout = 5000;
		HashMap configMap = null;
		
		try {
			Field tmpField = reqData.getStruct("SYS_HEAD").getField("SERVICE_CODE");
			// 判断服务号
			if(tmpField == null || tmpField.strValue().trim().equals("")) {
				throw new ExEsbException("70", "E001", "请求报文中服务标识[SERVICE_CODE]为空!", null);
			}
			serviceCode = tmpField.strValue();
			
			// 判断服务号tcp 配置是否存在
			HashMap tmpMap = MBSDTCPAdapterConfig.getInstance().getMBSDTCPAdapterConfigByName(serviceCode);
			if(tmpMap == null || tmpMap.isEmpty()) {
				throw new ExEsbException("70", "E001", "请求报文中服务标识[SERVICE_CODE]为空!", null);
			}
			// The copy keeps the TIMEOUT override out of the map held by MBSDTCPAdapterConfig,
			// which later calls for the same service read again.
			configMap = (HashMap)tmpMap.clone();
			configMap.put("Timeout".toUpperCase(), String.valueOf(time));
			
			if(log.isDebugEnabled()) {
				log.debug("适配器" + "["+serviceCode+"]配置信息为:["+configMap+"]");
			}
			
			address = (String)configMap.get("Address".toUpperCase());
			// A missing or non-numeric PORT or CONNTIMEOUT throws NumberFormatException. It lands
			// in the Throwable branch and is rethrown.
			commport = Integer.parseInt((String)configMap.get("Port".toUpperCase()));
			conntimeout = Integer.parseInt((String)configMap.get("ConnTimeout".toUpperCase()));
			
			// 组包
			NewConvertUtil connUtil = new NewConvertUtil();
			req = connUtil.pack(reqData);	
			
			if(log.isInfoEnabled()) {
				log.info("开始建立连接"+"address["+address+"]"+"commport["+commport+"]");
			}		
			JournalLogger.addJournalProp("destIp", address);
			JournalLogger.addJournalProp("destPort", String.valueOf(commport));
			JournalLogger.addJournalProp("destReqTime", JournalLogger.getCurrentTime());
			//建立socket信道
			client = new Socket();
			try {
				// CONNTIMEOUT is in milliseconds here; a timeout is wrapped as E701 with the
				// SocketTimeoutException as cause, which the ExEsbException branch below turns
				// into the synthesised reply.
				client.connect(new InetSocketAddress(address, commport), conntimeout);
			} catch(SocketTimeoutException e) {
				throw new ExEsbException("70", "E701", "建立到以下地址的链接["+address+":"+commport+"]超时，抛出通讯接出异常！" + e.getMessage(), null, e);
			}
			// 发送数据
			MBSDAdapterUtils.writerMessage(client, req, configMap);
			if(log.isDebugEnabled()) {
				log.debug("开始接收返回数据！");
			}
			// 接收响应报文			
			res = MBSDAdapterUtils.readMessage(client, configMap);
			if(res == null) {
				// E007 has no cause, so the ExEsbException branch rethrows it.
				throw new ExEsbException("70", "E007", "接收响应报文为空!", null);
			}
			JournalLogger.addJournalProp("destResTime", JournalLogger.getCurrentTime());
			if(log.isDebugEnabled()) {
				// Decoded with the platform default charset, for the log only.
				log.debug("接收到的响应报文为："+"["+new String(res)+"]");
			}
			// 解包
			resData = connUtil.unpack(res);
			if(log.isDebugEnabled()) {
				log.debug("报文数据接收完成,接收报文内容为:["+resData+"]");
			}
		} catch (UnknownHostException e) {
			throw new ExEsbException("70", "E701", "无法建立到以下地址的链接["+address+":"+commport+"]，抛出通讯接出异常！" + e.getMessage(), null, e);
		} catch (IOException e) {
			throw new ExEsbException("70", "E704", "通讯接出捕获IO错误，抛出通讯接出异常:"+e.getMessage(), null, e);
		} catch(ExEsbException e) {	
			// Only a connect or read timeout is answered with the timeout reply.
			if(!(e.getCause() instanceof SocketTimeoutException)) {
				throw e;
			}
			resData = DataTools.getRetData(retcode, "后台系统处理超时", "S");
			if(log.isWarnEnabled()){
				 log.warn("通讯接出捕获通讯异常, 按照异步超时处理!",e);
			}
		} catch(Throwable t) {	
			// Runtime exceptions pass through unchanged; only errors and checked throwables not
			// caught above get the timeout reply.
			if(t instanceof RuntimeException) {
				throw (RuntimeException)t;
			}
			resData = DataTools.getRetData(retcode, "后台系统处理超时", "S");
			if(log.isWarnEnabled()){
				 log.warn("通讯接出捕获通讯异常, 按照异步超时处理!",t);
			}
		} finally {
			// The close is skipped for a socket already closed, and a close failure is only logged
			// so it does not replace the result or the exception.
			if(null != client && !client.isClosed()) {
				try {
					client.close();
				} catch (IOException e1) {
					if(log.isErrorEnabled()) {
						log.error("关闭链接时捕获IO错误，抛出通讯接出异常！");
					}
				}
			}
		}
		if(log.isInfoEnabled()) {
			log.debug("通讯接出处理完毕！");
		}
		return resData;
	}

}
