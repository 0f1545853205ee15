/*
 * Converts a detail array between CompositeData and fixed-width bytes, with optional charset
 * conversion between the message charset and the document charset. For each ArrayIOConfig in the
 * config, unpack sends each FieldIOConfig of that config's struct through the field converter
 * chosen by its store mode. pack builds each field in its own packet, cuts it to the configured
 * length and concatenates the results. When the flag field is "Y", the rows come from one
 * delimited string; otherwise they come from the struct entries of the array.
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
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Description: XML8583明细报文的组包和拆包</p>
 */

public class XML8583DetailsPackageConverter implements PackageConverter {
	private final static Log log = LogFactory
			.getLog(XML8583DetailsPackageConverter.class);
	// 通讯字符集
	private String msgencoding = "UTF-8";
	//XML文档字符集
	private String encoding = "GBK";
	// 加解包是否进行字符集的转换
	private boolean isBytesCodeExchange = false;
	//系统定义的文件间隔符,逗号
	private String delimiter = ",";
	// 明细是否拆分的标志字段名
	private String isDetailsSplit = "isDetailsSplit";

	public void setmsgencoding(String msgencoding) {
		this.msgencoding = msgencoding;
	}

	/**
	 * 设置字符编码
	 * 
	 * @param encoding
	 *            字符编码
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * 设置是否进行内部编码和外部编码的转换
	 */
	public void setisBytesCodeExchange(String isBytesCodeExchange) {
		// Only "true", in any letter case, enables conversion; null or any other text disables it.
		this.isBytesCodeExchange = Boolean.parseBoolean(isBytesCodeExchange);
	}
	
	/**
	 * 设置明细是否拆为多条
	 * @param isDetailsSplit
	 */
	public void setisDetailsSplit(String isDetailsSplit) {
		// Sets the name of the data field that pack reads for the split flag, not the flag value.
		this.isDetailsSplit = isDetailsSplit;
	}
	
	/**
	 * 设置字段分隔符,用来分割字段
	 * @param delimiter
	 */
	public void setisSurportFile(String delimiter) {
		// Sets the delimiter used in split mode; it is prefixed with a backslash when split at
		// 590, so a single punctuation character such as "|" matches literally.
		this.delimiter = delimiter;
	}

	/**
	 * 解包
	 */
	public void unpack(InputPacket packet, CompositeData data,
			IOConfig config) {

		if (log.isInfoEnabled()) {
			log.info("XML8583明细数据拆包开始");
		}
		
		byte[] tmpByte = packet.getBuff();
		if (isBytesCodeExchange) {
			try {
				// Re-encodes the bytes from the message charset into the document charset, so
				// fixed field lengths count document-charset bytes. For example, one Chinese
				// character is 3 bytes in UTF-8 but 2 in GBK.
				tmpByte = new String(tmpByte, msgencoding).getBytes(encoding);
			} catch (UnsupportedEncodingException e) {
				throw new ExEsbException("30", "E313",
						"XML8583明细数据拆包字符集转换错误!", null, e);
			}
		}

		// Written back even without conversion, because the field converters read from the packet.
		packet.setBuff(tmpByte);

		// 遍历配置项
		for (int j = 0; j < config.size(); j++) {
			Object item = config.getObject(j);

			if (item instanceof ArrayIOConfig) {
				ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
				arrayConfig.getName();
				StructIOConfig structConf = arrayConfig.getStructItem();
				// count covers every struct item; items that are not FieldIOConfig are skipped.
				int count = structConf.getSize();

				if (log.isDebugEnabled()) {
					log.debug("XML8583明细数据拆包,明细字段个数为[" + count + "]");
				}

				for (int i = 0; i < count; i++) {
					Object fieldItem = structConf.getItem(i);
					if (fieldItem instanceof FieldIOConfig) {
						FieldIOConfig conf = (FieldIOConfig) fieldItem;
						// 记录日志数据
						if (log.isDebugEnabled()) {
							log.debug("XML8583明细数据拆包拆解域["
									+ conf.getName() + "]开始，类型为["
									+ conf.getType() + "]");
						}
						String mode = conf.getStoreMode();
						FieldConverter fc = FieldConverterFactory.getInstance()
								.getFieldConverter(mode);
						// Values are written as top-level fields of data, not into an Array, so
						// one row is read per array config.
						fc.unpack(packet, data, conf);
					}
				}

				if (log.isDebugEnabled()) {
					log.debug("XML8583明细数据拆包结果为：[" + data + "]");
				}

			}
		}

		if (log.isInfoEnabled()) {
			log.info("XML8583明细数据拆包结束");
		}
	}

