/*
 * Sends a journal record to a journal-log server over TCP by wrapping the serialized record inside
 * a second DataSerializable that carries a fixed ESB message header. setConfig must run first: it
 * splits the comma-separated Address attribute into addressMap, lets non-blank adapter attributes
 * override the header defaults, and fills configMap with connection settings. doComm then
 * serializes the incoming record, picks one address at random and falls back to the others in
 * turn, writes the request and reads the reply through MBSDAdapterUtils using configMap. It
 * returns the raw reply bytes, and any failure surfaces as an ExEsbException.
 */
package com.renribex.bobjesb.adapter.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.config.AdapterConfig;
import com.dc.esb.journallog.impls.DataSerializable;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.MBSDAdapterUtils;
import com.renribex.impls.esb.client.ClientConfig;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 与流水服务器通讯，将流水报文包装为ESB报文后直接推送到流水服务
 * 
 */
public class ESBJournalLogTCPAdapter implements Adapter {

    private static Log log = LogFactory.getLog(ESBJournalLogTCPAdapter.class);

    private AdapterConfig config;
    
    /*
     * 默认值声明JournalLog通讯对应的ESB报文固定头部参数
     * 该部分数据可以在EAI工程创建ESB通讯接出Adapter的时候按照每个参数的原义配置在Adapter中。
     *  MXSD_TO
     *  MXSD_MSG_TYPE
     *  MXSD_ADMIN_SUB_TYPE
     *  MXSD_DISTINCT_TO
     *  MXSD_SENDONEWAY=true
     */
    private String MXSDTo = "JournalLogService";// ESB通讯所必须的流水服务接收队列TO
    private String MXSDMSGType = "ADMIN_MESSAGE";// ESB通讯所必须的消息类型常量ADMIN_MESSAGE
    private String MXSDADMINSUBType = "JOURNALLOGSENDCOMMAND";// ESB通讯所必须的消息类型常量JOURNALLOGSENDCOMMAND
    private String MXSDDISTINCTTo = "journalSrv";// ESB通讯所必须的流水服务接收标识常量journalSrv
    private String MXSDSENDONEWAY = "true";// 单向发送消息标识

    private String addressStr = null;

    /**
     * Keys run from 0 to n-1 in Address order, so a random index from 0 to size-1 always hits an
     * entry.
     */
    private HashMap<Integer, String> addressMap = new HashMap<Integer, String>();
    
    /**
     * Upper-cased setting names mapped to string values, filled once by parseAddress and read on
     * every doComm call.
     */
    private HashMap<String, String> configMap = new HashMap<String, String>();
    

    /*
     * ADAPTER中对应的Element名称常量 - config UI维护的Adapter配置项
     */

    private static final String MXSD_TO = "MXSD_TO";

    private static final String MXSD_MSG_TYPE = "MXSD_MSG_TYPE";

    private static final String MXSD_ADMIN_SUB_TYPE = "MXSD_ADMIN_SUB_TYPE";

    private static final String MXSD_DISTINCT_TO = "MXSD_DISTINCT_TO";
    
    private static final String MXSD_SENDONEWAY = "MXSD_SENDONEWAY";
    
    /*
     * 动态生成在ESB报文中填写的头部内容
     */
    private static final String MXSD_DISTINCT_FROM = "MXSD_DISTINCT_FROM";

    private static final String MXSD_FROM = "MXSD_FROM";
    
    private static final String Address = "Address";
    
