/*
 * Serves one accepted socket as a canned-response stub: run reads the incoming request bytes under
 * a read timeout, loads the reply from a file, writes that reply back and then closes the socket.
 * run calls getRequestData, readBackData and writeBackData in that order, and they share only the
 * connection, timeout and file name fixed at construction. Any IOException from reading or writing
 * is logged and ends the exchange, and the finally block closes the socket whether or not the
 * exchange succeeded.
 */
package com.renribex.bobjesb.mock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 模拟接收数据类
 * 
 * 
 */
public class TCPMockHandler implements Runnable {

	/** 日志 */
	private static Log log = LogFactory.getLog(TCPMockHandler.class);
	
	private Socket connection;
	
	/**
	 * Read timeout in milliseconds given to setSoTimeout; a read that waits longer throws an
	 * IOException, which run logs.
	 */
	private int timeout;
	
	/**
	 * Path of the file whose whole content is sent back as the reply.
	 */
	private String fileName;
	
	/**
	 * 构造函数
	 * 
	 * @param connection
	 * @param timeout
	 * @param fileName
	 */
	public TCPMockHandler(Socket connection, int timeout, String fileName){
		this.connection  = connection;
		this.timeout     = timeout;
		this.fileName    = fileName;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run(){
		if (log.isDebugEnabled()) {
			log.debug("TCP监听接收到信息开始处理......");
		}
		InputStream  is    = null;
		OutputStream os    = null;
		try {
			// The request is read only to drain the incoming message; the reply sent back does not
			// depend on its content.
			getRequestData(connection, is);
			byte[] backByte   = readBackData();	
			writeBackData(connection, backByte, os);
		} catch (IOException e) {
			if(log.isErrorEnabled()){
				log.error("捕获IO异常!",e);
			}
		}finally{
			if(is!=null){
				try{
					is.close();
				}catch(IOException e){
					if(log.isErrorEnabled()){
						log.error("输入流关闭异常！",e);
					}
				}
			}
			if(os!=null){
				try{
					os.close();
				}catch(IOException e){
					if(log.isErrorEnabled()){
						log.error("输出流关闭异常！",e);
					}
				}
			}
			if(connection!=null){
				try{
					connection.close();
				}catch(IOException e){
					if(log.isErrorEnabled()){
						log.error("链接关闭异常！",e);
					}
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("TCP监听接收信息后处理结束......");
		}
	}
	
	/**
	 * 获取请求报文的数据
	 * 
	 * @param connection
	 * @param is
	 * @return
	 * @throws IOException
	 */
	private byte[]  getRequestData(Socket connection, InputStream is) throws IOException{
		if(log.isDebugEnabled()){
			log.debug("开始接收请求数据");
		}
		int bufferSize      = 0;
		int bufferCapacity  = 1024;
		byte[] b            = new byte[ bufferCapacity];
		int number_read     = 0;					//接收到的字节数
		connection.setSoTimeout(timeout);
		is = connection.getInputStream();
		// Reads into the free tail of b; the loop stops at end of stream or as soon as no further
		// bytes are immediately available, so only the bytes that arrive without a pause are
		// collected.
		while ((number_read = is.read(b, bufferSize, bufferCapacity-bufferSize)) != -1) {
			bufferSize +=  number_read;
			if(log.isDebugEnabled()){
				log.debug("读取数据成功,读取长度为["+number_read+"]bufferSize["+bufferSize+"]");
			}
			if(is.available() == 0){
				break;
			}
			if(bufferSize !=  bufferCapacity){
				continue;
			}
			// Grows only when the buffer is exactly full: for example, 1024 bytes read with more
			// still available doubles the capacity to 2048, and the 1024 bytes are copied over.
			bufferCapacity = 2*bufferCapacity;
		        
			//重新分配字节数组的长度
			byte[] newBuffer = new byte[bufferCapacity];
			System.arraycopy(b, 0, newBuffer, 0, bufferSize);
			b = newBuffer;
		}
		if(log.isDebugEnabled()){
			log.debug("开始拷贝数据");
		}
		// Trims the result to the bytes actually received.
		byte[] buffer = new byte[bufferSize];
		System.arraycopy(b, 0, buffer, 0, buffer.length);
		if(log.isDebugEnabled()){
			log.debug("接收的数据字节长度为："+"["+buffer.length+"]");	
		}
		return buffer;
	}
	
	/**
	 * 将模拟返回数据发送给客户端
	 * 
	 * @param connection
	 * @param backByte
	 * @param os
	 * @throws IOException
	 */
	private void writeBackData(Socket connection, byte[] backByte, OutputStream os) throws IOException{
		if(log.isDebugEnabled()){
			log.debug("开始发送返回数据");
		}
		os = connection.getOutputStream();
		// The whole reply is written and flushed so that it is sent before run closes the socket.
		os.write(backByte);
		os.flush();
		if(log.isDebugEnabled()){
			log.debug("发送的数据字节长度为："+"["+backByte.length+"]");
		}
		
	}
	
	/**
	 * 读取需返回的模拟文件
	 * 
	 * @return
	 */
	private byte[] readBackData(){
		if(log.isDebugEnabled()){
			log.debug("读取的返回文件为["+fileName+"]");
		}
		File file          = new File(fileName);
		// The buffer is sized to the file length, and File.length gives 0 for a missing file, so
		// in that case an empty reply is returned after the error is logged.
		byte[] retByte     = new byte[(int)file.length()];
		FileInputStream fis  = null;
		try {
			fis  = new FileInputStream(file);
			fis.read(retByte);
		} catch (FileNotFoundException e) {
			if(log.isErrorEnabled()){
				log.error("模拟挡板文件未找到,读取的文件路径为["+fileName+"]异常消息为:",e);
			}
		} catch (IOException e) {
			if(log.isErrorEnabled()){
				log.error("读取数据异常!",e);
			}
		} finally {
			if(fis!=null){
				try{
					fis.close();
				}catch(IOException e){
					if(log.isErrorEnabled()){
						log.error("输入流关闭异常！",e);
					}
				}
			}
		}
		if(log.isDebugEnabled()){
			log.debug("读取的返回数据为["+new String(retByte)+"]");
		}
		return retByte;
	}
}
