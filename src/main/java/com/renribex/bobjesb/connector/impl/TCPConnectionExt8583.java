/*
 * Receives one ISO 8583-style request from a client socket, a main packet plus any number of
 * detail packets, and sends back a single response on the same socket. recieveData reads the
 * timeout and buffer size from the connector attributes, then getMessageByMsgLen reads each packet
 * by its 5-byte length header and stores the joined raw bytes in requestCache. responseData writes
 * the reply through a buffered stream. destroy closes the buffered streams, then the raw streams,
 * then the socket. getRequest describes the socket's endpoints to the platform.
 */
package com.renribex.bobjesb.connector.impl;

import cn.com.bobj.frontend.EncryptionKeyer;

import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.AdapterUtils;
import com.renribex.bobjesb.util.PackOrUnpackUtils;
import com.renribex.integrator.channel.platform.adapter.Connection;
import com.renribex.integrator.channel.platform.adapter.ProtocolRequest;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;
import com.renribex.integrator.channel.platform.adapter.impl.ProtocolRequestImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 行内类8583客户端接入实现类。
 */
public class TCPConnectionExt8583 implements Connection {
	
	/** 日志对象 */
	private static Log log = LogFactory.getLog(TCPConnectionExt8583.class);

	/** 链接 */
	private Socket conn = null;
	
	/** 输入流 */
	private InputStream instream = null;
	
	/** 输出流 */
	private OutputStream outstream = null;
	
	/** 读取的输入流 */
	private BufferedInputStream bis = null;
	
	/** 写入的输出流 */
	private BufferedOutputStream bos = null;
	
	/** 通讯配置信息 */
	private ConnectorConfig config;
	
	/** 报文缓存 */
	private byte[] requestCache;
	
	/** 返回报文缓存 */
	private byte[] responseCache;
	
	/**
	 * 构造函数
	 * @param conn 链接
	 * @param config 接入配置
	 */
	public TCPConnectionExt8583(Socket conn, ConnectorConfig config) {
		// The socket is held open until destroy; streams are created lazily by recieveData and
		// responseData.
		super();
		this.conn = conn; 
		this.config = config;
	}

