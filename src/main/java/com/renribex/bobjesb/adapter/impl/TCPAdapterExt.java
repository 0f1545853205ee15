/*
 * Sends one request byte array to a TCP host taken from the adapter configuration and reads back
 * one framed response. doComm reloads settings through init on every call, connects with a connect
 * timeout, hands the socket to writeMessage and then readMessage, and maps each failure to an
 * ExEsbException code. readMessage delegates framing to getMessageByMsgLen, which reads a
 * five-byte length header and body, and for batch messages a counted series of detail records. All
 * framing reads go through getBuffData, and a null result from any short or malformed read becomes
 * an IOException in doComm.
 */
package com.renribex.bobjesb.adapter.impl;

import cn.com.bobj.frontend.EncryptionKeyer;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.config.AdapterConfig;
import com.dc.util.NumberUtils;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.AdapterUtils;
import com.renribex.bobjesb.util.PackOrUnpackUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @IP-DB-SOURCE-TB 无
 * @IP-DB-TARGET-TB 无
 */
public class TCPAdapterExt implements Adapter{
	 //Logger
	private static Log log = LogFactory.getLog(TCPAdapterExt.class);
	/** The AdapterConfig object. */
	private AdapterConfig config;
	/** 地址 */
	private String address = null;
	/** 端口号 */
	private int commport = 0;
	/** 超时时间 */
	private int timeout = 30000;  
	/** 每次最大传送信息量 */
	private int maxbytes = 1024;  
	/** 连接超时时间 */
	private int conntimeout = 5000;  
	
	private static final String MAXBYTES = "maxbytes";
	private static final String ADDRESS = "address";
	private static final String COMMPORT = "commport";
	private static final String TIMEOUT = "timeout";	
	/**
	 * Configuration attribute keys read by init; CONNTIMEOUT is the only optional one.
	 */
	private static final String CONNTIMEOUT = "conntimeout";	
	
    /**
	 * Sets the AdapterConfig object.
	 *
	 * @param config
	 *            AdapterConfig Object
	 */
    public void setConfig(AdapterConfig config) {
		this.config = config;
    }

	/**
	 * Returns the AdapterConfig object.
	 *
	 * @return config
	 */
	public AdapterConfig getConfig() {
		return config;
    }
    
	/**
	 *  初始化
	 *  @param  config          配置信息
	 */
    private void  init(AdapterConfig config){
        address = config.getAttribute(ADDRESS);
		commport = NumberUtils.intValue(config.getAttribute(COMMPORT));
		timeout = NumberUtils.intValue(config.getAttribute(TIMEOUT)) * 1000;
		maxbytes = NumberUtils.intValue((config.getAttribute(MAXBYTES)));
        // Only the connect timeout keeps its 5000 ms default when the attribute is absent; e.g. a
        // value of "3" becomes 3000 ms.
        if(config.getAttribute(CONNTIMEOUT) != null){
            conntimeout = NumberUtils.intValue(config.getAttribute(CONNTIMEOUT)) * 1000;	    	
        } 
        
    }
	
