/*
 * Converts the repeated detail records of an 8583-style message between a flat byte buffer and an
 * Array of CompositeData structs. unpack treats the buffer as a run of records, each a five-byte
 * length header followed by its body. It can decrypt both parts and turns an EBCDIC header into
 * ASCII, then the store-mode FieldConverters parse the body field by field. pack does the reverse:
 * it packs each struct's fields with the same converters, joins them with copyValue, adds a header
 * through addLength and appends the record to the output. The encrypt and changeEncode flags shape
 * both directions.
 */
package com.renribex.bobjesb.conv.packconv;

import com.bob.front.new8583.utils.New8583EBCD2ASCIITools;
import com.bob.front.new8583.utils.New8583Tools;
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
import com.renribex.bobjesb.util.EncryTool;
import com.renribex.bobjesb.util.PackOrUnpackUtils;

import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IsoPackageConverter implements PackageConverter {

	private static final Log log = LogFactory
			.getLog(IsoPackageConverter.class);
	/**
	 * Header size: one sign byte plus the four digit bytes that getLength parses.
	 */
	private int headLength = 5;
	private String arrayName1 = "details";
	/**
	 * A step is on only when its flag equals "true" exactly; any other value, including "TRUE" or
	 * null, turns that step off.
	 */
	private String encrypt = "true";
	private String changeEncode = "true";
	/**
	 * Used only as the encoding argument to repairZero when addLength builds a header; debug
	 * output always decodes with GBK.
	 */
	private String clientEncoding = "GBK";

	public IsoPackageConverter() {
		super();
	}

	public void setEncrypt(String encrypt) {
		this.encrypt = encrypt;
	}

	public void setChangeEncode(String changeEncode) {
		this.changeEncode = changeEncode;
	}

	/**
	 * 设置客户端的字符编码 <code>clientEncoding</code>
	 * 
	 */
	public void setCharSetNameClient(String charSetNameClient) {
		this.clientEncoding = charSetNameClient;
	}

	/**
	 * Only ArrayIOConfig entries of config are handled, and each one reads the packet buffer from
	 * index 0, not from the packet offset. Records are appended to the named array, which is
	 * created if absent, so existing entries are kept.
	 */
	public void unpack(InputPacket packet, CompositeData data, IOConfig config) {
		if (log.isInfoEnabled()) {
			log.info("行内类8583报文明细数据拆包开始");
		}
		CompositeData subData = null;
		InputPacket input = null;
		String arrayName = "";
		// 因解析Array需要一条一条地解析，此处取出明细数据，把数据放在一个独立的byte中

		for (int i = 0; i < config.size(); i++) {
			Object item = config.getObject(i);

			if (item instanceof ArrayIOConfig) {
				ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
				arrayName = arrayConfig.getName();
				if (null == data.getArray(arrayName)) {
					Array array = new Array();
					data.addArray(arrayName, array);
				}
				StructIOConfig structConf = arrayConfig.getStructItem();
				int count = structConf.getSize();
				int arraylen = packet.getBuff().length;
				int arraycount = 0;
				byte[] arrayByte = new byte[arraylen];

				byte[] listByte = null;
				int batchcount = 0;
				System.arraycopy(packet.getBuff(), 0, arrayByte, 0,
						arrayByte.length);
				if (log.isDebugEnabled()) {
					log.debug("行内类8583报文拆包，明细字段个数为[" + count + "],明细数据总长度为："
							+ "[" + arraylen + "]");
				}
				// Each pass consumes one header and then one body. The two bounds checks keep
				// arraycopy inside the buffer: a buffer that ends exactly on a record boundary
				// ends the loop, while a trailing partial header or a short body throws.
				while (arraycount < arraylen) {

					subData = new CompositeData();
					String asciiOrEbcdicFlag = "";
					// 取得下一次循环的长度字段，并且循环判断明细处理标志

					if (headLength > arraylen - arraycount) {
						throw new IllegalArgumentException(
								"行内类8583报文拆包，明细长度域不完整，剩余长度为["
										+ (arraylen - arraycount) + "]");
					}
					byte[] lengthByte = new byte[headLength];
					System.arraycopy(arrayByte, arraycount, lengthByte, 0,
							headLength);
					arraycount += headLength;
					// The header is decrypted before the sign test, so an encrypted header is
					// checked for the sign in clear form.
					if ("true".equals(encrypt)) {
						lengthByte = EncryTool.decrypt(lengthByte);
					}
					// 0x2b is the ASCII "+" that addLength writes; any other first byte marks the
					// whole header as EBCDIC, and it is converted before parsing.
					if (lengthByte[0] == 0x2b) {
						asciiOrEbcdicFlag = "A";
					} else {
						asciiOrEbcdicFlag = "E";
					}
					if (log.isDebugEnabled()) {
						log.debug("8583明细报文编码格式为: ["
								+ asciiOrEbcdicFlag + "]");
					}
					if (asciiOrEbcdicFlag.equals("E")) {
						lengthByte = New8583EBCD2ASCIITools
								.getAsciiFromEbcdic(lengthByte);
					}

					// Example: a header of "+0037" gives 37, so 37 body bytes are sliced and
					// arraycount ends 42 bytes past where this record began.
					int length = this.getLength(lengthByte);
					if (length < 0 || length > arraylen - arraycount) {
						throw new IllegalArgumentException(
								"行内类8583报文拆包，明细长度[" + length
										+ "]超出剩余数据长度["
										+ (arraylen - arraycount) + "]");
					}
					batchcount++;
					if (log.isDebugEnabled()) {
						log.debug("行内类8583报文拆包，第[" + batchcount
								+ "条明细长度为[" + length + "]");
					}

					listByte = new byte[length];

					System.arraycopy(arrayByte, arraycount, listByte, 0,
							listByte.length);
					arraycount += length;

					// The header length counts the body bytes as stored, so the body is sliced
					// first and decrypted afterwards.
					if ("true".equals(encrypt)) {
						listByte = EncryTool.decrypt(listByte);
					}
					if (log.isDebugEnabled()) {
						try {
							if ("true".equals(changeEncode)) {
								log.debug(
										"该条转码,base64格式明细内容为:["
												+ New8583Tools
														.base64Encoder(listByte)
												+ "]");
							} else {
								log.debug("该条不转码,明文明细内容为:["
										+ new String(listByte, "GBK") + "]");
							}

						} catch (UnsupportedEncodingException e) {
							if (log.isWarnEnabled()) {
								log.warn(
										"行内类8583报文拆包,第["
												+ batchcount
												+ "]条明细日志输出格式转换异常...");
							}
						}
					}

					// Each record gets a fresh InputPacket, so the converters start at the body's
					// first byte; struct items that are not FieldIOConfig are skipped.
					input = new InputPacket(listByte);
					// 在数据包中依次解析出字段
					for (int k = 0; k < count; k++) {
						Object fieldItem = structConf.getItem(k);
						if (fieldItem instanceof FieldIOConfig) {
							FieldIOConfig conf = (FieldIOConfig) fieldItem;
							String mode = conf.getStoreMode();
							String name = conf.getName();
							FieldConverter fc = FieldConverterFactory
									.getInstance().getFieldConverter(mode);
							// 依次取出字段，加入subData中

							fc.unpack(input, subData, conf);
							if (log.isDebugEnabled()) {
								log.debug(
										"行内类8583报文拆包处理域[" + name
												+ "],处理完该域后子CD值为：["
												+ subData +"]");
							}
						}
					}

					// 把字段加入数据容器
					data.getArray(arrayName).addStruct(subData);
				}
			}
		}
		if (log.isInfoEnabled()) {
			log.info("行内类8583报文明细数据拆包结束");
		}
	}

	/**
	 * Structs are packed in array order, and their fields in struct config order. Fields missing
	 * from a struct are first filled with defaults written into the caller's CompositeData, so
	 * packing changes data.
	 */
	public void pack(OutputPacket packet, CompositeData data, IOConfig config) {
		if (log.isInfoEnabled()) {
			log.info("行内类8583报文明细数据组包开始");
		}
		byte[] respByte = null;
		byte[] fieldByte = null;
		byte[] tmpByte = null;
		OutputPacket subPacket = null;
		byte[] detailByte = null;
		String arrayName = "";

		for (int j = 0; j < config.size(); j++) {
			Object item = config.getObject(j);

			if (item instanceof ArrayIOConfig) {
				ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
				arrayName = arrayConfig.getName();
				int arraySize = null == data.getArray(arrayName) ? 0 : data
						.getArray(arrayName).size();
				if (log.isDebugEnabled()) {
					log.debug("行内类8583报文明细数据组包明细条数为：["
							+ arraySize + "]");
				}
				StructIOConfig structConf = arrayConfig.getStructItem();

				int count = structConf.getSize();
				if (log.isDebugEnabled()) {
					log.debug("行内类8583报文明细数据组包明细字段个数为["
							+ count + "]");
				}

				for (int m = 0; m < arraySize; m++) {
					CompositeData arrayCD = data.getArray(arrayName).getStruct(
							m);

					for (int i = 0; i < count; i++) {
						Object fieldItem = structConf.getItem(i);
						// A new OutputPacket per field item keeps each field's bytes apart from
						// the others before they are copied out.
						subPacket = new OutputPacket();
						if (fieldItem instanceof FieldIOConfig) {
							FieldIOConfig conf = (FieldIOConfig) fieldItem;
							String mode = conf.getStoreMode();
							String fieldName = conf.getName();
							FieldType fieldType = conf.getType();

							if (null == arrayCD.getField(fieldName)) {
								if (log.isDebugEnabled()) {
									log.debug("行内类8583报文明细数据组包,字段:["+fieldName+"]不存在,该字段自动补全...");
								}
								
								// Defaults: a string field gets " ", an int field gets the string
								// "0", and every other type gets the double 0.0.
								if (fieldType
										.equals(FieldType.FIELD_STRING)) {
									Field field = DataTools.getStringField(" ");
									arrayCD.addField(fieldName, field);
								} else if (conf.getType().equals(
										FieldType.FIELD_INT)) {
									Field field = DataTools.getStringField("0");
									arrayCD.addField(fieldName, field);
								} else {
									Field field = DataTools
											.getDoubleField(0.0);
									arrayCD.addField(fieldName, field);
								}
							}

							FieldConverter fc = FieldConverterFactory
									.getInstance().getFieldConverter(mode);
							// 此处对子CD中的字段进行组包，组包后的值付给fieldByte
							fc.pack(subPacket, arrayCD, conf);
							
							// Bytes kept from the sub-packet: length/2+1 for FIELD_SHORT (length 4
							// gives 3 bytes), else the configured length, or, when that is 0, as
							// many bytes as the converter wrote (its offset).
							if(fieldType==FieldType.FIELD_SHORT){
								fieldByte = new byte[conf.getLength()/2+1];
							}else{
								if (conf.getLength() != 0) {
									fieldByte = new byte[conf.getLength()];
								} else {
									fieldByte = new byte[subPacket.getOffset()];
								}
							}
							
							System.arraycopy(subPacket.getBuff(), 0, fieldByte,
									0, fieldByte.length);

							if (log.isDebugEnabled()) {
								log.debug("行内类8583报文明细数据组包处理第["
										+ m + "]条明细域：[" + fieldName + "]");
								log.debug("行内类8583报文明细数据组包该域长度为：["
										+ fieldByte.length + "]");
								try {
									log.debug("行内类8583报文明细数据组包该域内容为：[" + new String(fieldByte,"GBK") + "]");
								} catch (UnsupportedEncodingException e) {
									if (log.isWarnEnabled()) {
										log.warn(
												"行内类8583报文明细数据组包日志输出格式转换异常"
														+ e);
									}
								}
							}

							// 把组包后的字段数据copy到detailByte中
							detailByte = copyValue(fieldByte, detailByte);
						}
					}
					// detailByte stays null when the struct config has no field items; that record
					// is then skipped and gets no header.
					if (null != detailByte) {
						if (log.isDebugEnabled()) {
							log.debug("行内类8583报文明细数据组包第["
									+ m + "]条明细长度为：["
									+ detailByte.length + "]");
							try {
								log.debug("行内类8583报文明细数据组包第["
										+ m + "]条明细内容为：["
										+ new String(detailByte,"GBK") + "]");
							} catch (UnsupportedEncodingException e) {
								if (log.isWarnEnabled()) {
									log.warn("行内类8583报文明细数据组包日志输出格式转换异常"
											+ e);
								}
							}
						}
						// Each record gets its own header before it is appended, and detailByte is
						// reset so the next struct starts an empty record.
						detailByte = this.addLength(detailByte);
						respByte = copyValue(detailByte, respByte);

						detailByte = null;
					}
				}
			}
		}

		// When no record was produced (no array config, or only empty arrays), the packet is left
		// unchanged and only an error is logged.
		if (null == respByte) {
			if (log.isErrorEnabled()) {
				log.error("行内类8583报文明细数据组包异常");
			}
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("行内类8583报文明细数据组包明细长度为：[" + respByte.length
					+ "]");
			log.debug("行内类8583报文明细数据组包明细内容为：["
					+ new String(respByte) + "]");
		}

		// The offset is set to the total length, so the packet counts as fully written.
		packet.setBuff(respByte);
		packet.setOffset(respByte.length);

		if (log.isInfoEnabled()) {
			log.info("行内类8583报文明细数据组包结束");
		}
	}

	/**
	 * A null target returns the source array itself, not a copy. Otherwise a new array holds
	 * target then source; a 3-byte target and a 2-byte source give 5 bytes. Each call copies all
	 * bytes gathered so far again.
	 */
	protected byte[] copyValue(byte[] source, byte[] target) {
		byte[] res = null;
		byte[] tempByte = null;
		if (null == target) {
			res = source;

		} else {
			tempByte = (byte[]) target.clone();
			res = new byte[target.length + source.length];

			System.arraycopy(tempByte, 0, res, 0, tempByte.length);
			System.arraycopy(source, 0, res, tempByte.length, source.length);

		}
		return res;
	}

	/**
	 * Builds "+" plus the length text padded by repairZero to width 4; if that yields "0037" for a
	 * 37-byte body, the header is "+0037", which getLength reads back as 37.
	 */
	protected byte[] addLength(byte[] data) {
		int length = data.length;
		byte[] retByte = null;

		String retStr = "" + length;
		String lenStr = PackOrUnpackUtils.repairZero(retStr, 4, clientEncoding);

		lenStr = "+" + lenStr;
		byte[] lengthByte = lenStr.getBytes();
		if (log.isDebugEnabled()) {
			log.debug("行内类8583报文组报长度头为：["
					+ new String(lengthByte) + "]");
		}
		// changeEncode only decides whether the header is converted to EBCDIC; the body is not
		// converted here. unpack detects the header's form from its first byte, not from this
		// flag.
		if ("true".equals(changeEncode)) {
			lengthByte = New8583EBCD2ASCIITools.getEbcdicFromAscii(lengthByte);
		}

		// When encrypting, the header is rebuilt from the encrypted body length because unpack
		// slices by that length. The header is then itself encrypted after any EBCDIC conversion,
		// the reverse of unpack's decrypt-then-convert order.
		if ("true".equals(encrypt)) {
			if (log.isDebugEnabled()) {
				log.debug("行内类8583报文明细数据组包报文需要做加密处理");
			}
			data = EncryTool.encrypt(data);
			retStr = "" + data.length;
			lenStr = PackOrUnpackUtils.repairZero(retStr, 4, clientEncoding);
			lenStr = "+" + lenStr;
			lengthByte = lenStr.getBytes();
			if ("true".equals(changeEncode)) {
				lengthByte = New8583EBCD2ASCIITools
						.getEbcdicFromAscii(lengthByte);
			}
			lengthByte = EncryTool.encrypt(lengthByte);
		}

		retByte = new byte[data.length + lengthByte.length];

		System.arraycopy(lengthByte, 0, retByte, 0, lengthByte.length);
		System.arraycopy(data, 0, retByte, lengthByte.length, data.length);

		return retByte;

	}

	/**
	 * Null gives 0. Otherwise bytes 1 to 4 are decoded with the platform default charset:
	 * non-digits throw NumberFormatException, and fewer than five bytes throw an
	 * IndexOutOfBoundsException.
	 */
	protected int getLength(byte[] str) {

		if (null == str) {
			return 0;
		}

		// 跳过首字节的符号位，取后4位数字作为长度
		int length = Integer.parseInt(new String(str, 1,4));
		return length;
	}

	/**
	 * Handles one record at the packet's current offset: checks and parses the header as unpack
	 * does, decrypts the body if encrypt is on, and writes the clear body back into the packet's
	 * own buffer.
	 */
	private int detailDecrypt(InputPacket packet) {
		if (log.isDebugEnabled()) {
			log.debug("行内类8583报文明细数据拆包解密开始,packet.getOffset()为["
					+ packet.getOffset() + "]");
		}

		byte[] reqByte = packet.getBuff();

		String asciiOrEbcdicFlag = "E";
		// 取得下一次循环的长度字段，并且循环判断明细处理标志

		if (packet.getOffset() < 0
				|| headLength > reqByte.length - packet.getOffset()) {
			throw new IllegalArgumentException(
					"行内类8583报文明细数据拆包解密，明细长度域不完整");
		}
		byte[] lengthByte = new byte[headLength];
		System.arraycopy(reqByte, packet.getOffset(), lengthByte, 0, headLength);
		if (log.isDebugEnabled()) {
			log.debug("行内类8583报文明细数据拆包解密前的长度域的值为["
					+ new String(lengthByte) + "]");
			log.debug("是否加解密标识：[" + this.encrypt + "]");
		}

		if ("true".equals(this.encrypt)) {
			lengthByte = EncryTool.decrypt(lengthByte);
		}
		if (log.isDebugEnabled()) {
			log.debug("行内类8583报文明细数据拆包解密后的长度域的值为["
					+ new String(lengthByte) + "]");
		}

		if (lengthByte[0] == 0x2b) {
			asciiOrEbcdicFlag = "A";
		}

		if (asciiOrEbcdicFlag.equals("E")) {
			lengthByte = New8583EBCD2ASCIITools
					.getAsciiFromEbcdic(lengthByte);
		}
		if (log.isDebugEnabled()) {
			log.debug("明细数据长度域的值为：[" + new String(lengthByte) + "]");
		}
		int length = this.getLength(lengthByte);
		if (log.isDebugEnabled()) {
			log.debug("行内类8583报文明细数据拆包获得的明细数据长度为[" + length + "]");
		}

		if (length < 0
				|| length > reqByte.length - packet.getOffset() - headLength) {
			throw new IllegalArgumentException(
					"行内类8583报文明细数据拆包解密，明细长度[" + length
							+ "]超出剩余数据长度");
		}
		// Only the header is skipped, so the offset now points at the body, where the clear bytes
		// are written below.
		packet.advance(headLength);
		lengthByte = new byte[length];
		System.arraycopy(reqByte, packet.getOffset(), lengthByte, 0, length);

		if (log.isDebugEnabled()) {
			log.debug("行内类8583报文明细数据拆包解密前的明细域的值为["
					+ new String(lengthByte) + "]");
		}
		if ("true".equals(this.encrypt)) {
			lengthByte = EncryTool.decrypt(lengthByte);
		}
		if (log.isDebugEnabled()) {
			log.debug("行内类8583报文明细数据拆包解密后的明细域的值为["
					+ new String(lengthByte) + "]");
		}

		// After this copy the buffer holds the clear body in place of the stored bytes, with the
		// same start offset.
		System.arraycopy(lengthByte, 0, reqByte, packet.getOffset(), length);

		// The returned count covers header plus body; a 37-byte body gives 5 + 37 = 42.
		return length + headLength;
	}
}
