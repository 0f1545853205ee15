/*
 * Converts between a flat text message, whose tokens are separated by the control character with
 * code 1, and the platform's CompositeData. unpack decodes the buffer and reads a field count, a
 * row count and the field names. It then fills a DETAILS array with one struct per row, typing
 * each value from the first config item's struct. pack walks the config in order and, through
 * packArray for arrays, writes main and detail names and values into shared buffers. It then
 * prefixes both counts, encodes the text and prepends a head made of packHead and the zero-padded
 * byte length.
 */
package com.renribex.bobjesb.conv.packconv;

import com.dc.eai.config.ArrayIOConfig;
import com.dc.eai.config.FieldIOConfig;
import com.dc.eai.config.IOConfig;
import com.dc.eai.config.StructIOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基金自助化接入的转换方式
 */
public class FundSelfConvertPackageConverter implements PackageConverter {
	private static final Log log = LogFactory
	.getLog(FundSelfConvertPackageConverter.class);
	
	/**
	 * Fixed prefix of the outgoing head, written before the padded body length; replaceable
	 * through setPackHead.
	 */
	private String packHead="F009";
	/**
	 * Width of the zero-padded length that follows packHead.
	 */
	private int packLen=5;
	/**
	 * Separator placed after every name and every value, the last one included.
	 */
	private String soh=String.valueOf((char)1);
	/**
	 * Charset used both to decode incoming bytes and to encode the outgoing body.
	 */
	private String encoding = "GBK";
	/**
	 * Name under which unpack stores the rows; pack instead takes its array name from the config.
	 */
	private String arrayName = "DETAILS";
	
	public void setPackHead(String packHead) {
		this.packHead = packHead;
	}

