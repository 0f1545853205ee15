/*
 * Routes each request to a backend TCP endpoint chosen from its own field values, sends it in the
 * standard ESB packet format over a new socket, and returns the reply. setConfig registers the
 * config with MBSDTCPAdapterConfig and reads the default adapter, default consumer, trade-code
 * list, check switch and detection rules, and doComm relies on all of them. doComm unpacks byte[]
 * input, resolves an endpoint map through getAdapterConfig and getConfigMap, and may swap it for
 * the default adapter's map. It then stamps CONSUMER_SVR_ID, packs the request, connects, writes,
 * reads and closes the socket in finally. byte[] input gets the raw reply bytes back and
 * CompositeData input gets an unpacked CompositeData. Failures are raised as ExEsbException.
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
import com.renribex.bobjesb.util.DataTools;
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
 * TCP适配器组件，能根据给定的字段自动找到后台系统
 */
public class ESBAutoRouteTCPAdapter implements Adapter {
    private static Log log = LogFactory.getLog(ESBAutoRouteTCPAdapter.class);
    /**
     * 配置信息
     */
    private AdapterConfig config;
    /**
     * 判断配置哪个字段
     */
    private String[] adapterDetectFieldArr=null;
    /**
     * 默认适配器
     */
    private String  defaultAdapter=null;  
    /**
     * 未配置判断字段时使用的默认判断字段
     */
    private String defaultAdapterDetectFieldFlag=null;    
    
    /**
     * 默认的consumer标识，配置后写入请求报文SYS_HEAD的CONSUMER_SVR_ID
     */
    private String defaultConsumer=null;    
    /**
     * 交易码的安全列表，检查PP003字段，安全列表包含，不走默认适配器
     */
    private String tranCodeSecurityList="";
    
    private StandardESBPackageConverter standardConverter = new StandardESBPackageConverter();
    
    /**
     * Defaults to true and changes only when a non-blank value is configured; Boolean.parseBoolean
     * turns anything other than "true" (any case) into false.
     */
    private boolean tranCodeCheckFlag=true;
    
    /**
     * 默认适配器
     */
    private static final String DefaultAdapterName="defaultAdapter";
    private static final String AdapterDetectField="adapterDetectField";
    private static final String DefaultAdapterDetectFieldFlag="defaultAdapterDetectFieldFlag";
    private static final String DefaultConsumer="defaultConsumer";
    private static final String TranCodeSecurityList="tranCodeSecurityList";
	private static final String TranCodeCheckFlag="tranCodeCheckFlag";
    /**
     * 设置配置信息
     */
    @Override
    public void setConfig(AdapterConfig config) {
        this.config = config;
        // The same config is handed to MBSDTCPAdapterConfig, whose getInstance() is later queried
        // for endpoint maps by adapter name.
        MBSDTCPAdapterConfig.newInstance(config);
        defaultAdapter=config.getAttribute(DefaultAdapterName);
        
        if(config.getAttribute(DefaultConsumer)!=null){
        	defaultConsumer=config.getAttribute(DefaultConsumer);
        }
        
        if(config.getAttribute(TranCodeSecurityList)!=null){
        	tranCodeSecurityList=config.getAttribute(TranCodeSecurityList);
        }
        
        if(config.getAttribute(DefaultAdapterDetectFieldFlag)!=null){
        	defaultAdapterDetectFieldFlag=config.getAttribute(DefaultAdapterDetectFieldFlag);
        }
        
        //设置是否检查交易码的开关
        if(config.getAttribute(TranCodeCheckFlag)!=null){
        	String tranCodeCheckFlagStr=config.getAttribute(TranCodeCheckFlag);
        	if(!tranCodeCheckFlagStr.trim().equals("")){
        		tranCodeCheckFlag=Boolean.parseBoolean(tranCodeCheckFlagStr);
        	}
        }
        
        // Splitting on commas does not trim, so spaces stay part of the field names. Example:
        // "BRANCH,SYS_HEAD.CHANNEL" yields two rules tried in that order. With no rules and no
        // default flag the array is empty, getAdapterConfig returns null, and doComm falls back to
        // defaultAdapter.
        String adapterDetectField=config.getAttribute(AdapterDetectField);
        if(adapterDetectField!=null && !adapterDetectField.trim().equals("")){
	        adapterDetectFieldArr=adapterDetectField.split("\\,");
        }else{
        	//如果没有配置判断字段，则使用默认字段
        	adapterDetectFieldArr=defaultAdapterDetectFieldFlag==null?new String[0]:new String[]{defaultAdapterDetectFieldFlag};
        }
        
    }

