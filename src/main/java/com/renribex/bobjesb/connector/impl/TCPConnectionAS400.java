/*
 * Implements a TCP connection that reads one length-prefixed request from an already accepted
 * socket and writes back the reply bytes. recieveData reads the settings map from the connector
 * config: timeout, buffer size and length-field size. It then reads the fixed-size length field,
 * derives the body length and reads the body in chunks through readBody and getBuffData.
 * responseData writes the reply on the same socket, and destroy closes the buffered streams, the
 * raw streams and then the socket. Stream fields are only set once recieveData or responseData has
 * run, so destroy checks each for null.
 */
package com.renribex.bobjesb.connector.impl;

import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.AdapterUtils;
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

/**
 * <p>类说明:报文协议TCP接入通讯链接ＡＳ４００实现类
 * </p>
 */
public class TCPConnectionAS400 implements Connection
{
    /*打印log日志*/
    private Log log = LogFactory.getLog(TCPConnection.class);

    /*socket引用*/
    private Socket conn = null;

    /*输入流引用*/
    private InputStream instream = null;

    /*输出流引用*/
    private OutputStream outstream = null;

    /*缓冲输入流*/
    private BufferedInputStream bis = null;

    /*缓冲输出流*/
    private BufferedOutputStream bos = null;

    /*通道配置信息引用*/
    private ConnectorConfig config;

    /**
     * Body bytes of the last request read by recieveData, which also returns them.
     */
    private byte[] requestCache;

    /**
     * Bytes of the last reply passed to responseData.
     */
    private byte[] responseCache;

    //报文长度域大小
    private int headLength;

    /**
     * The socket and config are only stored here; no stream is opened until recieveData or
     * responseData runs.
     */
    public TCPConnectionAS400(Socket conn,ConnectorConfig config)
    {
        this.conn = conn;

        this.config = config;
    }

    /**
     * Returns exactly the body length announced by the length field, or throws. Any exception
     * inside the try, including the ExEsbException thrown for a short header or body and a
     * NumberFormatException from a non-numeric length field, is caught below and rethrown with the
     * generic IO-error message, the original kept as cause.
     */
    public byte[] recieveData()
    {
        if (null != conn)
        {
            if (log.isInfoEnabled())
            {
                log.info("[TCPConnection][recieveData]开始接收报文数据.");
            }

            try
            {
                //获取链接配置的属性信息
                HashMap map = config.getAttributes();

                //若配置参数为空
                if (null == map)
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("通讯接入配置的属性参数为空，抛出通讯接入异常！");
                    }

                    //抛出通讯接入异常
                    throw new ExEsbException("20",
                        "E203", "通讯接入配置的属性参数为空，抛出通讯接入异常！",
                        null);
                }

                //获取超时时间参数
                int timeout = getTimeOut(map);

                //设置超时时间（默认为300秒）
                conn.setSoTimeout(timeout);

                //获取链接输入流
                instream = conn.getInputStream();

                //缓冲输入流
                bis = new BufferedInputStream(instream);

                //缓冲区大小
                int bufferCapacity = getBufferCapacity(map);

                //获取报文长度域大小
                headLength = getHeadLength(map);

                //报文长度存放引用
                byte[] lengthByte = new byte[headLength];

                //读取报文头数据
                int len = getBuffData(bis, bufferCapacity, lengthByte,
                        headLength);

                // A short header read cannot yield a length, so the read stops here instead of
                // parsing partial bytes.
                if (headLength != len)
                {
                    throw new ExEsbException("20",
                            "E203",
                            "报文适配器读报文头实际读取长度与应读长度不符！",
                            null);
                }

                //报文数据长度：长度域去掉首字符后的数值减一
                int revLength = Integer.parseInt(DataTools.byteToString(lengthByte).substring(1))-1;

                //按缓冲区大小分段读取报文数据
                requestCache = readBody(bis, bufferCapacity, revLength);

                // readBody stops at the first short chunk, so a closed or stalled peer shows up as
                // a shorter array rather than an exception.
                len = requestCache.length;

                // Example: a length field whose value is 0 gives revLength -1; readBody then
                // returns an empty array, 0 differs from -1, and this check throws.
                if (revLength != len)
                {
                    throw new ExEsbException("20",
                            "E203",
                            "报文适配器读报文内容实际读取长度与应读长度不符！",
                            null);
                }
                if (log.isInfoEnabled())
                {
                    log.info("数据接收完成，最终接收数据长度为["
                        + requestCache.length + "].");
                }
            }
            catch (Exception e)
            {
                if (log.isErrorEnabled())
                {
                    log.error("从输入流中接收请求数据时捕获IO错误，抛出通讯接入异常！", e);
                }

                //抛出通讯接入异常
                throw new ExEsbException("20",
                    "E203", "从输入流中接收请求数据时捕获IO错误，抛出通讯接入异常！",
                    null, e);
            }

