/*
 * Serves one accepted TCP socket as a length-prefixed message channel. recieveData reads a
 * fixed-width header, parses it as a decimal byte count and then reads that many body bytes in
 * chunks. responseData prefixes the reply with a header of the same width and writes it back, and
 * destroy closes the streams and the socket. The header width is kept in a field set during
 * recieveData, so a reply is framed correctly only after a request has been read. The timeout (in
 * seconds), buffer size and header width come from the connector attributes, with defaults when a
 * key is blank.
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
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TCPConnection implements Connection {
    private Log log = LogFactory.getLog(TCPConnection.class);
    private Socket conn = null;
    private InputStream instream = null;
    private OutputStream outstream = null;
    private BufferedInputStream bis = null;
    private BufferedOutputStream bos = null;
    private ConnectorConfig config;
    private byte[] requestCache;
    private byte[] responseCache;
    /**
     * Header width last used for reading, reused by responseData to frame the reply; it stays 0
     * until recieveData has run.
     */
    private int headLength;

    /**
     * 构造函数
     */
    public TCPConnection(Socket conn, ConnectorConfig config) {
        this.conn = conn;
        this.config = config;
    }

    /**
     * 从输入流中读取报文数据
     *
     * @return byte[]
     */
    public byte[] recieveData() {
        // A null socket skips all reading and goes straight to the exception in the else branch.
        if (null != conn) {
            if (log.isInfoEnabled()) {
                log.info("[TCPConnection][recieveData]开始接收报文数据.");
            }
            try {
                // The attributes map is required; the exception thrown for null is unchecked, so
                // the catch below logs it and wraps it again.
                HashMap map = config.getAttributes();
                if (null == map) {
                    if (log.isDebugEnabled()) {
                        log.debug("通讯接入配置的属性参数为空，抛出通讯接入异常！");
                    }
                    throw new ExEsbException("20", "E203", "通讯接入配置的属性参数为空，抛出通讯接入异常！", null);
                }
                int timeout = getTimeOut(map);
                // The read timeout covers every following read, so a header or body that stalls
                // longer than this ends in SocketTimeoutException and the catch block.
                conn.setSoTimeout(timeout);
                instream = conn.getInputStream();
                bis = new BufferedInputStream(instream);
                int bufferCapacity = getBufferCapacity(map);
                headLength = getHeadLength(map);
                byte[] lengthByte = new byte[headLength];
                // Reads exactly headLength bytes into lengthByte; a short count means the peer
                // closed or sent a partial header.
                int len = getBuffData(bis, bufferCapacity, lengthByte, headLength);
                // 如果没有获取到合适长度的数据包，则抛出交易接入异常
                if (headLength != len)
                    throw new ExEsbException("20", "E203", "报文适配器读报文头实际读取长度与应读长度不符！", null);
                // The header is taken as decimal text: with the default width of 10, a header
                // decoding to "0000000123" means a 123-byte body. Non-numeric text throws
                // NumberFormatException, which the catch wraps.
                int revLength = Integer.parseInt(DataTools.byteToString(lengthByte));
                //再读报文内容
                requestCache = readBody(bis, bufferCapacity, revLength);
                len = requestCache.length;
                if (revLength != len)
                    throw new ExEsbException("20", "E203", "报文适配器读报文内容实际读取长度与应读长度不符！", null);
                if (log.isInfoEnabled()) {
                    log.info("数据接收完成，最终接收数据长度为[" + requestCache.length + "].");
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("从输入流中接收请求数据时捕获IO错误，抛出通讯接入异常！", e);
                }
                throw new ExEsbException("20", "E203", "从输入流中接收请求数据时捕获IO错误，抛出通讯接入异常！", null, e);
            }
            return requestCache;
        } else {
            if (log.isDebugEnabled()) {
                log.debug("链接未建立，从输入流中读取请求数据时错误，抛出通讯接入异常！");
            }
            throw new ExEsbException("20", "E203", "链接未建立，从输入流中读取请求数据时错误，抛出通讯接入异常！", null);
        }
    }

    /**
     * 获得超时时间
     *
     * @param map HashMap
     * @return int
     */
    private int getTimeOut(HashMap map) {
        // The attribute is in seconds, for example "30" gives 30000 ms; blank or missing gives
        // 300000 ms. A value of "0" gives 0, which Socket treats as waiting without limit.
        int timeout = 0;
        String to = (String) map.get("timeout");
        if (null == to || "".equals(to)) {
            timeout = 5 * 60 * 1000;
        } else {
            timeout = Integer.parseInt((String) map.get("timeout")) * 1000;
        }
        if (log.isDebugEnabled()) {
            log.debug("设置的超时时间为：[" + timeout + "]毫秒！");
        }
        return timeout;
    }

    /**
     * 获得数据缓冲区大小
     *
     * @param map HashMap
     * @return int
     */
    private int getBufferCapacity(HashMap map) {
        int bufferCapacity = 0;
        String bc = (String) map.get("buffercapacity");
        if (null == bc || "".equals(bc)) {
            // Falls back to 1024 bytes when the attribute is absent or empty; the value sets the
            // chunk size readBody reads with.
            bufferCapacity = 1024;
        } else {
            bufferCapacity = Integer.parseInt(bc);
        }
        if (log.isDebugEnabled()) {
            log.debug("设置的缓冲区大小为：[" + bufferCapacity + "]字节！");
        }
        return bufferCapacity;
    }


    /**
     * 获得报文长度域大小
     *
     * @param map HashMap
     * @return int
     */
    private int getHeadLength(HashMap map) {
        int headLength = 0;
        String lengthStr = (String) map.get("headlength");
        if (null == lengthStr || "".equals(lengthStr)) {
            // The default header width is 10 characters, and the same width frames both the
            // request and the reply.
            headLength = 10;
        } else {
            headLength = Integer.parseInt(lengthStr);
        }
        if (log.isDebugEnabled()) {
            log.debug("设置的报文长度域大小为：[" + headLength + "]！");
        }
        return headLength;
    }

    /**
     * 向输出流中写入返回数据
     */
    public void responseData(byte[] backmsg) {
        if (null != conn) {
            try {
                // Uses headLength from the last recieveData call, so calling this before any
                // receive frames the reply with a width of 0.
                this.responseCache = ConnTools.addHead(backmsg, headLength);
                outstream = conn.getOutputStream();
                bos = new BufferedOutputStream(outstream);
                boolean isTimeOut = false;
                // The loop ends after the first successful flush. A SocketTimeoutException makes
                // the method return without raising an error, while any other IOException reaches
                // the outer catch.
                while (true) {
                    try {
                        bos.write(this.responseCache);
                        bos.flush();
                        outstream.flush();
                        break;
                    } catch (SocketTimeoutException ex) {
                        isTimeOut = true;
                        if (isTimeOut) {
                            return;
                        }
                    }
                }
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！", e);
                }
                throw new ExEsbException("20", "E203", "向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！", null, e);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("链接未建立，向输出流中写入返回数据时错误，抛出通讯接入异常！");
            }
            throw new ExEsbException("20", "E203", "链接未建立，向输出流中写入返回数据时异常！", null);
        }
    }

    /**
     * 释放资源
     */
    public void destroy() {
        // Closes the buffered streams before the raw socket streams and the socket itself. Each
        // failure is only logged, so a failing close never stops the later ones.
        if (null != bis) {
            try {
                bis.close();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
                }
            }
        }

        if (null != instream) {
            try {
                instream.close();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
                }
            }
        }

        if (null != bos) {
            try {
                bos.close();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
                }
            }
        }
        if (null != outstream) {
            try {
                outstream.close();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
                }
            }
        }
        if (null != conn) {
            try {
                conn.close();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("关闭链接时捕获IO错误，抛出通讯接入异常！", e);
                }
            }
        }
    }

    /**
     * 获得接入请求对象
     *
     * @return Request
     */
    public ProtocolRequest getRequest() {
        // Builds the request straight from the socket; remote address and remote host both receive
        // the same InetAddress, and the input stream is the raw socket stream, not the buffered
        // one.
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
            if (log.isErrorEnabled()) {
                log.error("获取链接输入流时捕获IO错误，抛出通讯接入异常！", e);
            }
            throw new ExEsbException("20", "E203", "获取链接输入流时捕获IO错误，抛出通讯接入异常！", null, e);
        }
    }

    /**
     * @param in         InputStream
     * @param bufferSize int
     * @param inbuf      byte[]
     * @param len        int
     * @return int
     * @throws Exception
     */
    private int getBuffData(InputStream in, int bufferSize, byte[] inbuf, int len) throws Exception {
        // Delegates to AdapterUtils.readSocket, asking for len bytes into inbuf and returning the
        // count it reports.
        int recLen = AdapterUtils.readSocket(in, inbuf, len);
        return recLen;
    }

    /**
     * 按缓冲区大小分段读取报文内容，内存占用随实际收到的数据增长
     *
     * @param in         InputStream
     * @param bufferSize int
     * @param total      int
     * @return byte[]
     * @throws Exception
     */
    private byte[] readBody(InputStream in, int bufferSize, int total) throws Exception {
        // A non-positive capacity falls back to 1024 so the chunk arrays below never have zero or
        // negative size.
        int chunkSize = bufferSize > 0 ? bufferSize : 1024;
        // Starts with at most one chunk of capacity, clamped at 0 so a negative total cannot make
        // the constructor throw; the buffer grows only as data actually arrives.
        ByteArrayOutputStream received = new ByteArrayOutputStream(Math.max(0, Math.min(total, chunkSize)));
        int readLen = 0;
        while (readLen < total) {
            // Each chunk is capped by what is still missing: for total 2500 and chunk size 1024,
            // the reads ask for 1024, 1024 and then 452 bytes.
            byte[] chunk = new byte[Math.min(chunkSize, total - readLen)];
            int n = getBuffData(in, bufferSize, chunk, chunk.length);
            // A zero or negative count means nothing more could be read, so reading stops with
            // what has been collected.
            if (n <= 0) {
                break;
            }
            received.write(chunk, 0, n);
            readLen += n;
            // A short chunk is taken as the end of the available data; the caller detects the
            // missing bytes by comparing lengths.
            if (n < chunk.length) {
                break;
            }
        }
        return received.toByteArray();
    }
}