    /**
     * 获取配置信息
     */
    @Override
    public AdapterConfig getConfig() {
        return this.config;
    }

    /**
     * 接出方实现类
     */
    @Override
    public Object doComm(Object request) {        
        if (log.isInfoEnabled()) {
            log.info("[Adapter 组件]通讯接出开始处理请求！");
        }
        
        /*---------------准备报文数据------------------------*/
        /**原始报文参请求数据*/
        CompositeData reqData = null;
        /**原始报文请求字节数组*/
        byte[] reqBytes = null;
        /**请求数据为字节数组标识*/
        boolean reqBytesFlag = false;
        /**
         * 判断输入报文请求数据是否为byte[],如果是byte[]类型数据，
         * 那么需要按照标准ESB报文格式进行拆包成CompositeData类型对象
         */
        if(request instanceof byte[]){
            // The flag also makes doComm return the raw reply bytes without unpacking them.
            reqBytesFlag = true;
            reqBytes = (byte[])request;
            reqData = unPack(reqBytes);
        } else {
            reqData = (CompositeData)request;
        }
        /**原始报文响应数据*/
        CompositeData resData = null;
       //----------------处理发送逻辑-----------------------------

        /**发送数据， byte [] */
        byte[] req = null;

        /**往适配器发送报文时接收到适配器的返回响应*/
        byte[] res = null;
        /**与适配器建立的连接*/
        Socket client = null;
        //----------------处理发送逻辑结束-----------------------------
        /**适配器配置文件中<Adapter>中<name>属性，唯一标识*/
        String adapterFlag = null;
        /**适配器地址*/
        String address = null;
        int commport = 0;
        int conntimeout=5000;
        HashMap tmpMap=null;
        HashMap configMap = null;
        try {
        		//根据判断字段获取适配器属性map
        		tmpMap=this.getAdapterConfig(reqData);
        		
        		//如果交易码安全属性检查标识为ture，则检查交易码
        		if(this.tranCodeCheckFlag){
            		 //校验PP003交易码是否存在安全列表
            		Field pp003=reqData.getField("PP003");
            		//如果有这个字段，那么校验交易码
            		if(pp003!=null){
            			String pp003Str=pp003.strValue();
        				// Each list entry must end with a comma, the last one included. For
        				// example, "A01,B02," admits B02 but "A01,B02" does not. Matching is by
        				// whole entry, so listing "XA01," does not admit A01. An unlisted code replaces
        				// the detected route with the default adapter. With an empty list, every
        				// request carrying PP003 goes to the default adapter.
        				if((","+this.tranCodeSecurityList).indexOf(","+pp003Str+",")==-1){
        					if(log.isWarnEnabled()){
			            		log.warn("[Adapter 组件]请求报文中PP003交易码不在安全列表中，不使用默认路由地址...");
			            	}
        					// This replaces even a route that was already detected, so an unlisted
        					// trade code always goes to the default adapter.
        					tmpMap=MBSDTCPAdapterConfig.getInstance().getMBSDTCPAdapterConfigByName(defaultAdapter);
        				}
            		}
        		}
        		
        		// Covers both no rule matching and a lookup that returned an empty map.
        		if(tmpMap==null || tmpMap.isEmpty()){
        			if(log.isWarnEnabled()){
	            		log.warn("[Adapter 组件]请求报文中获取适配器配置信息为空,适配器默认标识:["+defaultAdapter+"]获取配置信息...");
	            	}
					tmpMap=MBSDTCPAdapterConfig.getInstance().getMBSDTCPAdapterConfigByName(defaultAdapter);
        		}
        		//如果还有返回空，则抛异常
        		if(tmpMap==null || tmpMap.isEmpty()){
        			// Reached only when the default adapter name is also unset or unknown to
        			// MBSDTCPAdapterConfig.
        			throw new ExEsbException("70", "E001", "[Adapter 组件]获取适配器配置信息为空!",null);
        		}
        		
        		//将tmpMap的属性全部克隆过来，作为发送报文的路由标识
        		configMap=(HashMap)tmpMap.clone();
            	
	            if(log.isDebugEnabled()){
	            	log.debug("[Adpater 组件]适配器标识："+"[" + adapterFlag + "]" + "配置信息为:"+ "[" + configMap + "]");
	            }
	            
	            /** 
	             * 判断是否设置了默认consumer标识,指定了"defaultConsumer"的话，在这个地方进行处理
	             */
	            if(defaultConsumer!=null && !defaultConsumer.trim().equals("")){
	            	// With a default consumer configured, CONSUMER_SVR_ID is forced to it:
	            	// SYS_HEAD is created if absent, and the field is added if missing or
	            	// overwritten if present.
	            	CompositeData sysHead=reqData.getStruct("SYS_HEAD");
	            	Field consumerSVRID=null;
	            	if(sysHead==null){
	            		sysHead=new CompositeData();
	            		reqData.addStruct("SYS_HEAD", sysHead);
	            		sysHead.addField("CONSUMER_SVR_ID", DataTools.getStringField(defaultConsumer));
	            	}else{
	            		consumerSVRID=sysHead.getField("CONSUMER_SVR_ID");
	            		if(consumerSVRID==null){
	            			sysHead.addField("CONSUMER_SVR_ID", DataTools.getStringField(defaultConsumer));
	            		}else{
	            			sysHead.getField("CONSUMER_SVR_ID").setValue(defaultConsumer);
	            		}
	            	}
	            }
	            /**
	             * 获取相关的地址等信息
	             */
	            address = (String) configMap.get("Address".toUpperCase());             //前置地址 
	            // Config keys are upper case (ADDRESS, PORT, CONNTIMEOUT). A missing or
	            // non-numeric PORT or CONNTIMEOUT makes Integer.parseInt throw
	            // NumberFormatException, which the Throwable handler reports as E703.
	            commport = Integer.parseInt((String)configMap.get("Port".toUpperCase()));     
	            conntimeout=Integer.parseInt((String)configMap.get("ConnTimeout".toUpperCase()));     
	            
	            
	            /**
	             * 打包
	             */
	            req = pack(reqData);
	            
	            if(log.isDebugEnabled()){
	            	log.debug("[Adapter 组件]开始建立连接address["+address+"]commport["+commport+"]");
	            }
	            JournalLogger.addJournalProp("destIp", address);
	            JournalLogger.addJournalProp("destPort", String.valueOf(commport));
	            JournalLogger.addJournalProp("destReqTime",JournalLogger.getCurrentTime());
	            
	            client = new Socket();
	            
	            try
	            {
	            	// CONNTIMEOUT is in milliseconds; a timeout here becomes E701, while other
	            	// connect failures reach the outer IOException handlers.
	            	client.connect(new InetSocketAddress(address, commport), conntimeout);
	            }
	            catch (SocketTimeoutException e)
	            {
	            	throw new ExEsbException("70", "E701", "建立到以下地址的链接["+address+":"+commport+"]超时，抛出通讯接出异常！"+e.getMessage(),null,e);
	            }

	            // Framing on the wire for both write and read is left to MBSDAdapterUtils, driven
	            // by the endpoint's configMap.
	            MBSDAdapterUtils.writerMessage(client, req,configMap);
	            
	            if(log.isDebugEnabled()){
	            	log.debug("[Adapter 组件]开始接收返回数据！");
	            }
	            res = MBSDAdapterUtils.readMessage(client,configMap);

	            if(res==null){
	            	throw new ExEsbException("70", "E007", "[Adapter 组件]接收响应报文为空!",null);
	            }
	            
	            JournalLogger.addJournalProp("destResTime",JournalLogger.getCurrentTime());
	            if(log.isDebugEnabled()){
	                // The bytes are decoded with the platform default charset, for this log line
	                // only.
	                log.debug("[Adapter 组件]接收到的响应报文为："+"[" + new String(res) + "]");
	            }

	            
	            if(reqBytesFlag){
	                // destResTime is already journaled, and finally still closes the socket before
	                // this value is returned.
	                return res;
	            }
	            //将接收的响应报文拆包成CompositeData
	            resData = unPack(res);
	            if(log.isDebugEnabled()){
	                log.debug("[Adapter 组件]报文数据接收完成,接收报文内容为:"+"[" + resData + "]");
	            }
        } catch(UnknownHostException e){
        	// This handler must stay ahead of the IOException handler because UnknownHostException
        	// is an IOException; it shares code E701 with a connect timeout.
        	throw new ExEsbException("70", "E701", "[Adapter 组件]无法建立到以下地址的链接["+address+":"+commport+"]，抛出通讯接出异常！"+e.getMessage(),null,e);
        } catch(IOException e){
            throw new ExEsbException("70", "E704", "[Adapter 组件]通讯接出捕获IO错误，抛出通讯接出异常:"+e.getMessage(),null,e);
        }catch (ExEsbException e) {
            // Keeps codes such as E001, E007 and E701 raised inside the try from being rewrapped
            // as E703 by the Throwable handler.
            throw e;
        } catch (Throwable t){
            throw new ExEsbException("70", "E703", "[Adapter 组件]通讯接出捕获通讯异常，抛出通讯接出异常:"+t.getMessage(),null,t);
        } finally {
            //关闭连接
            if(null != client && !client.isClosed()){
                try {
                    client.close();
                } catch (IOException e) {
                    if(log.isErrorEnabled()){
                        log.error("[Adapter 组件]关闭链接时捕获IO错误，抛出通讯接出异常！");
                    }
                }
            }
        }
        
        if (log.isInfoEnabled()) {
            log.info("[Adapter 组件]通讯接出处理完毕！");
        }

        return resData;
    }

