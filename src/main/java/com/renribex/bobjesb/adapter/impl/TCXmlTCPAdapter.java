/*
 * Sends a byte-array request over a new TCP connection for each call and returns the XML part of
 * the reply as GBK bytes. doComm reloads its settings from the stored AdapterConfig through init,
 * so setConfig must come first. It connects, writes the request in flushed chunks of maxbytes
 * through sendMessage, and then calls receiveMessage. receiveMessage reads a 6-byte header whose
 * last four bytes give the body length, reads that body, and cuts it down with TrimXmlStr. The
 * target and timings are recorded through JournalLogger, and failures inside the try block surface
 * as ExEsbException with category "70" and an E-code.
 */
package com.renribex.bobjesb.adapter.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.config.AdapterConfig;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.AdapterUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;


public class TCXmlTCPAdapter implements Adapter {

	private static Log log = LogFactory.getLog(TCXmlTCPAdapter.class);
	private AdapterConfig config;
	
	private String address = null;
	private int commport = 0;
	/**
	 * Both timeouts are in milliseconds. init overwrites timeout on every call, while conntimeout
	 * keeps this 10-second default when the conntimeout attribute is absent.
	 */
	private int timeout = 1000 * 120;
	private int conntimeout = 1000 * 10;
	/**
	 * Largest number of bytes written and flushed at once by sendMessage; init always replaces it
	 * from config.
	 */
	private int maxbytes = 1024;

	private static final String ADDRESS = "address";
	private static final String COMMPORT = "commport";
	private static final String TIMEOUT = "timeout";
	private static final String CONNTIMEOUT = "conntimeout";
	private static final String MAXBYTES = "maxbytes";


	@Override
	public void setConfig(AdapterConfig config) {
		this.config = config;

	}

	@Override
	public AdapterConfig getConfig() {
		return this.config;

	}

	/**
	 * The timeout attributes are in seconds, so a timeout of "60" becomes 60000 ms. A missing
	 * commport, timeout or maxbytes makes parseInt throw NumberFormatException, and because doComm
	 * calls init before its try block, that exception leaves doComm unwrapped.
	 */
	public void init(AdapterConfig config) {
		this.address = config.getAttribute(ADDRESS);
		this.commport = Integer.parseInt(config.getAttribute(COMMPORT));
		this.timeout = Integer.parseInt(config.getAttribute(TIMEOUT)) * 1000;
		this.maxbytes = Integer.parseInt(config.getAttribute(MAXBYTES));
		if (config.getAttribute(CONNTIMEOUT) != null) {
			this.conntimeout = Integer.parseInt(config.getAttribute(CONNTIMEOUT)) * 1000;
		}
	}

