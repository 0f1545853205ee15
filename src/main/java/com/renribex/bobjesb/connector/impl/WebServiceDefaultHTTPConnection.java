/*
 * Bridges one servlet request and response pair to the connector Connection contract. recieveData
 * reads the whole request body into a byte array through readMessage, and responseData writes a
 * reply back through writeMessage. Both take their settings from the attribute map of the
 * ConnectorConfig given to the constructor: "buffercapacity" sets the chunk size and "encoding"
 * sets the request charset. Both fail with ExEsbException when no config was supplied. readMessage
 * turns any failure into a null result, which recieveData then turns into an exception, and
 * destroy closes whichever stream fields are non-null.
 */
package com.renribex.bobjesb.connector.impl;

import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.AdapterUtils;
import com.renribex.integrator.channel.platform.adapter.Connection;
import com.renribex.integrator.channel.platform.adapter.ProtocolRequest;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;
import com.renribex.integrator.channel.platform.adapter.impl.ProtocolRequestImpl;
import com.renribex.integrator.channel.platform.exception.app.ConnectorException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * description:HTTP协议通讯连接
 */
public class WebServiceDefaultHTTPConnection implements Connection {

    private Log log = LogFactory.getLog(WebServiceDefaultHTTPConnection.class);
    private static final String XMLHEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final String ROOTLabel = "root";
    private static final String tagBegin = "<";
    private static final String tagEnd = ">";
    private static final String tagEndFlag = "/";
    /**
     * destroy closes each of these that is non-null; readMessage and writeMessage open and close
     * their own local streams of the same names.
     */
    private InputStream instream = null;
    private OutputStream outstream = null;
    private BufferedInputStream bis = null;
    private BufferedOutputStream bos = null;

    private ConnectorConfig config;
    /**
     * Body from the most recent recieveData call; a null result from readMessage is stored here
     * before the exception is thrown.
     */
    private byte[] requestCache;
    private byte[] responseCache;
    private HttpServletRequest request;
    private HttpServletResponse response;

    /**
     * <p>
     * description:初始化
     * </p>
     * 
     * @param request
     * @param response
     * @param config
     */
    public WebServiceDefaultHTTPConnection(HttpServletRequest request, HttpServletResponse response, ConnectorConfig config) {
        // Only stores the references; no stream is opened until recieveData or responseData runs.
        this.request = request;
        this.response = response;
        this.config = config;

    }

    /**
     * description:获取请求报文
     */
    public byte[] recieveData() {
        // A null config means there are no connection settings, so reading is refused at once with
        // E203 without entering the try block.
        if (null != this.config) {
            if (log.isInfoEnabled()) {
                log.info("[WebService Default HTTPConnection][recieveData]开始接收报文数据.");
            }
            try {
                HashMap map = config.getAttributes();
                if (null == map) {
                    if (log.isDebugEnabled()) {
                        log.debug("通讯接入配置的属性参数为空，抛出通讯接入异常！");
                    }

                    // Thrown inside the try, so the catch below rewraps it with the I/O message
                    // and keeps it as the cause.
                    throw new ExEsbException("20", "E203", "通讯接入配置的属性参数为空，抛出通讯接入异常！", null);
                }
                // Parsed from "buffercapacity"; a non-numeric value throws NumberFormatException,
                // which the catch below also rewraps as E203.
                int bufferCapacity = getBufferCapacity(map);
                //从流中读取报文数据
                requestCache = readMessage(config, this.request, bufferCapacity);
                // readMessage logs and swallows its own failures and returns null, so this check
                // is what turns a failed read into an exception.
                if (requestCache == null) {
                    throw new ExEsbException("20", "E203", "报文适配器读报文内容结果为空", null);
                }

                if (log.isInfoEnabled()) {
                    log.info("数据接收完成，最终接收数据长度为[" + requestCache.length + "].");
                }
            } catch (Exception e) {
                //捕获异常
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
     * description:计算超时的时间
     * 
     * @param map
     * @return
     */
    private int getTimeOut(HashMap map) {
        // Converts the "timeout" attribute from seconds to milliseconds: "30" gives 30000, and a
        // missing or empty value gives the default of 300 seconds, which is 300000.
        int timeout = 0;
        String to = (String) map.get("timeout");
        if (null != to && !"".equals(to)) {
            timeout = Integer.parseInt((String) map.get("timeout")) * 1000;
        } else {
            timeout = 300 * 1000;
        }
        if (log.isDebugEnabled()) {
            log.debug("设置的超时时间为：[" + timeout + "]毫秒！");
        }
        return timeout;
    }

    /**
     * description:获取连接字符编码
     * 
     * @param map
     */
    private String getEncoding(HashMap map) {
        // Falls back to UTF-8 when "encoding" is absent or only whitespace; a non-blank value is
        // returned untrimmed.
        String encoding = "UTF-8";
        Object obj = map.get("encoding");
        if (obj != null) {
            String tmpStr = (String) obj;
            if (!tmpStr.trim().equals("")) {
                encoding = tmpStr;
            }
        }
        return encoding;
    }

    /**
     * description:获取缓冲区大小
     * 
     * @param map
     * @return
     */
    private int getBufferCapacity(HashMap map) {
        int bufferCapacity = 0;
        // Only null and the exact empty string select the default of 1024 bytes. "4096" gives
        // 4096, and any other text, including spaces, reaches parseInt and throws
        // NumberFormatException.
        String bc = (String) map.get("buffercapacity");
        if (null != bc && !"".equals(bc)) {
            bufferCapacity = Integer.parseInt(bc);
        } else {
            bufferCapacity = 1024;
        }
        if (log.isDebugEnabled()) {
            log.debug("设置的缓冲区大小为：[" + bufferCapacity + "]字节！");
        }

        return bufferCapacity;
    }

    /**
     * description:响应报文
     */
    public void responseData(byte[] backmsg) {
        //把获取到的返回信息添加到输出流
        if (null != this.config) {
            //缓冲区大小从连接配置对象中获取，如果未设置，则用默认的1024字节
            int buffersize = this.getBufferCapacity(this.config.getAttributes());
            // Unlike recieveData, nothing here catches the ConnectorException from writeMessage or
            // a NumberFormatException from the capacity lookup, so they reach the caller
            // unchanged.
            this.writeMessage(this.response, backmsg, this.config, buffersize);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("链接未建立，向输出流中写入返回数据时错误，抛出通讯接入异常！");
            }
            throw new ExEsbException("20", "E203", "链接未建立，向输出流中写入返回数据时异常！", null);
        }

    }

    /**
     * description:关闭流
     */
    public void destroy() {
        // Closes the buffered wrappers before the raw streams, and logs each IOException instead
        // of throwing it, so one failed close does not stop the others.
        if (null != this.bis) {
            try {
                this.bis.close();//关闭输入流
            } catch (IOException e) {
                //捕获IO异常
                if (log.isErrorEnabled()) {
                    log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
                }

            }
        }
        if (null != this.instream) {
            try {
                this.instream.close();//关闭输入流
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
                }
            }
        }
        if (null != this.bos) {
            try {
                this.bos.close();//关闭输出流
            } catch (IOException e) {

                if (log.isErrorEnabled()) {
                    log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
                }
            }
        }
        if (null != this.outstream) {
            try {
                this.outstream.close();//关闭输出流
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
                }
            }
        }

    }