    /**
     *  处理交易请求
     *  @param  request          请求报文(包括报文长度和数据)
     *  @return Object resData     返回信息
     */
	public Object doComm(Object request){
		
		if (log.isDebugEnabled()) {
	          log.debug("通讯接出开始处理请求！");
	    }
		
		//初始化
		init(config);	
		Socket client = null;
		byte[] req = (byte[])request;
		
        // Copies the first five bytes unconditionally, so with debug on a request shorter than
        // five bytes throws outside the try block and is not wrapped as ExEsbException.
        if (log.isDebugEnabled()) {
        	byte[] tmpbyte=new byte[5];
        	System.arraycopy(req, 0, tmpbyte, 0, 5);
        	
        	String tmpStr5="";
        	// Bits are numbered from 1 in getBit, so the loop runs 1..40 to print all 40 bits of
        	// the five bytes.
        	for(int i=1;i<tmpbyte.length*8+1;i++){
        		if (PackOrUnpackUtils.getBit(tmpbyte, i)) {
        			tmpStr5=tmpStr5 + "1";
        		}else{
        			tmpStr5=tmpStr5 + "0";
        		}
        	}
	        log.debug("行内类8583报文接出适配器长度头为[" + tmpStr5 +  "]");
        }
        
        
		byte[] res = null;
		
		InputStream is = null;
		OutputStream os = null;
		
		try{
	          if (log.isInfoEnabled()) {
	              log.info("8583报文后台服务系统ip地址：" + address + "],端口为：" + commport + "]");
	          }
	          JournalLogger.addJournalProp("destIp", address);  
	          JournalLogger.addJournalProp("destPort", String.valueOf(commport));
	          // The request time is recorded before connecting, while destResTime is added only
	          // after a complete response, so failed calls carry no response time.
	          JournalLogger.addJournalProp("destReqTime", JournalLogger.getCurrentTime());
	          client = new Socket();
	          try{
	    	      client.connect(new InetSocketAddress(address,commport), conntimeout);
	          }catch(SocketTimeoutException iex){
	              // Only a connect timeout maps to E701 here; a read timeout later is a
	              // SocketTimeoutException reaching the IOException catch as E704.
	              throw new ExEsbException("70","E701", "建立到以下地址的链接["+ config.getAttribute(ADDRESS)+":"+config.getAttribute(COMMPORT)+"]超时，抛出通讯接出异常！"+iex.getMessage(), null, iex);
	          }                    
	          
	          //发送消息
	          writeMessage(client,req,os);
	          //读取返回信息
		    res = readMessage(client,is);
		    // getMessageByMsgLen reports every framing error or short read as null rather than
		    // throwing, so this turns them into an E704 failure.
		    if(res == null){
		        throw new IOException("通讯接出未能读取完整的响应报文");
		    }
            JournalLogger.addJournalProp("destResTime", JournalLogger.getCurrentTime());  
		}catch (UnknownHostException e){
			throw new ExEsbException("70","E701", "无法建立到以下地址的链接["+ config.getAttribute(ADDRESS)+":"+config.getAttribute(COMMPORT)+"]，抛出通讯接出异常！", null, e);
		}catch(IOException e){
		    throw new ExEsbException("70","E704","通讯接出捕获IO错误，抛出通讯接出异常:"+e.getMessage(),null,e);
		 }catch(ExEsbException e){
		     throw e;
		 }catch(Exception e){
		     // Parse errors from the framing code, such as NumberFormatException on non-digit
		     // length fields, end up here as E703.
		     throw new ExEsbException("70","E703","通讯接出捕获通讯异常，抛出通讯接出异常:"+e.getMessage(),null,e);
		 }finally{
			//关闭
			 if(null!=os){
				 try{
					 os.close();
				 }catch(IOException ie){
					 if(log.isErrorEnabled())
					     log.error("关闭输入流时捕获IO错误，抛出通讯接出异常！");
				 }
			 }

      		if(null != is){
      			try{
      				is.close();
      			    }catch(IOException ie){
      			    	if(log.isErrorEnabled())
      			        	log.error("关闭输入流时捕获IO错误，抛出通讯接出异常！");
      			    }
      		}

      		if(null != client){
      			try{
      			    client.close();
      			}catch(IOException ie){
      			    	if(log.isErrorEnabled())
      			        	log.error("关闭链接时捕获IO错误，抛出通讯接出异常！");
      			}
      		}				
		}

        if (log.isInfoEnabled()) {
            log.info("通讯接出处理完毕！");
        }
        
		return res;
	}
	
