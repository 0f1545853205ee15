/*
 * Wraps one accepted socket to carry CBOD messages: recieveData reads one request and responseData
 * writes one reply, and destroy releases the streams and the socket. Framing on both sides is done
 * by CBODCommunicationTools, driven by the connector config's attribute map, which also supplies
 * the read timeout. Each receive or respond call fetches the socket stream and wraps it in a new
 * buffered stream kept in a field, so destroy can close whatever the last calls opened. getRequest
 * separately exposes the raw input stream and the endpoint addresses to the channel layer.
 */
package com.renribex.bobjesb.connector.impl;

import com.bob.front.cbod.communication.CBODCommunicationTools;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.integrator.channel.platform.adapter.Connection;
import com.renribex.integrator.channel.platform.adapter.ProtocolRequest;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;
import com.renribex.integrator.channel.platform.adapter.impl.ProtocolRequestImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CBOD TCP 连接
 */
public class CBODTCPConnection implements Connection {

    private static Log log = LogFactory.getLog(CBODTCPConnection.class);

    /** 超时时间 */
    private final static String TIMEOUT = "timeout";

    /** 与前置的连接 */
    private Socket conn = null;

    /** 从与前置的socle的输入流中获得输入报文的字节流 */
    private InputStream instream = null;

    /** 向与前置的socle的输出流中发送报文的字节流 */
    private OutputStream outstream = null;

    /** 对输入字节流的包装，不直接操作连接的输入输出流， */
    private BufferedInputStream bis = null;

    /** 面向输出流的对象 */
    private BufferedOutputStream bos = null;

    private String connSysName = null;

    /**
     * Holds the bytes of the last request returned by recieveData, so the returned array and this
     * field are the same object.
     */
    private byte[] requestCache;
    /**
     * Holds the array passed to the most recent responseData call.
     */
    private byte[] responseCache;
    private ConnectorConfig config;

    public String getConnSysName() {
        return connSysName;
    }

    /**
     * Replaces the config read by later receive, respond and getRequest calls, so a config whose
     * attributes are null makes both I/O methods fail with E201.
     */
    public void setMap(ConnectorConfig config) {
        this.config = config;
    }

    /**
     * No streams are opened here; they are obtained lazily by the I/O methods, so construction
     * cannot fail on the socket.
     */
    public CBODTCPConnection(Socket conn, ConnectorConfig config) {
        this.conn = conn;
        this.config = config;
    }

