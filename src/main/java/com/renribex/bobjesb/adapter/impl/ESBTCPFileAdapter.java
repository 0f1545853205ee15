/*
 * Transfers one file over a plain TCP socket, either sending it to or fetching it from a
 * configured host. setConfig stores the config and lets init read the address, port, timeouts and
 * buffer size. Each doComm call then opens a new socket, records the destination and timestamps in
 * the journal, and passes the socket to MBSDAdapterUtils to put or get the named file under the
 * global file store path. Failures are wrapped in ExEsbException with category "70". A socket that
 * was created is closed in the finally block.
 */
package com.renribex.bobjesb.adapter.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.config.AdapterConfig;
import com.dc.util.NumberUtils;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.GlobalConfig;
import com.renribex.bobjesb.util.MBSDAdapterUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 通讯适配器实现
 */
public class ESBTCPFileAdapter implements Adapter {

	private static Log log = LogFactory.getLog(ESBTCPFileAdapter.class);
	private AdapterConfig config;
	//通讯地址
	private String address = null;
	//通讯端口
	private int commport = 0;
	//超时时间
	private int timeout = 30000;
	//最大缓冲字符
	private int maxbytes = 1024;	
	//文件读写路径
	private String filepath = "/dcsi/esb/bobtmp/";
	//连接超时时间
	private int conntimeout = 5000;

	/**
	 * Attribute keys looked up in AdapterConfig; FILEPATH is declared but init takes the path from
	 * the global config instead.
	 */
	private static final String MAXBYTES = "maxbytes", ADDRESS = "address", COMMPORT = "commport", TIMEOUT = "timeout",CONNTIMEOUT="conntimeout",FILEPATH="filepath";

	@Override
	public void setConfig(AdapterConfig config) {
		this.config = config;
		init(config);
	}

	@Override
	public AdapterConfig getConfig() {
		return this.config;
	}

	/**
	 * Timeout values are configured in seconds and scaled to milliseconds, so a timeout of "30"
	 * becomes 30000. conntimeout keeps its 5000 ms default when the attribute is absent, while the
	 * other fields are overwritten on every call.
	 */
	private void init(AdapterConfig config) {
		address = config.getAttribute(ADDRESS);
		commport = NumberUtils.intValue(config.getAttribute(COMMPORT));
		timeout = NumberUtils.intValue(config.getAttribute(TIMEOUT)) * 1000;
		maxbytes = NumberUtils.intValue(config.getAttribute(MAXBYTES));
		if(config.getAttribute(CONNTIMEOUT) != null){
			conntimeout = NumberUtils.intValue(config.getAttribute(CONNTIMEOUT)) * 1000;
		}
		filepath = GlobalConfig.getInstance().getGlobalConfig("fileStorePath");
	}

	@Override
	public Object doComm(Object request) {
		// The request must be a Properties holding "filename" and "optype". A missing optype makes
		// the equals call below throw a NullPointerException, which the generic catch turns into
		// E703.
		Properties params = (Properties)request;
		String fileName = params.getProperty("filename");
		String opType = params.getProperty("optype");
		Socket client = null;
		try {
			if(log.isInfoEnabled()){
				log.info("ESBTCPFileAdapter开始建立连接address["+address+"]commport["+commport+"]");
			}
			
			JournalLogger.addJournalProp("destIp",address);
			JournalLogger.addJournalProp("destPort",String.valueOf(commport));
			JournalLogger.addJournalProp("destReqTime", JournalLogger.getCurrentTime());
			client = new Socket();
			try{
				// SocketTimeoutException is an IOException, so it is caught here first; otherwise
				// a connect timeout would be reported as E704 instead of E701.
				client.connect(new InetSocketAddress(address,commport),conntimeout);
			}catch(SocketTimeoutException e){
				throw new ExEsbException("70","E701", "建立到以下地址的链接["+config.getAttribute(ADDRESS)+":"+config.getAttribute(COMMPORT)+"]超时，抛出通讯接出异常！"+e.getMessage(),null,e);
			}
			// The read timeout bounds each blocking read done inside putFile or getFile.
			client.setSoTimeout(timeout);
			// Only the exact, case-sensitive value "PUT" sends the file; any other optype fetches
			// it.
			if(opType.equals("PUT")){
				MBSDAdapterUtils.putFile(filepath,fileName,client,"UTF-8",maxbytes);
			}else{
				MBSDAdapterUtils.getFile(filepath,fileName,client,"UTF-8",maxbytes);
			}
			
			JournalLogger.addJournalProp("destResTime", JournalLogger.getCurrentTime());
		} catch (UnknownHostException e) {
			if(log.isErrorEnabled()){
				log.error("无法建立到以下地址的链接["+config.getAttribute(ADDRESS)+":"+config.getAttribute(COMMPORT)+"]，抛出通讯接出异常！",e);
			}
			throw new ExEsbException("70","E701", "无法建立到以下地址的链接["+config.getAttribute(ADDRESS)+":"+config.getAttribute(COMMPORT)+"]，抛出通讯接出异常！"+e.getMessage(),null,e);
		}catch (IOException e) {
			if(log.isErrorEnabled()){
				log.error("通讯接出捕获IO错误，抛出通讯接出异常！",e);
			}
			throw new ExEsbException("70","E704", "通讯接出捕获IO错误，抛出通讯接出异常:"+e.getMessage(),null,e);
		}catch (ExEsbException e) {
			throw e;
		}catch (Exception e) {
			throw new ExEsbException("70","E703", "通讯接出捕获通讯异常，抛出通讯接出异常:"+e.getMessage(),null,e);
		}finally{
			if(null != client){
				// An error while closing is only logged, so it never replaces the result or the
				// exception already in flight.
				try {
					client.close();
				} catch (IOException e) {
					if(log.isErrorEnabled()){
						log.error("关闭链接时捕获IO错误，抛出通讯接出异常！");
					}
				}
			}
		}
		if(log.isInfoEnabled()){
			log.debug("通讯接出处理完毕！");
		}
		// The request object is returned unchanged; the transfer's effect is the file under
		// filepath.
		return request;
	}
}
