/*
 * Sends one request over a new TCP connection per call and returns the body of the reply. doComm
 * first calls init to reload every setting from the stored config, so setConfig must run before
 * doComm. It then re-encodes the request bytes into the client charset and prepends a header,
 * using one of two helpers picked by the encrypt flag. Next it connects, writes and hands the
 * stream to readMessage. readMessage reads a 10-byte length field and then that many body bytes
 * through getResvData, decrypting both when encrypt is on. The settings live in instance fields
 * that each call overwrites.
 */
package com.renribex.bobjesb.adapter.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.config.AdapterConfig;
import com.dc.util.NumberUtils;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.ConnTools;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.EncryTool;
import com.renribex.bobjesb.util.PackOrUnpackUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * XML通讯格式定义
 * 客户端发往—数据长度域(10) + 数据域
 * 服务端返回—数据长度域(10) + 数据域
 */
public class XmlTCPAdapter implements Adapter {
	private static Log log = LogFactory.getLog(XmlTCPAdapter.class);
	private AdapterConfig config;

	private String address = null;
	private int commport = 0;
	/**
	 * Defaults only: init overwrites address, commport, timeout, maxbytes and encrypt on every
	 * call, while conntimeout keeps its 5-second default when its attribute is absent.
	 */
	private int timeout = 30 * 1000;
	/**
	 * Caps the bytes asked for in each read call in getResvData; zero or a negative value means no
	 * cap.
	 */
	private int maxbytes = 1024;
	private int conntimeout = 5 * 1000;

	/**
	 * True unless the encrypt attribute is exactly "n" or "N". When true, it picks the header
	 * helper for the request and makes readMessage decrypt both the length field and the body.
	 */
	private boolean encrypt;

	private static final String MAXBYTES = "maxbytes";
	// 配置信息
	private static final String ADDRESS = "address"; // IP地址或主机名
	private static final String COMMPORT = "commport"; // 端口
	private static final String TIMEOUT = "timeout";
	private static final String ENCRYPT = "encrypt"; //控制是否加解密字段
	private static final String CONNTIMEOUT = "conntimeout"; // 建立连接超时时间
	
	public void setConfig(AdapterConfig config) {
		this.config = config;
	}
	public AdapterConfig getConfig() {
		return config;
	}
	/**
	 * Timeouts are configured in seconds and stored in milliseconds, so a timeout attribute of
	 * "30" becomes 30000.
	 */
	private void init(AdapterConfig config) {
		address = config.getAttribute(ADDRESS);
		commport = NumberUtils.intValue(config.getAttribute(COMMPORT));
		timeout = NumberUtils.intValue(config.getAttribute(TIMEOUT)) * 1000;
		maxbytes = NumberUtils.intValue(config.getAttribute(MAXBYTES));
		// A missing attribute, "no" or any other value keeps encryption on.
		if(config.getAttribute(ENCRYPT)!=null && (config.getAttribute(ENCRYPT).equals("n") || config.getAttribute(ENCRYPT).equals("N")))
		{
			//不加密
			encrypt = false;
		}
		else
		{
			//默认加密
			encrypt = true;
		}
		if(log.isDebugEnabled()){
			log.debug("加解密标志为encrypt："+"["+encrypt+"]");
		}
		//判断conntimeout不等于null再赋值
		if(config.getAttribute(CONNTIMEOUT) != null) {
			conntimeout = NumberUtils.intValue(config.getAttribute(CONNTIMEOUT)) * 1000;
		}
	}

