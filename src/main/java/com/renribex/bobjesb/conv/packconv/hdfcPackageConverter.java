/*
 * Converts between a CompositeData and a flat fixed-length byte message, driven by an IOConfig of
 * field and array items. pack runs each top-level field, and each field of every array record,
 * through the FieldConverter chosen by its store mode. It appends the resulting bytes in config
 * order with copyValue, then writes a six-digit body length into the header. unpack walks the same
 * config with a byte cursor, cutting each field's configured length and passing it to that field's
 * converter. An array item repeats its struct until the buffer runs out.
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
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.renribex.bobjesb.util.DataTools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 定长报文组包/拆包转换类
 */
public class hdfcPackageConverter implements PackageConverter {

    private static final Log log = LogFactory.getLog(hdfcPackageConverter.class);

    private String encoding = "GBK";
    
    /**
     * pack overwrites this with the name of each array config it meets, so the value carries over
     * between calls; unpack uses its own local name instead.
     */
    private String arrayName = "DETAILS";

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    
    /**
     * Writes the assembled message into packet. Missing fields are added to the caller's data, so
     * data is changed as a side effect. If the config yields no bytes at all, packet is left
     * untouched.
     */
    public void pack(OutputPacket packet, CompositeData data, IOConfig config) {
        if(log.isInfoEnabled()){
            log.info("[hdfcPackageConverter]组包开始,接入数据为：【" + data + "】");
        }
        OutputPacket subPacket = null; //局部组包段
        byte[] fieldByte = null;
        byte[] reqValueByte = null;
        log.info("config.size()"+config.size());
        for (int i = 0; i < config.size(); i++) {//主包进入过程
        	Object item = config.getObject(i);
        	// Each top-level field gets a fresh packet, so its buffer starts at offset 0 and the
        	// copy below reads only this field's bytes.
        	subPacket = new OutputPacket();//组包块
            if (item instanceof FieldIOConfig) { //如果是FieldIOConfig类型的字段符
            	FieldIOConfig fieldConfig = (FieldIOConfig) item;
    	        String mode = fieldConfig.getStoreMode(); //获取存储模式
				// A field absent from data gets a default before conversion: a single space for
				// string types and 0.0 for every other type. The converter then always has a value
				// to pad to the configured length.
				if (data.getField(fieldConfig.getName()) == null) { //字段为空则根据类型赋默认值。
					if (fieldConfig.getType().equals(FieldType.FIELD_STRING)) {
						Field field = DataTools.getStringField(" ");
						data.addField(fieldConfig.getName(), field);
					} else {
						Field field = DataTools.getDoubleField(0.00000000);
						data.addField(fieldConfig.getName(), field);
					}
				}
		        FieldConverter fc = FieldConverterFactory.getInstance().getFieldConverter(mode); //根据存储模式获取字段转换类
		        fc.pack(subPacket, data, fieldConfig);	//对该字段进行转换
		        // Top-level fields are cut to exactly getLength() bytes from the start of the
		        // converter's buffer, whatever offset the converter reached.
		        fieldByte = new byte[(fieldConfig.getLength())];
		        System.arraycopy(subPacket.getBuff(), 0, fieldByte, 0, fieldByte.length);
		        log.debug("组返回数据，第[]个主包字段"+fieldConfig.getName()+"值为：["+new String(fieldByte)+"]");
		        // copyValue returns a new array with these bytes appended, so reqValueByte grows
		        // by fieldConfig.getLength() each time.
		        reqValueByte = copyValue(fieldByte,reqValueByte);//拼包
            }
    		
            if (item instanceof ArrayIOConfig) {

                ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
                arrayName = arrayConfig.getName();
                int arraySize = data.getArray(arrayName).size();
                if (log.isDebugEnabled()) {
                    log.debug("报文明细数据组包明细条数为：[" + arraySize + "]");
                }
                StructIOConfig structConf = arrayConfig.getStructItem();
                int count = structConf.getSize(); //获取明细字段结构大小
                if (log.isDebugEnabled()) {
                    log.debug("报文明细数据组包明细字段个数为[" + count + "]");
                }
                // Records are emitted back to back, and within a record the fields follow struct
                // order. For example, 3 records of a 2-field struct give 6 appended segments.
                for (int m = 0; m < arraySize; m++)//进入该域的循环
                {
                    CompositeData arrayCD = data.getArray(arrayName).getStruct(m); //获取明细数据
                    for (int j = 0; j < count; j++) {
                        Object fieldItem = structConf.getItem(j);
                        if (fieldItem instanceof FieldIOConfig)  //如果是FieldIOConfig类型的字段符
                        {
                            FieldIOConfig conf = (FieldIOConfig) fieldItem;
                            String mode = conf.getStoreMode(); //获取存储模式
                            if (arrayCD.getField(conf.getName()) == null) { //字段为空则根据类型赋默认值。

                                if (conf.getType().equals(FieldType.FIELD_STRING)) {
                                    Field field = DataTools.getStringField(" ");
                                    arrayCD.addField(conf.getName(), field);
                                } else {
                                    Field field = DataTools.getDoubleField(0.00000000);
                                    arrayCD.addField(conf.getName(), field);
                                }
                            }
                            FieldConverter fc = FieldConverterFactory.getInstance().getFieldConverter(mode); //根据存储模式获取字段转换类
                            subPacket = new OutputPacket();
                            fc.pack(subPacket, arrayCD, conf); //对该字段进行转换
                            // A detail field with length 0 is taken as variable length: its size
                            // is the offset the converter actually wrote. Otherwise the configured
                            // length is used, as for top-level fields.
                            if (conf.getLength() != 0) {
                                fieldByte = new byte[conf.getLength()];
                            } else {
                                fieldByte = new byte[(subPacket.getOffset())];
                            }
                            System.arraycopy(subPacket.getBuff(), 0, fieldByte, 0, fieldByte.length);
                            if (log.isDebugEnabled()) {
                                log.debug("报文明细数据组包处理域：[" + conf.getName() + "]");	
                                log.debug("报文明细数据组包第["+m+"]条明细长度为：["+fieldByte.length+"]");
                                log.debug("报文明细数据组包第["+m+"]条明细内容为：["+new String(fieldByte)+"]");
                            }
                            reqValueByte = copyValue(fieldByte, reqValueByte);
                        }
                    }
                }
                }
            }
        // Reached when the config has no items, or no item produced bytes.
        if (null == reqValueByte) {
            if (log.isErrorEnabled()) {
                log.error("hdfcPackageConverter组包异常");
            }
            return;
        }
        // The body length is the total byte count minus the first 50 bytes, zero-padded to six
        // digits and written over bytes 42 to 47. For example, a 350-byte message gets "000300".
        // The message must be at least 48 bytes for this copy to fit.
        byte[] bodyLength = String.format("%1$06d", reqValueByte.length-50).getBytes();//计算报文内容长度
        System.arraycopy(bodyLength, 0, reqValueByte, 42, 6);
        if(log.isDebugEnabled()){
        	log.debug("计算长度后的报文：["+new String(reqValueByte)+"]");
        }
        if (log.isDebugEnabled()) {
            log.debug("hdfcPackageConverter组包长度为：[" + reqValueByte.length + "]");
            log.debug("hdfcPackageConverter组包内容为：[" + new String(reqValueByte) + "]");
        }
        packet.setBuff(reqValueByte);
        packet.setOffset(reqValueByte.length);
        if (log.isInfoEnabled()) {
            log.info("[hdfcPackageConverter]组包结束");
        }
    }
    