	/**
	 *  取得返回信息
	 *  @throws Exception 
	 */
	private byte[] readMessage(Socket client,InputStream is) throws Exception{
		 
		if (log.isDebugEnabled()) {
        	log.debug("开始接收返回数据！");
        }
  
  		// Applies the configured read timeout to every blocking read of the response.
  		client.setSoTimeout(timeout);	
		is = client.getInputStream();	
		//选定读取方式
		byte[] responseData = null;
		BufferedInputStream bis = null;
		// ----根据配置读取报文数据-----
		int bufferCapacity = maxbytes;
		
		//对bufferCapacity参数不再使用
		bis = new BufferedInputStream(is);
		
		//读主包文
		responseData  = getMessageByMsgLen(bis,bufferCapacity);
		
        	if (log.isDebugEnabled()) {
        		log.debug("返回数据接收完毕，接收的返回数据长度为：["+ (responseData == null ? "null" : String.valueOf(responseData.length)) + "]！");
        	}
        	
		return responseData;
	}
	
	
	/**
	 *  按照最大传输量发送请求信息
	 *  @throws IOException 
	 */
	private void writeMessage(Socket client,byte[] buff,OutputStream os) throws IOException{
        if (log.isDebugEnabled()) {
        	log.debug("开始发送数据！");
        }
	   
	    	int len = buff.length;          //数据长度
	    	int count = 0;                  //已读入的长度
	    	int tmpLen = len;               //未读入的长度
	    	
	        os = client.getOutputStream();
	        // ----根据配置发送报文数据-----
	        do{
	            // Sends in maxbytes chunks, flushing each; a zero or negative maxbytes sends
	            // everything in one write. E.g. 2500 bytes with maxbytes 1024 go out as 1024,
	            // 1024, then 452; an empty array makes one zero-length write and stops.
	            if(maxbytes <= 0 || tmpLen <= maxbytes){
	    	    	os.write(buff,count,tmpLen);
	    	    	os.flush();
	    		    count += tmpLen;
	    		    tmpLen = 0;
	              }else{
	    	    	os.write(buff,count,maxbytes);
	    	    	os.flush();
	    		    count += maxbytes;
	    		    tmpLen -= maxbytes;
	              }
	        }while(tmpLen != 0);
	      if (log.isDebugEnabled()) {
	    	  log.debug("数据发送完毕，发送数据的长度为：["+ buff.length +  "]！");
	      }
	}
	
