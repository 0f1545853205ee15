/*
 * Runs a TCP listener on the loopback address and gives each accepted connection to its own
 * FileThread. That thread serves one file upload (P) or one download (G) over the framed protocol
 * described below, then closes the socket. setConfig must be called before run, because run binds
 * on the port that setConfig parses. The listener loop accepts forever. Each worker reads
 * Buffersize, Encoding and filepath from the shared AdapterConfig and answers with a four-digit
 * code: 0000 on success, a 9xxx code on each failure. Files are read from or written to the
 * configured directory joined directly with the received name.
 */
package com.renribex.bobjesb.connector.impl;

import com.dc.eai.adapter.Connector;
import com.dc.eai.config.AdapterConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ESBTCPFileConnectorImpl 文件接入实现
 * 分上送，下载两种类型的交易：
 * 报文头共5字节：第1位为标志'+'，第2位为操作标志（P上送，G下载），后3位为文件名长度，
 * 报文头之后为文件名。
 * 对于上传的交易，
 *   请求报文：
 *   报文头  文件名  文件内容长度(10位)  文件内容
 *   响应报文：
 *   交易返回码(4位)
 *
 * 对于下载的交易，
 *   请求报文：
 *   报文头  文件名
 *   响应报文：
 *   交易返回码(4位)  文件内容长度(10位)  文件内容
 */
public class ESBTCPFileConnectorImpl implements Connector {

	private static Log log = LogFactory.getLog(ESBTCPFileConnectorImpl.class);

	private AdapterConfig adapterConfig;

	private int port;

	// 运行过程中出现异常后,可以选择sleep的时间
	private long throwableSleepTime = 100;

	/**
	 * Created by run and used by the accept loop for as long as it runs; nothing shown here closes
	 * it.
	 */
	private ServerSocket server = null;

	/**
	 * Attribute key for the directory that files are stored in and served from. Its value is
	 * prefixed directly to the file name, so it must end with a separator, as the default
	 * /dcsi/bobshare/esb/ does.
	 */
	public static final String FILE_PATH = "filepath";

	public AdapterConfig getConfig() {
		return this.adapterConfig;
	}

	/**
	 * Port is required and parsed as an int, so a missing or non-numeric value makes this throw.
	 * ThrowableSleepTime is optional, and an empty value keeps the 100 ms default.
	 */
	public void setConfig(AdapterConfig adapterConfig) {
		this.adapterConfig = adapterConfig;
		port = Integer.parseInt(adapterConfig.getAttribute("Port"));
		if (this.adapterConfig.containsAttribute("ThrowableSleepTime")) {
			if (!this.adapterConfig.getAttribute("ThrowableSleepTime").equals("")) {
				this.throwableSleepTime = Long.parseLong(this.adapterConfig.getAttribute("ThrowableSleepTime"));
			}
		}

	}

	/**
	 * Binds only to the loopback address with a backlog of 50, so only local clients can connect.
	 * If binding fails it logs and returns without serving; otherwise it loops forever, starting
	 * one new thread per connection.
	 */
	public void run() {
		try {
			server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			if (log.isInfoEnabled())
				log.info("ESB File Listener on Local Port:[" + port + "] Create Success!");
		} catch (IOException ioe) {
			if (log.isErrorEnabled())
				log.error("Create Listener on local Port:[" + port + "] catch IOException!", ioe);
			return;
		}
		Socket socket = null;
		while (true) {
			InetAddress inetAddress = null;
			int remotePort = 0;
			Thread thread = null;
			Runnable fileThread = null;
			// create a socket connection, then start a thread to receive data
			try {
				// accept blocks until a client connects. Any Throwable from accepting or starting
				// the worker is logged, and the loop pauses for throwableSleepTime ms before
				// accepting again, so a repeating failure does not spin.
				socket = server.accept();
				if (socket != null) {
					inetAddress = socket.getInetAddress();
					remotePort = socket.getPort();
					fileThread = new FileThread(socket, adapterConfig);
					if (fileThread != null) {
						thread = new Thread(fileThread);
						thread.start();
					}
				}
			} catch (Throwable e) {
				if (log.isErrorEnabled())
					log.error("ESB TCP Listener on local Port[" + port + "] catch Throwable!", e);
				// The remote address is known only when the failure happened after accept returned
				// a socket.
				if (inetAddress != null && remotePort > 0) {
					if (log.isErrorEnabled())
						log.error("The Remote Adress is: HostAddress [" + inetAddress.getHostAddress() + "],RemotePort [" + remotePort + "]");
				}
				try {
					if (log.isErrorEnabled())
						log.error("The listener thread will sleep [" + this.throwableSleepTime + "] millisecond and then run!");
					Thread.sleep(this.throwableSleepTime);
				} catch (InterruptedException ie) {
					if (log.isErrorEnabled())
						log.error("ESB TCP File listener sleep catch[InterruptedException]!", ie);
				}
			}
		}
	}