    /**
     * Fills data from packet by reading fields sequentially at a running offset. There are no
     * delimiters, so every field length in config must match the sender's layout exactly.
     */
    public void unpack(InputPacket packet, CompositeData data, IOConfig config){
    	 InputPacket input = null;
    	 String arrayName = "";
		 int arraylen = packet.getBuff().length;//获取请求报文总长度
		 // The cursor is advanced by each field's configured length and shared by top-level and
		 // detail fields.
		 int arraycount = 0;//当前已处理的字节位置
         byte[] arrayByte = new byte[arraylen];
         System.arraycopy(packet.getBuff(), 0, arrayByte, 0, arrayByte.length);
         for (int i = 0; i < config.size(); i ++) //逐项拆包并定位当前域的位置（长度）
         {
            Object item = config.getObject(i);
            if (item instanceof FieldIOConfig)  //处理定长字段
            {
            	FieldIOConfig fieldConfig = (FieldIOConfig) item; //获取字段配置信息 
    	        String mode = fieldConfig.getStoreMode(); //获取存储模式
    	        String name = fieldConfig.getName();//获取字段名
    	        FieldConverter fc = FieldConverterFactory.getInstance().getFieldConverter(mode);
    	        int length = fieldConfig.getLength();//获取该域固定长度
    	        byte[] listByte = new byte[length];
		        // Takes the next length bytes at the cursor. A config whose lengths add up to more
		        // than the buffer makes arraycopy throw.
		        System.arraycopy(arrayByte, arraycount, listByte, 0, listByte.length);
		        arraycount += length;
    	        input = new InputPacket(listByte);
  		        fc.unpack(input, data, fieldConfig);
  		        if(log.isDebugEnabled()){
	  		        log.debug("定长报文拆包处理域["+name+"],处理完该域后子CD值为：["+data+"]");
            }
         }
            if (item instanceof ArrayIOConfig) //处理块循环
       {
    	    CompositeData subData = new CompositeData();
            ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
            arrayName = arrayConfig.getName();
            StructIOConfig structConf = arrayConfig.getStructItem();
            int count = structConf.getSize(); //获取明细字段结构大小
            int batchcount = 0;
            // The array is registered before the loop, so an empty remainder still leaves an empty
            // array under arrayName.
            data.addArray(arrayName, new Array());
		     // The record count is not read from the message; records are decoded until the cursor
		     // reaches the end. For example, 40 remaining bytes with a 20-byte struct give two
		     // records. Any top-level field configured after the array then starts at the end of
		     // the buffer.
		     while(arraycount < arraylen) //进入该域的循环
		     {
                 subData = new CompositeData();
                 batchcount++;
                 if (log.isDebugEnabled()) {
                     log.debug("行内类8583报文拆包，第[" + batchcount + "条明细开始。");
                 }
			     for (int k = 0; k < count; k++) {//根据明细字段结构配置，生成明细子CD
	                Object fieldItem = structConf.getItem(k);
	                if (fieldItem instanceof FieldIOConfig)  //如果是FieldIOConfig类型的字段符
	                {
		                FieldIOConfig fieldConfig = (FieldIOConfig) fieldItem; //获取明细字段配置信息 
			        	String mode = fieldConfig.getStoreMode(); //获取存储模式
			        	String name = fieldConfig.getName();//获取字段名
				        FieldConverter fc = FieldConverterFactory.getInstance().getFieldConverter(mode);
				        int length = fieldConfig.getLength();//获取该域固定长度
				        byte[] listByte = new byte[length];
				        System.arraycopy(arrayByte, arraycount, listByte, 0, listByte.length);
				        arraycount += length;
				        input = new InputPacket(listByte);
				        fc.unpack(input, subData, fieldConfig);
				        if(log.isDebugEnabled()){
					        log.debug("定长报文拆包处理域["+name+"],处理完该域后子CD值为：["+subData+"]");
			            }
				        }
			    }
			     if (log.isDebugEnabled()) {
                     log.debug("行内类8583报文拆包，第[" + (batchcount) + "条明细结束。");
                 }
			     data.getArray(arrayName).addStruct(subData);
          }
        }
      }
     if (log.isInfoEnabled()) {
         log.info("[hdfcPackageConverter]拆包结束:" + data);
     }
   }
    
    /**
     * Returns target followed by source in a newly allocated array, leaving both arguments
     * unchanged. A null target starts the message with a copy of source.
     */
    protected byte[] copyValue(byte[] source,byte[] target){
    	byte[] res = null;
    	byte[] tempByte = null;
    	if(null == target){//第1个主包字段时，目标包无数据
    		 res = (byte[]) source.clone();
    	}else{
    		tempByte = (byte[]) target.clone();
    		res = new byte[target.length+source.length];
    		System.arraycopy(tempByte, 0, res, 0, tempByte.length);
    		System.arraycopy(source, 0, res, tempByte.length, source.length);
    	}
    	return res;
    }
}
