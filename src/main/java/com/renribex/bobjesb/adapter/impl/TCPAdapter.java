/*
 * Sends one byte-array request over a fresh TCP connection and returns the response body read back
 * from it. Each doComm call reloads the address, port, timeouts and header length from the
 * AdapterConfig into instance fields, connects, writes the whole request, then reads a fixed-size
 * header and a body whose length that header gives. Connect timeouts and unknown hosts become
 * E701, other I/O failures E704, and any other failure E703, all as ExEsbException. Streams and
 * socket are closed in the finally block whatever the outcome.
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
 * <p>
 * Description: TCP连接处理类
 * </p>
 */

public class TCPAdapter implements Adapter {
	private static Log log = LogFactory.getLog(TCPAdapter.class);

	private AdapterConfig config = null;

	private String address = null;

	private int commport = 0;

	/**
	 * Read timeout in milliseconds; init overwrites it with the configured seconds times 1000.
	 */
	private int timeout = 30000;

	/**
	 * Chunk limit passed to getLengthData when reading the header; zero or negative means read the
	 * header in one request.
	 */
	private int maxbytes = 1024;

	private int conntimeout = 5000;

	/**
	 * Header byte count; the default of 9 is kept when the config has no headerlen attribute.
	 */
	private int headerlen = 9;

	private static final String MAXBYTES = "maxbytes";

	private static final String ADDRESS = "address";

	private static final String COMMPORT = "commport";

	private static final String TIMEOUT = "timeout";

	private static final String HEADERLEN = "headerlen";

	private static final String CONNTIMEOUT = "conntimeout";

	public void setConfig(AdapterConfig config) {
		this.config = config;
	}

	public AdapterConfig getConfig() {
		return this.config;
	}

	/**
	 * Runs at the start of every doComm, so config changes apply to the next call, while headerlen
	 * and conntimeout keep their earlier values when their attributes are absent.
	 */
	private void init(AdapterConfig config) {
		this.address = config.getAttribute(ADDRESS);
		this.commport = NumberUtils.intValue(config.getAttribute(COMMPORT));
		this.timeout = NumberUtils.intValue(config.getAttribute(TIMEOUT)) * 1000;
		this.maxbytes = NumberUtils.intValue(config.getAttribute(MAXBYTES));
		if (config.getAttribute(HEADERLEN) != null) {
			this.headerlen = NumberUtils.intValue(config
					.getAttribute(HEADERLEN));
		}
		if (config.getAttribute(CONNTIMEOUT) != null) {
			this.conntimeout = NumberUtils.intValue(config
					.getAttribute(CONNTIMEOUT)) * 1000;
		}
	}

