/*
 * Sends a byte-array request over TCP and reads a reply that starts with a headerlen-byte length
 * header whose text is parsed as a decimal integer. doComm reloads settings through init,
 * connects, and sends the whole request in one flushed write through writeMessage. readMessage
 * then fills the header with getLengthData, turns it into a length with getLength, and reads
 * exactly that many body bytes. The returned array holds only the body, not the header. Failures
 * surface as ExEsbException codes E701, E703 or E704, and the finally block closes the streams and
 * the socket.
 */
package com.renribex.bobjesb.adapter.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.config.AdapterConfig;
import com.dc.util.NumberUtils;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.DataTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TCPLAdapter implements Adapter {

	private static  Log log= LogFactory.getLog(TCPLAdapter.class);

	private AdapterConfig config;

	private String address  = null;

	private 	int commport = 0;

	private 	int timeout = 30000;

	private  	int maxbytes = 1024;

	private  	int conntimeout = 5000;
	
	/**
	 * Width in bytes of the reply length header; it stays 9 unless the headerlen attribute is
	 * present.
	 */
	private  	int headerlen = 9;
	
	private static final String MAXBYTES = "maxbytes";
	private static final String ADDRESS = "address";
	private static final String COMMPORT = "commport";
	private static final String TIMEOUT = "timeout";
	private static final String HEADERLEN = "headerlen";
	private static final String CONNTIMEOUT ="conntimeout";

	public void setConfig(AdapterConfig config) {
		this.config = config;
	}

	public AdapterConfig getConfig() {
		return this.config;
	}

	/**
	 * Timeouts are configured in seconds and stored in milliseconds. headerlen and conntimeout
	 * keep their defaults when their attribute is absent, while address, commport, timeout and
	 * maxbytes are read on every call.
	 */
	private void init(AdapterConfig config) {
		this.address = config.getAttribute(ADDRESS);
		this.commport=NumberUtils.intValue(config.getAttribute(COMMPORT)) ;
		this.timeout=NumberUtils.intValue(config.getAttribute(TIMEOUT))*1000;
		this.maxbytes=NumberUtils.intValue(config.getAttribute(MAXBYTES));
		if(config.getAttribute(HEADERLEN)!=null)
			this.headerlen=NumberUtils.intValue(config.getAttribute(HEADERLEN));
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
			
			// The entire request is written and flushed before the reply stream is opened.
			writeMessage(req,bos);
			is=client.getInputStream();
			bis=new BufferedInputStream(is);
			//读取带长度头的返回报文
			res = readMessage(bis);
			JournalLogger.addJournalProp("destResTime", JournalLogger.getCurrentTime());

		}
		catch(UnknownHostException e)
		{
			if (log.isErrorEnabled()) {
				log.error("无法建立到以下地址的链接["+config.getAttribute(ADDRESS)+":"+config.getAttribute(COMMPORT)+"]，抛出通讯接出异常！",e);
			}
			// The failure is logged with its stack trace before being wrapped as E701.
			throw new ExEsbException("70",
					"E701","无法建立到以下地址的链接["+config.getAttribute(ADDRESS)+":"+config.getAttribute(COMMPORT)+"]，抛出通讯接出异常！",null,e);
		}
		catch(IOException e)
		{
			if (log.isErrorEnabled()) {
				log.error("通讯接出捕获IO错误，抛出通讯接出异常！",e);
			}
			// This branch covers a read timeout, a negative length header and the EOFException for
			// a reply shorter than its header says; all of them become E704.
			throw new ExEsbException("70",
					"E704","通讯接出捕获IO错误，抛出通讯接出异常:"+e.getMessage(),null,e);
		}
		catch(ExEsbException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			// A header whose text is not a number makes Integer.parseInt throw
			// NumberFormatException, which ends up here as E703.
			throw new ExEsbException("70",
					"E703","通讯接出捕获通讯异常，抛出通讯接出异常:"+e.getMessage(),null,e);
		}
		finally
		{
			//关闭输出流信息
			if(null!=os)
			{
				try {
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
	 * Turns the decoded header text into the body length. Null or empty text gives 0, which makes
	 * readMessage return an empty array. Other text goes straight to Integer.parseInt, so
	 * "000000123" gives 123, while any non-digit character, including padding spaces, makes it
	 * throw.
	 */
	private int getLength(String value) {
		int length = 0;
		log.debug("value ==== " + value);
		if (value == null || "".equals(value)) {
			return length;
		}
		length = Integer.parseInt(value);
		return length;

	}

	/**
	 * Returns exactly revLength body bytes. The buffer starts at min(revLength, maxbytes), with a
	 * floor of 1 for the maxbytes side. It doubles only when full and is capped at revLength, so a
	 * large header value is not allocated in full before the data arrives.
	 */
	private byte[] readMessage(BufferedInputStream bis) throws IOException
	{
		if(log.isDebugEnabled())
			log.debug("开始接收返回数据！");

		int bufferSize = 0;
		int bufferCapacity = this.maxbytes;
		int numberRead = 0;
		//读取接收报文总长度
		byte[] lengthByte= new byte[headerlen];

		// Fills lengthByte with headerlen bytes, asking for at most maxbytes per read.
		getLengthData(bis, bufferCapacity, lengthByte,headerlen);
		int  revLength =  getLength(DataTools.byteToString(lengthByte));
		log.debug("返回报文长度为： " + revLength);
		// A negative length is rejected as an IOException, which doComm reports as E704.
		if (revLength < 0) {
			throw new IOException("返回报文长度非法：[" + revLength + "]");
		}

		//读取报文内容，缓冲区随实际接收的数据增长
		byte []revByte = new byte[Math.min(revLength, Math.max(bufferCapacity, 1))];
		// Example: with maxbytes 1024 and a header of 3000, the buffer starts at 1024, grows to
		// 2048 and then to 3000 as each fills, and the loop ends once 3000 bytes are in.
		while(bufferSize < revLength){
			// The long arithmetic keeps twice the length from overflowing int before it is capped
			// at revLength.
			if(bufferSize == revByte.length)
				revByte = Arrays.copyOf(revByte, (int)Math.min((long)revLength, 2L * revByte.length));
			// Asks only for the free space left, so bufferSize never exceeds revByte.length.
			int requested = revByte.length - bufferSize;
			numberRead = bis.read(revByte, bufferSize, requested);
			if(numberRead < 0) break;
			bufferSize = bufferSize + numberRead;
			// Each read is bounded by the socket timeout.
		}
		// This check catches end of stream before the reply is complete.
		if(bufferSize < revLength) {
			throw new EOFException("返回报文不完整，期望长度：[" + revLength + "]，实际接收长度：[" + bufferSize + "]");
		}
		// The buffer never grows past revLength and the loop only completes with bufferSize equal
		// to revLength, so the array length equals the header value with no trailing slack.
		byte[] res = revByte;
		if(log.isDebugEnabled())
		{
			log.debug("返回数据接收完毕，接收的返回数据长度为：["+res.length+"]！");
		}
		return res;
	}
	
	/**
	 * 循环读取指定长度的数据流
	 * 
	 * @param bis
	 * @param bufferCapacity
	 * @param inbuf
	 * @param len
	 * @return 读取的字节数，流结束时返回-1
	 * @throws IOException
	 */
	private int getLengthData(BufferedInputStream bis, int bufferCapacity, byte[] inbuf, int len)throws IOException
	{
		// bufferSize is the fill offset into inbuf and tmplen the bytes still missing. Example:
		// len 9 and capacity 1024 ask for 9; if 5 arrive, the next read asks for 4 at offset 5 and
		// returns 9 once they come.
		int bufferSize = 0;
		int numberRead = 0;
		int tmplen = len;
		while(true)
		{
			// Each read asks for at most min(bufferCapacity, bytes still missing), or for all of them
			// if bufferCapacity is not positive. The method returns len once the last read covers the
			// remainder.
			if(bufferCapacity <= 0 || bufferCapacity > tmplen)
				numberRead = bis.read(inbuf,bufferSize,tmplen);
			else
				numberRead = bis.read(inbuf,bufferSize,bufferCapacity);

			// At end of stream it returns -1, leaving any bytes already read in inbuf.
			if (numberRead < 0)
				return -1;

			// A read never returns more than it asked for, so this holds only when the request
			// covered the whole remainder and all of it arrived.
			if ( numberRead >= tmplen )
				return bufferSize + numberRead;
			bufferSize += numberRead;
			tmplen -= numberRead;
		}
	}


	/**
	 * Writes the whole buffer in one call and flushes it so the request leaves the
	 * BufferedOutputStream before doComm starts reading the reply.
	 */
	private void writeMessage(byte[] buff,BufferedOutputStream bos) throws IOException
	{
		if (log.isDebugEnabled()) {
			log.debug("开始发送数据！");
		}
		bos.write(buff);
		bos.flush();
		if(log.isDebugEnabled())
		{
			log.debug("数据发送完毕，发送数据的长度为：["+buff.length+"]！");
		}
	}

}
