/*
 * Converts a list of detail records between a structured form and a byte stream of length-prefixed
 * entries. pack reads each detail string field from the struct named by an array config, pads it
 * to the summed field lengths of that array's struct config, and passes it to addLength. addLength
 * optionally encrypts the entry and prefixes a sign-plus-four-digit header. The concatenated bytes
 * are then stored both as an image field and as the output packet buffer. unpack walks the same
 * layout in reverse, decrypting when encrypt is "true" and adding each body as string fields
 * details0, details1 and so on, so encrypt, encoding and headLength must agree on both sides.
 */
package com.renribex.bobjesb.conv.packconv;

import com.dc.eai.config.ArrayIOConfig;
import com.dc.eai.config.FieldIOConfig;
import com.dc.eai.config.IOConfig;
import com.dc.eai.config.StructIOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.EncryTool;
import com.renribex.bobjesb.util.PackOrUnpackUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * XML8583明细转换成BJ8583明细数据结构组包
*/
public class XML8583ToBJ8583DetailsPackageConverter implements PackageConverter {
	private static final Log log = LogFactory.getLog(XML8583ToBJ8583DetailsPackageConverter.class);
	/**
	 * Charset used both to pad and encode detail text in pack and to decode bodies in unpack.
	 */
	private String encoding = "GBK";
	/**
	 * Compared against the exact string "true"; any other value, including "TRUE", turns off
	 * encryption of both headers and bodies.
	 */
	private String encrypt = "true";
	/**
	 * Number of header bytes unpack reads before each body; the default 5 matches the "+" plus
	 * four digits built by addLength.
	 */
	private int headLength = 5;
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public void setEncrypt(String encrypt) {
		this.encrypt = encrypt;
	}
	
	/**
	 * Parses the text with Integer.parseInt, so a non-numeric value throws NumberFormatException
	 * when set.
	 */
	public void setHeadLengtht(String headLength) {
		this.headLength = Integer.parseInt(headLength);
	}
	
	/**
	 * 组包
	 * @param packet
	 * @param data
	 * @param config
	 */
	public void pack(OutputPacket packet, CompositeData data, IOConfig config) {
		if(log.isInfoEnabled()){
			log.info("XML8583明细转换为BJ8583明细数据结构拆包开始");
		}
		for (int j = 0; j < config.size(); j++) {
			Object item = config.getObject(j);
			if (item instanceof ArrayIOConfig) {
				ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
				StructIOConfig structConf = arrayConfig.getStructItem();
				int count = structConf.getSize();
				// Total width of one detail, summed over every field item of the struct config;
				// e.g. items of 10 and 20 give 30.
				int detailsConfLen = 0;
				// Keeps the type of the last field item, which decides between space and zero
				// padding below; it stays null only when no field item exists, and then
				// detailsConfLen is 0 and the method returns before using it.
				FieldType detailsType = null;
				for(int i = 0; i < count ; i++){
					Object fieldItem = structConf.getItem(i);
					if(fieldItem instanceof FieldIOConfig){
						FieldIOConfig conf = (FieldIOConfig) fieldItem;
						detailsType = conf.getType();
						int subLen = conf.getLength();
						detailsConfLen += subLen;
					}
				}
				if(detailsConfLen <= 0) {
					if(log.isWarnEnabled()){
						log.warn("XML8583明细转换为BJ8583明细字段配置长度为0，不做转换处理");
					}
					// Returns from the whole method, so array configs after this one are not
					// processed either.
					return;
				}
				if(log.isDebugEnabled()){
					log.debug("XML8583明细转换为BJ8583明细数据结构,字段个数为["+count+"]");
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] detailsBytes = null;
				String arrayName = arrayConfig.getName();
				CompositeData detailsData = data.getStruct(arrayName);
				int arraySize = detailsData.size();
				// Entries are looked up by consecutive names details0 to details(n-1), where n is
				// the struct's size; a gap raises E333.
				for(int i = 0; i < arraySize; i++){
					String detailsname = "details"+i;
					Field field = detailsData.getField(detailsname);
					byte[] subDetailsBytes = null;
					if (null == field) {
						throw new ExEsbException("30", "E333", "缺少明细条目"+detailsname, data);
					}
					String fieldStr = field.strValue();
					// String-typed details go through repairSpace, all other types through
					// repairZero, both with detailsConfLen and encoding.
					if(detailsType.equals(FieldType.FIELD_STRING) || detailsType == FieldType.FIELD_STRING){
						fieldStr = PackOrUnpackUtils.repairSpace(fieldStr, detailsConfLen, encoding);
					}else{
						fieldStr = PackOrUnpackUtils.repairZero(fieldStr, detailsConfLen, encoding);
					}
					try {
						subDetailsBytes = addLength(fieldStr.getBytes(encoding));
						baos.write(subDetailsBytes);
					} catch (UnsupportedEncodingException e) {
						throw new ExEsbException("30", "E334", "XML8583明细转换为BJ8583明细数据结构字符集转换错误!", data, e);
					} catch (IOException e) {
						throw new ExEsbException("30", "E331", "XML8583明细转换为BJ8583明细数据结构写单条明细内容错误!", data, e);
					}
				}
				detailsBytes = baos.toByteArray();
				try {
					baos.close();
				} catch (IOException e) {
					throw new ExEsbException("30", "E331", "XML8583明细转换为BJ8583明细数据结构关闭[ByteArrayOutputStream]捕获[IOException]!", data, e);
				}
				// When no details were written, data and the packet are left unchanged.
				if(detailsBytes.length > 0){
					data.removeObject(arrayName);
					data.addField(arrayName, DataTools.getImageField(detailsBytes));
					// The buffer is replaced and the offset set to its length, so the packet holds
					// exactly these bytes.
					packet.setBuff(detailsBytes);
					packet.setOffset(detailsBytes.length);
				}
				if(log.isDebugEnabled()){
					log.debug("XML8583明细转换为BJ8583明细数据结构拆包结果为："+"["+data+"]");
				}
			}
		}
		if(log.isInfoEnabled()){
			log.info("XML8583明细转换为BJ8583明细数据结构拆包结束");
		}
	}