	/**
	 * Handles exactly one connection: it reads the request, performs the upload or download,
	 * writes a result code, and closes the streams and socket in finally whatever the outcome.
	 */
	private class FileThread implements Runnable {
		private Socket socket;

		private AdapterConfig adapterConfig;

		private String filePath = "/dcsi/bobshare/esb/";

		private int bufferCapacity = 1024;

		private String encoding = "UTF-8";

		public FileThread(Socket socket, AdapterConfig adapterConfig) {
			this.socket = socket;
			this.adapterConfig = adapterConfig;
		}

		public void run() {

			if (log.isInfoEnabled())
				log.info("file thread run begin...");

			InetAddress inetAddress = null;
			int remotePort = 0;
			// Settings are read again for each connection, so a changed AdapterConfig applies to
			// the next request. The buffer is sized once from Buffersize and reused for every file
			// chunk.
			if (adapterConfig.containsAttribute("Buffersize")) {
				bufferCapacity = Integer.parseInt(adapterConfig.getAttribute("Buffersize"));
			}
			if (adapterConfig.containsAttribute("Encoding")) {
				encoding = adapterConfig.getAttribute("Encoding");
			}
			if (adapterConfig.containsAttribute(FILE_PATH)) {
				filePath = adapterConfig.getAttribute(FILE_PATH);
			}
			byte[] buffer = new byte[bufferCapacity];
			InputStream is = null;
			OutputStream os = null;
			try {
				inetAddress = socket.getInetAddress();
				remotePort = socket.getPort();
				if (log.isInfoEnabled())
					log.info("开始处理来自[" + inetAddress + "]的请求..");
				// A 30 second read timeout bounds each blocking read; a timeout surfaces as an
				// exception and is answered with 9999 by the outer catch.
				socket.setSoTimeout(30000);
				is = socket.getInputStream();
				os = socket.getOutputStream();
				//首先读取包头处理，包头长度为5字节，其中第1位'+'是标示，第2位是上送或者下送标志，后3位是文件名长度
				byte header[] = new byte[5];
				// If the client closes early, readBytes returns fewer than 5 or -1, and that is
				// treated as a header error (9001).
				int nRead = readBytes(is, header, 5);
				//如果读取的报文头的字节数不等于5，或者报文头标志不是'+'，报文头错误，报文头长度为5个字节
				if (nRead != 5 || header[0] != '+') {
					if (log.isErrorEnabled())
						log.error("报文头错[" + new String(header) + "]");
					os.write("9001".getBytes());
					return;
				}
				//取得报文的第二字节，即操作标志
				byte opType = header[1];
				//如果操作标志不是G或者P,则报文头错误，P为上送交易，G为下载交易
				if (opType != 'G' && opType != 'P') {
					if (log.isErrorEnabled())
						log.error("报文操作标志错[" + new String(header) + "]");
					os.write("9002".getBytes());
					return;
				}
				//接收文件名长度
				String str = new String(header).substring(2);
				// The last three header bytes must be ASCII digits; for example, header +P012
				// gives a 12-byte name. Non-digits throw NumberFormatException and end in 9999. A
				// length of 000 makes readBytes return -1, so it is answered with 9003.
				int length = Integer.parseInt(str);
				if (log.isDebugEnabled())
					log.debug("文件名长度[" + length + "]");
				byte fileNameByte[] = new byte[length];
				nRead = readBytes(is, fileNameByte, length);
				if (nRead != length) {
					if (log.isErrorEnabled())
						log.error("接收文件名错[" + new String(fileNameByte,encoding) + "]");
					os.write("9003".getBytes());
					return;

				}
				// The name is decoded with the configured encoding. It is rejected with 9004
				// before any file is touched if it contains '/' or the platform separator, or
				// equals '..'.
				String fileName = new String(fileNameByte,encoding);
				if(fileName.contains("/") || fileName.indexOf(File.separatorChar) >= 0 || fileName.equals("..")){
					if (log.isErrorEnabled())
						log.error("接收文件名错[" + new String(fileNameByte,encoding) + "]");
					os.write("9004".getBytes());
					return;
				}
				//如果是上传交易
				if (opType == 'P') {
					if (log.isInfoEnabled())
						log.info("开始接收上送文件[" + filePath + fileName + "]");
					//接收文件长度
					byte fileLengthByte[] = new byte[10];
					nRead = readBytes(is, fileLengthByte, 10);
					if (nRead != 10) {
						if (log.isErrorEnabled())
							log.error("文件长度错[" + new String(header) + "]");
						os.write("9005".getBytes());
						return;
					}
					// The ten-digit field is parsed as an int; for example, 0000002048 gives 2048.
					// Non-digits or a value above Integer.MAX_VALUE throw and end in 9999.
					int fileLength = Integer.parseInt(new String(fileLengthByte));
					if (log.isInfoEnabled())
						log.info("上送文件长度[" + fileLength + "]");

					FileOutputStream fos =null;
					try{
						//如果文件存在，则直接覆盖原来文件
						fos = new FileOutputStream(filePath + fileName);
						int offset = 0;
						// Each pass asks for at most bufferCapacity bytes and never more than what
						// remains, so no bytes beyond the declared body are consumed. For example,
						// 2500 bytes with a 1024 buffer are read as 1024, 1024, 452. A length of 0
						// skips the loop, giving an empty file and 0000.
						while(offset<fileLength){
							if((fileLength-offset)>=bufferCapacity){
								nRead = readBytes(is, buffer, bufferCapacity);
							}else{
								nRead = readBytes(is, buffer, fileLength-offset);
							}
							if (nRead == -1) {
								break;
							}else{
								fos.write(buffer, 0, nRead);
								offset = offset + nRead;
							}
						}
						// offset falls short only when the client closed the stream before sending
						// fileLength bytes; that case is answered with 9006.
						if (offset != fileLength) {
							if (log.isErrorEnabled())
								log.error(" 接收文件长度不符["+offset+"]");
							os.write("9006".getBytes());
							return;
						}
					}catch (Exception ex) {
						if (log.isErrorEnabled())
							log.error(" 接收文件错", ex);
						os.write("9007".getBytes());
						return;
					}finally{
						try{
							fos.close();
						}catch(Exception e){
							if (log.isErrorEnabled())
								log.error("关闭文件异常", e);
						}
					}
					// The success code is written only after the whole body has been stored and
					// the file stream has been closed.
					os.write("0000".getBytes());
					if (log.isInfoEnabled())
						log.info("接收上送文件[" + filePath + fileName + "]结束");
				} else{
					if(opType == 'G'){
						if (log.isInfoEnabled())
							log.info("开始发送下送文件[" + filePath + fileName + "]");
						// A missing file is answered with 9011 and no length or body.
						File file = new File(filePath + fileName);
						if(!file.exists()){
							if (log.isErrorEnabled())
								log.error("文件不存在");
							os.write("9011".getBytes());
							return;
						}
						long fileLength = file.length();
							if (log.isInfoEnabled())
								log.info("发送文件长度[" + fileLength + "]");
						FileInputStream fis = null;
							try{
							fis = new FileInputStream(file);
							// On success the response is 0000, then the length left-padded with
							// zeros to ten digits by fillStr (1234 becomes 0000001234), then the
							// raw bytes. Because the code and length go out first, a read failure
							// midway writes 9007 after part of the body.
							os.write("0000".getBytes());
							os.write(fillStr(String.valueOf(fileLength),"0",10).getBytes());
							int offset = 0;
							// Sends until fileLength bytes have gone out or the file ends,
							// whichever comes first.
							while(offset<fileLength){
								nRead = fis.read(buffer, 0, bufferCapacity);
								if (nRead == -1) {
									break;
								}else{
									os.write(buffer, 0, nRead);
									offset = offset + nRead;
								}
							}
						}catch (Exception ex) {
							if (log.isErrorEnabled())
								log.error(" 发送文件错", ex);
							os.write("9007".getBytes());
							return;
						}finally{
							try{
								fis.close();
							}catch(Exception e){
								if (log.isErrorEnabled())
									log.error("关闭文件异常", e);
							}
						}
					}	
				}
			} catch (Throwable e) {
				// Any other error, including parse failures and read timeouts, is answered with
				// 9999.
				if (log.isErrorEnabled())
					log.error("文件处理异常", e);
				try {
					os.write("9999".getBytes());
				} catch (IOException e1) {
					if (log.isErrorEnabled())
						log.error(e1);
				}
			} finally {
				// The input stream, output stream and socket are each closed in their own try, so
				// a failure closing one does not stop the others.
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					if (log.isErrorEnabled())
						log.error("When close socket of HostAddress[" + inetAddress.getHostAddress() + "] and RemotePort[" + remotePort + "] find error!", e);
				}
				try {
					if (os != null) {
						os.close();
					}
				} catch (IOException e) {
					if (log.isErrorEnabled())
						log.error("When close socket of HostAddress[" + inetAddress.getHostAddress() + "] and RemotePort[" + remotePort + "] find error!", e);
				}
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException e) {
					if (log.isErrorEnabled())
						log.error("When close socket of HostAddress[" + inetAddress.getHostAddress() + "] and RemotePort[" + remotePort + "] find error!", e);
				}
				if (log.isInfoEnabled())
					log.info("file thread run end...");
			}
		}

		/**
		 * Read bytes from input stream into buffer until reading total length of bytes or reach the end of input stream.
		 * 
		 * @param input
		 *            InputStream
		 * @param buffer
		 *            byte[]
		 * @param len
		 *            int
		 * 
		 * @throws IOException
		 * 
		 * @return int Total length of bytes read, or -1 if nothing was read
		 */
		private int readBytes(InputStream input, byte[] buffer, int len) throws IOException {
			int offset = 0;
			// Loops because a single read may return fewer bytes than asked; a short total means
			// the stream ended. Returning -1 for zero bytes lets callers tell an immediate end of
			// stream from a short read. For example, asking for 5 and receiving '+P0' then end of
			// stream gives 3.
			while (offset < len) {
				int nRead = input.read(buffer, offset, len - offset);
				if (nRead == -1) {
					break;
				}
				offset += nRead;
			}
			if (offset == 0) {
				return -1;
			} else {
				return offset;
			}
		}

		/**
		 * 用其他字符串填充原字符串 长度到达len长度
		 * 
		 * @param src 原字符串
		 * @param chr 填充在左侧的字符串
		 * @param len 目标长度
		 * @return 填充后的字符串
		 */
		public String fillStr(String src, String chr, int len) {
			// Prepends chr until the length reaches len, so fillStr("7","0",3) gives "007". A src
			// already at least len long is returned unchanged.
			String result = src;

			while (result.length() < len) {
				result = chr + result;
			}
			return result;
		}
	}
}
