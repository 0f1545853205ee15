/*
 * Converts a fixed-length credit-card message body between bytes and CompositeData, driven by an
 * IOConfig of fields and arrays. unpack runs the incoming buffer through EncryptionKeyer.subkey,
 * reads a return code from bytes 4 to 7, then walks the config. Top-level fields are read in
 * order, and array rows are read only while bytes remain and only when that code is "0000". pack
 * does the reverse: it concatenates fixed-width field images, passes them to
 * EncryptionKeyer.addKeyToByte, and prefixes a 4-digit zero-padded length.
 */
package com.renribex.bobjesb.conv.packconv;

import cn.com.bobj.frontend.EncryptionKeyer;

import com.dc.eai.config.ArrayIOConfig;
import com.dc.eai.config.FieldIOConfig;
import com.dc.eai.config.IOConfig;
import com.dc.eai.config.StructIOConfig;
import com.dc.eai.conv.FieldConverter;
import com.dc.eai.conv.FieldConverterFactory;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.exception.ExEsbException;

import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 信用卡定长包体的拆组报文处理类
 */
public class CreditCardFixLenPackageConverter implements PackageConverter{
	private static Log log = LogFactory.getLog(CreditCardFixLenPackageConverter.class);
	/**
	 * Charset used for debug decoding and for the string round trip in pack; defaults to GBK
	 * unless setEncoding is called first.
	 */
	private String encoding = "GBK";

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	
	/**
	 * 拆包
	 */

	public void unpack(InputPacket packet, CompositeData data, IOConfig config){
		if(log.isInfoEnabled()){
			log.info("[CreditCardFixLenPackageConverter]开始报文拆包处理...");
		}
		// The raw incoming bytes; every later step, including the return-code read, uses this same
		// array after the subkey call.
		byte[] resBytes = packet.getBuff();
		if (log.isDebugEnabled()){
			log.debug("[信用卡定长]报文拆包前报文长度为：[" + resBytes.length + "]");
			try {
				log.debug("[信用卡定长]报文拆包前为：[" + new String(resBytes, encoding) + "]");
			} catch (UnsupportedEncodingException e) {
				log.error("[信用卡定长]拆包前报文打印转码异常", e);
			}
		}
		EncryptionKeyer encoder = new EncryptionKeyer();
		// The call is handed the whole buffer and its length, and nothing it returns is kept;
		// later steps read resBytes directly.
		encoder.subkey(resBytes, resBytes.length);
		try {
			log.debug("[信用卡定长]报文解密后为：[" + new String(resBytes, "utf-8") + "]");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] retcodeByte = new byte[4];
		// The return code is taken from bytes 4 to 7 and decoded with the platform default
		// charset, not the configured encoding.
		System.arraycopy(resBytes, 4, retcodeByte, 0, 4);
		String retCode = new String(retcodeByte);
		log.debug("[信用卡定长]报文返回码为：[" + retCode + "]");
		// Field converters read from this new packet built over resBytes, not from the packet that
		// was passed in.
		packet = new InputPacket(resBytes);
		// Counts bytes not yet consumed, so resBytes.length - remainLen is the current read
		// offset; with a 100-byte buffer and a first field of length 4, the second field starts at
		// offset 4 with remainLen 96.
		int remainLen = resBytes.length;	


		int configSize = config.size();
		for(int i=0;i<configSize;i++){
		    Object fieldItem = config.getObject(i);
			if(fieldItem instanceof FieldIOConfig){
				FieldIOConfig conf = (FieldIOConfig)fieldItem;
			    String mode = conf.getStoreMode();
				String name = conf.getName();
				int len = conf.getLength();
				FieldConverter fc = FieldConverterFactory.getInstance().
															   getFieldConverter(mode);
				byte[] strbyte = new byte[len];
				// This copy only feeds the debug log; the value stored in data comes from
				// fc.unpack below.
				System.arraycopy(resBytes, resBytes.length-remainLen, strbyte, 0, len);
				if(log.isDebugEnabled()){
					log.debug("[信用卡定长]主包解析,拆包处理字段:["+name+"],对应值为["+new String(strbyte)+"]...");
				}
			    fc.unpack(packet, data, conf);
			    remainLen = remainLen - len;
			    log.debug("[信用卡定长]剩余长度为:["+remainLen+"]...");	
			}else if(fieldItem instanceof ArrayIOConfig && "0000".equals(retCode)){
				ArrayIOConfig arrayConfig = (ArrayIOConfig)fieldItem;
				String arrayName = arrayConfig.getName();
				StructIOConfig structConf = arrayConfig.getStructItem();
				Array array = new Array();
				data.addArray(arrayName, array);
				int arraySize = arrayConfig.getStructItem().getSize();
				// Rows repeat until the field lengths subtracted reach or pass zero, so the number
				// of rows is inferred from the leftover byte count; each row is added to the array
				// before its fields are filled.
				while(remainLen>0){
					log.debug("仍然有明细.......");
					CompositeData arrayCD = new CompositeData();
					array.addStruct(arrayCD);
					for(int n=0;n<arraySize;n++){
					    Object fieldItem1 = structConf.getItem(n);
						String arrayFieldValue = "";
					    if(fieldItem1 instanceof FieldIOConfig){
				            FieldIOConfig confArray = (FieldIOConfig)fieldItem1;
				            String mode = confArray.getStoreMode();
				    	    String name = confArray.getName();
				    	    int detailsLen = confArray.getLength();
			        		// The length is subtracted before the field is unpacked, so the loop
			        		// test sees the bytes this row will consume.
			        		remainLen = remainLen - detailsLen;
			        		log.debug("[信用卡定长]剩余长度为:["+remainLen+"]...");
	    				    FieldConverter fc = FieldConverterFactory.getInstance().
	    										                                   getFieldConverter(mode);
			    			if(log.isDebugEnabled()){
			    				log.debug("[信用卡定长]明细包解析,拆包处理字段:["+name+"]...");
			    			}
	    				    // Row fields go into arrayCD, the struct already registered in the
	    				    // array, rather than into data.
	    				    fc.unpack(packet, arrayCD, confArray);
					    }
				    }
			    }
			}
		}
		if(log.isInfoEnabled()){
			log.info("[CreditCardFixLenPackageConverter]拆包结束...");
		}
	}