    /**
     * Requires a non-null socket and non-null config attributes. Failures map as follows: missing
     * attributes give E201, socket read errors (including a read timeout) give E203
     * CONNECTOR_RECEIVE_IO_ERROR, any other exception gives E203 CONNECTOR_COMM_ERROR, and a null
     * socket gives E203 CONNECTOR_BREAKDOWN.
     */
    public byte[] recieveData() {

        // 如果连接存在
        if (null != conn) {

            if (log.isInfoEnabled()) {
                log.info("CBOD报文通讯,开始接收报文数据...");
            }

            try {
                HashMap map = config.getAttributes();

                if (null == map) {
                    if (log.isErrorEnabled()) {
                        log.error("CBOD报文通讯,通讯接入配置的属性参数为空，抛出通讯接入异常！");
                    }
                    throw new ExEsbException(
                            "20",
                            "E201",
                            "CBOD报文通讯,读取请求数据时捕获[CONNECTOR_CONFIG_ERROR]异常!", null);
                }

                // 获取超时时间
                int timeout = getTimeOut(map);

                // 设置连接超时时间
                conn.setSoTimeout(timeout);

                // 获取连接的输入流
                instream = conn.getInputStream();
                bis = new BufferedInputStream(instream);
                // The timeout has already been applied to the socket at this point, so a blocked
                // length-framed read ends in a SocketTimeoutException that is caught as
                // IOException.
                requestCache = CBODCommunicationTools.getMessageByMsgLen(bis,
                        map, "INPUT");

                if (log.isInfoEnabled()) {
                    log.info("CBOD报文通讯,数据接收完成，最终接收数据长度为["
                            + requestCache.length + "].");
                }
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("CBOD报文通讯,从输入流中接收请求数据时捕获IO错误，抛出通讯接入异常！", e);
                }

                throw new ExEsbException(
                        "20",
                        "E203",
                        "CBOD报文通讯,读取请求数据时捕获[CONNECTOR_RECEIVE_IO_ERROR]异常!",
                        null, e);
            } catch (ExEsbException e) {
                // Rethrown as is so the E201 config error thrown above is not rewrapped as E203 by
                // the generic catch below.
                throw e;
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("CBOD报文通讯,从输入流中接收请求数据时捕获异常，抛出通讯接入异常！", e);
                }

                throw new ExEsbException(
                        "20",
                        "E203",
                        "CBOD报文通讯,读取请求数据时捕获[CONNECTOR_COMM_ERROR]异常!",
                        null, e);
            }
        } else {
            if (log.isErrorEnabled()) {
                log.error("CBOD报文通讯,链接未建立，从输入流中读取请求数据时错误，抛出通讯接入异常！");
            }

            throw new ExEsbException("20",
                    "E203",
                    "CBOD报文通讯,读取请求数据时捕获[CONNECTOR_BREAKDOWN]异常!", null);
        }

        return this.requestCache;
    }

    /**
     * 获取超时时间参数，配置单位为秒，返回毫秒
     */
    private int getTimeOut(HashMap map) {
        // Converts the configured seconds to milliseconds. For example, timeout "45" gives 45000,
        // while a missing or empty value gives 30000. A non-numeric value throws
        // NumberFormatException, which recieveData reports as E203 COMM_ERROR. A value of "0"
        // yields 0, which Socket.setSoTimeout treats as waiting forever, and values above 2147483
        // seconds overflow the int product.
        int timeout = 0;// 单位是毫秒,默认30秒

        String to = (String) map.get(TIMEOUT);

        if (null != to && !"".equals(to)) {
            // 设置超时时间
            timeout = Integer.parseInt((String) map.get(TIMEOUT))
                    * 1000;
        } else {
            timeout = 30000;
        }

        if (log.isDebugEnabled()) {
            log.debug("CBOD报文通讯,设置的超时时间为：[" + timeout + "]毫秒！");
        }

        return timeout;
    }

    /**
     * Caches the reply and writes it through a buffered wrapper on the socket's output stream.
     * Only IOException is converted to E203; the E201 config error and any runtime exception from
     * the writer propagate unchanged. The wrapper is created before the config check, so it exists
     * for destroy even when E201 is thrown.
     */
    public void responseData(byte[] backmsg) {
        if (null != conn) {
            try {
                // 缓存响应数据
                this.responseCache = backmsg;

                // 获取链接的输出流
                outstream = conn.getOutputStream();
                bos = new BufferedOutputStream(outstream);

                HashMap map = config.getAttributes();

                if (null == map) {
                    if (log.isErrorEnabled()) {
                        log.error("CBOD报文通讯,通讯接入配置的属性参数为空，抛出通讯接入异常！");
                    }
                    throw new ExEsbException(
                            "20",
                            "E201",
                            "CBOD报文通讯,发送响应数据时捕获[CONNECTOR_CONFIG_ERROR]异常!", null);
                }

                // Framing and writing of the whole reply are delegated to the tool, using the same
                // attribute map as the receive side.
                CBODCommunicationTools.cycleWriteMessage(bos,
                        this.responseCache, map);
                return;
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("CBOD报文通讯,向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！", e);
                }

                throw new ExEsbException(
                        "20",
                        "E203",
                        "CBOD报文通讯,向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！", null, e);
            }
        } else {
            if (log.isErrorEnabled()) {
                log.error("CBOD报文通讯,链接未建立，向输出流中写入返回数据时错误，抛出通讯接入异常！");
            }

            throw new ExEsbException("20",
                    "E203",
                    "CBOD报文通讯,链接未建立，向输出流中写入返回数据时错误，抛出通讯接入异常！", null);
        }
    }

    /**
     * Closes the buffered wrappers before their underlying streams and the socket last. Each close
     * has its own try, so one failure is only logged and does not stop the rest. The null checks
     * make it callable even if no receive or respond call ever opened a stream.
     */
    public void destroy() {
        if (null != bis) {
            try {
                bis.close();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("CBOD报文通讯,关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
                }
            }
        }

        if (null != instream) {
            try {
                instream.close();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("CBOD报文通讯,关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
                }
            }
        }

        if (null != bos) {
            try {
                bos.close();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("CBOD报文通讯,关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
                }
            }
        }

        if (null != outstream) {
            try {
                outstream.close();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("CBOD报文通讯,关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
                }
            }
        }

        if (null != conn) {
            try {
                conn.close();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("CBOD报文通讯,关闭链接时捕获IO错误，抛出通讯接入异常！", e);
                }
            }
        }
    }

    /**
     * Unlike the I/O methods, this does not check for a null socket or config, so either being
     * null surfaces as a NullPointerException rather than ExEsbException. Only getInputStream can
     * raise the IOException wrapped as E203.
     */
    public ProtocolRequest getRequest() {

        ProtocolRequest request = new ProtocolRequestImpl();

        try {

            // 设置渠道名称
            request.setChannelName(config.getChannel());

            // 设置输入流，以备Socket收包使用
            InputStream in = conn.getInputStream();
            // Hands over the socket's raw input stream, the same one recieveData wraps, so reads
            // through either share one byte stream.
            request.setInputStream(in);

            // 设置远程地址
            InetAddress remoteAddr = conn.getInetAddress();
            request.setRemoteAddr(remoteAddr);

            // 设置远程Host
            InetAddress remoteHost = conn.getInetAddress();
            // Remote address and remote host are both set from the same peer InetAddress, while
            // the server name and port come from the local end of the socket.
            request.setRemoteHost(remoteHost);

            // 设置服务器名称
            InetAddress serverName = conn.getLocalAddress();
            request.setServerName(serverName);

            // 设置服务器端口
            int serverPort = conn.getLocalPort();
            request.setServerPort(serverPort);

            return request;

        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("CBOD报文通讯,获取链接输入流时捕获IO错误，抛出通讯接入异常！", e);
            }
            throw new ExEsbException("20",
                    "E203",
                    "CBOD报文通讯,获取链接输入流时捕获IO错误，抛出通讯接入异常！", null, e);
        }
    }
}