    /**
	 * 依次按配置的判断字段查找适配器配置，找到第一个非空配置即返回
	 * 
	 * @param reqData 原始请求数据
	 */
	public HashMap getAdapterConfig(CompositeData reqData){
		HashMap tmpMap=null;
		for(int i=0;i<adapterDetectFieldArr.length;i++){
			String adapterDetectFieldStr=adapterDetectFieldArr[i];
			if(adapterDetectFieldStr.indexOf(":")==-1){
				if(adapterDetectFieldStr.indexOf(".")==-1){
					tmpMap=getConfigMap(reqData,adapterDetectFieldStr);
				}else{
					String[] subAdapterDetectFieldArr=adapterDetectFieldStr.split("\\.");
	                CompositeData subData=reqData.getStruct(subAdapterDetectFieldArr[0]);
	                if(subData==null){
	                	// A rule whose struct is absent is skipped without a lookup.
	                	continue;
	                }
	                // Only the first two dot-separated segments are used, so "A.B.C" reads field B
	                // of struct A.
	                tmpMap=getConfigMap(subData,subAdapterDetectFieldArr[1]);
				}
			}else{
				String[] subAdapterDetectFieldArr=adapterDetectFieldStr.split("\\:");
				String tmpAdapterFlag="";
				for(int j=0;j<subAdapterDetectFieldArr.length;j++){
					String subAdapterDetectFieldStr=subAdapterDetectFieldArr[j];
					/**
					 * 如果不包含"."，则认为是base字段，否则认为是struct字段
					 */
					if(subAdapterDetectFieldStr.indexOf(".")==-1){
						Field tmpField=reqData.getField(subAdapterDetectFieldStr);
	                    if(tmpField!=null){
	                    	String tmpFiledStr=tmpField.strValue();
	                    	tmpFiledStr=tmpFiledStr.trim();
	                    	if(!tmpFiledStr.equals("")){
		                    	if(tmpAdapterFlag.length()==0){
		                    		tmpAdapterFlag+="_"+tmpField.strValue();
		                    	}else{
		                    		tmpAdapterFlag+=tmpField.strValue();
		                    	}
	                    	}
	                    }
					}else{
						String[] subAdapterDetectFieldStrArr=subAdapterDetectFieldStr.split("\\.");
		                CompositeData subData=reqData.getStruct(subAdapterDetectFieldStrArr[0]);
	                    if(subData!=null){
	                    	Field tmpField=subData.getField(subAdapterDetectFieldStrArr[1]);
	                    	if(tmpField!=null){
		                    	String tmpFiledStr=tmpField.strValue();
		                    	tmpFiledStr=tmpFiledStr.trim();
		                    	if(!tmpFiledStr.equals("")){
			                    	if(tmpAdapterFlag.length()==0){
			                    		tmpAdapterFlag+="_"+tmpField.strValue();
			                    	}else{
			                    		tmpAdapterFlag+=tmpField.strValue();
			                    	}
		                    	}
	                    	}
	                    }
					}
				}
				 if(log.isInfoEnabled()){
			            log.info("[Adapter 组件]获取适配器器配置标识为:["+ tmpAdapterFlag + "]");
			     }
				 
				 // The lookup runs even when every part was blank and the name is the empty
				 // string.
				 tmpMap=MBSDTCPAdapterConfig.getInstance().getMBSDTCPAdapterConfigByName(tmpAdapterFlag);
			}
			//如果不为空，则返回
			if(null!=tmpMap && !tmpMap.isEmpty()){
				break;
			}else{
				continue;
			}
		}
		
		return tmpMap;
	}
	
