/*
 * Sends an ESB request described by a CompositeData to a per-service TCP endpoint and returns the
 * unpacked reply. setConfig passes the adapter config to MBSDTCPAdapterConfig.newInstance, and
 * doComm then looks up settings by the SYS_HEAD SERVICE_CODE field through
 * MBSDTCPAdapterConfig.getInstance(). Each call packs the request with
 * StandardESBPackageConverter, connects, writes and reads through MBSDAdapterUtils, and unpacks
 * the reply. It also records destination and timing values with JournalLogger, and reports
 * failures as ExEsbException codes.
 */
package com.renribex.bobjesb.adapter.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.config.AdapterConfig;
import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.renribex.bobjesb.conv.packconv.StandardESBPackageConverter;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.MBSDAdapterUtils;
import com.renribex.bobjesb.util.MBSDTCPAdapterConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * esb通讯接出
 * 
 */
public class ESBTCPAdapter implements Adapter {

    private static Log log = LogFactory.getLog(ESBTCPAdapter.class);

    /**
     * One converter instance is shared by pack and unPack for every call on this adapter.
     */
    private StandardESBPackageConverter standardConverter = new StandardESBPackageConverter();

    private AdapterConfig config;

    private void init(AdapterConfig config)
    {

    }

    /**
     * SET方法
     *
     * @param config 适配器配置对象
     * @see com.dc.eai.adapter.Adapter#setConfig(com.dc.eai.config.AdapterConfig)
     */
    public void setConfig(AdapterConfig config) {
        this.config = config;
        MBSDTCPAdapterConfig.newInstance(this.config);
    }

    /**
     * GET 方法
     *
     * @return 适配器配置对象
     * @see com.dc.eai.adapter.Adapter#getConfig()
     */
    public AdapterConfig getConfig() {
        return this.config;
    }

    /**
     * 处理请求，产生响应
     * 
     * @param request 发起请求对象
     * @return 解包后的响应报文
     * @see com.dc.eai.adapter.Adapter#doComm(java.lang.Object)
     */