    /**
     * description:获取请求对象
     */
    @Override
    public ProtocolRequest getRequest() {
        // Builds a new request object on each call, carrying only the channel name from the
        // config; the servlet request is not read.
        ProtocolRequest request = new ProtocolRequestImpl();
        request.setChannelName(this.config.getChannel());
        return request;
    }

    /**
     * Returns the full request body, or null when anything fails. The exception is only logged,
     * which leaves the caller to decide how to report the missing data.
     */
    private byte[] readMessage(ConnectorConfig cc, HttpServletRequest request, int buffersize) {

        byte[] requestBytes = null;
        String encoding = "UTF-8";
        InputStream is = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try {

            encoding = getEncoding(cc.getAttributes());
            // The charset must be set before the body is read for the container to apply it; the
            // raw bytes taken from getInputStream are copied unchanged either way.
            request.setCharacterEncoding(encoding);
            is = request.getInputStream();
            baos = new ByteArrayOutputStream();
            bis = new BufferedInputStream(is);
            //读取报文
            AdapterUtils.cycleReadMessageV2(bis, baos, buffersize);
            // Everything the read loop wrote into baos becomes the returned body; the encoding
            // above is used only to render it for the debug log.
            requestBytes = baos.toByteArray();

            if (log.isDebugEnabled()) {
                log.debug("[WebService Default 适配器接入]收到请求报文为:[" + new String(requestBytes, encoding) + "]");
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("[WebService Default 适配器接入]请求处理异常", e);
            }
        }

        return requestBytes;
    }

    /**
     * Writes buff to the response in chunks of buffersize, then closes both streams, which ends
     * the response body.
     */
    private void writeMessage(HttpServletResponse response, byte[] buff, ConnectorConfig connConfig, int buffersize) {
        OutputStream os = null;
        BufferedOutputStream bos = null;
        try {
            os = response.getOutputStream();
            bos = new BufferedOutputStream(os);
            //响应
            if (log.isInfoEnabled()) {
                // Decoded with the platform default charset for logging only; the bytes written
                // are buff unchanged.
                log.info("[WebService Default 适配器接入]响应报文为:[" + new String(buff) + "]");
            }

            //按缓冲区大小循环写入输出流
            AdapterUtils.cycleWriteMessage(bos, buff, buffersize);
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("[WebService Default 适配器接入]从输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！");
            }
            // An I/O failure while writing is reported as code 2116; the finally block still runs
            // and closes the streams.
            throw new ConnectorException("2116");
        } finally {
            // bos is closed first so its buffered bytes are flushed into os before os closes. A
            // failure at either close is reported as 2119, skips any close after it, and replaces
            // a 2116 already being thrown.
            try {
                if (null != bos) {
                    bos.close();//关闭输出流
                }
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("[WebService Default 适配器接入]关闭[BufferedOutputStream]时捕获IO错误，抛出通讯接入异常！");
                }
                throw new ConnectorException("2119");
            }
            try {
                if (null != os) {
                    os.close();//关闭输出流
                }
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("[WebService Default 适配器接入]关闭[OutputStream]流时捕获IO错误，抛出通讯接入异常！");
                }
                throw new ConnectorException("2119");
            }

        }

    }

}