    /**
     * 以指定字段的值作为适配器标识，从配置中获取相应配置信息（HashMap）。
     * 
     * @param checkData 待检查的数据
     * @param checkString 字段名
     */
    public  HashMap getConfigMap(CompositeData checkData,String checkString) {
		HashMap tmpMap=null;
        Field tmpField = null;      

        // An absent field gives null; a present field's value is used verbatim, untrimmed, as the
        // adapter name.
        tmpField = checkData.getField(checkString);
        if(tmpField==null){
        		return tmpMap;
        }
        String adapterFlag = tmpField.strValue();        
        if(log.isInfoEnabled()){
            log.info("[Adapter 组件]获取适配器器配置标识为:["+ adapterFlag + "]");
        }
        
        tmpMap=MBSDTCPAdapterConfig.getInstance().getMBSDTCPAdapterConfigByName(adapterFlag);
       
        return tmpMap;
    }
    /**
     * 拆包
     * 
     * @param data 报文字节数组
     */
    public CompositeData unPack(byte[] data){    	
    	if(log.isDebugEnabled()){
    		log.debug("[Adapter 组件]拆包开始...");
    	}
    	
        CompositeData response = new CompositeData();
        // A new IOConfig is created per call; converter exceptions are not caught here and reach
        // doComm's handlers.
        standardConverter.unpack(new InputPacket(data), response, new IOConfig());
        
        if(log.isDebugEnabled()){
    		log.debug("[Adapter 组件]拆包结束...");
    	}
        return response;
    }

    /**
     * 将原始请求数据按标准ESB报文格式打包
     * 
     * @param data 原始请求数据
     */
    public byte[] pack(CompositeData data) {     	
    	if(log.isDebugEnabled()){
    		log.debug("[Adapter 组件]打包开始");
    	}
        byte[] output = null;
        OutputPacket outputPacket = new OutputPacket();
        standardConverter.pack(outputPacket, data, new IOConfig());
        // The output buffer can be longer than the packed data, so only the first getOffset()
        // bytes are copied and the result is exactly that long.
        output = new byte[outputPacket.getOffset()];
        System.arraycopy(outputPacket.getBuff(), 0, output, 0, output.length);
        if(log.isDebugEnabled()){
    		log.debug("[Adapter 组件]打包结束");
    	}
        return output;
    }
    
   
}
