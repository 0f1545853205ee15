/*
 * Packs and unpacks bank-internal 8583 detail data through one shared field named DETAILS rather
 * than one field per config entry. Each unpack call reads a fixed length, or the rest of the
 * buffer when the length is 0, and converts it from EBCDIC when convCode is "true". It then trims
 * or strips zeros and appends the text to DETAILS, separated by the delimiter unless splitType is
 * "F". Each pack call takes the whole DETAILS value, pads it to the configured length, encodes it,
 * optionally converts it to EBCDIC and makes those bytes the output buffer.
 */
package com.renribex.bobjesb.conv.fieldconv;

import com.bob.front.new8583.utils.New8583EBCD2ASCIITools;
import com.bob.front.new8583.utils.New8583Tools;
import com.dc.eai.config.FieldIOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.fieldconv.DefaultFieldConverter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 行内8583报文拆组包<br>
 * 功能：行内8583报文拆组包。<br>
 */
public class FieldConverter extends DefaultFieldConverter {
	private static Log log=LogFactory.getLog(FieldConverter.class);
	//转码方式默认为E方式
	private String convCode="true";
	//左补字符默认以0补位
	private String leftChar="0";
	//右补字符默认以空格补位
	private String rightChar=" ";
	//字符编码方式默认GBK
	private String encoding="GBK";
	//ASCII/EBCDIC标志，默认为E
	private String asciiOrEbcdicFlag="E";
	//拆分方式，非F时以分隔符拼接
	private String splitType="D";
	//默认分隔符为逗号
	public String delimiter=",";
	//转码所需要的ccsid
	private int ccsid=935;
	public FieldConverter(){
		super("String");
	}
	
	/**
	 * Keeps asciiOrEbcdicFlag in step with convCode, so "TRUE" gives "E" and any other text gives
	 * "A". A null argument throws NullPointerException at equalsIgnoreCase.
	 */
	public void setConvCode(String convCode) {
		this.convCode = convCode;
		if (this.convCode .equalsIgnoreCase("true")){
			asciiOrEbcdicFlag = "E";
		} else 
			asciiOrEbcdicFlag = "A";
	}

	public void setLeftChar(String leftChar) {
		this.leftChar = leftChar;
	}

	public void setRightChar(String rightChar) {
		this.rightChar = rightChar;
	}

	public void setEncoding(String encoding){
		this.encoding=encoding;
	}
	
	public void setDelimiter(String delimiter){
		this.delimiter=delimiter;
	}
	public void setSplitType(String splitType){
		this.splitType=splitType;
	}
	/**
	 * Takes text, and a non-numeric value throws NumberFormatException from Integer.parseInt.
	 */
	public void setccsid(String ccsid){
		this.ccsid=Integer.parseInt(ccsid);
	}

	@Override
	public void unpack(InputPacket packet, CompositeData data,
			FieldIOConfig config) {
		if(null==packet.getBuff()){
			if(log.isErrorEnabled()){
				log.error("行内类8583报文域拆包，空数据不做处理");
			}
			return;
		}
		//初始化数据
		String value="";
		String asciiOrEbcdicFlag="";
		String delimiterChar="";
		Field dataField=null;
		String dataFiledValue=null;
		int scale=config.getScale();
		FieldType ftype=config.getType();
		int length=config.getLength();
		
		// A zero length means a variable-length field that takes everything from the offset to the
		// buffer end: a 120-byte buffer at offset 100 gives 20. With nothing left, the call
		// returns without touching DETAILS or the offset.
		if(length==0)
		{
			length=packet.getBuff().length-packet.getOffset();
			if(log.isDebugEnabled())
				log.debug("变长字段长度为:"+length);
			if(length<=0)
				return;
		}
		log.debug("字段长度:"+length);
		byte[] reqByte=packet.getBuff();
		config.getName();
		byte[] detailByte=new byte[length];
		
		Field field=null;
		byte[] byteValue=null;
		System.arraycopy(reqByte, packet.getOffset(), detailByte, 0, detailByte.length);
		
		// A fixed split ("F") keeps delimiterChar empty, so values are joined back to back.
		if(!splitType.equalsIgnoreCase("F"))
		{
			delimiterChar=delimiter;
		}
		try {
			// Only string and double types are decoded; for any other type, value stays "" and an
			// empty piece is still appended.
			if(ftype==FieldType.FIELD_STRING){
				if("true".equalsIgnoreCase(convCode))
					byteValue=New8583EBCD2ASCIITools.getAsciiFromEbcdic_GBK(detailByte, ccsid);
				else
					byteValue=detailByte;
				value=new String(byteValue,encoding);
				
				value=New8583Tools.strTrim(value, scale);
				if(!splitType.equalsIgnoreCase("F"))
				{
					value=New8583Tools.strTrim(value, scale);
				}
			}else if(ftype==FieldType.FIELD_DOUBLE) {
				if("true".equalsIgnoreCase(convCode)){
					byteValue=New8583EBCD2ASCIITools.getAsciiFromEbcdic(detailByte);
					asciiOrEbcdicFlag="E";
				}
				else{
					byteValue=detailByte;
					asciiOrEbcdicFlag="A";
				}
				if(!splitType.equalsIgnoreCase("F"))
				{
					// new String(byteValue) uses the platform default charset, not the encoding
					// field.
					value=new String(byteValue);
					value=New8583Tools.delZero(value, scale, asciiOrEbcdicFlag);
				}else{
					value=new String(byteValue);
					value=New8583Tools.delZero(value, scale, asciiOrEbcdicFlag);
				}
			}
			// DETAILS grows across calls: with "A,B" already stored and value "C", the default
			// comma gives "A,B,C". The first value is stored without a leading separator.
			dataField=data.getField("DETAILS");
			if(dataField==null)
				dataFiledValue="";
			else
				dataFiledValue=dataField.strValue();
			
			if(dataFiledValue.equals(""))
			{
				dataFiledValue=dataFiledValue+value;
			}else{
				dataFiledValue=dataFiledValue+delimiterChar+value;
			}

		} catch (UnsupportedEncodingException e) {
			// An encoding failure is only logged; the field is still stored and the offset still
			// advanced below.
			log.error("数据类型转换异常",e);
		}
		data.addField("DETAILS", DataTools.getStringField(dataFiledValue));
		// Advances by the bytes actually read, which for a zero-length config is the rest of the
		// buffer.
		packet.advance(length);
	}

