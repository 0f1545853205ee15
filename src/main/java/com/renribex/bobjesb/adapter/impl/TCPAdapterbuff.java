/*
 * Sends a byte-array request to a configured TCP host and returns everything read back as one byte
 * array, reporting failures as ExEsbException. doComm reloads the connection settings through init
 * on every call, connects within the connect timeout and sets the read timeout. It then writes
 * through writeMessage and reads through readMessage, which hand the looping work to AdapterUtils
 * with maxbytes as the size argument. The finally block closes whichever streams and socket were
 * opened, whatever the outcome. Journal properties record the destination and the request and
 * response times.
 */
package com.renribex.bobjesb.adapter.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.config.AdapterConfig;
import com.dc.util.NumberUtils;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.AdapterUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TCPAdapterbuff implements Adapter {

	private static  Log log= LogFactory.getLog(TCPAdapterbuff.class);

	private AdapterConfig config;

	private String address  = null;

	private 	int commport = 0;

	/**
	 * Read timeout in milliseconds; init overwrites it with the configured seconds times 1000, so
	 * a configured 30 gives 30000.
	 */
	private 	int timeout = 30000;

	private  	int maxbytes = 1024;

	/**
	 * Connect timeout in milliseconds; it stays 5000 unless the conntimeout attribute is present,
	 * in which case that value in seconds is multiplied by 1000.
	 */
	private  	int conntimeout = 5000;
	
	private static final String MAXBYTES = "maxbytes";
	private static final String ADDRESS = "address";
	private static final String COMMPORT = "commport";
	private static final String TIMEOUT = "timeout";
	private static final String CONNTIMEOUT ="conntimeout";

	public void setConfig(AdapterConfig config) {
		this.config = config;
	}

	public AdapterConfig getConfig() {
		return this.config;
	}

	/**
	 * Copies the connection settings from the config into instance fields; because doComm calls it
	 * on each request, a changed config takes effect on the next call.
	 */
	private void init(AdapterConfig config) {
		this.address = config.getAttribute(ADDRESS);
		this.commport=NumberUtils.intValue(config.getAttribute(COMMPORT)) ;
		this.timeout=NumberUtils.intValue(config.getAttribute(TIMEOUT))*1000;
		this.maxbytes=NumberUtils.intValue(config.getAttribute(MAXBYTES));
		if(config.getAttribute(CONNTIMEOUT)!=null)
			this.conntimeout=NumberUtils.intValue(config.getAttribute(CONNTIMEOUT))*1000;
	}

	public Object doComm(Object request) {
		
		if(log.isInfoEnabled())
			log.info("通讯接出开始处理请求！");
		init(config);
		byte[] req=(byte[])request;
		byte[] res=null;
		InputStream is=null;
		OutputStream os=null;
		BufferedInputStream bis=null;
		BufferedOutputStream bos=null;
		ByteArrayOutputStream baos=null;
		Socket client=null;
		try
		{
			if(log.isDebugEnabled())
				log.debug("开始建立连接address["+this.address+"]commport["+this.commport+"]");

			JournalLogger.addJournalProp("destIp", this.address);
			JournalLogger.addJournalProp("destPort", String.valueOf(this.commport));
			JournalLogger.addJournalProp("destReqTime", JournalLogger.getCurrentTime());
			client=new Socket();
			//客户机，根据服务机的ip,和端口建立连接
			
			try
			{
				// A connect timeout becomes E701 here; as an ExEsbException it passes through the
				// outer catch chain unchanged instead of being wrapped as E704.
				client.connect(new InetSocketAddress(this.address, this.commport), conntimeout);
			}catch (SocketTimeoutException e) {
				throw new ExEsbException("70",
						"E701","建立到以下地址的链接["+config.getAttribute(ADDRESS)+":"+config.getAttribute(COMMPORT)+"]超时，抛出通讯接出异常！"+e.getMessage(),null,e);
			}
			//设定读取超时时间，超时仍未读取到数据将抛出SocketTimeoutException
		    client.setSoTimeout(this.timeout);

		    //获取输出流用于发送信息到服务机
			os=client.getOutputStream();
			bos=new BufferedOutputStream(os);
			
			//循环写出请求数据
			writeMessage(req,bos,this.maxbytes);
			// The reply stream is taken only after writeMessage has returned, so the whole request
			// is sent before reading starts.
			is=client.getInputStream();
			baos= new ByteArrayOutputStream();
			bis=new BufferedInputStream(is);
			if(log.isDebugEnabled())
				log.debug("开始接收返回数据！");

			//接收来自服务机的信息
			readMessage(bis,baos);
			//将返回报文转化为byte[]
			res=baos.toByteArray();
			// Recorded only when the reply was read without an exception.
			JournalLogger.addJournalProp("destResTime", JournalLogger.getCurrentTime());
			if(log.isDebugEnabled())
				log.debug("报文数据接收完成,接收报文长度为:["+res.length+"]");

		}
		catch(UnknownHostException e)
		{
			// Socket.connect reports an unresolved host as UnknownHostException; this catch comes
			// before IOException because it is a subclass of it.
			throw new ExEsbException("70",
					"E701","无法建立到以下地址的链接["+config.getAttribute(ADDRESS)+":"+config.getAttribute(COMMPORT)+"]，抛出通讯接出异常！",null,e);
		}
		catch(IOException e)
		{
			// Any other I/O failure, including a SocketTimeoutException when a read exceeds the
			// read timeout, becomes E704.
			throw new ExEsbException("70",
					"E704","通讯接出捕获IO错误，抛出通讯接出异常:"+e.getMessage(),null,e);
		}
		catch(ExEsbException e)
		{
			// Rethrown as is so the E701 connect-timeout error keeps its code instead of falling
			// into the generic E703 branch.
			throw e;
		}
		catch(Exception e)
		{
			// Remaining exceptions raised inside the try block become E703.
			throw new ExEsbException("70",
					"E703","通讯接出捕获通讯异常，抛出通讯接出异常:"+e.getMessage(),null,e);
		}
		finally
		{
			if(null!=baos)
			{
				try {
					baos.close();
				} catch (IOException e) {
					if(log.isErrorEnabled())
						log.error("关闭byte缓冲流时捕获IO错误，抛出通讯接出异常！");
				}
			}
			//关闭输出流信息
			if(null!=os)
			{
				try {
					// bos is assigned right after os, so a non-null os means bos exists; closing
					// bos first flushes its buffer before the raw stream closes.
					bos.close();
					os.close();
				} catch (IOException e) {
					if(log.isErrorEnabled())
						log.error("关闭输入流时捕获IO错误，抛出通讯接出异常！");
				}
			}
			//关闭返回信息流
			if(null!=is)
			{
				try {
					bis.close();
					is.close();
				} catch (IOException e) {
					if(log.isErrorEnabled())
						log.error("关闭输入流时捕获IO错误，抛出通讯接出异常！");
				}
			}
			//关闭连接
			if(null!=client)
			{
				try {
					// The socket is closed after its streams; close failures are only logged, so
					// they never replace the result or an exception already being thrown.
					client.close();
				} catch (IOException e) {
					if(log.isErrorEnabled())
						log.error("关闭链接时捕获IO错误，抛出通讯接出异常！");
				}
			}
		}

		if(log.isInfoEnabled())
			log.debug("通讯接出处理完毕！");

		return res;
	}

	/**
	 * Reads the reply into baos, passing maxbytes as the buffer capacity; how much is read and
	 * when reading stops is decided by AdapterUtils.cycleReadMessage.
	 */
	private void readMessage(BufferedInputStream bis,ByteArrayOutputStream baos) throws IOException
	{
		int bufferCapacity = this.maxbytes;
		AdapterUtils.cycleReadMessage(bis, baos, bufferCapacity);
	}
	
	/**
	 * Passes buff and buffersize to AdapterUtils.cycleWriteMessage, which does the writing; the
	 * debug log afterwards reports buff.length.
	 */
	private void writeMessage(byte[] buff,BufferedOutputStream bos,int buffersize) throws IOException
	{
		if(log.isDebugEnabled())
			log.debug("开始发送数据！");
		AdapterUtils.cycleWriteMessage(bos, buff, buffersize);
		if(log.isDebugEnabled())
		{
			log.debug("数据发送完毕，发送数据的长度为：["+buff.length+"]！");
		}
	}
}
