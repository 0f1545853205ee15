/*
 * Converts one fixed-width CBOD field between packet bytes and a CompositeData field. unpack
 * copies the configured number of bytes at the input offset and converts them from EBCDIC when
 * ccsid is positive. It then decodes them with the encoding, trims the text or strips zeros by
 * scale, stores a typed field under the config name and advances the offset by the length. pack
 * does the reverse: it reads the named field, pads it to length through fillChar, encodes it and
 * converts it to EBCDIC when ccsid is positive. It then makes those bytes the output buffer. The
 * setters replace the GBK and 935 defaults for later calls.
 */
package com.renribex.bobjesb.conv.fieldconv;

import com.bob.front.cbod.utils.CBODEBCD2ASCIITools;
import com.bob.front.cbod.utils.CBODTools;
import com.dc.eai.config.FieldIOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.fieldconv.DefaultFieldConverter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CBOD报文拆组包<br />
 * <br /><b>功能：</b>CBOD报文拆组包<br />
 */
public class CBODFieldConverter extends DefaultFieldConverter {
	private static Log log=LogFactory.getLog(CBODFieldConverter.class);
	//字符编码方式
	private String encoding="GBK";
	//转码所用的ccsid，大于0时按EBCDIC处理
	private int ccsid=935;
	
	public CBODFieldConverter() {
		super("String");
	}
	public void setEncoding(String encoding){
		this.encoding=encoding;
	}
	public void setCcsid(int ccsid){
		this.ccsid=ccsid;
	}
	@Override
	public void unpack(InputPacket packet, CompositeData data, FieldIOConfig config) {
		try {
			// A null buffer leaves data untouched and the offset unmoved.
			if(null==packet.getBuff()){
				if(log.isErrorEnabled()){
					log.error("CBOD报文解析,域拆包,数据为空不做处理...");
				}
				return;
			}
			/** 初始化数据*/
			String value="";
			String asciiOrEbcdicFlag="A";
			if(ccsid>0)
				asciiOrEbcdicFlag="E";
			
			int scale=config.getScale();
			FieldType ftype=config.getType();
			int length=config.getLength();
			byte[] reqByte=packet.getBuff();
			String fieldName=config.getName();
			if(log.isDebugEnabled()){
				log.debug("CBOD报文解析,域拆包,处理域:["+fieldName+"]...");
			}
			byte[] detailByte=new byte[length];
			
			Field field=null;
			byte[] byteValue=null;
			// At least length bytes must remain after the offset; otherwise System.arraycopy
			// throws IndexOutOfBoundsException, which is not caught here.
			System.arraycopy(reqByte, packet.getOffset(), detailByte, 0, detailByte.length);
			if(log.isDebugEnabled()){
				log.debug("CBOD报文解析,域拆包,处理后域值以Base64格式显示为:["
						+CBODTools.base64Encoder(detailByte)+"]...");
			}
			// String, int and double are decoded. For any other type, a null field is added under
			// the name and the offset still advances.
			if(ftype==FieldType.FIELD_STRING||ftype==FieldType.FIELD_INT){
				// Strings and ints use the GBK-aware conversion with the configured ccsid, while
				// doubles below use the plain conversion without it.
				if(ccsid>0)
					byteValue=CBODEBCD2ASCIITools.getAsciiFromEbcdic_GBK(detailByte, ccsid);
				else
					byteValue=detailByte;
				value=new String(byteValue,encoding);
				if(log.isDebugEnabled()){
					log.debug("CBOD报文解析,域拆包,处理前域值:[" + value + "]...");
				}
				// A positive scale sends the text through delZero, as for doubles; otherwise
				// strTrim is applied.
				if(scale>0)
					value=CBODTools.delZero(value, scale, asciiOrEbcdicFlag);
				else
					value=CBODTools.strTrim(value, scale);
				// Int text, zero-padded by pack, must be numeric; otherwise parseInt throws.
				field=ftype==FieldType.FIELD_INT?DataTools.getIntField(Integer.parseInt(value)):DataTools.getStringField(value);
				
			}else if(ftype==FieldType.FIELD_DOUBLE) {
				if(ccsid>0)
					byteValue=CBODEBCD2ASCIITools.getAsciiFromEbcdic(detailByte);
				else
					byteValue=detailByte;
					
				value=new String(byteValue,encoding);
				if(log.isDebugEnabled()){
					log.debug("CBOD报文解析,域拆包,处理前域值:[" + value + "]...");
				}
				// Doubles always pass through delZero whatever the scale, and Double.parseDouble
				// throws NumberFormatException if the result is not numeric text.
				value=CBODTools.delZero(value, scale, asciiOrEbcdicFlag);
				field=DataTools.getDoubleField(Double.parseDouble(value));
			}
			if(log.isDebugEnabled()){
				log.debug("CBOD报文解析,域拆包,处理后域值:[" + value + "]...");
			}
			data.addField(fieldName, field);
			// Advancing by the configured length rather than the decoded text length keeps the
			// next field aligned to the fixed layout.
			packet.advance(length);
		} catch (UnsupportedEncodingException e) {
		    // Only encoding failures are wrapped here; number-format and array errors propagate
		    // unchanged.
		    throw new ExEsbException("30",
		            "E335","[CBODFieldConverter] UNPACK Catch [UnsupportedEncodingException]!",data,e);
		}
	}