	/**
	 * 组包，将CompositeData对象转换成字符串，
	 */
	public void pack(OutputPacket packet, CompositeData data, IOConfig config) {

		if (log.isInfoEnabled()) {
			log.info("XML8583明细数据组包开始");
		}

		boolean isFileDetails = false;
		String fileDetailsStr = null;
		// 获取明细是否拆分的标志
		Field isDetailsSplitField = data.getField(isDetailsSplit);
		if(isDetailsSplitField!=null){
			String isDetailsSplitStr = isDetailsSplitField.strValue();
			// Trimmed and case-sensitive; a missing flag field leaves array mode in effect.
			if (isDetailsSplitStr.trim().equals("Y")) {
				isFileDetails = true;
			}
		}
		
		
		// 遍历组包
		for (int j = 0; j < config.size(); j++) {
			Object item = config.getObject(j);

			if (item instanceof ArrayIOConfig) {
				ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
				String arrayName = arrayConfig.getName();		
				StructIOConfig structConf = arrayConfig.getStructItem();
				int count = structConf.getSize();

				if (log.isDebugEnabled()) {
					log.debug("XML8583明细数据组包字段个数为[" + count + "]");
				}

				// 遍历组包
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if (isFileDetails) {
					fileDetailsStr = data.getField(arrayName).strValue();		
					//不限制拆分个数,所有的明细都将拆开
					String[] lineDetailsArr = fileDetailsStr.split("\\"+delimiter,-1);
					CompositeData arrayCD = new CompositeData();
					for (int i = 0; i < count; i++) {
						Object fieldItem = structConf.getItem(i);
						if (fieldItem instanceof FieldIOConfig) {
							OutputPacket subPacket = new OutputPacket();
							FieldIOConfig conf = (FieldIOConfig) fieldItem;
							String mode = conf.getStoreMode();
							Field field;
							FieldType fieldType = conf.getType();
							// The same index i selects both the struct item and the part, so the
							// i-th config item takes the i-th part.
							String fieldValue = lineDetailsArr[i];
							// Any type other than string is parsed as a double; an empty or
							// non-numeric part throws NumberFormatException.
							if(fieldType.equals(FieldType.FIELD_STRING)){
								field =DataTools.getStringField(fieldValue);
								arrayCD.addField(conf.getName(), field);
							}else{
								field =DataTools.getDoubleField(Double.valueOf(fieldValue));
								arrayCD.addField(conf.getName(), field);
							}

							FieldConverter fc = FieldConverterFactory.getInstance()
							.getFieldConverter(mode);
					
							// The field converter must write at least conf.getLength() bytes,
							// otherwise arraycopy throws; any extra bytes are dropped.
							fc.pack(subPacket, arrayCD, conf);
							byte[] tmpFieldBytes = new byte[conf.getLength()];
							System.arraycopy(subPacket.getBuff(), 0,
									tmpFieldBytes, 0, tmpFieldBytes.length);
							try {
								baos.write(tmpFieldBytes);
							} catch (IOException e) {
								throw new ExEsbException("30",
										"E313", "XML8583明细数据组包写明细字段内容错误!", data,
										e);
							}						
						}
					}
				} else {					
					// Rows are written in array order and fields in config order, with no
					// separators. For example, 2 rows of a 10-byte and a 5-byte field give 30
					// bytes.
					int arraySize = data.getArray(arrayName).size();
					for(int m=0;m<arraySize;m++){
						CompositeData arrayCD = data.getArray(arrayName).getStruct(m);
						for (int i = 0; i < count; i++) {
							Object fieldItem = structConf.getItem(i);
							if (fieldItem instanceof FieldIOConfig) {
								OutputPacket subPacket = new OutputPacket();
								FieldIOConfig conf = (FieldIOConfig) fieldItem;
								String mode = conf.getStoreMode();
								// Missing fields are filled with "" or 0.0 inside the caller's own
								// struct, so the additions stay in data afterwards.
								if(arrayCD.getField(conf.getName())==null){
									Field field;
									if(conf.getType().equals(FieldType.FIELD_STRING)){
										field =DataTools.getStringField("");
										arrayCD.addField(conf.getName(), field);
									}else{
										field =DataTools.getDoubleField(0.0);
										arrayCD.addField(conf.getName(), field);
									}
								}

								FieldConverter fc = FieldConverterFactory.getInstance()
								.getFieldConverter(mode);
						
								fc.pack(subPacket, arrayCD, conf);
								byte[] tmpFieldBytes = new byte[conf.getLength()];
								System.arraycopy(subPacket.getBuff(), 0,
										tmpFieldBytes, 0, tmpFieldBytes.length);
								try {
									baos.write(tmpFieldBytes);
								} catch (IOException e) {
									throw new ExEsbException("30",
											"E313", "XML8583明细数据组包写明细字段内容错误!", data,
											e);
								}								
							}
						}
					}
				}
				
				byte[] packBytes= baos.toByteArray();			
				byte[] tmpByte = packBytes;
				
				//2.如果需要对字符集进行转换，则进行字符集转换
				if (isBytesCodeExchange) {
					try {
						// Reverses the unpack conversion, from the document charset back to the
						// message charset.
						tmpByte = new String(packBytes,encoding).getBytes(msgencoding);
					} catch (UnsupportedEncodingException e) {
						throw new ExEsbException("30", "E321",
								"XML8583明细数据组包字符集转换错误!", null, e);
					}
				}
				
				// The buffer is replaced, not appended, for each array config.
				packet.setBuff(tmpByte);
				// Sets the offset to the full length, so the packet reports all the bytes as its
				// content.
				packet.setOffset(tmpByte.length);
			}
		}
		
		if (log.isInfoEnabled()) {
			log.info("XML8583明细数据组包结束");
		}
	}
}