	/**
     *  取得返回信息
     * @param bis 读报文信息缓冲
     * @param bufferCapacity 缓冲长度
     * @return 返回byte[] 返回取得的报文信息
	 * @throws Exception 
     */
    private byte[] getMessageByMsgLen(BufferedInputStream   bis,int bufferCapacity) throws Exception{
	    EncryptionKeyer encoder = new EncryptionKeyer();
        String AsciiorEbcdic=null;
		// blen keeps the raw header bytes for the reply, while ablen is the copy run through
		// subkey and possibly EBCDIC conversion for parsing.
		byte[] blen = new byte[5];//读取5长报文长度
		byte[] ablen = new byte[5];
		byte[] head_bmp_data = null;
		byte[] blen_mx = null;
		byte[] ablen_mx = null;
		int ilen_mx = 0;
		byte[] mx_data = null;
		byte[] tmphead=new byte[13];
		byte[] tmphead2=new byte[21];
		

		
		int recvlen=0;
		int len_head_bmp_data = 0;
		byte[] bt = null; 
		int amt_dt = 0;
		try{
			//读主包文长度
			recvlen = getBuffData(bis,bufferCapacity,blen,5);
			if(recvlen != 5){
				if(log.isErrorEnabled())
					log.error("通信接出响应报文读主包报文长度错误！\n应读长度为5，实际读取长度为[" + recvlen + "]");
				return bt;
			}else{
				System.arraycopy(blen,0,ablen,0,5);
				encoder.subkey(ablen,ablen.length);
			}
			// The header must start with 0x2b (the plus sign, per the log below); if not, the
			// bytes are treated as EBCDIC, converted, and checked again, and the chosen encoding
			// is reused for every later field.
			if((ablen[0])==0x2b){
				AsciiorEbcdic="A";
			}else{
				AsciiorEbcdic="E";
				ablen=PackOrUnpackUtils.getAsciiFromEbcdic(ablen);
			}

		    if((ablen[0])!=0x2b){
				if (log.isErrorEnabled()) {
		            log.error("报文头不是以+号开始!!");
		            log.error("收到的长度头第一位为["+ablen[0] +  "]");
		        }
				return bt;
			}
			
			// The four characters after the sign are the decimal body length, e.g. header "+0120"
			// means a 120-byte body follows.
			len_head_bmp_data = Integer.parseInt(new String(ablen,1,4));
			
			if (log.isDebugEnabled()) {
				log.debug("通信接出响应报文主包长为 ："+"["+len_head_bmp_data+"]");
			}
            head_bmp_data = new byte[len_head_bmp_data];
            recvlen = getBuffData(bis,bufferCapacity,head_bmp_data,len_head_bmp_data);
            if(recvlen == len_head_bmp_data) {
            	//报文类型
            	System.arraycopy(head_bmp_data,0,tmphead,0,13);
            	encoder.subkey(tmphead,tmphead.length);
            	
				if((AsciiorEbcdic).equals("E")){
					tmphead=PackOrUnpackUtils.getAsciiFromEbcdic(tmphead);
				   }
				// With 0x30 as the first type byte the response is a single message, returned as
				// the raw five-byte header followed by the raw body.
				if(tmphead[0]==0x30){
					if (log.isDebugEnabled()) {
						log.debug("通信接出响应报文单笔报文");
					}
					byte[] responseMes = new byte[5+len_head_bmp_data];
					System.arraycopy(blen,0,responseMes,0,5);
					System.arraycopy(head_bmp_data,0,responseMes,5,len_head_bmp_data);
					blen = null;
					ablen = null;
					tmphead = null;
					tmphead2 = null;
					encoder = null;
					head_bmp_data = null;
					return responseMes;
				}
            	
				//批量的交易 计算批中笔数
				System.arraycopy(head_bmp_data,0,tmphead2,0,21);
            	encoder.subkey(tmphead2,tmphead2.length);
            	if((AsciiorEbcdic).equals("E")){
            		tmphead2=PackOrUnpackUtils.getAsciiFromEbcdic(tmphead2);
				}
            	if(tmphead2[0]==0x31){//批量的交易
            		// Characters 1-5 of the 21-byte header give the detail count: decimal for
            		// 0x31, hexadecimal for 0x34, e.g. "0001A" gives 26.
            		amt_dt = Integer.parseInt(new String(tmphead2,1,5));
            	}else if(tmphead2[0]==0x34){//校验不平(冲正)的交易
            		amt_dt = Integer.parseInt(new String(tmphead2,1,5),16);
            	}else{//流水不平的交易
            		byte[] bttmp = new byte[48] ;
            		System.arraycopy(head_bmp_data,0,bttmp,0,48);
            		encoder.subkey(bttmp,bttmp.length);

    				if((AsciiorEbcdic).equals("E")){
    					bttmp=PackOrUnpackUtils.getAsciiFromEbcdic(bttmp);
    				}
                  	// For any other type the count is the five characters at offset 38 of the
                  	// first 48 body bytes.
                  	amt_dt = Integer.parseInt(new String(bttmp,38,5));
                	bttmp = null;
            	}
            	if (log.isDebugEnabled()) {
    				log.debug("通信接出响应报文批量报文明细笔数 ："+"["+amt_dt+"]");
            	}
            	// A negative count throws NegativeArraySizeException here; a count of zero returns
            	// just header and body.
            	byte[][] details_dt = new byte[amt_dt][];
            	int index = 0;
        		for(int i=0; i< amt_dt; i++){
        			blen_mx = new byte[5];
        			recvlen = getBuffData(bis,bufferCapacity,blen_mx,5);
        			if(recvlen != 5){
        				if(log.isErrorEnabled())
        					log.error("通信接出响应报文读明细包报文长度错误！应读长度为5，实际读取长度为["
        									+ recvlen + "]");
        				return bt;
        			}
        			ablen_mx = new byte[5];
        			System.arraycopy(blen_mx,0,ablen_mx,0,5);
            		encoder.subkey(ablen_mx,ablen_mx.length);

            		if((AsciiorEbcdic).equals("E")){
            			ablen_mx = PackOrUnpackUtils.getAsciiFromEbcdic(ablen_mx);
        				}
        			
        			// Each detail has its own five-byte header, parsed like the main one with
        			// subkey and the same encoding, then that many body bytes.
        			ilen_mx = Integer.parseInt( new String(ablen_mx,1,4));
        			mx_data = new byte[ilen_mx];
        			recvlen = getBuffData(bis,bufferCapacity,mx_data,ilen_mx);
        			if(recvlen != ilen_mx){
        				if(log.isErrorEnabled())
        					log.error("通信接出响应报文读明细包报文错误！应读长度为["
        									+ ilen_mx + "]，实际读取长度为[" + recvlen + "]");
        				blen = null;
        				ablen = null;
        				tmphead = null;
        				encoder = null;
        				head_bmp_data = null;
        				tmphead2 = null;
        				details_dt = null;
        				blen_mx = null;
        				mx_data = null;
        				return bt;
        			}else{
        				// Details are kept with their raw headers so they can be concatenated
        				// unchanged after the main message.
        				details_dt[i] = new byte[5+ilen_mx];
        				System.arraycopy(blen_mx,0,details_dt[i],0,5);
        				System.arraycopy(mx_data,0,details_dt[i],5,ilen_mx);
        				index += (5+ilen_mx);
        			}
        		}
        		
        		// The reply is the raw main header, main body and every detail header plus body in
        		// order; index totals the detail sizes, e.g. two 5+100 byte details add 210.
        		byte[] responseMes = new byte[5+len_head_bmp_data+index];
				System.arraycopy(blen,0,responseMes,0,5);
				System.arraycopy(head_bmp_data,0,responseMes,5,len_head_bmp_data);
				index = 0;
        		for(int i=0; i< amt_dt; i++){
        			System.arraycopy(details_dt[i],0,responseMes,5+len_head_bmp_data+index,details_dt[i].length);
        			index += (details_dt[i].length);
        		}
        		blen = null;
        		ablen = null;
        		tmphead = null;
 				encoder = null;
 				head_bmp_data = null;
 				tmphead2 = null;
 				details_dt = null;
 				blen_mx = null;
 				mx_data = null;
            	return responseMes;

            }else{
				if(log.isErrorEnabled())
					log.error("通信接出响应报文读主包报文错误！应读长度为["
									+ len_head_bmp_data + "]，实际读取长度为[" + recvlen + "]");
            }
		} catch(Exception e) {
			if(log.isErrorEnabled())
				log.error("行内类8583报文通信接出获取响应报文异常",e);
			throw e;
		}
		blen = null;
		ablen = null;
		tmphead = null;
		tmphead2 = null;
		encoder = null;
		head_bmp_data = null;
		return bt;

    }	
    /**
     * Returns the count from AdapterUtils.readSocket; callers compare it with len and treat any
     * difference as a truncated response.
     */
    private int getBuffData(InputStream in,int bufferCapacity,byte[] inbuf, int len) throws Exception{
        int recLen = AdapterUtils.readSocket(in,inbuf,len);
        return recLen;	
    }
	private int getBuffDataOld(BufferedInputStream bis,int bufferCapacity,byte[] inbuf, int len) throws IOException{
        int recLen = AdapterUtils.getBuffData(bis,bufferCapacity,inbuf,len);
        return recLen;	    	
    }

}