	public Object doComm(Object request) {
		if (log.isDebugEnabled()) {
			log.debug("通讯接出开始处理请求！");
		}
		// Settings are reloaded on every call, so config changes take effect without a restart,
		// but calls on one instance all write the same fields.
		init(config);
		byte[] req = null;
		byte[] res = null;
		InputStream is = null;
		OutputStream os = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
	
		// A non-byte[] request throws ClassCastException here, outside the try, so it is not
		// wrapped in ExEsbException.
		req = (byte[]) request;
		try {
			//发送前转换为客户端编码
			String strTmp = null;
			// The bytes are decoded with the server charset and re-encoded with the client
			// charset; an unknown charset name becomes error E705.
			strTmp = new String(req,PackOrUnpackUtils.charsetname);
			if(log.isDebugEnabled()){
				log.debug("byte转UTF-8后的请求数据为："+"["+strTmp+"]");
			}
			req = strTmp.getBytes(PackOrUnpackUtils.charsetnameClient);
			if(log.isDebugEnabled()){
				log.debug("请求数据转GBK后为："+"["+(new String(req,"GBK")+"]"));
			}
		} catch (UnsupportedEncodingException e1) {
			throw new ExEsbException("70", "E705", "适配器转码错误", null,
					e1);
		}
		// The same flag decides whether readMessage decrypts the reply.
		if(encrypt)
		{
			req = DataTools.addHead(req);
		}
		else
		{
			req = ConnTools.addHead(req);
		}
		Socket client = null;

		try {
			if (log.isInfoEnabled()) {
				log.info("开始建立连接address[" + address + "]commport["
						+ commport + "]");
			}

			// 记日志开始
			JournalLogger.addJournalProp("destIp", address);
			JournalLogger.addJournalProp("destPort", String.valueOf(commport));
			JournalLogger.addJournalProp("destReqTime", JournalLogger
					.getCurrentTime());

			client = new Socket();
			//判断建立连接超时时是否有配置默认为5 * 1000
			try{
				// A connect timeout becomes E701 here, before the outer IOException handler could
				// turn it into E704.
				client.connect(new InetSocketAddress(address, commport), conntimeout);
			}catch (SocketTimeoutException e){
				throw new ExEsbException("70", "E701", "建立到以下地址的链接["+ config.getAttribute(ADDRESS)+":"+config.getAttribute(COMMPORT)+"]超时，抛出通讯接出异常！"+e.getMessage(), null,
						e);
			}
			// Applies to each blocking read, so a silent peer ends in SocketTimeoutException,
			// which the IOException catch reports as E704.
			client.setSoTimeout(timeout);
			os = client.getOutputStream();
			bos = new BufferedOutputStream(os);
			writeMessage(req, bos);
			is = client.getInputStream();
			bis = new BufferedInputStream(is);
			res = readMessage(bis);
			// 记日志结束
			JournalLogger.addJournalProp("destResTime", JournalLogger
					.getCurrentTime());
		} catch (UnknownHostException e) {
			throw new ExEsbException("70", "E701", "无法建立到以下地址的链接["
					+ config.getAttribute(ADDRESS) + ":"
					+ config.getAttribute(COMMPORT) + "]，抛出通讯接出异常！", null,
					e);

		} catch (IOException e) {
			throw new ExEsbException("70", "E704",
					"通讯接出捕获IO错误，抛出通讯接出异常:"+e.getMessage(), null, e);
		} catch (ExEsbException e) {
			// Rethrown unchanged so that the E701 from the connect timeout is not rewrapped as
			// E703 by the catch-all below.
			throw e;
		} catch (Exception e) {
			throw new ExEsbException("70", "E703",
					"通讯接出捕获通讯异常，抛出通讯接出异常:"+e.getMessage(), null, e);

		} finally {
			// Each buffered wrapper is closed before its raw stream and the socket. Close failures
			// are only logged, so they never replace the result or the exception already in
			// flight.
			if (null != os) {
				try {
					bos.close();
					os.close();
				} catch (IOException e) {
					if (log.isErrorEnabled()) {
						log.error("关闭输入流时捕获IO错误，抛出通讯接出异常！");
					}
				}
			}
			if (null != is) {
				try {
					bis.close();
					is.close();
				} catch (IOException e) {
					if (log.isErrorEnabled()) {
						log.error("关闭输入流时捕获IO错误，抛出通讯接出异常！");
					}
				}
			}
			if (null != client) {
				try {
					client.close();
				} catch (IOException e) {
					if (log.isErrorEnabled()) {
						log.error("关闭链接时捕获IO错误，抛出通讯接出异常！");
					}
				}
			}
		}
		if (log.isInfoEnabled()) {
			log.info("通讯接出处理完毕！");
		}
		// Null when readMessage rejected the length field.
		return res;
	}