    /**
     * SET方法
     *
     * @param config 适配器配置对象
     * @see com.dc.eai.adapter.Adapter#setConfig(com.dc.eai.config.AdapterConfig)
     */
    public void setConfig(AdapterConfig config) {
    	this.config = config;
    	// Each comma-separated entry is expected as host:port, for example "a:9000,b:9001" gives
    	// {0:"a:9000", 1:"b:9001"}.
    	this.addressStr = config.getAttribute(Address);
    	String[] addressArr = addressStr.split("\\,");
    	for (int i = 0; i < addressArr.length; i++){
    		addressMap.put(i, addressArr[i]);
    	}
        // Each header value is replaced only when the attribute is present and not blank, so an
        // empty setting keeps the default shown in the field above.
        if (this.config.getAttribute(MXSD_TO) != null) {
            String tmpMXSDTo = this.config.getAttribute(MXSD_TO);
            if (!tmpMXSDTo.trim().equals("")) {
                this.MXSDTo = tmpMXSDTo;
            }
        }
        if (this.config.getAttribute(MXSD_MSG_TYPE) != null) {
            String tmpMXSDMSGType = this.config.getAttribute(MXSD_MSG_TYPE);
            if (!tmpMXSDMSGType.trim().equals("")) {
                this.MXSDMSGType = tmpMXSDMSGType;
            }
        }
        if (this.config.getAttribute(MXSD_ADMIN_SUB_TYPE) != null) {
            String tmpMXSDADMINSUBType = this.config.getAttribute(MXSD_ADMIN_SUB_TYPE);
            if (!tmpMXSDADMINSUBType.trim().equals("")) {
                this.MXSDADMINSUBType = tmpMXSDADMINSUBType;
            }
        }
        if (this.config.getAttribute(MXSD_DISTINCT_TO) != null) {
            String tmpMXSDDISTINCTTo = this.config.getAttribute(MXSD_DISTINCT_TO);
            if (!tmpMXSDDISTINCTTo.trim().equals("")) {
                this.MXSDDISTINCTTo = tmpMXSDDISTINCTTo;
            }
        }
        if (this.config.getAttribute(MXSD_SENDONEWAY) != null) {
        	String tmpMXSDSENDONEWAY = this.config.getAttribute(MXSD_SENDONEWAY);
            if (!tmpMXSDSENDONEWAY.trim().equals("")) {
                this.MXSDSENDONEWAY = tmpMXSDSENDONEWAY;
            }
        }
        // Runs after the header fields are set; doComm depends on this map holding CONNTIMEOUT and
        // the other keys that MBSDAdapterUtils reads.
        parseAddress(configMap, config);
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
     * 处理请求：发送流水报文并接收响应
     * 
     * @param request 发起请求对象
     * @return 接收到的响应报文
     * @see com.dc.eai.adapter.Adapter#doComm(java.lang.Object)
     */

    public Object doComm(Object request) {
        if (log.isInfoEnabled()) {
            log.info("通讯接出开始处理请求！");
        }
        DataSerializable data = (DataSerializable)request;
        // 存放发送报文的存储空间
        byte[] req = null;
        // 存放接收返回报文的存储空间
        byte[] res = null;

        Socket client = null;
        int conntimeout = 5000;
        try {
        	Properties appHeader = data.getProperties();
        	appHeader.getProperty("nodetype");
        	appHeader.getProperty("FlowStepId");
        	// flowFlag and flowLoc are only logged here; the outgoing header is built separately
        	// below and does not copy them.
        	String flowFlag = appHeader.getProperty("flowFlag");
        	String flowLoc = appHeader.getProperty("flowLoc");
        	if (log.isDebugEnabled()) { 
        		log.debug("流水参数，flowFlag="+flowFlag + " flowloc="+flowLoc);
        	}
        	
        	// A fresh Properties object is built on each call, so the caller's record properties
        	// are left untouched and go into the payload unchanged.
        	Properties esbAppHeader = new Properties();
        	//特殊处理-在报文头部填充固定的ESB报文内容
        	esbAppHeader.setProperty(MXSD_MSG_TYPE, this.MXSDMSGType);
        	esbAppHeader.setProperty(MXSD_ADMIN_SUB_TYPE, this.MXSDADMINSUBType);
        	esbAppHeader.setProperty(MXSD_DISTINCT_TO, this.MXSDDISTINCTTo);
        	esbAppHeader.setProperty(MXSD_SENDONEWAY, this.MXSDSENDONEWAY);
        	// The FROM fields come from the ClientConfig singleton, so they name this client's
        	// location and service rather than anything configured on the adapter.
        	esbAppHeader.put(MXSD_DISTINCT_FROM, ClientConfig.getInstance().getLocation());
        	esbAppHeader.put(MXSD_FROM, ClientConfig.getInstance().getServiceName());
        	esbAppHeader.put(MXSD_TO, this.MXSDTo);


            // The whole incoming record, properties included, becomes byte array slot 0 of the
            // transport object, so the server receives it as an opaque payload.
            byte[] journalBytes = DataSerializable.toBytes(data);//流水报文

            if (log.isInfoEnabled()) {
                log.info("发送流水....：["+appHeader+"]");
            }
            DataSerializable transportData = new DataSerializable();
            transportData.setProperties(esbAppHeader);
            transportData.setByteArray(0, journalBytes);
            req = DataSerializable.toBytes(transportData);
            if (log.isDebugEnabled()) {
                log.debug("适配器[" + this.MXSDTo + "]配置信息为:[" + configMap + "]");
            }
            
            // parseAddress always stores CONNTIMEOUT, using "5000" when it is not configured, so
            // the lookup finds a value; a non-numeric configured value throws
            // NumberFormatException, which ends up as E703.
            conntimeout = Integer.parseInt(configMap.get("ConnTimeout".toUpperCase()));
            client = new Socket();
            Random r = new Random();
            // nextInt(size) returns 0 to size-1; with three addresses and randomInt 1, the first
            // attempt goes to entry 1 and the fallback loop below then tries 0 and 2.
            int randomInt = r.nextInt(this.addressMap.size());
            String subAddressStr = this.addressMap.get(randomInt);
            client = this.createSocketConnect(subAddressStr, conntimeout);
            // 随机选取的地址连接失败时，依次尝试其余地址
            if (client == null || !client.isConnected()) {
            	// Stops at the first address that connects; if every address fails, the client
            	// left here is the last unconnected one, and the next check rejects it.
            	for (int i = 0; i < this.addressMap.size(); i++) {
            		if (i != randomInt) {
            			subAddressStr = this.addressMap.get(i);
            			client = this.createSocketConnect(subAddressStr, conntimeout);
            			if (client != null && client.isConnected()) {
            				break;
            			}
            		}	
            	}
            }           
            if (client == null || !client.isConnected()) {
                throw new ExEsbException("70", "E007", "通讯接出建立连接失败,不发送流水报文:[" + appHeader + "]!", null);
            }  

            // The write and the read go over the same socket and share configMap, so the settings
            // filled by parseAddress control both directions.
            MBSDAdapterUtils.writerMessage(client, req, configMap);
            if (log.isDebugEnabled()) {
                log.debug("开始接收返回数据！");
            }
            res = MBSDAdapterUtils.readMessage(client, configMap);
            // A null reply counts as failure even when the write succeeded, so callers never
            // receive null from this method.
            if (res == null) {
                throw new ExEsbException("70", "E007", "接收响应报文为空!", null);
            }
            String resStr = new String(res);
            if (log.isDebugEnabled()) {
                log.debug("报文数据接收完成,接收报文内容为:[" + resStr + "]");
            }
        } catch (IOException e) {
            throw new ExEsbException("70", "E704", "通讯接出捕获IO错误，抛出通讯接出异常:" + e.getMessage(), null, e);
        } catch (ExEsbException e) {
            // 抛出的异常不包装
            throw e;
        } catch (Throwable t) {
            throw new ExEsbException("70", "E703", "通讯接出捕获通讯异常，抛出通讯接出异常:" + t.getMessage(), null, t);
        } finally {
            // Runs on both success and failure, so every socket this call opened and kept is
            // closed before the method returns or throws.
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

        // Returns the reply bytes exactly as read, without parsing them.
        return res;
    }


    
    /**
     * 解析适配器配置项，未配置的项填入默认值
     * 
     * @param adapterMap 存放解析结果的配置表
     * @param config 适配器配置对象
     */
    private void parseAddress(HashMap<String, String> adapterMap, AdapterConfig config)
    {
        // Every key is stored upper-cased (for example "BUFFERSIZE"), and every setting except
        // Address gets a string default when absent: 1024, 60, 5000, 10, "N", 100, 5000 and 100.
        if (config.containsAttribute("Buffersize")) {
            adapterMap.put("Buffersize".toUpperCase(), config.getAttribute("Buffersize"));
        } else {
            adapterMap.put("Buffersize".toUpperCase(), "1024");
        }
        
        // Address has no default, so ADDRESS and PORT exist in the map only when the attribute is
        // configured.
        if (config.containsAttribute(Address)) {
            String tmpStr = config.getAttribute(Address);
            // The limit of -1 keeps trailing empty entries, so "a:1," yields two elements.
            String[] addressArr = tmpStr.split("\\,", -1);
            adapterMap.put("Address".toUpperCase(), tmpStr);
            adapterMap.put("Port".toUpperCase(), addressArr[0]);
        }

        if (config.containsAttribute("Timeout")) {
            adapterMap.put("Timeout".toUpperCase(), config.getAttribute("Timeout"));

        } else {
            adapterMap.put("Timeout".toUpperCase(), "60");
        }
        
        if (config.containsAttribute("ConnTimeout")) {
            adapterMap.put("ConnTimeout".toUpperCase(), config.getAttribute("ConnTimeout"));
        } else {
            adapterMap.put("ConnTimeout".toUpperCase(), "5000");
        }
        
        if (config.containsAttribute("HeadLength")) {
            adapterMap.put("HeadLength".toUpperCase(), config.getAttribute("HeadLength"));
        } else {
            adapterMap.put("HeadLength".toUpperCase(), "10");
        }
        
        if (config.containsAttribute("SecurityFlag")) {
            adapterMap.put("SecurityFlag".toUpperCase(), config.getAttribute("SecurityFlag"));
        } else {
            adapterMap.put("SecurityFlag".toUpperCase(), "N");
        }
        
        if (config.containsAttribute("SocketSleepTime")) {
            adapterMap.put("SocketSleepTime".toUpperCase(), config.getAttribute("SocketSleepTime"));
        } else {
            adapterMap.put("SocketSleepTime".toUpperCase(), "100");
        }
        
        if (config.containsAttribute("SocketCircleReaderTimes")) {
            adapterMap.put("SocketCircleReaderTimes".toUpperCase(), config.getAttribute("SocketCircleReaderTimes"));
        } else {
            adapterMap.put("SocketCircleReaderTimes".toUpperCase(), "5000");
        }
        
        if (config.containsAttribute("ThrowableSleepTime")) {
            adapterMap.put("ThrowableSleepTime".toUpperCase(), config.getAttribute("ThrowableSleepTime"));
        } else {
            adapterMap.put("ThrowableSleepTime".toUpperCase(), "100");
        }

    }

    /**
     * 建立Socket连接，连接失败时记录日志并返回未连接的Socket
     * 
     * @param subAddressStr 形如 地址:端口 的连接地址
     * @param conntimeout 连接超时时间(毫秒)
     */
    public Socket createSocketConnect(String subAddressStr, int conntimeout)
    {
        Socket client = null;
        // "host:9000" splits into "host" and "9000"; an entry without a colon throws
        // ArrayIndexOutOfBoundsException and a bad port throws NumberFormatException, and neither
        // is caught here.
        String[] subAddressArr = subAddressStr.split("\\:", -1);
        String address = subAddressArr[0];
        int commport = Integer.parseInt(subAddressArr[1]);
        if (log.isDebugEnabled()) {
            log.debug("开始建立连接address[" + address + "]commport[" + commport + "]");
        }
        
        try {
            // The socket is created before connect, so on any caught failure the caller gets this
            // unconnected instance back instead of null.
            client = new Socket();
            client.connect(new InetSocketAddress(address, commport), conntimeout);
        } catch (SocketTimeoutException e) {
            if (log.isErrorEnabled()) {
                log.error("建立到以下地址的链接[" + address + ":" + commport + "],[" + conntimeout + "]毫秒超时，捕获[SocketTimeoutException]异常！", e);
            }
        } catch (UnknownHostException e) {
            if (log.isErrorEnabled()) {
                log.error("无法建立到以下地址的链接[" + address + ":" + commport + "]，捕获[UnknownHostException]异常！", e);
            }
        } catch (ConnectException e) {
            if (log.isErrorEnabled()) {
                log.error("无法建立到以下地址的链接[" + address + ":" + commport + "]，捕获[ConnectException]异常！", e);
            }
        } catch (SocketException e) {
            if (log.isErrorEnabled()) {
                log.error("无法建立到以下地址的链接[" + address + ":" + commport + "]，捕获[SocketException]异常！", e);
            }
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("通讯接出到以下地址的链接[" + address + ":" + commport + "]，捕获[IOException]异常！", e);
            }
        }
        return client;
    }
}