	@Override
	public void pack(OutputPacket packet, CompositeData data,FieldIOConfig config) 
	{
		byte[] detailByte=null;
		// Null data produces an empty output buffer with offset 0.
		if(null==data)
		{
			if(log.isErrorEnabled())
			{
				log.error("行内8583报文明细组包，明细数据为空不做处理");
			}
			detailByte="".getBytes();
			packet.setBuff(detailByte);
			packet.setOffset(detailByte.length);
			return;
		}
		int scale=config.getScale();
		FieldType ftype=config.getType();
		int length=config.getLength();
		String fieldName=config.getName();
		String fieldValue="";
		String fieldValueStr="";
		// The whole DETAILS value is packed, whatever name the config gives.
		Field field=data.getField("DETAILS");
		// Types other than string and int are read as doubles and written in plain notation, so
		// 1.0E7 becomes "10000000".
		if(field==null)
			fieldValue="";
		else if(!ftype.equals(FieldType.FIELD_STRING)&& ftype!=FieldType.FIELD_STRING && ftype!=FieldType.FIELD_INT)
		{
			fieldValue=BigDecimal.valueOf(field.doubleValue()).toPlainString();
		}else
			fieldValue=field.strValue();
		
		try {
			// Padding is applied for every length, including 0.
			fieldValueStr=fillChar(fieldValue, length, ftype,scale);
			detailByte=fieldValueStr.getBytes(encoding);
			// The EBCDIC conversion receives the encoded byte count as its length.
			if("true".equalsIgnoreCase(convCode))
				detailByte=New8583EBCD2ASCIITools.getEbcdicFromAscii_GBK(detailByte, detailByte.length, ccsid);
		} catch (IOException e) {
			if(log.isErrorEnabled()){
                log.error("[FieldConverter] pack, deal field:["
                        +fieldName+"] Catch [IOException]!",e);
            }
			throw new ExEsbException("30",
                    "E301","[FieldConverter] pack, deal field:["+fieldName+"] Catch [IOException]!",data,e);
		}
		
		// Replaces the output buffer and sets the offset to its length.
		packet.setBuff(detailByte);
		packet.setOffset(detailByte.length);
	}

	/**
	 * 
	 * <br>定长字段补位<br>
	 * 功能：定长字段补位<br>
	 *
	 * @param value
	 * @param length
	 * @param ftype
	 * @param scale
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private String fillChar(String value,int length,FieldType ftype,int scale) 
		throws UnsupportedEncodingException{
		String retVal=null;
		
		// Strings are padded with spaces through repairChar, doubles through repairZero using the
		// flag set by setConvCode, and ints with leading '0'.
		if(ftype==FieldType.FIELD_STRING){
			retVal=New8583Tools.repairChar(value, length, encoding, " ", false);
		}else if(ftype==FieldType.FIELD_DOUBLE){
			retVal=New8583Tools.repairZero(value, length, scale,asciiOrEbcdicFlag,encoding);
		}else if(ftype==FieldType.FIELD_INT){
			retVal=value;
			// "7" with length 3 becomes "007"; longer text is kept unchanged, and any other type
			// returns null.
			while(retVal.length()<length){
				retVal="0"+retVal;
			}
		}
		return retVal;
	}
}