	/**
	 * 拆包
	 * @param packet
	 * @param data
	 * @param config
	 */
	public void unpack(InputPacket packet, CompositeData data, IOConfig config) {
		if(log.isInfoEnabled()){
			log.info("BJ8583明细转换为XML8583明细数据结构组包开始");
		}
		// The buffer is read once, so each array config in the loop parses the same bytes from the
		// start.
		byte[] detailsBytes = packet.getBuff();
		for (int j = 0; j < config.size(); j++) {
			Object item = config.getObject(j);
			if (item instanceof ArrayIOConfig) {
				ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
				StructIOConfig structConf = arrayConfig.getStructItem();
				int count = structConf.getSize();
				int detailsConfLen = 0;
				FieldType detailsType = null;
				for(int i = 0; i < count ; i++){
					Object fieldItem = structConf.getItem(i);
					if(fieldItem instanceof FieldIOConfig){
						FieldIOConfig conf = (FieldIOConfig) fieldItem;
						detailsType = conf.getType();
						int subLen = conf.getLength();
						detailsConfLen += subLen;
					}
				}
				if(detailsConfLen <= 0) {
					if(log.isWarnEnabled()){
						log.warn("BJ8583明细转换为XML8583明细字段配置长度为0，不做转换处理");
					}
					return;
				}
				String arrayName = arrayConfig.getName();
				int detailsLen = detailsBytes.length;
				int remainLen = detailsLen;
				int index = 0;
				int detailsIndex = 0;
				CompositeData detailsData = new CompositeData();
				// Each pass consumes one header and one body; the loop ends when index reaches the
				// end of the buffer, and an empty buffer adds nothing.
				while(remainLen > 0){
					//取单条明细报文头
					if (headLength > detailsLen - index) {
						throw new ExEsbException("30", "E322", "BJ8583明细转换为XML8583明细数据结构明细报文头长度不足!", data);
					}
					byte[] lengthByte = new byte[headLength];
					System.arraycopy(detailsBytes, index, lengthByte, 0, lengthByte.length);
					index += lengthByte.length;
					if("true".equals(encrypt)){
						lengthByte = EncryTool.decrypt(lengthByte);
					}
					//取单条明细报文长度[+0474]
					int length = getLength(lengthByte);
					// The header counts body bytes as sent, i.e. after encryption on the packing
					// side, so it is checked against the bytes left before decryption; e.g. with
					// 20 bytes left, a header of +0012 takes the next 12 and leaves 8.
					if (length < 0 || length > detailsLen - index) {
						throw new ExEsbException("30", "E322", "BJ8583明细转换为XML8583明细数据结构明细长度["+length+"]错误!", data);
					}
					byte[] subDetailsBytes = new byte[length];
					System.arraycopy(detailsBytes, index, subDetailsBytes, 0, subDetailsBytes.length);
					index += length;
					remainLen = detailsLen - index;
					if("true".equals(encrypt)){
						subDetailsBytes = EncryTool.decrypt(subDetailsBytes);
					}
					try {
						String subDetailsStr = new String(subDetailsBytes, encoding);
						String detailsname = "details"+detailsIndex;
						detailsData.addField(detailsname, getStringField(subDetailsStr));
						detailsIndex ++;
					} catch (UnsupportedEncodingException e) {
						throw new ExEsbException("30", "E321", "BJ8583明细转换为XML8583明细数据结构字符集转换错误!", data, e);
					}
				}
				// If no entries were parsed, the existing value under arrayName in data is kept.
				if(detailsData.size() > 0){
					data.removeObject(arrayName);
					data.addStruct(arrayName, detailsData);
				}
			}
		}
		if(log.isInfoEnabled()){
			log.info("BJ8583明细转换为XML8583明细数据结构组包结束");
		}
	}
	
