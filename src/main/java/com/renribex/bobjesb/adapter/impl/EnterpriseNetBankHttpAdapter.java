/*
 * Posts a raw byte request to a configured HTTP URL and returns the response body as bytes.
 * setConfig parses all settings up front. Each doComm call opens a new connection, writes the
 * body, and then reads the reply. It reads either until end of stream or against the advertised
 * content length, and journals the destination and the request and response times.
 * UnknownHostException and other IOExceptions become ExEsbException E701 and E704, and the two raw
 * streams are closed in the finally block.
 */
package com.renribex.bobjesb.adapter.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.config.AdapterConfig;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.AdapterUtils;
import com.renribex.bobjesb.util.MBSDAdapterUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EnterpriseNetBankHttpAdapter implements Adapter{

	private static Log log = LogFactory.getLog(EnterpriseNetBankHttpAdapter.class);

	private AdapterConfig config;
	
	//地址
	private String outaddress;
	//超时
	private int timeout = 60000;
	//缓冲区大小
	private int buffersize = 1024;
	//连接超时
	private int conntimeout = 5000;
	//发送报文的编码
	private String Encoding = "GBK";
	
	
	@Override
	public AdapterConfig getConfig() {
		return this.config;
	}

	/**
	 * timeout, buffersize and conntimeout must be present and numeric, because Integer.parseInt
	 * throws NumberFormatException on null or non-numeric text. timeout is given in seconds and
	 * multiplied by 1000. conntimeout is not scaled, so it reaches setConnectTimeout as
	 * milliseconds: "5000" means 5 s.
	 */
	@Override
	public void setConfig(AdapterConfig config) {
		this.config = config;
		this.outaddress = this.config.getAttribute("outaddress");
		this.timeout = Integer.parseInt(this.config.getAttribute("timeout"))*1000;
		this.buffersize = Integer.parseInt(this.config.getAttribute("buffersize"));
		this.conntimeout = Integer.parseInt(this.config.getAttribute("conntimeout"));
		this.Encoding=this.config.getAttribute("Encoding");
	}

	@Override
	public Object doComm(Object request) {

		// The request must be the already-encoded byte array of the message body.
		byte[] reqbyte = (byte[])request;
		URLConnection urlcon = null;
		URL httpUrl = null;
		InputStream is = null;
		OutputStream os = null;
		BufferedInputStream bis=null;
		ByteArrayOutputStream baos=null;
		String reqStr = "";
		byte[] res = null;
		try{
			log.debug("发送至企业网银的URL串为：["+outaddress+"]");
			JournalLogger.addJournalProp("destIp",outaddress);
			JournalLogger.addJournalProp("destPort",outaddress);
			JournalLogger.addJournalProp("destReqTime", JournalLogger.getCurrentTime());
			httpUrl = new URL(outaddress);
			urlcon = (HttpURLConnection) httpUrl.openConnection();
			// Enabling output makes HttpURLConnection send the request as a POST when the body is
			// written.
			urlcon.setDoOutput(true); 
			urlcon.setDoInput(true);
			urlcon.setConnectTimeout(conntimeout);
			urlcon.setReadTimeout(timeout);
			urlcon.setRequestProperty("User-Agent","API"); 
			// Getting the output stream opens the connection, so connect-timeout and unknown-host
			// failures surface here.
			os = urlcon.getOutputStream();  
			os.write(reqbyte);
			os.flush();
			log.debug("发送数据为：["+new String(reqbyte)+"]!");
			log.debug("数据发送完毕，发送数据的长度为：["+reqbyte.length+"]!");
		
			is = urlcon.getInputStream();
			// getContentLength returns -1 when the server sends no Content-Length header, for
			// example with a chunked reply.
			int urllen=urlcon.getContentLength();
			log.debug("开始读取返回数据");
			baos=new ByteArrayOutputStream();
			bis=new BufferedInputStream(is);
			// With no usable length the body is read until end of stream. With a length such as
			// 2048, MBSDAdapterUtils reads against that expected count, in buffersize chunks.
			if(urllen<=0){
				AdapterUtils.cycleReadMessage(bis,baos,buffersize);
			}else{
				MBSDAdapterUtils.cycleReadMessage(bis, baos, buffersize,urllen,1000);
			}
			// res is set only here; every failure path throws, so the method never returns a null
			// body after an exception.
			res=baos.toByteArray();
			JournalLogger.addJournalProp("destResTime", JournalLogger.getCurrentTime());
			log.debug("收到返回的原始数据为：[" + new String(res,"GBK") + "]");
			log.debug("数据接收完毕，响应报文的长度为：["+res.length+"]!");
		}
		catch(UnknownHostException e){
			if (log.isErrorEnabled()) {
				log.error("企业网银HTTP通讯适配器Outaddress:"+"["+outaddress+"]"+" catch [UnknownHostException]!", e);
			}
			throw new ExEsbException("70","E701","无法建立到以下地址的链接["+outaddress+"]，抛出通讯接出异常！",null,e);
		}catch(IOException e){
			if (log.isErrorEnabled()) {
				log.error("企业网银HTTP通讯适配器Outaddress:"+"["+outaddress+"]"+" catch [IOException]!", e);
			}
			throw new ExEsbException("70","E704","通讯接出捕获IO错误，抛出通讯接出异常:"+e.getMessage(),null,e);
		}finally{
			// Each close has its own try block so that a failure closing the input stream still
			// lets the output stream close. bis wraps is and is released with it.
			try{
				if(null != is)
					is.close();
			}
			catch(IOException e){
				if (log.isWarnEnabled()) {
					log.warn("企业网银HTTP通讯适配器Outaddress:"+"["+outaddress+"]"+" close inputstream catch [IOException]!");
				}
			}
			try{
				if(null != os)
					os.close();
			}
			catch(IOException e){
				if (log.isWarnEnabled()) {
					log.warn("企业网银HTTP通讯适配器Outaddress:"+"["+outaddress+"]"+" close outputstream catch [IOException]!");
				}
			}
		}		
		return res;		
	}
}
