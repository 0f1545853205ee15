/*
 * Sends raw request bytes over a new TCP connection per call and returns the reply's fixed-length
 * header plus its body. doComm reloads the settings through init, connects, and writes the request
 * unchanged, with no charset conversion, added header or encryption. It then calls readMessage.
 * readMessage fills a headerlen-byte header through getLengthData, takes the body length from six
 * bytes at offset 42 through getLength, and reads that many body bytes. Settings are instance
 * fields overwritten on each call, so setConfig must run first.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 通讯格式定义 服务端返回—公共头(headerlen，第42位起6字节为报文体长度) + 报文体
 */
public class hdfcAdapter implements Adapter {
	private static Log log = LogFactory.getLog(hdfcAdapter.class);
	private AdapterConfig config;

	private String address = null;
	private int commport = 0;
	private int timeout = 30 * 1000;
	private int maxbytes = 1024;
	private int conntimeout = 5 * 1000;
	/**
	 * Must be at least 48, because six bytes are copied from offset 42. A shorter header throws an
	 * index exception, which doComm reports as E703.
	 */
	private int headerlen = 50;
	/**
	 * Size of the body-length field inside the header.
	 */
	private int length = 6;

	private static final String MAXBYTES = "maxbytes";
	// 配置信息
	private static final String ADDRESS = "address"; // IP地址或主机名
	private static final String COMMPORT = "commport"; // 端口
	private static final String TIMEOUT = "timeout";
	private static final String HEADERLEN = "headerlen";
	private static final String CONNTIMEOUT = "conntimeout"; // 建立连接超时时间

	public void setConfig(AdapterConfig config) {
		this.config = config;
	}

	public AdapterConfig getConfig() {
		return config;
	}

	/**
	 * headerlen and conntimeout keep their defaults when their attributes are absent; the other
	 * settings are overwritten on every call, and timeouts are converted from seconds to
	 * milliseconds.
	 */
	private void init(AdapterConfig config) {
		address = config.getAttribute(ADDRESS);
		commport = NumberUtils.intValue(config.getAttribute(COMMPORT));
		timeout = NumberUtils.intValue(config.getAttribute(TIMEOUT)) * 1000;
		maxbytes = NumberUtils.intValue(config.getAttribute(MAXBYTES));

		// 判断headerlen不等于null再赋值
		if (config.getAttribute(HEADERLEN) != null) {
			headerlen = NumberUtils.intValue(config.getAttribute(HEADERLEN));
		}

		// 判断conntimeout不等于null再赋值
		if (config.getAttribute(CONNTIMEOUT) != null) {
			conntimeout = NumberUtils.intValue(config
					.getAttribute(CONNTIMEOUT)) * 1000;
		}
	}