	@Override
	public Object doComm(Object resquest){
		if (log.isDebugEnabled()) {
			log.debug("通讯接出开始处理请求！");
		}

		init(config);
		byte[] req = null;
		byte[] res = null;
		InputStream is = null;
		OutputStream os = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		// The request must be a byte[]. Anything else throws ClassCastException here, outside the
		// try, so it is not converted to ExEsbException.
		req=(byte[]) resquest;
		@SuppressWarnings("resource")
		Socket socket = new Socket();
		try
		{

			if(log.isInfoEnabled()){
				log.info("开始建立链接：address["+address+"]:commport["+commport+"]...");
			}
			JournalLogger.addJournalProp("destIp", address);
			JournalLogger.addJournalProp("destPort", String.valueOf(commport));
			
			JournalLogger.addJournalProp("destReqTime", JournalLogger.getCurrentTime());
			// A connect timeout becomes E701 here. The ExEsbException catch below rethrows it as
			// is, so the generic Exception handler does not rewrap it as E703.
			try{
				socket.connect(new InetSocketAddress(address, commport), this.conntimeout);

			}catch (SocketTimeoutException e) {
				throw new ExEsbException("70", "E701", "建立到以下地址的链接["+config.getAttribute(ADDRESS)+":"+config.getAttribute(COMMPORT)+"]超时，抛出通讯接出异常！"+e.getMessage(), null,e);
			}
			// A read that waits longer than this throws SocketTimeoutException, an IOException,
			// which is reported as E704.
			socket.setSoTimeout(this.timeout);
			os = socket.getOutputStream();
			bos = new BufferedOutputStream(os);
			sendMessage(req, bos);
			is = socket.getInputStream();
			bis = new BufferedInputStream(is);
			res = receiveMessage(bis);
			// Set only when the reply was fully received, so a failed exchange has destReqTime but
			// no destResTime.
			JournalLogger.addJournalProp("destResTime", JournalLogger.getCurrentTime());

		} catch (UnknownHostException e) {
			throw new ExEsbException("70", "E701", "无法建立到以下地址的链接["+config.getAttribute(ADDRESS)+":"+config.getAttribute(COMMPORT)+"]，抛出通讯接出异常！"+e.getMessage(), null, e);
		}catch (IOException e){
			throw new ExEsbException("70", "E704", "通讯接出捕获IO错误，抛出通讯接出异常:"+e.getMessage(), null, e);
		}catch(ExEsbException e){
			throw e;
		}catch (Exception e){
			throw new ExEsbException("70", "E703", "通讯接出捕获通讯异常，抛出通讯接出异常:"+e.getMessage(), null, e);
		} finally {
			// Each close has its own try, so a failure closing one resource still lets the later
			// ones close. Close errors are only logged and never change the result.
			try {
				if (null != is) {
					is.close();
					bis.close();
				}
			}catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭输入流时捕获IO错误，抛出通讯接出异常！");
				}
			}
			try {
				if (null != os) {
					os.close();
					bos.close();
				}
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭输出流时捕获IO错误，抛出通讯接出异常！");
				}
			}
			try {
				if (null != socket) {
					socket.close();
				}
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭链接时捕获IO错误，抛出通讯接出异常！");
				}
			}
		}
		if (log.isInfoEnabled()) {
			log.info("通讯接出处理完毕！");
		}
		return res;

	}
	/**
	 * Writes buff in slices of at most maxbytes, flushing after each. For example, 2500 bytes with
	 * maxbytes 1024 go out as 1024, 1024 and 452. An empty array writes nothing.
	 */
	private void sendMessage(byte[] buff, BufferedOutputStream bos)	throws IOException {


		if (log.isDebugEnabled()) {
			log.debug("开始发送数据！");
		}
		int count = 0;
		int buffLen = buff.length;
		while (0 != buffLen)
		{
			if (buffLen <= maxbytes) {
				bos.write(buff, 0 + count, buffLen);
				bos.flush();
				buffLen = 0;

			} else {
				bos.write(buff, 0 + count, maxbytes);
				bos.flush();
				count = count + maxbytes;
				buffLen = buffLen - maxbytes;
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("数据发送完毕，发送数据的长度为：[" + buff.length + "]！");
		}

	}

	private int getMessageLen(BufferedInputStream bis, byte[] inbuf, int len) throws Exception {

		int recLen = AdapterUtils.readSocket(bis, inbuf, len);
		return recLen;
	}
	/**
	 * Frame layout is a 6-byte header, then a body whose length is header bytes 2 to 5, big-endian
	 * unsigned. A short header or short body gives E706, and a total above 50,000,000 bytes gives
	 * E707.
	 */
	private byte[] receiveMessage(BufferedInputStream bis) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("开始接收返回数据！");
		}
		int numberRead = 0;
		byte bodybyte[] = null;

		byte [] lengthByte = new byte[4];
		byte [] headByte = new byte[6];
		int 	len=0;
		len=getMessageLen(bis, headByte, 6);
		if(len!=6){
			throw new ExEsbException("70", "E706", "接收数据包报文头长度错误，抛出通讯接出异常:", null);
		}
		if (log.isDebugEnabled()) {
			log.debug("接收到报文头域的值为["+new String(headByte)+"]...");
		}
		int revLength=0;
		int bodyLength = 0;
		try {
			// Header bytes 0 and 1 are skipped; only the four length bytes are decoded.
			System.arraycopy(headByte, 2, lengthByte, 0, 4);
			bodyLength = byte2len(lengthByte);
			revLength = 6 + bodyLength;
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("接收数据报文体长度域错误，现值为["+bodyLength+"]",e);
			}
			throw new ExEsbException("70", "E706", "接收数据报长度错误，抛出通讯接出异常:"+e.getMessage(), null,e);
		}
		if (revLength > 50000000) {
			if (log.isErrorEnabled()) {
				log.error("接收数据长度超过最大限制，现值为[" + revLength + "]！");
			}
			throw new ExEsbException("70", "E707", "接收数据超过最大长度限制，抛出通讯接出异常:", null);
		}
		if (log.isDebugEnabled()) {
			log.debug("需要接收的数据报文体长度值为[" + bodyLength + "]...");
		}
		// The whole body is buffered at once, which the size check above bounds.
		bodybyte = new byte[bodyLength];

		numberRead = getMessageLen(bis, bodybyte, bodyLength);
		if (numberRead != bodyLength) {
			if(log.isErrorEnabled()){
				log.error("返回数据读取到报文体的长度与需要接收报文体的长度不符！");				
			}	
			throw new ExEsbException("70", "E706", "返回数据读取到的报文体长度与需要接收的报文体长度不符！", null);
		}
		if(log.isDebugEnabled()){
			log.debug("返回数据接收完毕，接收的返回报文体数据长度为：["+bodybyte.length+"]...");
			log.debug("接收的报文体中报文内容的长度值为["+(bodyLength-5)+"]...");
		}
		String bodyStr = TrimXmlStr(bodybyte);						
		if(log.isDebugEnabled()){
			log.debug("接收到的报文体中XML报文返回结果为：["+bodyStr+"]...");
		}
		// GBK matches the charset TrimXmlStr decoded with, so the XML text keeps the same encoding
		// it arrived in.
		bodybyte=bodyStr.getBytes("GBK");
		return bodybyte;
	}

	/**
	 * Builds an 8-digit hex string and parses it, so bytes 00 00 01 2C give "0000012c", which is
	 * 300. A first byte of 0x80 or more exceeds Integer.MAX_VALUE and throws
	 * NumberFormatException, which receiveMessage reports as E706. An array that is not 4 bytes
	 * long yields 0.
	 */
	private static int byte2len(byte[] bt){
		if(bt.length!=4)return 0;
		String[] sBt=new String[4];
		StringBuffer sb=new StringBuffer("");
		for(int i=0;i<4;i++){
			int n=bt[i];
			if(n<0)n=256+n;
			sBt[i]=RepairZero(Integer.toHexString(n),2);
			sb.append(sBt[i]);
		}
		int len=Integer.parseInt(sb.toString(),16);
		return len;
	}

	/**
	 * Left-pads with zeros to len characters, so "c" becomes "0c"; a longer string is returned
	 * trimmed but not cut.
	 */
	private static String RepairZero(String str,int len){
		str=str.trim();
		while(str.length()<len){
			str="0"+str;
		}
		return str;
	}


	/**
	 * Keeps the text from the first "<?xml" through the last "BCCB>"; the +5 is the length of
	 * "BCCB>". If "<?xml" is absent, substring throws, and doComm reports it as E703. The bytes
	 * are decoded as GBK, the charset receiveMessage re-encodes the result in.
	 */
	private static String TrimXmlStr(byte[] xmlbyte){
		String xmlStr = new String(xmlbyte, java.nio.charset.Charset.forName("GBK"));
		xmlStr = xmlStr.substring(xmlStr.indexOf("<?xml"), xmlStr.lastIndexOf("BCCB>")+5);
		return xmlStr;
	}
}