            //返回接收到的请求数据
            return requestCache;
        }

        if (log.isDebugEnabled())
        {
            log.debug("链接未建立，从输入流中读取请求数据时错误，抛出通讯接入异常！");
        }

        //抛出通讯接入异常
        throw new ExEsbException("20", "E203",
            "链接未建立，从输入流中读取请求数据时错误，抛出通讯接入异常！", null);
    }

    /**
     *  获取超时时间
     * @param map 链接配置的属性信息
     * @return 超时时间（毫秒）
     */
    private int getTimeOut(HashMap map)
    {
        //超时时间
        int timeout = 0;

        // The value is cast to String, so a setting stored as another type fails with
        // ClassCastException; empty or missing falls back to the default.
        String to = (String) map.get("timeout");

        // Example: "30" gives 30 * 1000 = 30000 ms for setSoTimeout; without the setting, reads
        // wait 300000 ms before timing out.
        if (null != to && !"".equals(to))
        {
            //超时时间参数单位为:秒,转换为毫秒
            timeout = Integer.parseInt((String) map.get("timeout")) * 1000;
        }
        else
        {
            timeout = 300000;
        }

        if (log.isDebugEnabled())
        {
            log.debug("设置的超时时间为：[" + timeout + "]毫秒！");
        }

        return timeout;
    }

    private int getBufferCapacity(HashMap map)
    {
        // Used both as the chunk size in readBody and as the argument passed to getBuffData.
        int bufferCapacity = 0;

        String bc = (String) map.get("buffercapacity");

        //缓冲区大小
        if (null != bc && !"".equals(bc))
        {
            // A value of 0 or below is not rejected here; readBody then uses 1024 as its chunk
            // size.
            bufferCapacity = Integer.parseInt(bc);
        }
        else
        {   //若缓冲区未配置,则采用系统默认缓冲区大小
            bufferCapacity = 1024;
        }

        if (log.isDebugEnabled())
        {
            log.debug("设置的缓冲区大小为：[" + bufferCapacity + "]字节！");
        }

        return bufferCapacity;
    }

    private int getHeadLength(HashMap map)
    {
        // Number of leading bytes that hold the body length as text, including the first character
        // that recieveData skips.
        int headLength = 0;

        String lengthStr = (String) map.get("headlength");

        //报文长度域大小
        if (null != lengthStr && !"".equals(lengthStr))
        {
            headLength = Integer.parseInt(lengthStr);
        }
        else
        {   //若长度域未配置,则采用默认长度域大小
            headLength = 10;
        }

        if (log.isDebugEnabled())
        {
            log.debug("设置的报文长度域大小为：[" + headLength + "]！");
        }

        return headLength;
    }


    /**
     *  返回响应数据
     *  步骤：
     *  １.获取链接输出流；
     *  ２．输出流写入要返回的数据内容
     * @param backmsg 服务适配器返回的响应数据
     */
    public void responseData(byte[] backmsg)
    {
        if (null != conn)
        {
            try
            {

				// The reply is decoded as UTF-8 only for logging; the bytes written to the socket
				// are unchanged.
				log.debug("send data="+new String(backmsg,"utf-8"));
            	
            	responseCache = backmsg;
            	
				log.debug("send data responseCache"+new String(responseCache,"utf-8"));
                //获取链接输出流
                outstream = conn.getOutputStream();
 
                //缓冲输出流
                bos = new BufferedOutputStream(outstream);

                // A SocketTimeoutException during the write sets this flag and ends the loop
                // without rethrowing, so the reply is dropped and the method returns normally. Any
                // other IOException reaches the outer catch and becomes an ExEsbException.
                boolean isTimeOut = false;

                //输出响应数据,若写操作超时,则放弃写入
                while (true)
                {
                    try
                    {
                        // bos is flushed to push its buffered bytes into outstream, and outstream
                        // is then flushed to the socket.
                        bos.write(responseCache);
                        bos.flush();
                        outstream.flush();

                        break;
                    }
                    catch (SocketTimeoutException ex)
                    {
                        isTimeOut = true;
                    }

                    if (isTimeOut)
                    {
                        break;
                    }
                }
            }
            catch (IOException e)
            {
                if (log.isErrorEnabled())
                {
                    log.error("向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！", e);
                }

                //抛出通讯接入异常
                throw new ExEsbException("20",
                    "E203", "向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！",
                    null, e);
            }
        }
        else
        {
            if (log.isDebugEnabled())
            {
                log.debug("链接未建立，向输出流中写入返回数据时错误，抛出通讯接入异常！");
            }

            //抛出通讯接入异常
            throw new ExEsbException("20",
                "E203", "链接未建立，向输出流中写入返回数据时异常！", null);
        }
    }

    /**
     * Each close has its own try, so one failure is logged and the remaining streams and the
     * socket are still closed. Nothing is thrown from here.
     */
    public void destroy()
    {
        //加异常捕获
        if (null != bis)
        {
            try
            {
                // The buffered wrapper is closed before the stream it wraps. Closing a
                // BufferedInputStream also closes the underlying stream, so the later instream
                // close acts on an already closed stream.
                bis.close();
            }
            catch (IOException e)
            {
                if (log.isErrorEnabled())
                {
                    log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
                }
            }
        }

        if (null != instream)
        {
            try
            {
                instream.close();
            }
            catch (IOException e)
            {
                if (log.isErrorEnabled())
                {
                    log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
                }
            }
        }

        // Closing the BufferedOutputStream flushes it first, so an unwritten reply still in the
        // buffer goes out before the socket closes.
        if (null != bos)
        {
            try
            {
                bos.close();
            }
            catch (IOException e)
            {
                if (log.isErrorEnabled())
                {
                    log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
                }
            }
        }

        if (null != outstream)
        {
            try
            {
                outstream.close();
            }
            catch (IOException e)
            {
                if (log.isErrorEnabled())
                {
                    log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
                }
            }
        }

        //关闭链接
        if (null != conn)
        {
            try
            {
                // Closing the socket also closes its input and output streams.
                conn.close();
            }
            catch (IOException e)
            {
                if (log.isErrorEnabled())
                {
                    log.error("关闭链接时捕获IO错误，抛出通讯接入异常！", e);
                }
            }
        }
    }

    /**
     * 获取协议请求对象
     */
    public ProtocolRequest getRequest()
    {
        // Built from the live socket on each call. The stream handed over is the raw socket input
        // stream, so bytes that recieveData's BufferedInputStream has already buffered cannot be
        // read through it.
        ProtocolRequest request = new ProtocolRequestImpl();

        try
        {
            request.setChannelName(config.getChannel());
            request.setInputStream(conn.getInputStream());
            request.setRemoteAddr(conn.getInetAddress());
            request.setRemoteHost(conn.getInetAddress());
            request.setServerName(conn.getLocalAddress());
            request.setServerPort(conn.getLocalPort());

            return request;
        }
        catch (IOException e)
        {
            if (log.isErrorEnabled())
            {
                log.error("获取链接输入流时捕获IO错误，抛出通讯接入异常！", e);
            }

            //抛出通讯接入异常
            throw new ExEsbException("20",
                "E203", "获取链接输入流时捕获IO错误，抛出通讯接入异常！",
                null, e);
        }
    }

    /**
     * Reads len bytes in chunks of at most chunkSize. Example: len 2500 with capacity 1024 reads
     * 1024, 1024, then 452 bytes. A read shorter than its chunk ends the loop, so the result may
     * be shorter than len. A len of 0 or below skips the loop and returns an empty array; Math.max
     * keeps the initial buffer size from going negative.
     */
    private byte[] readBody(InputStream in, int bufferCapacity, int len)
        throws Exception
    {
        int chunkSize = bufferCapacity > 0 ? bufferCapacity : 1024;
        ByteArrayOutputStream body = new ByteArrayOutputStream(
            Math.max(0, Math.min(len, chunkSize)));
        int remaining = len;
        while (remaining > 0)
        {
            byte[] chunk = new byte[Math.min(chunkSize, remaining)];
            int read = getBuffData(in, bufferCapacity, chunk, chunk.length);
            // A count of 0 or below adds nothing, and because it is also shorter than the chunk,
            // the next check ends the loop.
            if (read > 0)
            {
                body.write(chunk, 0, read);
                remaining -= read;
            }
            if (read < chunk.length)
            {
                break;
            }
        }
        return body.toByteArray();
    }

    private int getBuffData(InputStream in, int bufferCapacity, byte[] inbuf,
        int len) throws Exception
    {
        int recLen =0;
        // The byte count comes straight from AdapterUtils.readSocket; callers compare it with the
        // length they asked for to detect short reads.
        recLen = AdapterUtils.readSocket(in, inbuf, len);
        return recLen;
    }
}