	/**
	 * 接收客户端的报文内容
	 * @return 返回请求报文数组
	 */
	@Override
	public byte[] recieveData() {
		if (null != this.conn) { // 链接存在
			if(log.isInfoEnabled()) {
				log.info("行内类8583报文通讯，开始接收报文数据.");
			}
			try {
				// Timeout and buffer size come from this map, so a missing map fails before any
				// byte is read.
				HashMap map = config.getAttributes();
				if(null == map) { // 配置信息不存在
					if(log.isDebugEnabled()) {
						log.debug("通讯接入配置的属性参数为空，抛出通讯接入异常！");
					}
					throw new ExEsbException(
							"20", 
							"E203",
							"行内类8583报文通讯,通讯接入配置的属性参数为空！", null);
				}
				int timeout = this.getTimeOut(map);
				// The value is in milliseconds; a configured timeout of "0" yields 0, which the
				// socket treats as no read timeout.
				this.conn.setSoTimeout(timeout);
				this.instream = this.conn.getInputStream();
				this.bis = new BufferedInputStream(this.instream);
				// 获取读取报文最大缓冲区
				int bufferCapacity = this.getBufferCapacity(map);
				// 按报文长度头读取完整报文
				this.getMessageByMsgLen(map, this.bis, bufferCapacity);
				// requestCache is filled as a side effect of getMessageByMsgLen; its return value
				// is not used here.
				if(log.isInfoEnabled()) {
					log.info("数据接收完成，最终接收数据长度为["+this.requestCache.length+"].");
				}
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("从输入流中接收请求数据时捕获IO错误，抛出通讯接入异常！", e);
				}
				throw new ExEsbException(
						"20",
						"E203",
						"行内类8583报文通讯,从输入流中接收请求数据时捕获IO异常！", null, e);
			} catch (Exception e) {
				// An ExEsbException raised inside the try is also caught here and wrapped again,
				// so callers get an E203 whose cause chain holds the original.
				if (log.isErrorEnabled()) {
					log.error("从输入流中接收请求数据时捕获异常，抛出通讯接入异常！", e);
				}
				throw new ExEsbException(
						"20",
						"E203",
						"行内类8583报文通讯,从输入流中接收请求数据时捕获异常！", null, e);
			}
			return this.requestCache;
		} else { // 链接不存在
			if (log.isDebugEnabled()) {
				log.debug("链接未建立，从输入流中读取请求数据时错误，抛出通讯接入异常！");
			}
			throw new ExEsbException(
					"20", 
					"E203",
					"行内类8583报文通讯,链接未建立，从输入流中读取请求数据时异常！", null);
		}
	}
	
	/**
	 * 按接口消息总长度读取报文
	 * @param map 配置信息
	 * @param bis 输入流
	 * @return 返回读取的报文数组
	 */
	private byte[] getMessageByMsgLen(HashMap map,BufferedInputStream bis,int bufferCapacity) throws Exception {
		// Every read goes through getBuffData with an exact length, and every framing mismatch
		// throws, so requestCache is only set once a whole message has been read.
		EncryptionKeyer encoder=new EncryptionKeyer();
		String AsciiorEbcdic=null;
		byte[] blen = new byte[5];//报文长度头
		byte[] ablen = new byte[5];//临时报文长度头
		byte[] head_bmp_data=null;//主信息位数+主数据
		byte[] blen_mx=null;//明细包报文长度头
		byte[] ablen_mx=null;//临时明细包报文长度头
		int ilen_mx=0;
		byte[] mx_data=null;//明细子包数据
		byte[] tmphead=new byte[13];
		byte[] tmphead2=new byte[21];
		int recvlen=0;
		byte[] bt=null;
		int amt_dt=0;
		
		try {
			recvlen=getBuffData(bis,bufferCapacity,blen,5);
			if(recvlen!=5){
				if (log.isErrorEnabled()) {
					log.error("行内类8583报文适配器读主包报文长度错误！\n应读长度为5，实际读取长度为["+recvlen+"]");
				}
				throw new ExEsbException(
						"20",
						"E203",
						"行内类8583报文适配器读主包报文长度错误！", null);
			}
			// The copy keeps blen as received, because the raw header bytes are what go into
			// requestCache.
			System.arraycopy(blen, 0, ablen, 0,5);
			encoder.subkey(ablen, ablen.length);
			// A leading '+' after subkey marks ASCII; anything else is treated as EBCDIC and
			// converted, and the same choice is applied to every later header.
			if(ablen[0]=='+')
				AsciiorEbcdic="A";
			else{
				AsciiorEbcdic="E";
				ablen=PackOrUnpackUtils.getAsciiFromEbcdic(ablen);
			}	
			if(ablen[0]!='+'){
				if (log.isErrorEnabled()) {
					log.error("行内类8583报文通信，报文头不是以+号开始!!");
				}
				throw new ExEsbException(
						"20",
						"E203",
						"行内类8583报文适配器读主包报文长度错误！", null);
			}
			// Characters 1 to 4 give the main packet length in decimal, e.g. "+0123" means 123
			// more bytes.
			int len_head_bmp_data= Integer.parseInt(new String(ablen,1,4));
			if (log.isDebugEnabled()) {
				log.debug("行内类8583报文通信主包长为 ："+"["+ len_head_bmp_data + "]");
			}
			head_bmp_data=new byte[len_head_bmp_data];
			recvlen=getBuffData(bis,bufferCapacity,head_bmp_data,len_head_bmp_data);
			if(recvlen!=len_head_bmp_data){
				if (log.isErrorEnabled()) {
					log.error("行内类8583报文通讯读主包报文错误！应读长度为["+len_head_bmp_data+"]，实际读取长度为["+recvlen+"]");
				}
				throw new ExEsbException(
						"20",
						"E203",
						"行内类8583报文适配器读主包报文实际读取长度与应读长度不符！", null);
			}
			// The main packet must be at least 13 bytes, or this copy throws and the read fails as
			// a wrapped exception.
			System.arraycopy(head_bmp_data, 0, tmphead, 0,13);
			encoder.subkey(tmphead,tmphead.length);
			if(AsciiorEbcdic.equals("E")){
				tmphead=PackOrUnpackUtils.getAsciiFromEbcdic(tmphead);
			}
			// A '0' type byte means a single message, so nothing follows the main packet.
			if(tmphead[0]=='0'){//单笔报文
				if (log.isDebugEnabled()) {
					log.debug("行内类8583报文通讯读取报文类型为单笔报文");
				}
				// The stored message is the untouched 5-byte header followed by the untouched main
				// packet.
				this.requestCache = new byte[5+len_head_bmp_data];
				System.arraycopy(blen, 0, this.requestCache, 0, 5);
				System.arraycopy(head_bmp_data, 0, this.requestCache, 5, len_head_bmp_data);
				blen=null;
				ablen=null;
				tmphead=null;
				tmphead2=null;
				encoder=null;
				head_bmp_data=null;
				return this.requestCache;
			}
			//批量报文		
			System.arraycopy(head_bmp_data, 0, tmphead2, 0,21);
			// Batch messages need at least 21 bytes of main packet for this header copy.
			encoder.subkey(tmphead2,tmphead2.length);
			if(AsciiorEbcdic.equals("E")){
				tmphead2=PackOrUnpackUtils.getAsciiFromEbcdic(tmphead2);
			}
			// The detail count follows the type byte: for '1' it is five decimal digits, e.g.
			// "100003" gives 3; for '4' five hex digits, e.g. "4000FF" gives 255.
			if(tmphead2[0]=='1'){
				amt_dt=Integer.parseInt(new String(tmphead2,1,5));
			}
			else if(tmphead2[0]=='4'){
				amt_dt=Integer.parseInt(new String(tmphead2,1,5),16);
			}
			else{
				// Any other type reads the count as five decimal digits at offset 38 of the first
				// 48 bytes, so the main packet must be at least 48 bytes.
				byte[] bttmp=new byte[48];
				System.arraycopy(head_bmp_data, 0, bttmp, 0,48);
				encoder.subkey(bttmp,bttmp.length);
				if(AsciiorEbcdic.equals("E")){
					bttmp=PackOrUnpackUtils.getAsciiFromEbcdic(bttmp);
				}
				amt_dt=Integer.parseInt(new String(bttmp,38,5));
				bttmp=null;
			}			
			if (log.isDebugEnabled()) {
				log.debug("行内类8583报文通讯批量报文明细笔数为 ："+"["+amt_dt+"]");
			}
			// A count of 0 is accepted and gives a message with only the main packet.
			if(amt_dt<0){
				if (log.isErrorEnabled()) {
					log.error("行内类8583报文通讯批量报文明细笔数错误！明细笔数为["+amt_dt+"]");
				}
				throw new ExEsbException(
						"20",
						"E203",
						"行内类8583报文适配器读批量报文明细笔数错误！", null);
			}
			List<byte[]> details_dt=new ArrayList<byte[]>();//用列表来接收子包数据	
			int i;
			int index=0;
			// Each detail has its own 5-byte header, decoded with the same ASCII or EBCDIC choice
			// as the main header.
			for(i=0;i<amt_dt;i++){
				blen_mx=new  byte[5];
				recvlen=getBuffData(bis,bufferCapacity,blen_mx,5);
				if(recvlen!=5){
					if(log.isErrorEnabled())
						log.error("行内类8583报文通讯，读取明细包报文长度头错误！应读长度为5，实际读取长度为["+recvlen+"]");
					throw new ExEsbException(
							"20",
							"E203",
							"行内类8583报文适配器读明细包报文长度头实际读取长度与应读长度不符！", null);
				}
				ablen_mx=new byte[5];
				System.arraycopy(blen_mx, 0, ablen_mx, 0,5);
				encoder.subkey(ablen_mx, ablen_mx.length);
				if(AsciiorEbcdic.equals("E")){
					ablen_mx=PackOrUnpackUtils.getAsciiFromEbcdic(ablen_mx);
				}	
				// Unlike the main header, the detail header's first character is not checked; only
				// characters 1 to 4 are parsed as a decimal length.
				ilen_mx = Integer.parseInt(new String(ablen_mx,1,4));
				mx_data=new byte[ilen_mx];
				recvlen=getBuffData(bis,bufferCapacity,mx_data,ilen_mx);
				if(recvlen!=ilen_mx){
					if (log.isErrorEnabled()) {
						log.error("行内类8583报文通讯读明细包报文内容错误！应读长度为["+ilen_mx+"]，实际读取长度为["+recvlen+"]");
					}
					throw new ExEsbException(
							"20",
							"E203",
							"行内类8583报文适配器读明细包报文内容实际读取长度与应读长度不符！", null);
				}
				// Each stored detail keeps its raw header so the joined message can be split again
				// later.
				byte[] detail=new byte[5+ilen_mx];
				System.arraycopy(blen_mx, 0, detail, 0, 5);
				System.arraycopy(mx_data, 0, detail, 5, ilen_mx);
				details_dt.add(detail);
				// index ends as the total byte count of all details, headers included, and sizes
				// the final buffer.
				index=index+5+ilen_mx;
			}
			
			// 拼接主包与全部明细包
			this.requestCache = new byte[5+len_head_bmp_data+index];
			
			// Layout is main header, main packet, then each detail in the order it was read.
			System.arraycopy(blen, 0, this.requestCache, 0, 5);
			System.arraycopy(head_bmp_data, 0, this.requestCache, 5, len_head_bmp_data);
			
			index=0;
			for(i=0;i<amt_dt;i++){
				byte[] detail=details_dt.get(i);
				System.arraycopy(detail, 0,
						this.requestCache, 5+len_head_bmp_data+index, detail.length );
				index=index+detail.length;
			}
			
			//内存处理
			blen=null;
			ablen=null;
			tmphead=null;
			encoder=null;
			head_bmp_data=null;
			tmphead2=null;
			details_dt=null;
			blen_mx=null;
			mx_data=null;
			return this.requestCache;
			
		} catch(Exception e) {
			if (log.isErrorEnabled()) {
				log.error("行内类8583报文通讯,读取请求数据时捕获异常！", e);
			}
			throw new ExEsbException(
					"20",
					"E203",
					"行内类8583报文通讯,读取请求数据时捕获异常！", null, e);
		}
	}
	
	/**
	 * 获取读取标识
	 * @param map 配置信息
	 */
	private String getReadFlag(HashMap map){
		// An absent readflag attribute becomes an empty string, never null.
		String getFlag = (String) map.get("readflag");
		if(null == getFlag){ // 属性设置为空
			getFlag = "";
		}
		return getFlag;
	}
	
	/**
	 * 获取超时时间
	 * @param map 配置信息
	 * @return 返回读取的超时时间（单位：毫秒）
	 */
	private int getTimeOut(HashMap map) {
		int timeout = 0;
		// The attribute is in seconds; absent or empty gives 30000 ms, and "60" gives 60000 ms.
		String to = (String) map.get("timeout"); // 读取配置信息中的超时时间（单位：秒）
		if(null == to || "".equals(to)) { // 配置信息为空
			timeout = 30 * 1000; // 设置超时时间为30秒
		} else { // 配置信息不为空
			// A non-numeric value throws NumberFormatException, which recieveData wraps as E203.
			timeout = Integer.parseInt((String) map.get("timeout")) * 1000; // 读取配置的超时时间
		}
		if(log.isDebugEnabled()) {
			log.debug("设置的超时时间为：["+timeout+"]毫秒！");
		}
		return timeout;
	}
	
	/**
	 * 获取读取的缓冲区大小
	 * @return 返回读取的缓冲区大小（单位：字节）
	 */
	private int getBufferCapacity(HashMap map) {
		int bufferCapacity = 0;
		// Absent or empty gives 1024 bytes; otherwise the string is parsed as a decimal byte
		// count.
		String bc = (String) map.get("buffercapacity");
		if (null == bc || "".equals(bc)) { // 缓存区为空
			bufferCapacity = 1024; // 设置缓存区为1K
		} else {
			bufferCapacity = Integer.parseInt(bc);
		}
		if(log.isDebugEnabled()) {
			log.debug("设置的缓冲区大小为：["+bufferCapacity+"]字节！");
		}
		return bufferCapacity;
	}

	/**
	 * 发送返回报文内容到客户端
	 * backmsg 返回客户端的返回报文数组
	 */
	@Override
	public void responseData(byte[] backmsg) {
		if (null != conn) {
			try {
				// The reply array is stored in responseCache and written as given, with no length
				// header added here.
				this.responseCache = backmsg;
				outstream = conn.getOutputStream();
				bos = new BufferedOutputStream(outstream);
				boolean isTimeOut=false;
				// On success the loop exits after one write and flush; a write timeout also exits
				// it without raising an error.
				while(true){
					try {
						bos.write(this.responseCache);
						bos.flush();
						outstream.flush();
						break;
					} catch (SocketTimeoutException ex) {
						isTimeOut = true;
						if (isTimeOut) { // 写入超时
							break;
						}
					}
				}
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！", e);
				}
				throw new ExEsbException(
						"20",
						"E203",
						"行内类8583报文通讯,向输出流中写入返回数据时捕获IO异常！", null, e);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("链接未建立，向输出流中写入返回数据时错误，抛出通讯接入异常！");
			}
			throw new ExEsbException(
					"20", 
					"E203",
					"行内类8583报文通讯,链接未建立，向输出流中写入返回数据时异常！", null);
		}
	}

	/**
	 * 销毁链接
	 */
	@Override
	public void destroy() {
		// Each close has its own try, so a failure is only logged and the remaining streams and
		// the socket are still closed.
		if (null != this.bis) { // 读取流存在，断开读取流
			try {
				this.bis.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}
		if (null != this.instream) { // 输入流存在，断开输入流
			try {
				this.instream.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}
		if (null != this.bos) { // 写入流存在，断开写入流
			try {
				this.bos.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}
		if (null != this.outstream) { // 输出流存在，断开输出流
			try {
				this.outstream.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}
		if (null != this.conn) { // 链接存在，断开链接
			try {
				this.conn.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭链接时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}
	}
	
	/**
	 * 获取请求数据
	 * @return 返回请求数据
	 */
	@Override
	public ProtocolRequest getRequest() {
		// Only IOException from getInputStream is handled; the method relies on conn being set by
		// the constructor.
		ProtocolRequest request = new ProtocolRequestImpl();
		try {
			request.setChannelName(this.config.getChannel());
			request.setInputStream(this.conn.getInputStream());
			request.setRemoteAddr(this.conn.getInetAddress());
			request.setRemoteHost(this.conn.getInetAddress());
			request.setServerName(this.conn.getLocalAddress());
			request.setServerPort(this.conn.getLocalPort());
			return request;
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("获取链接输入流时捕获IO错误，抛出通讯接入异常！", e);
			}
			throw new ExEsbException(
					"20",
					"E203",
					"获取链接输入流时捕获IO错误，抛出通讯接入异常！", null, e);
		}	
	}
	//读取数据(新)
	private int getBuffData(InputStream in, int bufferCapacity, byte[] inbuf, int len) throws Exception{
		// The bufferCapacity argument is not passed to AdapterUtils.readSocket; the returned count
		// is compared with len by every caller to detect short reads.
		int recLen = AdapterUtils.readSocket(in,inbuf,len);
    	return recLen; 
	}
	// 读取数据(旧)
	private int getBuffDataOld(BufferedInputStream bis, int bufferCapacity, byte[] inbuf, int len) throws IOException{
    	// Passes the buffer capacity through to AdapterUtils.getBuffData, which getBuffData does
    	// not.
    	int recLen = AdapterUtils.getBuffData(bis,bufferCapacity,inbuf,len);
    	return recLen; 
    }
}
