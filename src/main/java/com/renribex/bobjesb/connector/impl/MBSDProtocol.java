/*
 * Listens for MBSD requests on a loopback-only TCP port and turns each accepted socket into a
 * Connection whose class is chosen by configuration. start must run first: it stores the config,
 * reads the port and the optional ConnectorImpl class name, and binds the server socket that
 * getConnection and refreash then use. getConnection blocks on accept and builds the connection
 * reflectively through a (Socket, ConnectorConfig) constructor. refreash closes the listener and
 * calls start again with the saved config. Configuration problems surface as ConnectorException
 * codes 2105 to 2108, and reflective failures as ExEsbException E203.
 */
package com.renribex.bobjesb.connector.impl;

import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.integrator.channel.platform.adapter.Connection;
import com.renribex.integrator.channel.platform.adapter.Protocol;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;
import com.renribex.integrator.channel.platform.exception.app.ConnectorException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MBSD接入适配器实现,在配置的端口上建立TCP监听,每接收到一个连接,
 * 通过反射创建MBSD接入连接器实例处理该连接。
 * 
 * 如果有扩展需求 则在配置节点中增加 ConnectorImpl 属性指定连接器的实现对象 如果没有 则使用默认对象
 */
	
public class MBSDProtocol implements Protocol {

    private static Log log = LogFactory.getLog(MBSDProtocol.class);

    // 服务器
    private ServerSocket server;
    
    // 配置信息对象
    private ConnectorConfig config;

    // 属性集合中,监听端口的键名称
    private static final String port_name = "port";

    // 接收用TCP通讯接入连接器 MBSD实现类名称
    private String connecTionName = "com.renribex.bobjesb.connector.impl.MBSDTCPConnector";

    /**
     * TCP监听未创建或已关闭时,循环重试创建监听
     */
	private void failOver(){
		// Re-reads the port from the saved config, so start must have stored config first. It
		// tries again straight away after each IOException and returns only once a listener is
		// open.
		HashMap map = this.getAttributeMap(config);
		// 监听端口
		int port = this.getPort(map,port_name);
		while(null==server || server.isClosed()){
    		// 启动服务监听
            try {
                server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                if (log.isErrorEnabled()) 
                	log.error(new StringBuffer().append("在端口[")
                            .append(port)
                            .append("]创建TCP监听时出现IOException，")
                            .append("继续重试！"));
            }			
		}
	}
	
    /**
     * 按配置信息启动通信监听
     * 
     * @param config
     *            ConnectorConfig
     */
    public void start(ConnectorConfig config) {
        // The config is kept so refreash and failOver can reuse it.
        this.config = config;
        // 获取属性集合
        HashMap map = this.getAttributeMap(config);
        // 监听端口
        int port = this.getPort(map,port_name);
        // 其他属性
        String tmpStr = (String)map.get("ConnectorImpl");
        // A blank or absent ConnectorImpl leaves the current class name in place. Because the
        // field is not reset, a value set by an earlier start survives a later start whose config
        // omits it. The named class needs a constructor taking exactly (Socket, ConnectorConfig).
        if( null!=tmpStr && !tmpStr.trim().equals("") ){
        	this.connecTionName = tmpStr;
        }
        // 启动服务监听
        try {
            // A bind failure, such as the port already being in use, becomes ConnectorException
            // 2107.
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            if (log.isErrorEnabled()) 
            	log.error("创建监听时捕获IO错误，抛出通讯接入异常！");
            throw new ConnectorException("2107");
        }
    }
    
    /**
     * 刷新连接通道
     */
    public void refreash(){
    	// 关闭服务监听
    	try {
    		// Close errors are only logged so that the restart still happens; start then binds
    		// again on the port re-read from the saved config.
    		server.close();
		} catch (IOException e) {
			if(log.isErrorEnabled())
				log.error(new StringBuffer()
				.append("在关闭TCP监听进行监听刷新时出现IOException，不予处理，继续执行！"));
		}
		this.start(config);
    }
    
    /**
     * 获取一个通信接入连接
     * 
     * @return Connection
     */
    public Connection getConnection() {
        Connection conn = null;
        Socket client = null;
        // 获取连接
        try {
        	// Blocks until a client connects.
        	client = server.accept();
        	// The class is loaded through the thread's context class loader and its constructor is
        	// looked up by exact parameter types, then invoked with the accepted socket and the
        	// saved config.
        	if(null!=client){
	            //通过反射机制,创建接口实例
	            conn = (Connection) Class.forName(this.connecTionName,
	                                              true,
	                                              Thread.currentThread().
	                                              getContextClassLoader()).
	                getDeclaredConstructor(new Class[] {Socket.class, ConnectorConfig.class}).
	                newInstance(new Object[] {client, this.config});
        	}
        }catch (IOException e) {
            // Only accept can throw IOException here, so no client socket exists yet and there is
            // nothing to close; it becomes ConnectorException 2108.
            if (log.isErrorEnabled()) {
                log.error("创建链接时捕获IO错误，抛出通讯接入异常！");
            }
            throw new ConnectorException("2108");
        } catch (Exception e) {
            // A reflective failure (class not found, no matching constructor, or a constructor
            // that throws) closes the accepted socket so it is not left open, then is wrapped in
            // ExEsbException E203.
            if (null != client) {
                try {
                    client.close();
                } catch (IOException ioe) {
                    if (log.isErrorEnabled())
                        log.error("关闭客户端连接时出现IOException，不予处理！");
                }
            }
            throw new ExEsbException(
                    "20", 
                    "E203", 
                    "创建连接时捕获异常!",
                    null, 
                    e);
        }
        return conn;
    }

    /**
     * 获取属性Map集合
     * @param config ConnectorConfig
     * @return HashMap
     */
    private HashMap getAttributeMap(ConnectorConfig config) {
        // A null attribute map becomes ConnectorException 2105, so every later attribute lookup
        // can assume a map.
        HashMap map = config.getAttributes();
        if (null == map) {
            if (log.isDebugEnabled()) {
                log.debug("没有获取到通讯接入配置的属性集合，抛出通讯接入异常！");
            }
            throw new ConnectorException("2105");
        }
        return map;
    }

    /**
     * 获取连接端口
     * 无连接端口时将抛出异常
     * @param map HashMap
     * @param attrname 端口属性的键名称
     * @return int
     */
    private int getPort(HashMap map,String attrname) {
        String connport = (String) map.get(attrname);
        if (null != connport) {
            // A present value is parsed directly, so a non-numeric port throws
            // NumberFormatException rather than a ConnectorException; only a missing value gives
            // 2106.
            return Integer.parseInt(connport);
        }
        if (log.isDebugEnabled()) {
            log.debug("未获取到通讯接入的端口，抛出通讯接入异常！");
        }
        throw new ConnectorException("2106");
    }
}