	@Override
	public void pack(OutputPacket packet, CompositeData data,
			FieldIOConfig config) {
		try {
			byte[] detailByte=null;
			// With no data, the output buffer becomes an empty array with offset 0, so the field
			// contributes no bytes.
			if(null==data){
				if(log.isErrorEnabled()){
					log.error("CBOD报文解析,域组包,数据为空不做处理...");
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
			if(log.isDebugEnabled()){
				log.debug("CBOD报文解析,域组包,处理域:["+fieldName+"]...");
			}
			String fieldValue="";
			String fieldValueStr="";
			Field field=data.getField(fieldName);
			// A missing field is packed as an empty value, which fillChar still pads out to the
			// full length.
			if(field==null){
				if(log.isWarnEnabled()){
					log.warn("CBOD报文解析,域组包,该域不存在,直接补全！");
				}
				fieldValue="";
			}else if(ftype==FieldType.FIELD_STRING||ftype==FieldType.FIELD_INT){
				fieldValue=field.strValue();
			}else{
				// The plain form is used, so 12.5 gives "12.5" and 1.0E7 gives "10000000".
				fieldValue=BigDecimal.valueOf(field.doubleValue()).toPlainString();
			}
				
			if(log.isDebugEnabled()){
				log.debug("CBOD报文解析,域组包,处理前域值："+"["+fieldValue+"]...");
			}
			// A zero length skips padding, so the value is sent at its natural length.
			if(length!=0)
				fieldValueStr=fillChar(fieldValue, length, ftype,scale);
			else
				fieldValueStr=fieldValue;
			if(log.isDebugEnabled()){
				log.debug("CBOD报文解析,域组包,处理后域值："+"["+fieldValueStr+"]...");
			}
			detailByte=CBODTools.str2byte(fieldValueStr,encoding);
			// The EBCDIC step receives the configured length, not the byte-array length.
			if(ccsid>0){
				detailByte=CBODEBCD2ASCIITools.getEbcdicFromAscii_GBK(detailByte, length, ccsid);
			}
			if(log.isDebugEnabled()){
				log.debug("CBOD报文解析,域组包,处理后域值长度为："+"["+detailByte.length+"]...");
				log.debug("CBOD报文解析,域组包,处理后域值以Base64格式显示为:["
						+CBODTools.base64Encoder(detailByte)+"]...");
			}
			// The buffer is replaced, not appended, and the offset is set to its length, so after
			// the call the packet holds only this field's bytes.
			packet.setBuff(detailByte);
			packet.setOffset(detailByte.length);
		} catch (UnsupportedEncodingException e) {
		    throw new ExEsbException("30",
		            "E321","[CBODFieldConverter] PACK Catch [UnsupportedEncodingException]!",data,e);
		}
	}
	
	/**
	 * 
	 * <br /><b>功能：</b>补齐位数
	 * @param value
	 * @param length
	 * @param ftype
	 * @param scale
	 * @throws UnsupportedEncodingException
	 */
	private String fillChar(String value,int length,FieldType ftype,int scale) 
		throws UnsupportedEncodingException{
		// Padding depends on type, and the "A"/"E" flag follows ccsid the same way as in unpack.
		String retVal=null;
		String asciiOrEbcdicFlag="A";
		if(ccsid>0)
			asciiOrEbcdicFlag="E";
		// Strings with a positive scale are padded like numbers through repairZero; other strings
		// are padded with spaces through repairChar.
		if(ftype==FieldType.FIELD_STRING){
			if(scale>0)
				retVal=CBODTools.repairZero(value, length, scale,asciiOrEbcdicFlag,encoding);
			else//直接以空格补位
				retVal=CBODTools.repairChar(value, length, encoding, " ", false);
		}else if(ftype==FieldType.FIELD_DOUBLE){
			retVal=CBODTools.repairZero(value, length, scale,asciiOrEbcdicFlag,encoding);
		}else if(ftype==FieldType.FIELD_INT){
			// Ints are left-padded with '0' by character count, so "42" with length 5 becomes
			// "00042". Text already at or over length is returned as is, and any other type yields
			// null.
			retVal=value;
			while(retVal.length()<length){
				retVal="0"+retVal;
			}
		}
		return retVal;
	}
}
