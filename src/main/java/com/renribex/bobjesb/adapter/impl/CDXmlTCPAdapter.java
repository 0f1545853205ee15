/*
 * Sends a request over a new TCP connection on each call and reads back a reply framed by a
 * 10-byte decimal text length. setConfig only stores the config; doComm calls init on every
 * request, so the address, port, timeouts and maxbytes are re-read from it each time, and
 * setConfig must have run first. Before sending, ConnTools.addHead adds a header to the request.
 * writeMessage sends in maxbytes-sized chunks, and readMessage reads the length field and then the
 * body through AdapterUtils.readSocket. Failures surface as ExEsbException with code "70" and
 * sub-codes for connect, I/O, framing and other errors.
 */
package com.renribex.bobjesb.adapter.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.config.AdapterConfig;
import com.dc.util.NumberUtils;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.AdapterUtils;
import com.renribex.bobjesb.util.ConnTools;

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

public class CDXmlTCPAdapter implements Adapter {
	private static Log log = LogFactory.getLog(CDXmlTCPAdapter.class);

	private AdapterConfig config;

	private String address = null;

	private int commport = 0;

	/**
	 * Default read timeout, overwritten with the configured seconds times 1000 whenever init runs.
	 */
	private int timeout = 30 * 1000;

	/**
	 * Chunk size for writeMessage, replaced by init on each call.
	 */
	private int maxbytes = 1024;

	private int conntimeout = 5 * 1000;

	private static final String MAXBYTES = "maxbytes";

	private static final String ADDRESS = "address";

	private static final String COMMPORT = "commport";

	private static final String TIMEOUT = "timeout";

	private static final String CONNTIMEOUT = "conntimeout";