    public Object doComm(Object request) {
        if (log.isInfoEnabled()) {
            log.info("通讯接出开始处理请求！");
        }
        init(config);
        CompositeData reqData = (CompositeData)request;
        // 存放响应报文的CompositeData
        CompositeData resData = null;
        // 存放发送报文的存储空间
        byte[] req = null;
        // 存放接收返回报文的存储空间
        byte[] res = null;

        Socket client = null;
        String serviceCode = null;
        String address = null;
        int commport = 0;
        int conntimeout = 5000;
        HashMap configMap = null;
        try {
            Field tmpField = reqData.getStruct("SYS_HEAD").getField("SERVICE_CODE");
            // A missing field or a blank value both fail with E001 before any configuration lookup
            // or network work.
            if (tmpField == null || tmpField.strValue().trim().equals("")) {
                throw new ExEsbException("70", "E001", "请求报文中服务标识[SERVICE_CODE]为空!", null);
            }
            serviceCode = tmpField.strValue();

            HashMap tmpMap = MBSDTCPAdapterConfig.getInstance().getMBSDTCPAdapterConfigByName(serviceCode);
            // An unknown service code also produces E001 with the same message as a blank code, so
            // the log text alone does not tell the two cases apart.
            if (tmpMap == null || tmpMap.isEmpty()) {
                throw new ExEsbException("70", "E001", "请求报文中服务标识[SERVICE_CODE]为空!", null);
            }
            // HashMap.clone copies only the map structure, so this call works on its own map while
            // the key and value objects stay shared with the cached configuration.
            configMap = (HashMap)tmpMap.clone();
            if (log.isDebugEnabled()) {
                log.debug("适配器[" + serviceCode + "]配置信息为:[" + configMap + "]");
            }

            address = (String)configMap.get("Address".toUpperCase());
            // PORT and CONNTIMEOUT must be numeric strings; a missing or non-numeric value throws,
            // and that falls through to the Throwable handler as E703.
            commport = Integer.parseInt((String)configMap.get("Port".toUpperCase()));
            conntimeout = Integer.parseInt((String)configMap.get("ConnTimeout".toUpperCase()));

            // Packing happens before any connection is opened, so a conversion error never leaves
            // a socket to clean up.
            req = pack(reqData);

            if (log.isDebugEnabled()) {
                log.debug("开始建立连接address[" + address + "]commport[" + commport + "]");
            }

            // 流水记录目标地址与请求时间
            JournalLogger.addJournalProp("destIp", address);
            JournalLogger.addJournalProp("destPort", String.valueOf(commport));
            JournalLogger.addJournalProp("destReqTime", JournalLogger.getCurrentTime());

            client = new Socket();
            try {
                client.connect(new InetSocketAddress(address, commport), conntimeout);
            } catch (SocketTimeoutException e) {
                // Only a connect timeout is mapped to E701 here; a refused connection is an
                // IOException and becomes E704 in the outer handler.
                throw new ExEsbException("70", "E701", "建立到以下地址的链接[" + address + ":" + commport + "]超时，抛出通讯接出异常！" + e.getMessage(), null, e);
            }

            MBSDAdapterUtils.writerMessage(client, req, configMap);
            if (log.isDebugEnabled()) {
                log.debug("开始接收返回数据！");
            }
            res = MBSDAdapterUtils.readMessage(client, configMap);
            if (res == null) {
                throw new ExEsbException("70", "E007", "接收响应报文为空!", null);
            }
            JournalLogger.addJournalProp("destResTime", JournalLogger.getCurrentTime());
            if (log.isDebugEnabled()) {
                log.debug("接收到的响应报文为：[" + new String(res) + "]");
            }
            resData = unPack(res);
            if (log.isDebugEnabled()) {
                log.debug("报文数据接收完成,接收报文内容为:[" + resData + "]");
            }
        } catch (UnknownHostException e) {
            throw new ExEsbException("70", "E701", "无法建立到以下地址的链接[" + address + ":" + commport + "]，抛出通讯接出异常！" + e.getMessage(), null, e);
        } catch (IOException e) {
            throw new ExEsbException("70", "E704", "通讯接出捕获IO错误，抛出通讯接出异常:" + e.getMessage(), null, e);
        } catch (ExEsbException e) {
            // 抛出的异常不包装
            throw e;
        } catch (Throwable t) {
            throw new ExEsbException("70", "E703", "通讯接出捕获通讯异常，抛出通讯接出异常:" + t.getMessage(), null, t);
        } finally {
            if (null != client) {
                if (!client.isClosed()) {
                    try {
                        client.close();
                    } catch (IOException e) {
                        if (log.isErrorEnabled()) {
                            log.error("关闭链接时捕获IO错误，抛出通讯接出异常！");
                        }
                    }
                }
            }
        }

        if (log.isInfoEnabled()) {
            log.debug("通讯接出处理完毕！");
        }

        // Stays null only when an exception is thrown, so a normal return always carries an
        // unpacked reply.
        return resData;
    }

    /**
     * 报文解包
     * 
     * @param data 接收到的报文字节
     * @return 解包后的报文数据
     */
    public CompositeData unPack(byte[] data)
    {
        if (log.isDebugEnabled()) {
            log.debug("[Adapter 组件]拆包开始...");
        }
        CompositeData response = new CompositeData();
        // A new, empty IOConfig is passed each time, so unpacking uses no per-service I/O
        // settings.
        standardConverter.unpack(new InputPacket(data), response, new IOConfig());
        if (log.isDebugEnabled()) {
            log.debug("[Adapter 组件]拆包结束...");
        }
        return response;
    }

    /**
     * 报文打包
     * 
     * @param data 待发送的报文数据
     * @return 打包后的报文字节
     */
    public byte[] pack(CompositeData data)
    {
        if (log.isDebugEnabled()) {
            log.debug("[Adapter 组件]打包开始");
        }
        byte[] output = null;
        OutputPacket outputPacket = new OutputPacket();
        standardConverter.pack(outputPacket, data, new IOConfig());
        // The output buffer can be longer than the data written, so only getOffset() bytes are
        // copied; an offset of 120 gives a 120-byte array.
        output = new byte[outputPacket.getOffset()];
        System.arraycopy(outputPacket.getBuff(), 0, output, 0, output.length);
        if (log.isDebugEnabled()) {
            log.debug("[Adapter 组件]打包结束");
        }
        return output;
    }

}
