/*
 * Serves one accepted TCP socket as a framed request and reply connection. recieveData reads a
 * fixed-size header (config "headlength", default 14 bytes), parses the body length from its
 * characters 10 to 13 as a decimal number, reads that many body bytes and returns header and body
 * joined. responseData frames a reply with ConnTools.addHead using the header length that
 * recieveData stored, so it belongs after a recieveData call on the same object; before that the
 * length is 0. destroy closes the buffered streams, the raw streams and then the socket.
 */
package com.renribex.bobjesb.connector.impl;

import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.AdapterUtils;
import com.renribex.bobjesb.util.ConnTools;
import com.renribex.bobjesb.util.DataTools;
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
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SHZDTCPConnection implements Connection {
    
    private Log log = LogFactory.getLog(SHZDTCPConnection.class);

    private Socket conn = null;

    /**
     * The streams are kept in fields so destroy can close whatever recieveData and responseData
     * opened.
     */
    private InputStream instream = null;
    
    private OutputStream outstream = null;
    
    private BufferedInputStream bis = null;
    
    private BufferedOutputStream bos = null;

    private ConnectorConfig config;
    
    /**
     * Holds the last request returned by recieveData, with its length header still in front.
     */
    private byte[] requestCache;

    /**
     * Holds the last reply as written, with the header from ConnTools.addHead added.
     */
    private byte[] responseCache;

    //报文头长度，用来截取掉报文长度域
    private int headLength;
    
    /**
     * Socket and config are kept as given; no stream is opened until recieveData or responseData
     * runs.
     */
    public SHZDTCPConnection(Socket conn, ConnectorConfig config) {
        this.conn = conn;
        this.config = config;
    }

    
    public byte[] recieveData() {
        if (null != conn) {
            if (log.isInfoEnabled())
                log.info("[TCPConnection][recieveData]开始接收报文数据.");
            try {
                // The attribute map supplies timeout, buffercapacity and headlength; a null map is
                // refused below.
                HashMap map = config.getAttributes();
                
                if (null == map) {
                    if (log.isDebugEnabled())
                        log.debug("通讯接入配置的属性参数为空，抛出通讯接入异常！");
                    throw new ExEsbException("20",
                            "E203", "通讯接入配置的属性参数为空，抛出通讯接入异常！", null);
                }
                //获取超时时间，取出属性中配置的超时时间(单位，秒)，并转化为毫秒数(单位，毫秒) 
                int timeout = getTimeOut(map);
                
                //设置超时时间
                conn.setSoTimeout(timeout);
                
                //从连接中间提取数据输入流
                instream = conn.getInputStream();
                // The read timeout set just above applies to every blocking read through this
                // stream; a read that waits longer throws SocketTimeoutException.
                bis = new BufferedInputStream(instream);
                //获取缓冲区大小
                int bufferCapacity = getBufferCapacity(map);

                // Stored in the field rather than a local because responseData reuses it to build
                // the reply header.
                headLength = getHeadLength(map);
                byte[] lengthByte = new byte[headLength];
                //读取报文头
                int len = getBuffData(bis, bufferCapacity, lengthByte, headLength);
                // The header becomes text so the length field can be cut out of it; the whole
                // header text is also logged.
                String revString = DataTools.byteToString(lengthByte);
                log.info("[TCPConnection][revString["+revString+"]");
                // readSocket returns how many bytes it placed in the buffer; any count other than
                // headLength means the header is incomplete, and the frame is refused.
                if (headLength != len) {
                    throw new ExEsbException("20",
                            "E203",
                            "报文适配器读报文头实际读取长度与应读长度不符！", null);
                }
                
                // Characters 10 to 13 (end index 14 is exclusive) hold the body length as four
                // decimal digits, so a body has at most 9999 bytes; for example a header ending in
                // 0128 gives revLength 128 and a 128-byte body read. A header shorter than 14
                // characters makes substring throw.
                int revLength = Integer.parseInt(revString.substring(10, 14).toString());
                log.info("[TCPConnection][revLength["+revLength+"]");
                // The body buffer is sized exactly from the header, so only this frame's bytes are
                // requested from the stream.
                byte[] requestBody = new byte[revLength];  
                //读取报文体
                len = getBuffData(bis, bufferCapacity, requestBody, revLength);
                log.info("[TCPConnection][len["+len+"]");
                // This is the same completeness check as for the header, applied to the body.
                if (revLength != len) {
                    throw new ExEsbException("20",
                            "E203",
                            "报文适配器读报文内容实际读取长度与应读长度不符！", null);
                }
                // The header text and body text are joined and turned back into bytes, so callers
                // get the whole frame with the length header first.
                requestCache = DataTools.stringToByte(DataTools.byteToString(lengthByte) + DataTools.byteToString(requestBody));
                if (log.isInfoEnabled())
                    log.info("数据接收完成，最终接收数据长度为[" + requestCache.length + "].");
            } catch (Exception e) {
                // Every Exception raised in the try is logged and rethrown as ExEsbException E203
                // with the cause attached; this covers a socket timeout, a short read, a
                // non-numeric length field and an index error from a short header.
                if (log.isErrorEnabled())
                    log.error("从输入流中接收请求数据时捕获IO错误，抛出通讯接入异常！", e);
                throw new ExEsbException("20", 
                        "E203",
                        "从输入流中接收请求数据时捕获IO错误，抛出通讯接入异常！", null, e);
            }
            return requestCache;
        } else {
            // With no socket nothing can be read, so the call fails with E203 rather than
            // returning null.
            if (log.isDebugEnabled())
                log.debug("链接未建立，从输入流中读取请求数据时错误，抛出通讯接入异常！");
            throw new ExEsbException("20", "E203",
                    "链接未建立，从输入流中读取请求数据时错误，抛出通讯接入异常！", null);
        }
    }
    /**
     * 从配置中心配置的属性中获取timeout
     *
     * @param map
     * @return
     */
    private int getTimeOut(HashMap map) {
        int timeout = 0;
        String to = (String) map.get("timeout");
        // A non-empty value is taken as whole seconds, e.g. "30" becomes 30000 ms. A missing or
        // empty value gives 300000 ms. A non-numeric value throws NumberFormatException, which
        // recieveData wraps as E203.
        if (null != to && !"".equals(to)) {
            timeout = Integer.parseInt((String) map.get("timeout"));
            timeout = timeout * 1000;
        } else {
            //如果没有读取到超时设置的属性值，则将超时设置为5分钟，
            timeout = 300000;
        }
        if (log.isDebugEnabled())
            log.debug("设置的超时时间为：[" + timeout + "]毫秒！");
        return timeout;
    }

    /**
     * 从配置中心配置的属性中获取buffercapacity
     *
     * @param map
     * @return
     */
    private int getBufferCapacity(HashMap map) {
        int bufferCapacity = 0;
        // The rule is the same as for timeout: a non-empty string is parsed as an int, and
        // otherwise the value is 1024 bytes.
        String bc = (String) map.get("buffercapacity");
        //获取配置中心配置的缓冲区大小
        if (null != bc && !"".equals(bc)) {
            bufferCapacity = Integer.parseInt((String) map.get("buffercapacity"));
        } else {
            //如果未获取到，则采用默认配置
            bufferCapacity = 1024;
        }
        if (log.isDebugEnabled())
            log.debug("设置的缓冲区大小为：[" + bufferCapacity + "]字节！");
        return bufferCapacity;
    }

    /**
     * 从配置中心配置的属性中获取headlength
     *
     * @param map
     * @return
     */
    private int getHeadLength(HashMap map) {
        // The default is 14 bytes when "headlength" is missing or empty, the least that holds the
        // body length at characters 10 to 13.
        int headLength = 0;
        String lengthStr = (String) map.get("headlength");
        //获取配置中心配置的报文长度域大小
        if (null != lengthStr && !"".equals(lengthStr)) {
            // A non-numeric value throws NumberFormatException, which recieveData wraps as E203.
            headLength = Integer.parseInt((String) map.get("headlength"));
        } else {
            //如果未获取到，则采用默认配置
            headLength = 14;
        }
        if (log.isDebugEnabled())
            log.debug("设置的报文长度域大小为：[" + headLength + "]！");
        return headLength;
    }
  
    /**
     * The reply is framed with headLength from the last recieveData and written through a new
     * buffered stream. A SocketTimeoutException during the write ends the method without raising;
     * any other IOException becomes ExEsbException E203.
     */
    public void responseData(byte[] backmsg) {
        if(null!=conn){
            try {
                responseCache = ConnTools.addHead(backmsg, headLength);
                outstream = conn.getOutputStream();
                bos = new BufferedOutputStream(outstream);
                // 等待超时标识 
                boolean isTimeOut = false;
                // The loop body runs once: a successful write returns, and a timeout sets the flag
                // and returns just below.
                while (true) {
                    try {
                        bos.write(responseCache);
                        // Flushing pushes the framed bytes out of the buffer to the socket;
                        // without it they could stay in bos.
                        bos.flush();
                        outstream.flush();
                        // 成功写入后，直接返回，表示向输出流返回数据成功
                        return;
                    } catch (SocketTimeoutException ex) {
                        // 出现超时后，设置超时标识为真
                        isTimeOut = true;
                    }
                    //  如果超时了，直接返回
                    if (isTimeOut) {
                        return;
                    }
                }
            } catch (IOException e) {
                if( log.isErrorEnabled())
                    log.error("向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！",e);
                throw new ExEsbException("20","E203",
                        "向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！", null, e);
            }
        }else{
            if(log.isDebugEnabled())
                log.debug("链接未建立，向输出流中写入返回数据时错误，抛出通讯接入异常！");
            throw new ExEsbException("20","E203",
                    "链接未建立，向输出流中写入返回数据时异常！", null);
        }
    }

    
    /**
     * Each stream is closed only if it was opened, so destroy can follow a read or write that
     * failed or never ran. A failed close is only logged, and the next resource is still closed;
     * the socket closes last.
     */
    public void destroy() {
        if (null != bis) {
            try {
                bis.close();
            } catch (IOException e) {
                if (log.isErrorEnabled())
                    log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
            }
        }
        if (null != instream) {
            try {
                instream.close();
            } catch (IOException e) {
                if (log.isErrorEnabled())
                    log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
            }
        }
        if(null!=bos){
            try {
                bos.close();
            } catch (IOException e) {
                if (log.isErrorEnabled())
                    log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
            }
        }
        if(null!=outstream){
            try {
                outstream.close();
            } catch (IOException e) {
                if (log.isErrorEnabled())
                    log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
            }
        }
        if (null != conn) {
            try {
                conn.close();
            } catch (IOException e) {
                if (log.isErrorEnabled())
                    log.error("关闭链接时捕获IO错误，抛出通讯接入异常！", e);
            }
        }
    }
    
    /**
     * The request is built from the socket alone: the raw input stream, the remote address (used
     * for both address and host), and the local address and port. An IOException becomes E203.
     */
    public ProtocolRequest getRequest(){
        ProtocolRequest request = new ProtocolRequestImpl();
        try {
            request.setChannelName(config.getChannel());
            request.setInputStream(conn.getInputStream());
            request.setRemoteAddr(conn.getInetAddress());
            request.setRemoteHost(conn.getInetAddress());
            request.setServerName(conn.getLocalAddress());
            request.setServerPort(conn.getLocalPort());

            return request;
        } catch (IOException e) {
            if(log.isErrorEnabled())
                log.error("获取链接输入流时捕获IO错误，抛出通讯接入异常！",e);
            throw new ExEsbException("20",
                    "E203",
                    "获取链接输入流时捕获IO错误，抛出通讯接入异常！",null ,e);
        }
    }
    
    /**
     * 读取buff数据
     *
     * @param in
     * @return
     */  
    private int getBuffData(InputStream in, int bufferCapacity, byte[] inbuf, int len) throws Exception {
        // The call asks AdapterUtils.readSocket for exactly len bytes into inbuf; recieveData
        // compares the count it returns with the expected length.
        int recLen = AdapterUtils.readSocket(in, inbuf, len);
        return recLen;
    }

}