	public CDXmlTCPAdapter() {
		super();
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see com.dc.eai.adapter.Adapter#setConfig(com.dc.eai.config.AdapterConfig)
	 */
	public void setConfig(AdapterConfig config) {
		this.config = config;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see com.dc.eai.adapter.Adapter#getConfig()
	 */
	public AdapterConfig getConfig() {
		return config;
	}

	/**
	 * When conntimeout is absent, the field keeps its current value, which is the 5-second default
	 * or a value set by an earlier call.
	 */
	private void init(AdapterConfig config) {
		address = config.getAttribute(ADDRESS);
		commport = NumberUtils.intValue(config.getAttribute(COMMPORT));
		timeout = NumberUtils.intValue(config.getAttribute(TIMEOUT)) * 1000;
		maxbytes = NumberUtils.intValue(config.getAttribute(MAXBYTES));
		if(config.getAttribute(CONNTIMEOUT) != null)
			conntimeout = NumberUtils.intValue(config.getAttribute(CONNTIMEOUT)) * 1000;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see com.dc.eai.adapter.Adapter#doComm(java.lang.Object)
	 */
	public Object doComm(Object request) {
		if (log.isDebugEnabled())
			log.debug("通讯接出开始处理请求！");
		// Runs on every request, so later changes to the stored config take effect without calling
		// setConfig again.
		init(config);// 初始化通讯接出参数
		// 请求
		byte[] req = null;
		// 返回
		byte[] res = null;

		InputStream is = null;

		OutputStream os = null;

		BufferedInputStream bis = null;

		BufferedOutputStream bos = null;

		req = (byte[]) request;
		// The cast and the header step run before the try, so errors here propagate without being
		// converted to ExEsbException.
		req = ConnTools.addHead(req);// 增加头
		Socket client = null;
		try {

			if (log.isInfoEnabled())
				log.info("开始建立连接address[" + address + "]commport[" + commport + "]");

			//登记日志字段—报文后台服务IP、交易端口号、交易请求时间
			JournalLogger.addJournalProp("destIp", address);
			JournalLogger.addJournalProp("destPort", String.valueOf(commport));
			JournalLogger.addJournalProp("destReqTime", JournalLogger.getCurrentTime());
			//登记日志字段—报文后台服务IP、交易端口号、交易请求时间
			
			client = new Socket();
			try {
				client.connect(new InetSocketAddress(address, commport), conntimeout);
			} catch (SocketTimeoutException e) {
				// Converted here, so the ExEsbException handler passes it on rather than the
				// IOException handler rewrapping it as E704.
				throw new ExEsbException("70","E701","建立到以下地址的链接["
						+ config.getAttribute(ADDRESS) + ":"
						+ config.getAttribute(COMMPORT) + "]超时，抛出通讯接出异常！"+e.getMessage(),null,e);
			}
			// Set before writing, so every blocking read of the length field and body waits at
			// most timeout milliseconds.
			client.setSoTimeout(timeout);
			os = client.getOutputStream();
			bos = new BufferedOutputStream(os);
			// 发送请求
			this.writeMessage(req, bos);
			// 接收返回
			is = client.getInputStream();
			bis = new BufferedInputStream(is);
			res = this.readMessage(bis);
			
			//登记日志字段—返回时间
			JournalLogger.addJournalProp("destResTime", JournalLogger.getCurrentTime());
			//登记日志字段—返回时间

		} catch (UnknownHostException e) {
			// Must precede the IOException handler because UnknownHostException is a subclass of
			// it.
			throw new ExEsbException("70","E701","无法建立到以下地址的链接["
					+ config.getAttribute(ADDRESS) + ":"
					+ config.getAttribute(COMMPORT) + "]，抛出通讯接出异常！"+e.getMessage(),null,e);
		} catch (IOException e) {
			// Also covers read timeouts, which are SocketTimeoutException and therefore
			// IOException.
			throw new ExEsbException("70","E704","通讯接出捕获IO错误，抛出通讯接出异常:"+e.getMessage(),null,e);
		}  catch (ExEsbException e) {
			throw e;
		}catch (Exception e) {
			throw new ExEsbException("70","E703","通讯接出捕获通讯异常，抛出通讯接出异常:"+e.getMessage(),null,e);
		}finally {
			// Closes the buffered wrappers before the raw streams, and only logs close failures;
			// if bos.close throws, os.close is skipped, but client.close still shuts the socket.
			if (null != os) {
				try {
					bos.close();
					os.close();
				} catch (IOException e) {
					if (log.isErrorEnabled())
						log.error("关闭输入流时捕获IO错误，抛出通讯接出异常！");
				}
			}
			if (null != is) {
				try {
					bis.close();
					is.close();
				} catch (IOException e) {
					if (log.isErrorEnabled())
						log.error("关闭输入流时捕获IO错误，抛出通讯接出异常！");
				}
			}
			if (null != client) {
				try {
					client.close();
				} catch (IOException e) {
					if (log.isErrorEnabled())
						log.error("关闭链接时捕获IO错误，抛出通讯接出异常！");
				}
			}
		}
		if (log.isInfoEnabled())
			log.info("通讯接出处理完毕！");
		return res;
	}

	/**
	 * 读报文。
	 *
	 * @param bis
	 * @return
	 * @throws Exception
	 */
	private byte[] readMessage(BufferedInputStream bis) throws Exception {
		if (log.isDebugEnabled())
			log.debug("开始接收返回数据！");
		int bufferCapacity = maxbytes;
		// 数据域
		int numberRead = 0;
		// 数据域长度
		byte[] lengthByte = new byte[10];
		// 数据域长度
		int len = getResvData(bis, bufferCapacity, lengthByte, 10);
		// A short read of the length field, for example when the peer closes early, is reported as
		// E706.
		if (len != 10) {
			throw new ExEsbException("70","E706","接收数据包长度错误，抛出通讯接出异常:",null);
		}

		if (log.isDebugEnabled())
			log.debug("接收到长度域的值为[" + new String(lengthByte) + "]");

		int revLength = 0;
		try {
			// The 10 bytes must parse as a plain integer, so "0000000256" gives 256, while a field
			// with spaces or letters throws and becomes E706.
			revLength = Integer.parseInt(new String(lengthByte));
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("接收数据长度域错误，现值为[" + revLength + "]", e);
			throw new ExEsbException("70","E706","接收数据报长度错误，抛出通讯接出异常:"+e.getMessage(),null,e);
		}

		// 为了防止通讯过程出错而返回长度值过大
		if (revLength > 50000000) {
			if (log.isErrorEnabled())
				log.error("接收数据长度超过最大限制，现值为[" + revLength + "]");
			throw new ExEsbException("70","E707","接收数据超过最大长度限制，抛出通讯接出异常:",null);
		}

		if (log.isDebugEnabled())
			log.debug("需要接 收的数据长度值为[" + revLength + "]");

		byte[] revByte = new byte[revLength];

		numberRead = getResvData(bis, bufferCapacity, revByte, revLength);

		// The body must arrive in full; a count below revLength from readSocket is reported as
		// E706.
		if (numberRead != revLength) {
			if (log.isErrorEnabled())
				log.error("返回数据读取到的长度与需要接收的长度不符！");
			throw new ExEsbException("70","E706","返回数据读取到的长度与需要接收的长度不符！",null);
		}

		byte[] res = new byte[revLength];
		System.arraycopy(revByte, 0, res, 0, revLength);

		if (log.isDebugEnabled())
			log.debug("返回数据接收完毕，接收的返回数据长度为：[" + res.length + "]！");
		if (log.isDebugEnabled())
			log.debug("接收到的返回结果为：[" + new String(res) + "]");
		return res;
	}

	/**
	 * Returns the byte count from AdapterUtils.readSocket, which both readMessage callers compare
	 * with the requested length.
	 */
	private int getResvData(BufferedInputStream bis, int bufferCapacity, byte[] inbuf,
			int len) throws Exception {
		int recLen = AdapterUtils.readSocket(bis, inbuf, len);
		return recLen;
	}

	/**
	 * 写报文。
	 *
	 * @param buff
	 * @param os
	 * @throws IOException
	 */
	private void writeMessage(byte[] buff, BufferedOutputStream os)
			throws IOException {
		if (log.isDebugEnabled())
			log.debug("开始发送数据！");

		// Sends in chunks of at most maxbytes, flushing after each, e.g. 2500 bytes with maxbytes
		// 1024 go out as 1024, 1024 and 452. An empty buffer makes one zero-length write. A
		// maxbytes that is not positive sends the buffer in one write.
		int len = buff.length;// 发送报文长度
		int count = 0;
		int tmpLen = len;
		do {
			if (maxbytes <= 0 || tmpLen <= maxbytes) {
				os.write(buff, count, tmpLen);
				os.flush();
				count += tmpLen;
				tmpLen = 0;
			} else {
				os.write(buff, count, maxbytes);
				os.flush();
				count += maxbytes;
				tmpLen -= maxbytes;
			}
		} while (tmpLen != 0);

		if (log.isDebugEnabled())
			log.debug("数据发送完毕，发送数据的长度为：[" + buff.length + "]！");
	}
}
