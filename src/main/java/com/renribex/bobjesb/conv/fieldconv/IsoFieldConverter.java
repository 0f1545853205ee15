/*
 * Converts single fields of the in-house 8583 message between raw bytes and CompositeData fields,
 * based on the type, length and scale in each FieldIOConfig. unpack copies a field's bytes from
 * the InputPacket at its offset and, when convCode is "true", translates them from EBCDIC to
 * ASCII. It then turns the bytes into a string, int or double field and advances the packet. pack
 * reads the named field, pads it with fillChar or encodes it as packed decimal, translates it to
 * EBCDIC when enabled and sets the bytes on the OutputPacket. The setters configure the instance
 * before use, and setConvCode also sets the EBCDIC/ASCII flag that fillChar passes on.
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
import com.ibm.as400.access.AS400PackedDecimal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 行内8583报文域转换类，处理域的pack/unpack
 * 
 * <p>Title:IsoFieldConverter</p> 
 * <p>Description: ESB</p>
 */
public class IsoFieldConverter extends DefaultFieldConverter {
	/**
	 * 所使用到的日志类对象接口
	 */
	private static Log log = LogFactory.getLog(IsoFieldConverter.class);
	/**
	 * 是否做EBCD与ASCII码转换的标识,默认为转换
	 */
	private String convCode = "true";
	/**
	 * 定长/定小数位数补齐，左补齐时字符
	 */
	private String leftChar = "0";
	/**
	 * 定长/定小数位数补齐，右补齐时字符
	 */
	private String rightChar = " ";
	/**
	 * 默认字符串处理使用GBK的编码
	 */
	private String encoding = "GBK";
	/**
	 * 标识码，ebcdic或者ascii<br>
	 * 默认:E
	 */
	private String asciiOrEbcdicFlag = "E";
	
	/**
	 * 是否做EBCD To Ascii的正确转码处理<br>
	 * 默认为:false
	 */
	public boolean ebcdicToAsciiGood = false;
	/**
	 * 是否抛出数组越界异常<br>
	 * 默认为:true
	 */
	private String throwArrayBoundsException = "true";
	/**
	 * 是否进行负数处理<br>
	 * 默认为:false
	 */
	private boolean isNegativeGoodDeal = false;
	/**
	 * EBCDIC编码标识
	 */
	private int ccsid = 935;

