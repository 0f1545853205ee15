/*
 * Sends a raw byte request to one host and port fixed by adapter configuration and returns the raw
 * response bytes. setConfig must run before doComm, because it fills the address, port, timeouts,
 * buffer size and reader count that doComm passes unchanged to CommunicationHelper.sendMessage,
 * which performs the exchange. Each call records the destination and the request and response
 * times in JournalLogger, and any exception from the exchange is rethrown as ExEsbException with
 * code E703.
 */
package com.renribex.bobjesb.adapter.impl;

import com.bob.esb.beis.exception.BEISException;
import com.bob.esb.beis.helper.communication.CommunicationHelper;
import com.dc.eai.adapter.Adapter;
import com.dc.eai.config.AdapterConfig;
import com.dc.util.NumberUtils;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;

import java.io.IOException;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BEISTCPAdapter implements Adapter{
	private static Log log = LogFactory.getLog(BEISTCPAdapter.class);
	private String address = null;
	private int commport = 0;
	/**
	 * Read timeout in milliseconds; setConfig always overwrites it with the configured seconds
	 * times 1000, so "30" becomes 30000.
	 */
	private int timeout = 60 * 1000;
	/**
	 * Connect timeout in milliseconds; the 500 default holds only when CONNTIMEOUT is absent,
	 * otherwise seconds are scaled by 1000, so "5" gives 5000.
	 */
	private int conntimeout = 500;
	private int buffsize = 1024;
	private int socketCircleReaderTimes = 5000;

	private static final String ADDRESS = "address";
	private static final String COMMPORT = "commport";
	private static final String TIMEOUT = "timeout";
	private static final String CONNTIMEOUT = "conntimeout";
	private static final String BUFFSIZE = "buffsize";
	private static final String SocketCircleReaderTimes = "socketCircleReaderTimes";
	private AdapterConfig adapterConfig = null;

	@Override
	public void setConfig(AdapterConfig adapterConfig) {
		this.adapterConfig = adapterConfig;	
		this.address = adapterConfig.getAttribute(ADDRESS);
		this.commport = NumberUtils.intValue(adapterConfig
				.getAttribute(COMMPORT));
		this.timeout = NumberUtils.intValue(adapterConfig.getAttribute(TIMEOUT)) * 1000;
		if(adapterConfig.getAttribute(CONNTIMEOUT) != null) {
			this.conntimeout = NumberUtils.intValue(adapterConfig.getAttribute(CONNTIMEOUT)) * 1000;
		}
		if(adapterConfig.getAttribute(BUFFSIZE) != null) {
			this.buffsize = NumberUtils.intValue(adapterConfig.getAttribute(BUFFSIZE));
		}
		
		if(adapterConfig.getAttribute(SocketCircleReaderTimes) != null) {
			this.socketCircleReaderTimes = NumberUtils.intValue(adapterConfig.getAttribute(SocketCircleReaderTimes));
		}
	}

	@Override
	public AdapterConfig getConfig() {
		return adapterConfig;
	}

	@Override
	public Object doComm(Object request) {
		if (log.isDebugEnabled()) {
			log.debug("BEIS报文通讯,开始处理通讯接出请求!");
		}		
		// The cast sits outside the try, so a request that is not a byte array throws
		// ClassCastException directly instead of being wrapped as E703.
		final byte[] req = (byte[])request;
		byte[] res = null;
		Socket client = null;		
	    
	    try {
	    	if (log.isInfoEnabled()) {
				log.info("BEIS报文通讯,报文后台服务系统IP地址:["+ address + "],端口为:[" + commport + "]...");
			}
			JournalLogger.addJournalProp("destIp", address);
			JournalLogger.addJournalProp("destPort", String.valueOf(commport));
			JournalLogger.addJournalProp("destReqTime",  
					JournalLogger.getCurrentTime());
				client = new Socket();
				res = CommunicationHelper.sendMessage(req, address, commport, 
										conntimeout, timeout, buffsize, socketCircleReaderTimes);
				// Recorded only when sendMessage returns, so a failed call leaves just the
				// request-side journal entries.
				JournalLogger.addJournalProp("destResTime",  
				JournalLogger.getCurrentTime());
		} catch (BEISException e) {
			// A BEISException keeps its own error code and message in the text; every other
			// exception gets a generic text, both under E703.
			throw new ExEsbException("70", "E703", "BEIS报文通讯，捕获通讯异常错误:["+e.errCode()+"],错误信息：["+e.getMessage()+"]", null, e);
		} catch (Exception e) {
			throw new ExEsbException("70", "E703", "BEIS报文通讯,通讯接出捕获通讯异常，抛出通讯接出异常!", null, e);
		} finally {
			if (null != client) {
				try {
					// A failure to close is only logged, so it never replaces the response or the
					// exception already in flight.
					client.close();
				} catch (IOException e1) {
					if (log.isErrorEnabled()) {
						log.error("BEIS报文通讯,关闭链接时捕获IO错误，抛出通讯接出异常!");
					}
				}
			}
		}
		if (log.isInfoEnabled()) {
			log.info("BEIS报文通讯,通讯接出处理完毕!");
		}	    
		return res;
	}


	
}
