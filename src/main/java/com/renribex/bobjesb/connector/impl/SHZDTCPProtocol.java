/*
 * Listens for TCP clients on a configured port, bound to the loopback address with a backlog of
 * 50, and turns each accepted socket into an SHZDTCPConnection that shares this protocol's config.
 * start reads the required "port" attribute and binds; getConnection blocks in accept; refreash
 * closes the listener and calls start again; failOver rebinds while the listener is absent or
 * closed. start has to run first, since it sets both config and server, which the other methods
 * use.
 */
package com.renribex.bobjesb.connector.impl;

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

public class SHZDTCPProtocol implements Protocol {

    private static Log log = LogFactory.getLog(SHZDTCPProtocol.class);

    /**
     * This listener is null until start runs and is replaced by refreash and failOver.
     */
    private ServerSocket server;

    private ConnectorConfig config;

    //接入通道中配置的端口参数key
    private static final String port_name = "port";

    /**  
     * @description   容错处理
     */
    private void failOver() {
        //获取配置中心配置的属性，并获取接入参数中配置的端口
        HashMap map = getAttributeMap(config);
        // Rebinding happens only while server is null or closed. Each failed bind is logged and
        // retried at once with no pause, so the loop ends only when a bind succeeds.
        int port = getPort(map, port_name);
        //循环等待TCP监听被重新赋值，保证接收报文的正常监听
        while (null == server || server.isClosed()) {
            try {
                // The bind matches start: loopback only with a backlog of 50, so only local
                // clients can connect.
                server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                if (log.isErrorEnabled())
                    log.error(new StringBuffer().append("在端口[").append(port).append("]创建TCP监听时出现IOException，继续重试！"));
            }
        }
    }

    /**  
     * @description   TCP监听侦听器初始化
     *
     * @param config
     */
    public void start(ConnectorConfig config) {
        // config is saved first so refreash and failOver can rebind from it. A missing attribute
        // map (2105) or port (2106) stops start before any bind.
        this.config = config;
        //获取配置中心配置的属性，并获取接入参数中配置的端口
        HashMap map = getAttributeMap(config);
        int port = getPort(map, port_name);

        try {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            //创建tcp监听出错时，进行异常捕获抛错
            if (log.isErrorEnabled())
                log.error("创建监听时捕获IO错误，抛出通讯接入异常！");
            // The IOException cause is not passed on; only code 2107 reaches the caller.
            throw new ConnectorException("2107");
        }
    }

    /**  
     * @description   TCP监听刷新器
     */
    public void refreash() {
        try {
            // A failed close is only logged. start then binds a new socket on the same port and
            // throws 2107 if that bind fails.
            server.close();
        } catch (IOException e) {
            if (log.isErrorEnabled())
                log.error(new StringBuffer().append("在关闭TCP监听进行监听刷新时出现IOException，不予处理，继续执行！"));
        }
        //重新启动监听器
        start(config);
    }

    /**  
     * @description   创建链接
     *
     * @return Connection
     */
    public Connection getConnection() {
        Connection conn = null;
        try {
            // accept blocks until a client connects. If the listener is closed meanwhile, for
            // example by refreash, accept throws and 2108 is raised.
            Socket client = server.accept();
            //如果client为null则说明，监听服务未建立
            if (null != client) {
                //创建链接对象
                conn = new SHZDTCPConnection(client, config);
            }
            return conn;
        } catch (IOException e) {
            //未获取到链接时错误处理
            if (log.isErrorEnabled())
                log.error("创建链接时捕获IO错误，抛出通讯接入异常！");
            throw new ConnectorException("2108");

        }
    }

    /**  
     * @description   从配置文件中配置的属性集合中获取属性
     *
     * @param config
     * @return HashMap
     */
    private HashMap getAttributeMap(ConnectorConfig config) {
        HashMap map = config.getAttributes();
        if (null != map) {
            return map;
        } else {
            if (log.isDebugEnabled())
                log.debug("没有获取到通讯接入配置的属性集合，抛出通讯接入异常！");
            throw new ConnectorException("2105");
        }
    }

    /**  
     * @description  从属性集合中获取端口
     *
     * @param map
     * @param attrname
     * @return int
     */
    private int getPort(HashMap map, String attrname) {
        String connport = (String) map.get(attrname);
        if (null != connport) {
            // Only null is checked here: an empty or non-numeric port makes parseInt throw
            // NumberFormatException, which is not wrapped in ConnectorException.
            return Integer.parseInt(connport);
        } else {
            if (log.isDebugEnabled())
                log.debug("未获取到通讯接入的端口，抛出通讯接入异常！");
            throw new ConnectorException("2106");
        }
    }
 
}
