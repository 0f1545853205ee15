/*
 * Runs a stub TCP server that listens only on loopback. run reads the port, timeout and reply file
 * from the AdapterConfig set through setConfig, then accepts connections forever. Each connection
 * goes to a TCPMockHandler, on the executor if one is set or on a new thread otherwise. setConfig
 * must be called before run, because init reads from config first. Any exception out of the accept
 * loop ends the server and closes the listening socket.
 */
package com.renribex.bobjesb.mock;

import com.dc.concurrent.Executor;
import com.dc.eai.adapter.Connector;
import com.dc.eai.config.AdapterConfig;
import com.dc.util.NumberUtils;

import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 模拟接收数据监听类
 * 
 * 
 */
public class TCPMockListener implements Connector {

	/** 日志 */
	private static Log log = LogFactory.getLog(TCPMockListener.class);

	/**适配器配置*/
	private  AdapterConfig  config;
	
	/**端口号*/
	private  int commport;
	
	/**超时时间(ms)*/
	private  int timeout;
	
	/**SERVER*/
	private  ServerSocket server;
	
	/**client*/
	private  Socket client;
	
	/**线程池*/
	private  Executor executor;

	/** 编码格式 */
	private String encoding = null;
	
	/**请求后立即回的数据文件路径*/
	private  String fileName;
	
	public AdapterConfig getConfig() {
		return config;
	}

	public void setConfig(AdapterConfig config) {
		this.config = config;
	}

/**
	 * 初始化
	 * @param config  AdapterConfig
	 */
	private void init(AdapterConfig config){
		this.commport  = NumberUtils.intValue(config.getAttribute("commport"));
		// The timeout attribute is in seconds; for example "30" becomes 30000 ms, the handler's
		// read timeout.
		this.timeout   = NumberUtils.intValue(config.getAttribute("timeout"))*1000;
		this.encoding  = config.getAttribute("encoding");
		this.fileName  = config.getAttribute("filename");	
	}

	/* (non-Javadoc)
	 * @see com.dc.eai.adapter.Connector#run()
	 */
	public void run(){
		if(log.isDebugEnabled()){
			log.debug("TCP模拟监听开始......");
		}
		init(this.config);
		
		try {
			// Backlog of 50 pending connections; binding to the loopback address admits only local
			// clients.
			server = new ServerSocket(commport, 50, java.net.InetAddress.getLoopbackAddress());
			while(true){
				 client = server.accept();
				 if(null != executor){
						try {
							executor.execute(new TCPMockHandler(client, timeout, fileName));
						} catch (InterruptedException e) {
							if(log.isErrorEnabled()){
								log.error( "", e );
							}
							log.debug("线程池执行异常！");
							e.printStackTrace();
						}
				}else{
					Thread trd = new Thread(new TCPMockHandler(client, timeout, fileName));
					trd.start();
				}
			}
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("捕获异常！",e);
			}
		}finally{
			if(server!=null){
				try{
					server.close();
				}catch(Exception e){
					if(log.isErrorEnabled()){
						log.error("链接关闭异常！",e);
					}
				}
			}			
		}
	}
}