	public Object doComm(Object request) {
		if (log.isInfoEnabled()) {
			log.info("通讯接出开始处理请求！");
		}
		// Must run before the socket is built, because address, commport and both timeouts are
		// read from the fields it fills.
		init(config);
		// 获得请求体
		byte[] req = (byte[]) request;
		byte[] res = null;
		InputStream is = null;
		OutputStream os = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		Socket client = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("开始建立连接" + "address[" + address + "]commport["
						+ commport + "]");
			}
			// 记录目标地址、端口及请求时间
			JournalLogger.addJournalProp("destIp", address);
			JournalLogger.addJournalProp("destPort", String
					.valueOf(commport));
			JournalLogger.addJournalProp("destReqTime",
					JournalLogger.getCurrentTime());
			client = new Socket();
			try {
				// conntimeout bounds only the connect; setSoTimeout below bounds each later read,
				// and a read timeout surfaces as an IOException, giving E704.
				client.connect(new InetSocketAddress(address, commport),
						conntimeout);
			} catch (SocketTimeoutException e) {
				// Wrapped here so the timeout reports E701 like an unknown host; the
				// ExEsbException catch further down rethrows it unchanged.
				throw new ExEsbException("70", "E701", "建立到以下地址的链接["
						+ config.getAttribute(ADDRESS) + ":"
						+ config.getAttribute(COMMPORT) + "]超时，"
						+ "抛出通讯接出异常！" + e.getMessage(), null, e);
			}
			client.setSoTimeout(timeout);
			// 获得输出流
			os = client.getOutputStream();
			// 创建缓冲输出流
			bos = new BufferedOutputStream(os);
			// 发送数据
			writeMessage(req, bos);
			// 获得输入流
			is = client.getInputStream();
			// 创建缓冲输入流
			bis = new BufferedInputStream(is);
			// 接收返回数据
			res = readMessage(bis);
			JournalLogger.addJournalProp("destResTime",
					JournalLogger.getCurrentTime());
		} catch (UnknownHostException e) {
			if (log.isErrorEnabled()) {
				log.error("无法建立到以下地址的链接[" + config.getAttribute(ADDRESS)
						+ ":" + config.getAttribute(COMMPORT) + "]，"
						+ "抛出通讯接出异常！", e);
			}
			throw new ExEsbException("70", "E701", "无法建立到以下地址的链接["
					+ config.getAttribute(ADDRESS) + ":"
					+ config.getAttribute(COMMPORT) + "]，"
					+ "抛出通讯接出异常:" + e.getMessage(), null, e);
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("通讯接出捕获IO错误，抛出通讯接出异常！", e);
			}
			throw new ExEsbException("70", "E704", "通讯接出捕获IO错误，"
					+ "抛出通讯接出异常:" + e.getMessage(), null, e);
		} catch (ExEsbException e) {
			throw e;
		} catch (Exception e) {
			throw new ExEsbException("70", "E703", "通讯接出捕获通讯异常，"
					+ "抛出通讯接出异常:" + e.getMessage(), null, e);
		} finally {
			// 关闭输出流
			if (null != os) {
				try {
					// The buffered wrapper is closed before the raw stream it wraps.
					bos.close();
					os.close();
				} catch (IOException e) {
					if (log.isErrorEnabled()) {
						log.error("关闭输入流时捕获IO错误，抛出通讯接出异常！");
					}
				}
			}
			// 关闭输入流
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
			// 关闭链接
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

	/**
	 * 获得报文体长度，解析传入的头报文
	 */
	private int getLength(String value) {
		int length = 0;
		if (null == value || "".equals(value)) {
			return length;
		}
		// 跳过前4位，其余为长度
		value = value.substring(4);
		length = Integer.parseInt(value);
		return length;
	}

	/**
	 * 接收返回数据
	 */
	private byte[] readMessage(BufferedInputStream bis) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("开始接收返回数据！");
		}
		// 已接收数据流大小
		int bufferSize = 0;
		// 缓冲区大小,用来存放已接收数据流
		int bufferCapacity = maxbytes;
		// 一次接收的数据大小
		int numberRead = 0;
		// 接收头报文
		byte[] lengthByte = new byte[headerlen];
		getLengthData(bis, bufferCapacity, lengthByte, headerlen);
		int revLength = getLength(DataTools.byteToString(lengthByte));
		// A zero length yields an empty array and skips the loop.
		byte[] revByte = new byte[revLength];
		// 循环读取直到接收完整或流结束
		while (bufferSize < revLength) {
			// A single read may return fewer bytes than asked, so the loop keeps requesting the
			// remainder at the current offset.
			numberRead = bis.read(revByte, bufferSize, revLength - bufferSize);
			if (numberRead < 0) {
				break;
			}
			bufferSize = bufferSize + numberRead;
		}
		// Reached only when the stream ended early; the EOFException becomes E704 in doComm.
		if (bufferSize < revLength) {
			throw new EOFException("返回报文不完整，期望长度：[" + revLength + "]，实际接收长度：[" + bufferSize + "]");
		}
		// 返回数据
		byte[] res = new byte[revLength];
		System.arraycopy(revByte, 0, res, 0, revLength);
		if (log.isDebugEnabled()) {
			log.debug("返回数据接收完毕，接收的返回数据长度为：[" + res.length + "]！");
		}
		return res;
	}

	/**
	 * 接收报文数据
	 */
	private int getLengthData(BufferedInputStream bis, int bufferCapacity,
			byte[] inbuf, int len) throws IOException {
		// 已接收数据流大小
		int bufferSize = 0;
		// 一次接收的数据大小
		int numberRead = 0;
		int tmplen = len;
		while (true) {
			// Each read asks for at most bufferCapacity bytes but never more than tmplen, so it
			// cannot overrun inbuf.
			if (bufferCapacity <= 0 || bufferCapacity > tmplen) {
				// 如果缓冲区容量比需要接收数据大,只需一次接收
				numberRead = bis.read(inbuf, bufferSize, tmplen);
			} else {
				// 如果缓冲区容量比需要接收数据小,需要多次接收
				numberRead = bis.read(inbuf, bufferSize, bufferCapacity);
			}
			if (numberRead < 0) {
				/** 流结束返回 */
				return -1;
			}
			// Returns the total bytes read once this read covers everything still needed.
			if (numberRead >= tmplen) {
				return bufferSize + numberRead;
			}
			bufferSize = bufferSize + numberRead;
			tmplen = tmplen - numberRead;
		}
	}

	/**
	 * 发送数据
	 */
	private void writeMessage(byte[] buff, BufferedOutputStream os)
			throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("开始发送数据！");
		}
		os.write(buff);
		// Flushing pushes the buffered bytes onto the socket before doComm starts waiting for the
		// reply.
		os.flush();
		if (log.isDebugEnabled()) {
			log.debug("数据发送完毕，发送数据的长度为：[" + buff.length + "]！");
		}
	}
}
