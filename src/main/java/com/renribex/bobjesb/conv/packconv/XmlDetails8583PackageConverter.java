/*
 * Packs and unpacks detail records by delegating each field to the field converter chosen by its
 * store mode. Before unpacking, the buffer is re-encoded from localencoding to encoding and put
 * back into the packet. For each array config, unpack runs the struct's field configs once against
 * the packet and writes results into data itself. pack instead repeats the field configs for every
 * struct element of the named array in data, appending all of them to one packet.
 */
package com.renribex.bobjesb.conv.packconv;

import com.dc.eai.config.ArrayIOConfig;
import com.dc.eai.config.FieldIOConfig;
import com.dc.eai.config.IOConfig;
import com.dc.eai.config.StructIOConfig;
import com.dc.eai.conv.FieldConverter;
import com.dc.eai.conv.FieldConverterFactory;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.CompositeData;

import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 处理XML报文中8583格式的明细
 * @table DETAILS
 * 
 */
public class XmlDetails8583PackageConverter implements  PackageConverter {

	private static final Log log = 
		LogFactory.getLog(XmlDetails8583PackageConverter.class);
	/**
	 * Overwritten with each array config's name during pack and unpack, so it holds the last one
	 * processed.
	 */
	private String arrayName = "DETAILS";
	//本地编码
	private String localencoding = "UTF-8";
	private String encoding = "UTF-8";
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public void unpack(InputPacket packet, CompositeData data, 
			IOConfig config) {
		if(log.isInfoEnabled()){
			log.info("xml明细数据拆包开始");
		}
		byte[] tmpByte = packet.getBuff();
		try {
            //本地编码转换成8583格式报文编码
			tmpByte = new String(tmpByte, localencoding).getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			if(log.isErrorEnabled()){
				log.error("定长字段拆包转码错误");
			}
		}
		packet.setBuff(tmpByte);
		for(int j = 0; j < config.size(); j ++) {
			Object item = config.getObject(j);
			if( item instanceof ArrayIOConfig ) {
				ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
				arrayName = arrayConfig.getName();
				StructIOConfig structConf = arrayConfig.getStructItem();
				int count = structConf.getSize();
				if(log.isDebugEnabled()){
					log.debug("明细字段个数为["+ count +"]");
				}
				for(int i = 0; i < count ; i++){
					Object fieldItem = structConf.getItem(i);
					if(fieldItem instanceof FieldIOConfig){
						FieldIOConfig conf = (FieldIOConfig) fieldItem;
						if(log.isDebugEnabled()){
							log.debug("拆解域["+ conf.getName() +"]开始，类型为["+conf.getType()+"]");
						}
						String mode = conf.getStoreMode();
						FieldConverter fc = FieldConverterFactory.getInstance().getFieldConverter( mode );
						// Fields land directly in data, not in a per-record struct, and each field
						// config runs only once per array config.
						fc.unpack(packet, data, conf);
					}
				}
				if(log.isDebugEnabled()){
					log.debug("xml数据明细拆包结果为："+"["+data+"]");
				}
			}
		}
		if(log.isInfoEnabled()){
			log.info("xml明细数据拆包结束");
		}
	}
	public void pack(OutputPacket packet, CompositeData data, IOConfig config) {
		if(log.isInfoEnabled()){
			log.info("xml明细数据组包开始");
		}
		for(int j = 0; j < config.size(); j ++) {
			Object item = config.getObject(j);
			if( item instanceof ArrayIOConfig ) {
				ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
				arrayName = arrayConfig.getName();
				int arraySize = data.getArray(arrayName).size();
	
				StructIOConfig structConf = arrayConfig.getStructItem();
				int count = structConf.getSize();
				if(log.isDebugEnabled()){
					log.debug("明细字段个数为["+ count +"]");
				}
				for(int m = 0;m<arraySize;m++){
					// data.getArray(arrayName) is looked up again for each element; element m's
					// struct supplies the values and all elements write into the same packet in
					// order.
					CompositeData arrayCD = data.getArray(arrayName).getStruct(m);
					for(int i = 0; i < count ; i++){
						Object fieldItem = structConf.getItem(i);
						if(fieldItem instanceof FieldIOConfig){
							FieldIOConfig conf = (FieldIOConfig) fieldItem;
							String mode = conf.getStoreMode();
							FieldConverter fc = FieldConverterFactory.getInstance().getFieldConverter( mode );
							fc.pack(packet, arrayCD, conf);
						}
					}
				}
			}
		}
		if(log.isInfoEnabled()){
			log.info("xml明细数据组包结束");
		}
	}

}