	public Object doComm(Object request) {
		if (log.isInfoEnabled()) {
			log.info("通讯接出开始处理请求！");
		}
		init(config);
		// A non-byte[] request throws ClassCastException outside the try, so it is not wrapped.
		byte[] req = (byte[]) request;
		byte[] res = null;
		InputStream is = null;
		OutputStream os = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		Socket client = null;

		try {
			if (log.isDebugEnabled()) {
				log.debug("开始建立连接address[" + address + "]commport["
						+ commport + "]");
			}

			// 记日志开始
			JournalLogger.addJournalProp("destIp", address);
			JournalLogger.addJournalProp("destPort", String.valueOf(commport));
			JournalLogger.addJournalProp("destReqTime", JournalLogger.getCurrentTime());

			client = new Socket();
			// 判断建立连接超时时是否有配置默认为5 * 1000
			try {
				// A connect timeout is reported as E701, unlike other IOExceptions, which become
				// E704.
				client.connect(new InetSocketAddress(address, commport),conntimeout);
			} catch (SocketTimeoutException e) {
				throw new ExEsbException("70", "E701","建立到以下地址的链接[" + config.getAttribute(ADDRESS) + ":"+ config.getAttribute(COMMPORT) + "]超时，抛出通讯接出异常！"+ e.getMessage(), null, e);
			}
			client.setSoTimeout(timeout);
			os = client.getOutputStream();
			bos = new BufferedOutputStream(os);

			// The request goes out exactly as passed in; any framing must already be in it.
			writeMessage(req, bos);
			is = client.getInputStream();
			bis = new BufferedInputStream(is);
			res = readMessage(bis);
			// 记日志结束
			JournalLogger.addJournalProp("destResTime", JournalLogger.getCurrentTime());
		} catch (UnknownHostException e) {
			if (log.isErrorEnabled()) {
				log.error("无法建立到以下地址的链接[" + config.getAttribute(ADDRESS)
						+ ":" + config.getAttribute(COMMPORT) + "]，抛出通讯接出异常！",
						e);
			}
			throw new ExEsbException("70", "E701", "无法建立到以下地址的链接[" + config.getAttribute(ADDRESS)
					+ ":" + config.getAttribute(COMMPORT) + "]，抛出通讯接出异常:" + e.getMessage(), null, e);
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("通讯接出捕获IO错误，抛出通讯接出异常！", e);
			}
			throw new ExEsbException("70", "E704", "通讯接出捕获IO错误，抛出通讯接出异常:" + e.getMessage(), null, e);
		} catch (ExEsbException e) {
			// Rethrown unchanged so the catch-all below does not rewrap it as E703.
			throw e;
		} catch (Exception e) {
			throw new ExEsbException("70", "E703","通讯接出捕获通讯异常，抛出通讯接出异常:"+e.getMessage(), null, e);
		} finally {
			// Wrappers are closed before raw streams, and close failures are only logged.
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
			log.debug("通讯接出处理完毕！");
		}
		return res;
	}

	private void writeMessage(byte[] buff, BufferedOutputStream os)
			throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("开始发送数据！");
		}
		os.write(buff);
		os.flush();
		if (log.isDebugEnabled()) {
			log.debug("数据发送完毕，发送数据的长度为：[" + buff.length + "]！");
		}
	}

	private byte[] readMessage(BufferedInputStream bis) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("开始接收返回数据！");
		}
		int bufferSize = 0;
		int bufferCapacity = maxbytes;
		int numberRead = 0;

		byte[] commhead = new byte[headerlen];

		// End of stream before the full header raises EOFException, which doComm reports as E704.
		if (getLengthData(bis, bufferCapacity, commhead, headerlen) < 0) {
			throw new EOFException("返回公共头不完整，期望长度：[" + headerlen + "]");
		}
		
		// Logs every header byte as a signed decimal number at info level, which shows bytes that
		// would not print as text.
		StringBuilder sb = new StringBuilder();
		for ( byte b : commhead){
		    sb.append(b);
		    sb.append(" ");
		}
		log.info(sb.toString());
		
		log.info("返回公共头数据：commhead ===== [" + new String(commhead, "UTF-8")
				+ "]");

		// 从公共头第42位起截取6字节的报文体长度
		byte[] lengthbyte = new byte[length];
		// Bytes 42 to 47 of the header hold the decimal body length. For example, "000123" there
		// means 123 body bytes.
		System.arraycopy(commhead, 42, lengthbyte, 0, 6);
		// A blank value gives length 0 and an empty body. Non-digits throw NumberFormatException,
		// which doComm reports as E703.
		int revLength = getLength(DataTools.byteToString(lengthbyte));
		log.debug("返回报文体长度为： " + revLength);
		if (revLength < 0) {
			log.error("返回报文体长度错误，现值为[" + revLength + "]");
			return null;
		}
		byte[] revByte = new byte[revLength];

		// The body is filled with repeated read calls, each asking for the bytes still missing.
		while (true) {
			// Each read asks only for the bytes still missing. Unlike the header read, it is not
			// capped by maxbytes.
			numberRead = bis.read(revByte, bufferSize, revLength - bufferSize);
			if (numberRead < 0) {
				break;
			}
			bufferSize += numberRead;
			if (bufferSize < revLength) {
				continue;
			} else {
				break; // 脱离流 执行拼装
			}
		}
		// The loop also stops at end of stream, so a short body is caught here.
		if (bufferSize < revLength) {
			throw new EOFException("返回报文不完整，期望长度：[" + revLength + "]，实际接收长度：[" + bufferSize + "]");
		}
		
		sb = new StringBuilder();
		for (byte b : revByte){
			sb.append(b);
			sb.append(" ");
		}
		log.info(sb.toString());
		
		log.info("返回报文体数据：revByte ===== [" + new String(revByte, "UTF-8")
				+ "]");

		// The caller gets the header back too. With a 50-byte header and a 123-byte body, the
		// result is 173 bytes long.
		byte[] res = new byte[revLength+headerlen];
		System.arraycopy(commhead, 0, res, 0, headerlen);
		System.arraycopy(revByte, 0, res, headerlen, revLength);
		if (log.isDebugEnabled()) {
			log.debug("返回数据接收完毕，接收的返回数据长度为：[" + res.length + "]！");
		}
		return res;
	}

	/**
	 * Fills inbuf with len bytes, asking for at most bufferCapacity bytes per read (no cap when it
	 * is not positive). It returns the total, or -1 at end of stream. Example: len 50 with
	 * maxbytes 20 reads 20, 20 and 10, then returns 50.
	 */
	private int getLengthData(BufferedInputStream bis, int bufferCapacity,
			byte inbuf[], int len) throws IOException {
		int bufferSize = 0;
		int numberRead = 0;
		int tmplen = len;
		while (true) {
			if (bufferCapacity <= 0 || bufferCapacity > tmplen) {
				numberRead = bis.read(inbuf, bufferSize, tmplen);
			} else {
				numberRead = bis.read(inbuf, bufferSize, bufferCapacity);
			}
			if (numberRead < 0) {
				return -1;
			}
			if (numberRead >= tmplen) {
				bufferSize += numberRead;
				return bufferSize;
			}
			bufferSize += numberRead;
			tmplen -= numberRead;
		}
	}

	/**
	 * Null or empty yields 0; any other value must be a plain decimal integer, or parseInt throws.
	 */
	private int getLength(String value) {
		int length = 0;
		log.debug("value ==== " + value);
		if (null == value || "".equals(value)) {
			return length;
		} else {
			length = Integer.parseInt(value);
		}
		return length;
	}
}