    public FundSelfConvertPackageConverter(){
		// do nothing
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Expects tokens in the order field count, row count, field names, then values row by row. For
	 * example 2,1,A,B,x,y, each followed by the separator, yields one struct with A=x and B=y.
	 */
	public void unpack(InputPacket packet, CompositeData data, IOConfig config) {
		 if (log.isInfoEnabled()) {
             log.info("[FundSelfConvertPackageConverter]拆包开始...");
         }
		try{
         int len = packet.getBuff().length;
         byte[] reqByte = new byte[len];
         System.arraycopy(packet.getBuff(), 0, reqByte, 0, len);
         
         String reqStr = new String(reqByte, encoding);
         if (log.isDebugEnabled()){
             log.debug("[FundSelfConvertPackageConverter]拆包前报文为:["+reqStr+"]");
         }
         
         // Limit -1 keeps trailing empty tokens, so empty values at the end survive and the final
         // separator adds one empty token; the example gives 7 tokens.
         String[] reqIn = reqStr.split(soh, -1);
		 
         int index = 0;
		//字段的总个数
		 int fieldNum = Integer.parseInt(reqIn[index]);
		 index++;
		 if (log.isDebugEnabled()){
			 log.debug("[FundSelfConvertPackageConverter]拆包,字段的总数为:["+fieldNum+"]...");
		 }
		 
		//明细的总条数
		 int detailsNum = Integer.parseInt(reqIn[index]);
		 index++;
		 if (log.isDebugEnabled()){
			 log.debug("[FundSelfConvertPackageConverter]拆包,明细的总条数为:["+detailsNum+"]...");
		 }
		 // Rejects negative counts and messages too short for the header, names and rows, using
		 // long arithmetic so the product cannot overflow int. With fieldNum 0, each row still
		 // requires one token. In the example, 2 + 2 + 1*2 = 6 fits within 7 tokens.
		 if (fieldNum < 0 || detailsNum < 0
				 || (long) index + fieldNum + (long) detailsNum * Math.max(fieldNum, 1) > reqIn.length) {
			 throw new IllegalArgumentException("[FundSelfConvertPackageConverter]拆包,字段总数:[" + fieldNum
					 + "]或明细总条数:[" + detailsNum + "]与报文内容不符");
		 }
		 
		   // 读取各个字段的名称
		 List<String> fieldNameList = new ArrayList<String>();
		 for (int i=0;i<fieldNum;i++){
			 String fieldName = reqIn[index];
			 if (log.isDebugEnabled()){
				 log.debug("[FundSelfConvertPackageConverter]拆包,获取到字段名:["+fieldName+"]");
			 }
			 fieldNameList.add(fieldName);
			 index++;
		 }

		 //处理各个字段的值
		 int configsize = config.size();
			StructIOConfig structConf = null;
			// Only the first config item is read, and it is cast to ArrayIOConfig; with an empty
			// config every value stays a string.
			if (configsize > 0) {
				ArrayIOConfig arrayConfig = (ArrayIOConfig) config.getObject(0);
				structConf = arrayConfig.getStructItem();
			}

		 // The array is attached before it is filled, so data receives it even when detailsNum is
		 // 0.
		 Array array = new Array();
		 data.addArray(arrayName, array);
		 
		    for(int i=0; i<detailsNum; i++){
			    CompositeData subData = new CompositeData();
			    array.addStruct( subData);
			    
			    for (int j = 0; j < fieldNum; j++) {
					String fieldName = fieldNameList.get(j);
					// After the names, index points at the first value, and each row starts
					// fieldNum tokens further on; in the example, index 4, row 0 and column 1 give
					// token 5.
					int fieldValueLocation = index + i*fieldNum + j;
					String fieldValue = reqIn[fieldValueLocation];

					FieldType ftype = FieldType.FIELD_STRING;
					if (structConf != null) {
						FieldIOConfig conf = structConf.getField(fieldName);
						if (conf != null) {
							ftype = conf.getType();
						}
					}
					if (log.isDebugEnabled()) {
						log.debug("[FundSelfConvertPackageConverter]拆包,处理第:[" + i + "]条数据字段:[" + fieldName + "],该字段值为:["
								+ fieldValue + "]");
					}
					// Empty numeric values are skipped rather than parsed, so the struct lacks
					// that field; empty strings are still added.
					if (fieldValue.length() == 0 && (ftype == FieldType.FIELD_DOUBLE || ftype == FieldType.FIELD_INT)) {
						continue;
					}
					// Types other than string, double and int make getField return null.
					subData.addField(fieldName, getField(ftype, fieldValue));
				}
			    
		    }
         }
			  catch (UnsupportedEncodingException e) {
	             // Wraps the charset failure with code E311 and no data; a NumberFormatException
	             // from the counts or numeric values is not caught here.
	             throw new ExEsbException("30", "E311", "[FundSelfConvertPackageConverter]拆包报文格式按照编码:[" + encoding + "]格式转换异常!", null, e);
	         }
        if (log.isInfoEnabled()) {
            log.info("[FundSelfConvertPackageConverter]拆包结束...");
        }
	}

	/*
	 * 处理response对象的数据
	 * @see com.dc.eai.conv.PackageConverter#pack(com.dc.eai.conv.OutputPacket, com.dc.eai.data.CompositeData, com.dc.eai.config.IOConfig)
	 */
	public void pack(OutputPacket packet, CompositeData data, IOConfig config) {
        if (log.isInfoEnabled()){
            log.info("[FundSelfConvertPackageConverter]组包开始...");
        }
        
        // Output layout is field count, row count plus one, all names, then values. Config order
        // matters, because only main fields seen before an array item form the empty prefix on
        // later detail rows.
        String retValue = "";
        int mainFieldNum = 0;
        int detailsFieldNum = 0;
        int fieldNum = 0;
        int detailsnum = 0;

		String resultString = "";
		try {
	        int configsize = config.size();        
	        if (log.isDebugEnabled()){
	            log.debug("[FundSelfConvertPackageConverter]组包,交易配置结构个数为:["+configsize+"]");
	        }

	        // 先处理主包，将主包部分处理成已定的格式，记录主包字段名称及主包字段数量
			//字段的名称：字段1名称+分隔符+字段2名称+分隔符+字段3名称+分隔符........
			//字段的值：字段1值+分隔符+字段2值+分隔符+字段3值+分隔符........
			StringBuffer fieldsb = new StringBuffer();
			// Holds one empty slot per main field so far; packArray puts it before every detail
			// row after the first, so each row matches the width of the name list.
			StringBuffer mainNulldatasb = new StringBuffer();
			StringBuffer datasb = new StringBuffer();
			
		    for (int j=0; j<configsize; j++){
	            Object item = config.getObject(j);
	            if (item instanceof FieldIOConfig){
	                FieldIOConfig fieldConfig = (FieldIOConfig)item;
	                FieldType ftype = fieldConfig.getType();
	                String fieldName = fieldConfig.getName();
	                String fieldValue = "";
	                Field field = data.getField(fieldName);
	                // A main field absent from data is sent as an empty value, which keeps column
	                // positions.
	                if (null != field){
	                    fieldValue = getFieldValue(field, ftype);
	                }
	                if (log.isDebugEnabled()){
	                    log.debug("[FundSelfConvertPackageConverter]组包,添加主包字段:["+fieldName+"],该字段值为:["+fieldValue+"]");
	                }

	        		fieldName = addSplit(fieldName);
	        		fieldValue = addSplit(fieldValue);
	        		
	        		fieldsb.append(fieldName);
	        		datasb.append(fieldValue);
	        		mainNulldatasb.append(addSplit(""));

	                mainFieldNum ++;

	            }

	            if (item instanceof ArrayIOConfig){
	            	
	            	ArrayIOConfig arrayConfig = (ArrayIOConfig)item;
	                retValue = packArray(retValue, arrayConfig, data, fieldsb, datasb, mainNulldatasb);
	                
	                // packArray reports the column count and row count joined by ';;;;'; with
	                // several array items only the last one's counts survive.
	                String[] retValueArr = retValue.split(";;;;");
	                
	                detailsnum = Integer.parseInt(retValueArr[1]);
	                detailsFieldNum = Integer.parseInt(retValueArr[0]);
	            }
	        }
		    fieldNum = mainFieldNum + detailsFieldNum;
		    
		    // For example, 2 main fields, 3 detail columns and 2 rows give the header values 5 and
		    // 3.
		    resultString = new StringBuffer().append(String.valueOf(fieldNum)).append(soh)
				.append(String.valueOf(detailsnum+1)).append(soh).append(fieldsb).append(datasb).toString();
		    if (log.isDebugEnabled()){
                log.debug("[FundSelfConvertPackageConverter]组包,组包后的数据为:["+resultString+"]...");
            }
	            // The head length is taken from encoded bytes, so multi-byte characters count by
	            // their byte size.
	            byte[] resultBytes = resultString.getBytes(encoding);
	            resultBytes = addHead(resultBytes);
	            packet.setBuff(resultBytes);
	            // Offset is set to the full length, marking the whole buffer as written.
	            packet.setOffset(resultBytes.length);

	        } catch (UnsupportedEncodingException e) {
	            // Code E301 and the data are attached to the wrapped exception.
	            throw new ExEsbException("30", "E301", "[FundSelfConvertPackageConverter]组包捕获[UnsupportedEncodingException]异常!", data, e);
	        }
	        if (log.isInfoEnabled()) {
	            log.info("[FundPackageConverter]组包结束...");
	        }
	}
	
	/**
	 * Appends the struct's column names to fieldsb and the rows to datasb. The first row follows
	 * the main values directly, and each later row is preceded by mainNulldatasb.
	 */
	private String packArray(String retValue, ArrayIOConfig arrayConfig, CompositeData data, StringBuffer fieldsb, StringBuffer datasb, StringBuffer mainNulldatasb) {
		int arraySize = 0;
		String arrayName = arrayConfig.getName();
		if (log.isDebugEnabled()) {
			log.debug("[FundSelfConvertPackageConverter]组包,开始明细数组组包...");
	                }
	                
			StructIOConfig structConf = arrayConfig.getStructItem();
			// getSize counts every struct item, while names and values are written only for
			// FieldIOConfig items, so the returned column count includes any other items.
			int detailsfieldcount = structConf.getSize();
			if (log.isDebugEnabled()) {
				log.debug("[FundSelfConvertPackageConverter]组包,明细字段配置个数为:[" + detailsfieldcount + "]");
                    }
                            
			// 添加明细数组字段
			StringBuffer nulldetailsDatasb = new StringBuffer();
			for (int i = 0; i < detailsfieldcount; i++) {
				Object fieldItem = structConf.getItem(i);
				if (fieldItem instanceof FieldIOConfig) {
					FieldIOConfig conf = (FieldIOConfig) fieldItem;
					String fieldName = conf.getName();

					fieldName = addSplit(fieldName);
					
					fieldsb.append(fieldName);
					
					// Placeholder row used when the array exists but is empty.
					nulldetailsDatasb.append(addSplit(""));


					if (log.isDebugEnabled()) {
						log.debug("[FundSelfConvertPackageConverter]组包,添加明细数组字段列:["+ fieldName + "]");
                    }
				}
	                    }
	                    
			// 添加明细数组的数据
             Array array = data.getArray(arrayName);
             // If data has no array of this name, nothing is appended for the details and the row
             // count stays 0.
             if (null != array) {
                 arraySize = array.size();
				if (log.isDebugEnabled()) {
					log.debug("[FundSelfConvertPackageConverter]组包,明细数组大小为:[" + arraySize + "]");
				}
				if (arraySize > 0) {
					for (int n = 0; n < arraySize; n++) {
						StringBuffer detailssb = new StringBuffer();
						
						CompositeData subData = array.getStruct(n);
						for (int m = 0; m < detailsfieldcount; m++) {
							Object fieldItem = structConf.getItem(m);
							if (fieldItem instanceof FieldIOConfig) {
								FieldIOConfig conf = (FieldIOConfig) fieldItem;
								String detailsFieldName = conf.getName();
								FieldType ftype = conf.getType();

								String fieldValue = "";
								Field detailsField = subData.getField(detailsFieldName);
								// Missing detail fields become empty values so columns stay
								// aligned.
								if (null != detailsField) {
									fieldValue = this.getFieldValue(detailsField, ftype);
								}
								if (log.isDebugEnabled()) {
									log.debug("[FundSelfConvertPackageConverter]组包,处理明细字段:["+ detailsFieldName + "],该字段值为:["
											+ fieldValue + "]");
								}

								fieldValue = addSplit(fieldValue);
								detailssb.append(fieldValue);
							}
						}
						if (n == 0) {
							datasb.append(detailssb);
						} else {
							datasb.append(mainNulldatasb).append(detailssb);
						}
					}
                 } else {
					// arraySize<=0的情况
                     datasb.append(nulldetailsDatasb);
                 }
             }
             // Returned as text, and pack splits it again on ';;;;'.
             retValue = detailsfieldcount + ";;;;" + arraySize;
			return retValue;
	}
	
	 /**
     * 按字段类型将字符串值转换为对应的Field.
     * @param ftype FieldType
     * @param fieldValue String
     * @return field Field
     */
    private Field getField(FieldType ftype, String fieldValue) {
    	// Parses by type: Double.parseDouble and Integer.parseInt throw on non-numeric text, and
    	// any other type leaves the result null.
    	Field field = null;
        if (ftype == FieldType.FIELD_STRING){
        	field = DataTools.getStringField(fieldValue);
        }

        if (ftype == FieldType.FIELD_DOUBLE){
        	field = DataTools.getDoubleField(Double.parseDouble(fieldValue));
        }

        if (ftype == FieldType.FIELD_INT){
        	field = DataTools.getIntField(Integer.parseInt(fieldValue));
        }

        return field;
    }
	
	 /**
	  * Appends the separator, so every token ends with it.
	  */
	 private String addSplit(String str){
 		return str+soh;
	 }
    
    /**
     * Renders a field as text by its configured type and returns empty for other types.
     * BigDecimal.toPlainString avoids exponent notation, so 1.0E7 becomes 10000000.
     */
    private String getFieldValue(Field field, FieldType ftype) {
        String fieldValue = "";
        if (ftype == FieldType.FIELD_STRING){
            fieldValue = field.strValue();
        }

        if (ftype == FieldType.FIELD_DOUBLE){
            fieldValue = BigDecimal.valueOf(field.doubleValue()).toPlainString();
        }

        if (ftype == FieldType.FIELD_INT){
            fieldValue = "" + field.intValue();
        }

        return fieldValue;
    }
    
    /**
     * Builds packHead plus the padded body length, then the body. For a 123-byte body with default
     * settings, the head is F00900123 and the result is 132 bytes. head.getBytes uses the platform
     * default charset.
     */
    private byte[] addHead(byte[] respData) {
		int length = respData.length;
		byte[] retByte = new byte[length + packHead.length() + packLen];
		String head = packHead + this.fillLength("" + length);
		byte[] headBytes = head.getBytes();
		System.arraycopy(headBytes, 0, retByte, 0, headBytes.length);
		System.arraycopy(respData, 0, retByte, headBytes.length, length);

		return retByte;
	}
    
    /**
     * Left-pads with zeros up to packLen, so 123 becomes 00123; longer strings come back
     * unchanged.
     */
    private String fillLength(String length) {
        int i = 0;
        while (length.length() < packLen) {
            length = "0"+length;
            i++;
        }
        return length;
    }

}