	/**
	 * 构造
	 *
	 */
	public IsoFieldConverter() {
		// Passes "String" to the DefaultFieldConverter constructor; unpack and pack themselves
		// branch on the type in each FieldIOConfig, not on this value.
		super("String");
	}
	/**
	 * 域转换标识
	 * @param convCode
	 */
	public void setConvCode(String convCode){
		this.convCode = convCode;
		// Any value other than "true" (ignoring case) selects "A". fillChar hands this flag to
		// repairZero when padding double fields, so set convCode through this setter to keep the
		// two consistent.
		if (this.convCode.equalsIgnoreCase("true")){
			asciiOrEbcdicFlag = "E";
		} else {
			asciiOrEbcdicFlag = "A";
		}
	}
	/**
	 * 左补齐字符
	 * @param leftChar
	 */
	public void setLeftChar(String leftChar){
		this.leftChar = leftChar;
	}
	/**
	 * 右补齐字符
	 * @param rightChar
	 */
	public void setRightChar(String rightChar){
		this.rightChar = rightChar;
	}
	/**
	 * 编码格式
	 * @param encoding
	 */
	public void setEncoding(String encoding){
		this.encoding = encoding;
	}
	/**
	 * 设置EBCD To Ascii正确转码处理标识
	 * @param ebcdicToAsciiGood the ebcdicToAsciiGood to set
	 */
	public void setebcdicToAsciiGood(String ebcdicToAsciiGood) {
		// Boolean.parseBoolean yields true only for "true" ignoring case; any other text, null
		// included, gives false.
		this.ebcdicToAsciiGood = Boolean.parseBoolean(ebcdicToAsciiGood);
		if (log.isDebugEnabled()){
			log.debug("行内类8583报文拆组包中获取到的EBCD To Ascii正确转码处理标识为：["+ebcdicToAsciiGood+"]");
		}
	}
	/**
	 * 设置是否抛出数组越界异常标识
	 * @param throwArrayBoundsException the throwArrayBoundsException to set
	 */
	public void setThrowArrayBoundsException(String throwArrayBoundsException) {
		// Kept as text. unpack rethrows on a short buffer unless this is "false" ignoring case, so
		// null or any other value keeps the rethrow.
		this.throwArrayBoundsException = throwArrayBoundsException;
		if (log.isDebugEnabled()){
			log.debug("行内类8583报文拆组包中获取到的是否抛出数组越界异常处理标识为：["+ throwArrayBoundsException+"]");
		}
	}
	/**
	 * 负数处理标识
	 * @param isNegativeGoodDeal
	 */
	public void setIsNegativeGoodDeal(String isNegativeGoodDeal){
		// Only "true" ignoring case turns on the signed formatting that fillChar applies to double
		// fields.
		this.isNegativeGoodDeal = Boolean.parseBoolean(isNegativeGoodDeal);
	}
	/**
	 * EBCDIC编码
	 * @param ccsid the ccsid to set
	 */
	public void setccsid(String ccsid) {
		// Integer.parseInt throws NumberFormatException on non-numeric text. The value is passed
		// to the EBCDIC translation of string and int fields when packing and unpacking.
		this.ccsid = Integer.parseInt(ccsid);
	}
	/*
	 * (non-Javadoc)
	 * @see com.dc.eai.conv.fieldconv.DefaultFieldConverter#unpack(com.dc.eai.conv.InputPacket, com.dc.eai.data.CompositeData, com.dc.eai.config.FieldIOConfig)
	 */
	public void unpack(InputPacket packet, CompositeData data,
			FieldIOConfig config) {
		//判断接收报文中的域信息是否存在
		if(null == packet.getBuff()){
			//行内类8583报文域拆包，空数据不做处理
			if (log.isErrorEnabled()){
				log.error("行内类8583报文域拆包，空数据不做处理");
			}
			// No field is added and the offset is not moved.
			return;
		}
		String value = "";
		String asciiOrEbcdicFlag = "";
		Field field = null;
		byte[] byteValue = null;
		int scale = config.getScale();
		FieldType ftype = config.getType();
		int length = config.getLength();
		// Short fields are packed decimal, and the config length counts digits rather than bytes:
		// 16 digits read 16/2+1 = 9 bytes.
		if(ftype == FieldType.FIELD_SHORT){
			//压缩十进制域按字节长度计算
			length = length/2 + 1;
		}
		
		// A length of zero marks a variable field that takes everything left in the buffer. If
		// nothing remains, the method returns without adding a field or advancing.
		if(length == 0){
			//变长字段长度
			length = packet.getBuff().length - packet.getOffset();
			if (log.isDebugEnabled()){
				log.debug("变长字段长度为:" + length);
			}
			if (length <= 0){
				return;
			}
		}
		byte[] reqByte = packet.getBuff();
		String fieldName = config.getName();
		
		//初始化
		byte[] detailByte = new byte[length];
		try{
			//行内类8583报文域拆包取内容域...
			if (log.isDebugEnabled()){
				log.debug("行内类8583报文域拆包取内容域...");
			}
			// Throws ArrayIndexOutOfBoundsException when fewer than length bytes remain after the
			// offset.
			System.arraycopy(reqByte, packet.getOffset(), detailByte, 0, detailByte.length);
		} catch(ArrayIndexOutOfBoundsException e){
			if (log.isDebugEnabled()){
				log.debug("发生数组越界异常:数组越界异常处理标识为["+this.throwArrayBoundsException+"].");
			}
			// Unless the flag is "false", a new exception without the original details is thrown,
			// leaving data and the packet offset unchanged.
			if(!"false".equalsIgnoreCase(this.throwArrayBoundsException)){
				if (log.isErrorEnabled()){
					log.error("行内类8583报文域拆包处理域[" + fieldName + "],域类型为：[" + ftype + "],重新抛出数组越界异常.");
				}
				throw new ArrayIndexOutOfBoundsException();
			} 
			int intEndLength = packet.getBuff().length - packet.getOffset();
			if (log.isDebugEnabled()){
				log.debug("行内类8583报文域拆包变长数据长度为:[" + intEndLength + "]");
			}
			// With the flag "false", a short trailing field is read from whatever remains. For
			// example, length 10 with 4 bytes left reads 4 bytes and later advances by 4; with no
			// bytes left the field is skipped.
			if(intEndLength <= 0 || intEndLength > length){
				if (log.isDebugEnabled()){
					log.debug("行内类8583报文域拆包处理域[" + fieldName + "],域类型为：[" + ftype + "],未获得其数据值.");
				}
				return;
			}
			if (log.isDebugEnabled()){
				log.debug("行内类8583报文域拆包有值变长数据处理.");
			}
			length = intEndLength;
			detailByte = new byte[length];
			if (log.isDebugEnabled()){
				log.debug("行内类8583报文域拆包重新取内容域.");
			}
			System.arraycopy(reqByte, packet.getOffset(), detailByte, 0, detailByte.length);
		}
		if (log.isDebugEnabled()){
			log.debug("行内类8583报文域拆包处理域[" + fieldName + "],域类型为：[" + ftype + "]");
		}
		try{
			// Bytes are decoded with the configured encoding after any translation, then trimmed
			// by strTrim using the scale.
			if((ftype == FieldType.FIELD_STRING) || (ftype == FieldType.FIELD_INT)){
				if("true".equalsIgnoreCase(convCode)){
					// String and int fields are translated with the configured ccsid. The double
					// and short fields below use the translation without it.
					byteValue = New8583EBCD2ASCIITools.getAsciiFromEbcdic_GBK(detailByte, this.ccsid);
				} else {
					byteValue = detailByte;
				}
				value = new String(byteValue, encoding);
				if (log.isDebugEnabled()){
					log.debug("行内类8583报文域拆包处理,该域处理前值为:[" + value + "]");
				}
				value = New8583Tools.strTrim(value,scale);
				// Int text, zero-padded by pack, must be numeric; otherwise parseInt throws.
				field = (ftype == FieldType.FIELD_INT) ? DataTools.getIntField(Integer.parseInt(value)) : DataTools.getStringField(value);
				
			} else if((ftype == FieldType.FIELD_DOUBLE) || (ftype == FieldType.FIELD_SHORT)){
				// Double text goes to delZero with the scale and an "E" or "A" flag that matches
				// whether it was translated.
				if(ftype == FieldType.FIELD_DOUBLE){
					if("true".equalsIgnoreCase(convCode)){
						byteValue = New8583EBCD2ASCIITools.getAsciiFromEbcdic(detailByte);
						asciiOrEbcdicFlag = "E";
					} else {
						byteValue = detailByte;
						asciiOrEbcdicFlag = "A";
					}
					value = new String(byteValue, encoding);
					if (log.isDebugEnabled()){
						log.debug("行内类8583报文域拆包处理,该域处理前值为:[" + value + "]");
					}
					value = New8583Tools.delZero(value,scale,asciiOrEbcdicFlag);
				} else {
					// Packed bytes go to unFormatP untranslated, together with the digit count
					// from config rather than the byte count computed above.
					byteValue = detailByte;
					if("true".equalsIgnoreCase(convCode)){
						asciiOrEbcdicFlag = "E";
					} else {
						asciiOrEbcdicFlag = "A";
						if (log.isDebugEnabled()){
							log.debug("行内类8583报文域拆包处理,该域处理前值为:[" + new String(byteValue, encoding) + "]");
						}
					}
					value = New8583Tools.unFormatP(byteValue, config.getLength(), scale);
				}
				// An empty or non-numeric value throws NumberFormatException, which is not caught
				// here. Any type other than string, int, double or short leaves field null, and
				// that null is still added.
				field = DataTools.getDoubleField(Double.parseDouble(value));
			}
			
		} catch(IOException e) {
			if (log.isErrorEnabled()){
				//8583保文拆包时出现错误，域Name:(数据类型:描述) IOException
				log.error("[IsoFieldConverter] unpack, deal field:[" + config.getName() + "] Catch [IOException]!", e);
			}
			// An IOException from decoding or the translation tools is wrapped in ExEsbException
			// with codes "30" and "E301" and the data being built.
			throw new ExEsbException("30",
					"E301", "[IsoFieldConverter] unpack, deal field:[" + config.getName() + "] Catch [IOException]!",
					data, e);
		}
		// The field is added before advancing by the bytes actually read, which is the shortened
		// length when the out-of-bounds path trimmed it.
		data.addField(fieldName, field);
		packet.advance(length);
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.dc.eai.conv.fieldconv.DefaultFieldConverter#pack(com.dc.eai.conv.OutputPacket, com.dc.eai.data.CompositeData, com.dc.eai.config.FieldIOConfig)
	 */
	public void pack(OutputPacket packet, CompositeData data,
			FieldIOConfig config) {
		byte[] detailByte = null;
		String asciiOrEbcdicFlag = "";
		String fieldValue = "";
		String fieldValueStr = "";
		int scale = config.getScale();
		FieldType ftype = config.getType();
		int length = config.getLength();
		packet.getBuff();
		String fieldName = config.getName();
		// With no data, the packet gets length zero bytes and its offset is set to that length;
		// for a variable field (length 0) that is an empty array.
		if(null == data){
			//行内8583报文明细组包，明细数据为空不做处理
			if (log.isErrorEnabled()){
				log.error("行内8583报文明细组包，明细数据为空不做处理");
			}
			detailByte = new byte[length];
			packet.setBuff(detailByte);
			packet.setOffset(detailByte.length);
			return;
		}
		Field field = data.getField(fieldName);
		// A missing field is treated as an empty string, so fixed-length fields are still padded
		// out.
		if(field == null){
			if (log.isWarnEnabled()){
				log.warn("行内8583报文明细组包处理域:[" + config.getName()+ "],该域不存在,直接补全！");
			}
			fieldValue = "";
		} else {
			// String and int fields are taken as text; double and short fields are read through
			// doubleValue.
			if((ftype == FieldType.FIELD_STRING) || (ftype == FieldType.FIELD_INT)){
				fieldValue = field.strValue();
			} else {
				// The plain form avoids the exponent form that Double.toString uses from 10^7
				// upward. For example, 12345678.0 becomes "12345678".
				fieldValue = BigDecimal.valueOf(field.doubleValue()).toPlainString();
			}
		}
		if (log.isDebugEnabled()){
			log.debug("行内8583报文明细组包处理域:[" + config.getName()+ "]从CD中获取到的值为：[" + fieldValue + "]");
		}
		
		try{
			// Packed fields are encoded by formatP from the digit count and scale, and are neither
			// padded nor translated here.
			if(ftype == FieldType.FIELD_SHORT){
				detailByte = New8583Tools.formatP(fieldValue, config.getLength(), scale);
			} else {
				//按长度补位后转码
				if(length != 0){
					fieldValueStr = fillChar(fieldValue, length, ftype, scale);		
				} else {
					fieldValueStr = fieldValue;
				}
				if (log.isDebugEnabled()){
					log.debug("行内8583报文明细组包处理域:[" + config.getName()+ "]按长度补位后值为：[" + fieldValueStr + "]");
				}
				// Bytes are made in the configured encoding and, when convCode is "true",
				// translated to EBCDIC using ccsid.
				detailByte = fieldValueStr.getBytes(encoding);
				if("true".equalsIgnoreCase(convCode)){
					detailByte = New8583EBCD2ASCIITools.getEbcdicFromAscii_GBK(detailByte, detailByte.length, this.ccsid);
				}	
			}
		} catch (IOException e) {
			if (log.isErrorEnabled()){
				//8583保文组包时出现错误，域Name:(数据类型:描述) IOException
				log.error("[IsoFieldConverter] pack, deal field:[" + config.getName() + "] Catch [IOException]!", e);
			}
			throw new ExEsbException("30",
					"E301", "[IsoFieldConverter] pack, deal field:[" + config.getName() + "] Catch [IOException]!",
					data, e);
		}
		if (log.isDebugEnabled()){
			log.debug("行内8583报文明细组包处理域:[" + config.getName()+ "]转byte后值为：[" + detailByte + "]");
			log.debug("行内8583报文明细组包处理域:[" + config.getName()+ "]转byte后长度为：[" + detailByte.length + "]");
		}
		// The packet's buffer is set to this field's bytes and its offset to their length.
		packet.setBuff(detailByte);
		packet.setOffset(detailByte.length);
	}

	/**
	 * 补齐字符，根据数据类型不同,组包8583接收的字段长度
	 * @param value String
	 * @param length int
	 * @param ftype FieldType
	 * @param scale int
	 * @return String
	 * @exception UnsupportedEncodingException
	 */
	public String fillChar(String value, int length, FieldType ftype,
			int scale)throws UnsupportedEncodingException {
		String retVal = null;
		// String values are padded by repairChar with a space character and the configured
		// encoding.
		if (ftype == FieldType.FIELD_STRING) {
			retVal = New8583Tools.repairChar(value, length, encoding,
					" ", false);
		} else if(ftype == FieldType.FIELD_DOUBLE) {
			//针对double型数据做负数处理
			if(isNegativeGoodDeal && value.indexOf("-") != -1){
				try{
					//double数据有负数标识
					String absValue = value.substring(value.indexOf("-") +1);
					retVal = New8583Tools.repairZero(absValue, length - 1, scale, asciiOrEbcdicFlag,encoding);
					return "-" + retVal;
				}catch (Exception e) {
					// Formatting falls through to the unsigned path below, and value still keeps
					// its sign there.
					if (log.isErrorEnabled()){
						log.error("行内8583报文明细组包处理值:[" + value + "]捕获异常!",e);
					}
				}
			}
			// This is the unsigned path, and also the fallback when signed formatting throws. It
			// uses the asciiOrEbcdicFlag field set by setConvCode.
			retVal = New8583Tools.repairZero(value, length, scale, asciiOrEbcdicFlag,encoding);
		} else if (ftype == FieldType.FIELD_INT){
			//针对int型数据做处理
			retVal = value;
			// Int text is left-padded with '0' by character count, so "42" with length 5 becomes
			// "00042", and longer text is kept whole. Any type other than string, double or int
			// returns null.
			while(retVal.length() < length){
				retVal = "0" + retVal;
			}
		}
		return retVal;
	}
	
	/**
	 * Exercises the packed-decimal tools. It decodes a Base64 sample and prints its translated
	 * form, then reads len/2+1 = 9 bytes from index 3 as a 16-digit, scale-2 packed decimal.
	 * Finally it encodes 12.36 and decodes it back for printing.
	 */
	public static void main(String[] args) {
		String detailsbytesstr = "8PD1AAAAAAAAAAAfAAOFDwAAAAAAAAAADwAAAAAAAAAADwAAAAAAAAAADwAAAAAAAAAADwAAAAAAAAAAH/Dw8PA=";
		int len = 16;
		int scale = 2;
		try {
			byte[] detailsbytes = New8583Tools.base64Decoder(detailsbytesstr);
			byte[] tmpbytes = New8583EBCD2ASCIITools.getAsciiFromEbcdic_GBK(detailsbytes, 935);
			System.out.println("tmpbytes is:["+new String(tmpbytes)+"]");
			byte[] pstr = new byte[len/2 +1];
			System.arraycopy(detailsbytes, 3, pstr, 0, pstr.length);
			AS400PackedDecimal p1 = new AS400PackedDecimal(len, scale);
			p1.toDouble(pstr);
			double d2 = 12.36;
			AS400PackedDecimal p2 = new AS400PackedDecimal(len, scale);
			byte[] b2 = p2.toBytes(d2);
			AS400PackedDecimal p3 = new AS400PackedDecimal(len, scale);
			double d3 = p3.toDouble(b2);
			System.out.println("d3 is:[" + d3 + "]");
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
