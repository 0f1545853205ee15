/*
 * Builds the detail section of an in-house 8583-style message: only array items in the config are
 * packed, and top-level fields are ignored. For each row, each struct field is packed at its
 * configured width and followed by '!', and the last field is followed by "!!". The row bytes are
 * then passed to the inherited addLength and collected into one buffer. That buffer becomes the
 * packet contents.
 */
package com.renribex.bobjesb.conv.packconv;

import com.dc.eai.config.ArrayIOConfig;
import com.dc.eai.config.FieldIOConfig;
import com.dc.eai.config.IOConfig;
import com.dc.eai.config.StructIOConfig;
import com.dc.eai.conv.FieldConverter;
import com.dc.eai.conv.FieldConverterFactory;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.renribex.bobjesb.util.DataTools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 行内类8583报文明细组包处理类
 */
public class DelimiterIsoPackageConverter extends IsoPackageConverter {
	
	private static final Log log = LogFactory.getLog(DelimiterIsoPackageConverter.class);

	/**
	 * 组包，明细字段之间以'!'分隔，每条明细以"!!"结尾
	 */
	@Override
	public void pack(OutputPacket packet, CompositeData data,
			IOConfig config) {
		if (log.isInfoEnabled()) {
			log.info("行内类8583报文明细数据组包开始");
		}
		// 包结果
    	byte[] respByte = null;
    	// 单个域组包后字节数组
    	byte[] fieldByte = null;
		// 临时字节数组
		byte[] tmpByte = null;
    	// 中间变量，存储单个域组包前报文包
		OutputPacket subPacket = null;
		// 中间变量，存储单条明细组包后字节数组
		byte[] detailByte = null;
		// 明细组名称
		String arrayName = "";

    	// Several array items are all packed one after another into the same respByte.
    	for (int j = 0; j < config.size(); j++) {
			Object item = config.getObject(j);

			if (item instanceof ArrayIOConfig) {

				ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
				arrayName = arrayConfig.getName();

				int arraySize = data.getArray(arrayName).size();

				if (log.isDebugEnabled()) {
					log.debug("行内类8583报文明细数据组包明细条数为：[" + arraySize + "]");
				}

				StructIOConfig structConf = arrayConfig.getStructItem();
				int count = structConf.getSize();

				if (log.isDebugEnabled()) {
					log.debug("行内类8583报文明细数据组包明细字段个数为[" + count + "]");
				}

				for (int m = 0; m < arraySize; m++) {
					CompositeData arrayCD = data.getArray(arrayName).getStruct(m);

					for (int i = 0; i < count; i++) {
						Object fieldItem = structConf.getItem(i);
						subPacket = new OutputPacket();
						if (fieldItem instanceof FieldIOConfig) {
							FieldIOConfig conf = (FieldIOConfig) fieldItem;
							String mode = conf.getStoreMode();
							// A missing field is filled in before packing, a single space for
							// string types and 0.0 otherwise, and it is added to the caller's row
							// data itself.
							if(arrayCD.getField(conf.getName()) == null){
								if(conf.getType().equals(FieldType.FIELD_STRING)){
									Field field = DataTools.getStringField(" ");
									arrayCD.addField(conf.getName(), field);
								}
								else{
									Field field = DataTools.getDoubleField(0.0);
									arrayCD.addField(conf.getName(), field);
								}
							}
							FieldConverter fc = FieldConverterFactory
											.getInstance().getFieldConverter(mode);
							fc.pack(subPacket, arrayCD, conf);
							
							// Widths are the configured length plus separators; with fields of
							// length 3 and 2, a row comes out as "abc!de!!".
							if(i == count - 1){
								fieldByte= new byte[conf.getLength() + 2];
								fieldByte[conf.getLength()] = '!';
								fieldByte[conf.getLength() + 1] = '!';
							}
							else{
								fieldByte= new byte[conf.getLength() + 1];
								fieldByte[conf.getLength()] = '!';
							}

							System.arraycopy(subPacket.getBuff(), 0, fieldByte, 0,
									conf.getLength());

							if (log.isDebugEnabled()) {
								log.debug("行内类8583报文明细数据组包处理域：[" + conf.getName()
										+ "]");
								log.debug("行内类8583报文明细数据组包第[" + m
										+ "]条明细长度为：[" + fieldByte.length + "]");
								log.debug("行内类8583报文明细数据组包第[" + m
										+ "]条明细内容为：[" + new String(fieldByte)
										+ "]");
							}
							// The result of copyValue replaces detailByte, which gathers the
							// fields of the current row.
							detailByte = copyValue(fieldByte, detailByte);
							
						}
					}				
					// 第[m]条明细组包完毕
					if (null != detailByte) {
	
						if (log.isDebugEnabled()) {
							log.debug("行内类8583报文明细数据组包第[" + m
									+ "]条明细长度为：[" + detailByte.length + "]");
							log.debug("行内类8583报文明细数据组包第[" + m
									+ "]条明细内容为：[" + new String(detailByte)
									+ "]");
						}
						
						// Only the complete row is passed to addLength, and the result is then
						// merged into respByte; detailByte is cleared afterwards so the next row
						// starts from nothing.
						detailByte = addLength(detailByte);
						
						respByte = copyValue(detailByte, respByte);
	
						detailByte = null;
					}					
				}
			}
		}

		// With no array items or no rows, nothing is produced, and the packet is left untouched
		// after an error log.
		if(null == respByte){
			if(log.isErrorEnabled()){
				log.error("行内类8583报文明细数据组包异常");
			}
			return;
		}
		
		if(log.isDebugEnabled()){
			log.debug("行内类8583报文明细数据组包明细长度为：[" + respByte.length + "]");
			log.debug("行内类8583报文明细数据组包明细内容为：[" + new String(respByte) + "]");
		}
		

		// The offset is set to the buffer length, marking the whole detail section as written.
		packet.setBuff(respByte);
		packet.setOffset(respByte.length);

		if (log.isInfoEnabled()) {
			log.info("行内类8583报文明细数据组包结束");
		}


	}

}