	/**
	 * 组包
	 * @throw com.renribex.bobjesb.exception.ExEsbException
	 */

	public void pack(OutputPacket packet, CompositeData data, IOConfig config){
		if(log.isInfoEnabled()){
			log.info("[CreditCardFixLenPackageConverter]开始报文组包处理...");
		}
		byte[] fieldByte = null;
		byte[] packResult = null;
		OutputPacket subPacket = null;
		try{
			StringBuffer sb = new StringBuffer("");
			// Config order defines byte order in the body; each field gets its own OutputPacket so
			// its width can be cut independently.
			for(int i = 0; i < config.size(); i++){
				Object fieldItem = config.getObject(i);				
				if(fieldItem instanceof FieldIOConfig){
			        FieldIOConfig conf = (FieldIOConfig)fieldItem;
			        String mode = conf.getStoreMode();
				    FieldConverter fc = FieldConverterFactory.getInstance()
			                                                .getFieldConverter(mode);
				    subPacket = new OutputPacket();
		    	    fc.pack(subPacket, data, conf);
		    	    fieldByte= new byte[conf.getLength()];
		    	    
		    	    // Exactly conf.getLength() bytes are taken from the converter output, which
		    	    // fixes every field's width in the body.
		    	    System.arraycopy(subPacket.getBuff(), 0, fieldByte, 0, fieldByte.length);
		    	    
		    	    if(log.isDebugEnabled()){
		    	    	log.debug("[信用卡定长]组包处理域：[" + conf.getName() + "]");
		    	    	log.debug("[信用卡定长]组主包第[" + i + "]个字段长度为：["
		    	    			                                    + fieldByte.length + "]");
		    	    	log.debug("[信用卡定长]组主包第[" + i + "]个字段内容为：["
		    	    			                              + new String(fieldByte) + "]");
		    	    }
		    	    // Bytes are decoded with the configured charset and re-encoded with the same
		    	    // one at the end, so the body is carried as text.
		    	    String fieldValue = new String(fieldByte, encoding);
		    	    sb.append(fieldValue);
				}else if(fieldItem instanceof ArrayIOConfig){
					ArrayIOConfig arrayConfig = (ArrayIOConfig)fieldItem;
					String arrayName = arrayConfig.getName();
					// Every struct in the named array is written in index order, each using the
					// same struct config, so row count comes from data, not config.
					int arraySize = data.getArray(arrayName).size();
					int count = arrayConfig.getStructItem().getSize();
					StructIOConfig structConf = arrayConfig.getStructItem();
					for(int m=0;m<arraySize;m++){
					    CompositeData arrayCD = data.getArray(arrayName).getStruct(m);
						for(int n=0;n<count;n++){
						    Object fieldaItem = structConf.getItem(n);
						    if(fieldaItem instanceof FieldIOConfig){
					            FieldIOConfig conf = (FieldIOConfig)fieldaItem;
					            String mode = conf.getStoreMode();
							    FieldConverter fc = FieldConverterFactory.getInstance()
							    										.getFieldConverter(mode);
							    subPacket = new OutputPacket();
							    fc.pack(subPacket, arrayCD, conf);
							    fieldByte = new byte[conf.getLength()];
							    System.arraycopy(subPacket.getBuff(), 0, fieldByte, 0, fieldByte.length);
					    	    if(log.isDebugEnabled()){
					    	    	log.debug("[信用卡定长]组包处理明细域：[" + conf.getName() + "]");
					    	    	log.debug("[信用卡定长]组明细第[" + i + "]个字段长度为：["
					    	    			                                    + fieldByte.length + "]");
					    	    	log.debug("[信用卡定长]组明细第[" + i + "]个字段内容为：["
					    	    			                             + new String(fieldByte) + "]");
					    	    }
					    	    String fieldValue = new String(fieldByte, encoding);
						        sb.append(fieldValue);	
					        }
				        }
					}
				}
			}
			// The accumulated text becomes the plain body bytes that are handed to the keyer.
			packResult = sb.toString().getBytes(encoding);
		}catch(Exception e){
			// Any failure while building the body is rethrown as ExEsbException with codes
			// "30"/"E301", carrying data and the cause.
			throw new ExEsbException("30", "E301", "[信用卡定长] pack catch exception!", data, e);	
		}
		log.debug("[信用卡定长]报文体组包后报文长度为：[" + packResult.length + "]");
		log.debug("[信用卡定长]报文体组包后报文为：[" + new String(packResult) + "]");
		log.debug("开始加密.........................");
		EncryptionKeyer encoder = new EncryptionKeyer();
		byte[] resultByte = null;
		// The keyer's returned array, not packResult, is what gets framed and sent, so reqlen
		// measures that output.
		resultByte = encoder.addKeyToByte(packResult);
		int reqlen = resultByte.length;
		byte[] packResultReq = new byte[4 + reqlen];
		byte[] headbyte = new byte[4];
		// The length header is the decimal byte count left-padded with '0'; a reqlen of 57 becomes
		// "0057".
		headbyte = fillStr(String.valueOf(reqlen),"0",4).getBytes();
		System.arraycopy(headbyte, 0, packResultReq, 0, 4);
		System.arraycopy(resultByte, 0, packResultReq, 4, reqlen);			
		log.debug("[信用卡定长]报文体组包完成后报文为：[" + new String(packResultReq) + "]");
		// The offset is set to the full frame length so the packet is marked as completely
		// written.
		packet.setBuff(packResultReq);
		packet.setOffset(packResultReq.length);
		if(log.isInfoEnabled()){
			log.info("[CreditCardFixLenPackageConverter]组包结束...");
		}

	}
	/**
	 * 给报文加长度头
	 * @param str 原始字符
	 * @param fillStr 填充字符
	 * @param len 填充长度
	 * @return 报文字符串
	 */
	public static String fillStr(String str, String fillStr, int len) {
		// Prepends fillStr until the string is at least len long; ("57","0",4) gives "0057", and a
		// string already that long is returned unchanged.
		while (str.length() < len) {
			str = fillStr + str;
		}
		return str;
	}
}