	/**
	 * Encrypts the body first and measures it afterwards, so the header carries the encrypted
	 * length; e.g. a 6-byte encrypted body gets "+" followed by repairZero of "6" at width 4. The
	 * header is encrypted separately when enabled, and its bytes come from getBytes() with the
	 * platform default charset.
	 */
	protected byte[] addLength(byte[] data) {
		if("true".equals(encrypt)){
			if(log.isDebugEnabled()){
				log.debug("XML8583明细转换为BJ8583明细结构,明细数据需要做加密处理");
			}
			data = EncryTool.encrypt(data);
		}
		int length = data.length;
		byte[] retByte = null;
		String retStr = "" + length;
		//报文长度前面补0
		String lenStr = PackOrUnpackUtils.repairZero(retStr, 4, encoding);
		lenStr = "+" + lenStr;
		byte[] lengthByte = lenStr.getBytes();
		if(log.isDebugEnabled()){
			log.debug("XML8583明细转换为BJ8583明细结构,报长度头为："+"["+new String(lengthByte)+"]");
		}
		if("true".equals(encrypt)){
			lengthByte = EncryTool.encrypt(lengthByte);
		}
		retByte = new byte[data.length + lengthByte.length];
		System.arraycopy(lengthByte, 0, retByte, 0, lengthByte.length);
		System.arraycopy(data, 0, retByte, lengthByte.length, data.length);
		return retByte;
	}
	/**
	 * 从长度头取得报文长度,长度为符号位之后的四个字节
	 */
	protected int getLength(byte[] bytes) {
		if (null == bytes) {
			return 0;
		}
		// Reads bytes 1 to 4 with the platform default charset, skipping the sign at byte 0; e.g.
		// +0012 gives 12. Fewer than 5 bytes or non-digit text throws.
		int length = Integer.parseInt(new String(bytes,1,4));
		return length;
	}
	
	/** Generation based on type String and the specified value value here
	 *	Build String Type Field
	 * @param value
	 *			field value
	 * @return field
	 *			String Type Field
	 */
	public static Field getStringField(String value) {
		// The FieldAttr length is value.length(), a count of chars, not bytes; null or empty input
		// gives an empty value with length 0.
		if(null == value || value.equals("")) {
			FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING, 0);
			Field field = new Field(fa);
			field.setValue("");
			return field;
		} else {
			FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING, value.length());
			Field field = new Field(fa);
			field.setValue(value);
			return field;
		}
	}
}
