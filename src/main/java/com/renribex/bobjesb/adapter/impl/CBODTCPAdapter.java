/*
 * Sends one request byte array over a new TCP connection to a configured host and port and returns
 * the reply bytes, opening and closing a socket on each call. setConfig must run before doComm: it
 * reads the address, the port and both timeouts, then builds configMap. configMap is handed to
 * CBODCommunicationTools on both the write path and the read path, where the read path uses the
 * "OUTPUT" marker to frame the reply. doComm records the destination, the request time and the
 * reply time through JournalLogger. It reports failures as ExEsbException with code "70" and a
 * sub-code for connect, I/O or other errors.
 */
package com.renribex.bobjesb.adapter.impl;

import com.bob.front.cbod.communication.CBODCommunicationTools;
import com.dc.eai.adapter.Adapter;
import com.dc.eai.config.AdapterConfig;
import com.dc.util.NumberUtils;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CBODTCPAdapter implements Adapter {
	private static Log log = LogFactory.getLog(CBODTCPAdapter.class);

	/**
	 * Stays null, and commport stays 0, until setConfig runs.
	 */
	private String address = null;

	private int commport = 0;

	/**
	 * Read timeout in milliseconds; setConfig always replaces this default with the configured
	 * seconds times 1000, so "30" becomes 30000.
	 */
	private int timeout = 60 * 1000;

	/**
	 * The 5-second default survives only when the conntimeout attribute is absent.
	 */
	private int conntimeout = 5 * 1000;

	private static final String ADDRESS = "address";

	private static final String COMMPORT = "commport";

	private static final String TIMEOUT = "timeout";

	private static final String CONNTIMEOUT = "conntimeout";

	private AdapterConfig adapterConfig = null;

	/**
	 * Holds only String values and is null until setConfig calls configCopy.
	 */
	private HashMap configMap = null;

	public CBODTCPAdapter() {
		super();
	}

	/**
	 * @see com.dc.eai.adapter.Adapter#setConfig(com.dc.eai.config.AdapterConfig)
	 */
	public void setConfig(AdapterConfig adapterConfig) {
		// Stored first because configCopy reads this.adapterConfig rather than the parameter.
		this.adapterConfig = adapterConfig;
		// 连接地址
		address = adapterConfig.getAttribute(ADDRESS);
		// 端口号
		commport = NumberUtils.intValue(adapterConfig.getAttribute(COMMPORT));
		// 交易超时时间
		timeout = NumberUtils.intValue(adapterConfig.getAttribute(TIMEOUT)) * 1000;
		// 连接超时时间
		if(adapterConfig.getAttribute(CONNTIMEOUT) != null)
			conntimeout = NumberUtils.intValue(adapterConfig.getAttribute(CONNTIMEOUT)) * 1000;
		//拷贝配置信息
		configCopy();
	}

	/**
	 * @see com.dc.eai.adapter.Adapter#getConfig()
	 */
	public AdapterConfig getConfig() {
		return adapterConfig;
	}

	/**
	 * @see com.dc.eai.adapter.Adapter#doComm(java.lang.Object)
	 */
	public Object doComm(Object request) {
		if (log.isDebugEnabled()) {
			log.debug("CBOD报文通讯,开始处理通讯接出请求!");
		}
		// 请求
		byte[] req = (byte[]) request;
		// 返回
		byte[] res = null;

		// The cast above runs before the try, so a request that is not a byte[] escapes as a
		// ClassCastException rather than an ExEsbException.
		InputStream is = null;

		OutputStream os = null;

		BufferedOutputStream bos = null;

		Socket client = null;

		try {

			if (log.isInfoEnabled()){
				log.info("CBOD报文通讯,报文后台服务系统IP地址:["+address+"],端口为:["+commport+"]...");
			}

			//登记日志字段—报文后台服务IP、交易端口号、交易请求时间
			JournalLogger.addJournalProp("destIp", address);
			JournalLogger.addJournalProp("destPort", String.valueOf(commport));
			JournalLogger.addJournalProp("destReqTime", JournalLogger.getCurrentTime());
			//登记日志字段—报文后台服务IP、交易端口号、交易请求时间
			
			client = new Socket();
			try {
				// A connect timeout is converted here, so the outer IOException handler never sees
				// it and the ExEsbException handler passes it on unchanged.
				client.connect(new InetSocketAddress(address, commport),conntimeout);
			} catch (SocketTimeoutException e) {
				throw new ExEsbException("70","E701","CBOD报文通讯,建立到以下地址的链接["+ address + ":" + commport + "]超时，抛出通讯接出异常!",null,e);
			}

			os = client.getOutputStream();
			// The request must be fully written before the reply is read, because the peer answers
			// only after receiving it.
			bos = new BufferedOutputStream(os);
			// 发送请求
			this.writeMessage(bos, req);
			
			//返回
			res = this.readMessage(client, is);
			
			//登记日志字段—返回时间
			JournalLogger.addJournalProp("destResTime", JournalLogger.getCurrentTime());
			//登记日志字段—返回时间

		} catch (UnknownHostException e) {
			// UnknownHostException is an IOException subclass, so this handler has to come before
			// the IOException one to be reachable.
			throw new ExEsbException("70","E701","CBOD报文通讯,建立到以下地址的链接["+ address + ":" + commport + "]超时，抛出通讯接出异常!",null,e);
		} catch (IOException e) {
			// Also covers read timeouts raised after setSoTimeout in readMessage, since
			// SocketTimeoutException is an IOException.
			throw new ExEsbException("70","E704","CBOD报文通讯,建立到以下地址的链接["+ address + ":" + commport + "]超时，抛出通讯接出异常!",null,e);
		}  catch (ExEsbException e) {
			// doComm declares no checked exceptions, so ExEsbException is unchecked and would
			// otherwise be rewrapped as E703 by the Exception handler below.
			throw e;
		}catch (Exception e) {
			throw new ExEsbException("70","E703","CBOD报文通讯,通讯接出捕获通讯异常，抛出通讯接出异常!",null,e);
		}finally {
			// Close failures are only logged, so they never replace the returned reply or the
			// exception already being thrown.
			if (null != os) {
				try {
					os.close();
				} catch (IOException e) {
					if (log.isErrorEnabled()){
						log.error("CBOD报文通讯,关闭输入流时捕获IO错误，抛出通讯接出异常!");
					}
				}
			}
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					if (log.isErrorEnabled()){
						log.error("CBOD报文通讯,关闭输入流时捕获IO错误，抛出通讯接出异常!");
					}
				}
			}
			// Closing the socket also closes its input and output streams.
			if (null != client) {
				try {
					client.close();
				} catch (IOException e) {
					if (log.isErrorEnabled()){
						log.error("CBOD报文通讯,关闭链接时捕获IO错误，抛出通讯接出异常!");
					}
				}
			}
		}
		if (log.isInfoEnabled()){
			log.info("CBOD报文通讯,通讯接出处理完毕!");
		}

		return res;
	}
	
	/**
	 * 读报文。
	 * 
	 * @param client
	 * @param is
	 * @return
	 * @throws Exception 
	 */
	private byte[] readMessage(Socket client, InputStream is) throws Exception {
		if (log.isDebugEnabled()){
			log.debug("CBOD报文通讯,开始接收返回数据！");
		}
		
		// Set before reading so that each blocking read in getMessageByMsgLen waits at most
		// timeout milliseconds.
		client.setSoTimeout(timeout);
		is = client.getInputStream();
		
		//返回报文
		byte[] responseData = null;
		
		BufferedInputStream bis = null;
		bis = new BufferedInputStream(is);
		// Framing of the reply is driven by the length and EBCDIC field settings that configCopy
		// placed in configMap.
		responseData = CBODCommunicationTools.getMessageByMsgLen(bis,configMap,"OUTPUT");
		//返回报文
		
		if (log.isDebugEnabled()){
			log.debug("CBOD报文通讯,返回数据接收完毕，接收的返回数据长度为：[" + responseData.length + "]！");
		}
		return responseData;
	}
	
	/**
	 * 写报文。
	 * 
	 * @param bos
	 * @param buff
	 * @throws IOException 
	 */
	private void writeMessage(BufferedOutputStream bos, byte[] buff) throws IOException {
		if (log.isDebugEnabled()){
			log.debug("CBOD报文通讯,开始发送数据！");
		}
		
		CBODCommunicationTools.cycleWriteMessage(bos, buff,configMap);
		
		if (log.isDebugEnabled()){
			log.debug("CBOD报文通讯,数据发送完毕，发送数据的长度为：[" + buff.length + "]！");
		}
	}
	
	/**
	 * Rebuilds the map on every setConfig call. Missing optional settings fall back to
	 * decimal-string defaults: header length 23, length field of 8 bytes at position 15, and an
	 * EBCDIC field at position 7 of length 8 with a value of eight spaces. buffercapacity and
	 * socketCircleReaderTimes have no default, so they are left out when not configured.
	 */
	private void configCopy(){
		//参数配置信息
		configMap = new HashMap();
		//Socket读写缓存大小
		if(this.adapterConfig.getAttribute("buffercapacity") != null){
			configMap.put("buffercapacity", this.adapterConfig.getAttribute("buffercapacity"));
		}
		//系统头下送报文长度
		if(this.adapterConfig.getAttribute("systemHeaderLength") != null){
			configMap.put("systemHeaderLength", this.adapterConfig.getAttribute("systemHeaderLength"));
		}else{
			configMap.put("systemHeaderLength", String.valueOf(23));
		}
		//返回报文长度域长度
		if(this.adapterConfig.getAttribute("messageLengthFieldLen") != null){
			configMap.put("messageLengthFieldLen", this.adapterConfig.getAttribute("messageLengthFieldLen"));
		}else{
			configMap.put("messageLengthFieldLen", String.valueOf(8));
		}
		//返回报文长度域位置
		if(this.adapterConfig.getAttribute("messageLengthFieldPosition") != null){
			configMap.put("messageLengthFieldPosition", this.adapterConfig.getAttribute("messageLengthFieldPosition"));
		}else{
			configMap.put("messageLengthFieldPosition", String.valueOf(15));
		}
		//返回报文EBCDIC注标域位置
		if(this.adapterConfig.getAttribute("messageCheckEBCDICFieldPosition") != null){
			configMap.put("messageCheckEBCDICFieldPosition", this.adapterConfig.getAttribute("messageCheckEBCDICFieldPosition"));
		}else{
			configMap.put("messageCheckEBCDICFieldPosition", String.valueOf(7));
		}
		//返回报文EBCDIC注标域长度
		if(this.adapterConfig.getAttribute("messageCheckEBCDICFieldLength") != null){
			configMap.put("messageCheckEBCDICFieldLength", this.adapterConfig.getAttribute("messageCheckEBCDICFieldLength"));
		}else{
			configMap.put("messageCheckEBCDICFieldLength", String.valueOf(8));
		}
		//返回报文EBCDIC注标值
		if(this.adapterConfig.getAttribute("messageCheckEBCDICFieldValue") != null){
			configMap.put("messageCheckEBCDICFieldValue", this.adapterConfig.getAttribute("messageCheckEBCDICFieldValue"));
		}else{
			configMap.put("messageCheckEBCDICFieldValue", "        ");
		}
		//循环读取次数
		if(this.adapterConfig.getAttribute("socketCircleReaderTimes") != null){
			configMap.put("socketCircleReaderTimes", adapterConfig.getAttribute("socketCircleReaderTimes"));
		}
	}
}