	/**
	 * Reads a 10-byte decimal length and then exactly that many body bytes. Example: "0000000123"
	 * reads 123 body bytes. A non-numeric, negative or over-50,000,000 length returns null instead
	 * of throwing, while a short body throws IOException.
	 */
	private byte[] readMessage(BufferedInputStream bis) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("开始接收返回数据！");
		}
		int bufferCapacity = maxbytes;
		int numberRead = 0;
		byte[] res = null;
		byte[] lengthByte = new byte[10];
		getResvData(bis, bufferCapacity, lengthByte, 10);
		if(log.isDebugEnabled())
		{
			log.debug("接收到得长度域的值为["+new String(lengthByte)+"]");
		}
		// 解密报文头,解密的前提是长度域为10个字节
		if(encrypt)
		{
			// Decryption happens before parsing, so on the wire the length field is in its
			// encrypted form.
			lengthByte = EncryTool.decrypt(lengthByte);
		}
		int revLength = 0;

		try {
			// Parsed with the platform default charset, and any parse failure returns null.
			revLength = Integer.parseInt(new String(lengthByte));
			
		} catch (Exception e) {
			log.error("接收数据长度域错误，现值为[" + revLength + "]", e);
			return null;
		}

		if (revLength < 0) {
			log.error("接收数据长度域错误，现值为[" + revLength + "]");
			return null;
		}
		if (revLength > 50000000) {
			log.error("接收数据长度超过最大限制，现值为[" + revLength + "]");
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("需要接受到得长度值为[" + revLength + "]");
		}
		byte[] revByte = new byte[revLength];
		
		numberRead = getResvData(bis, bufferCapacity, revByte, revLength);
		// This mismatch includes the -1 returned at end of stream.
		if (numberRead != revLength) {
			if (log.isErrorEnabled()) {
				log.error("返回数据读取到的长度与需要接收的长度不符！");
			}
			throw new IOException();
		}
		res = new byte[revLength];
		System.arraycopy(revByte, 0, res, 0, revLength);
		if (log.isDebugEnabled()) {
			log.debug("返回数据接收完毕，接收的返回数据长度为：[" + res.length + "]！");
		}
		if(encrypt)
		{
			// The length field counted the bytes received before decryption, not the size of the
			// decrypted result.
			res = EncryTool.decrypt(res);
		}
		if(log.isDebugEnabled())
		{
			log.debug("接收到的返回结果为：["+new String(res)+"]");
		}
		return res;
	}
	
	/**
	 * Loops until len bytes are in inbuf, reading at most bufferCapacity bytes per call (no cap
	 * if it is not positive), and returns the total or -1 at end of stream. Example: len 10,
	 * maxbytes 4 gives reads of 4, 4 and 2, returning 10.
	 */
	private int getResvData(BufferedInputStream bis,int bufferCapacity,byte inbuf[],int len) throws IOException
	{
		int bufferSize = 0;
		int numberRead = 0;
		int tmplen = len;
		while (true) {
			if (bufferCapacity <= 0 || bufferCapacity > tmplen) {
				numberRead = bis.read(inbuf,
						bufferSize, tmplen);
			} else {
				numberRead = bis.read(inbuf,
						bufferSize, bufferCapacity);
			}
			if (numberRead < 0) {
				return -1;
			}
			// Each read asks for at most tmplen bytes, so reaching tmplen means all len bytes are
			// now in inbuf.
			if (numberRead >= tmplen) {
				bufferSize += numberRead;
				return bufferSize;
			}
			bufferSize += numberRead;
			tmplen -= numberRead;
		}
	}

	private void writeMessage(byte[] buff, BufferedOutputStream os)
			throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("开始发送数据,发送数据为["+new String(buff)+"]");
		}
		os.write(buff);
		// Without the flush, the request could stay in the buffer while the read of the reply
		// blocks.
		os.flush();
		if (log.isDebugEnabled()) {
			log.debug("数据发送完毕，发送数据的长度为：[" + buff.length + "]！");
		}
	}

}
