/*
 * Converts the detail section of an in-house 8583-style message between a raw byte buffer and
 * CompositeData, driven by the ArrayIOConfig entries of the given IOConfig. unpack walks the
 * buffer as back-to-back records, each a 5-byte length header ('+' and four digits, ASCII or
 * EBCDIC, optionally encrypted) followed by that many body bytes. It decodes each body field by
 * field through FieldConverterFactory, then either writes it to a BATCH<TRAN_ID>.txt file whose
 * path it returns in FILE_PATH, or adds it to the named array. pack reverses this: it reads detail
 * lines from that file or from the "details" array, splits them into fields, encodes each field to
 * its configured length and prefixes each record with a header from addLength. It also has a plain
 * path that just concatenates the lines. Every call on one instance reads the same setter-driven
 * state.
 */
package com.renribex.bobjesb.conv.packconv;

import com.bob.front.new8583.utils.New8583EBCD2ASCIITools;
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
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.EncryTool;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.bobjesb.util.PackOrUnpackUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 行内类8583报文拆包组包，只格式化明细信息
 * */
public class Iso8583PackageConverter implements PackageConverter {
	// 日志
	private static final Log log = LogFactory
			.getLog(Iso8583PackageConverter.class);
	/**
	 * Bytes in each record header: one sign byte plus four digit bytes, as read by getLength.
	 */
	private int headLength = 5;
	/**
	 * Overwritten by unpack with the name of each ArrayIOConfig it handles, so the value carries
	 * over between calls; pack does not read it and uses the literal "details" instead.
	 */
	private String arrayName = "details";
	// 是否加解密(true/false)
	private String encrypt = "true";
	// 长度头是否转换为EBCDIC编码(true/false)
	private String changeEncode = "true";
	// 是否把明细存入文件
	private boolean isFileStore = true;
	// 明细组包类型
	private String splitType = "D";
	// 明细分隔符
	private String delimiter = ",";
	// 文件编码
	private String fileEncoding = "UTF-8";
	// 与客户端交互报文编码
	private String clientEncoding = "GBK";

	/**
	 * Only the exact string "true" turns on EncryTool in unpack and addLength, while pack tests it
	 * case-insensitively when choosing its plain path, so "TRUE" skips encryption yet still keeps
	 * pack off that path.
	 */
	public void setEncrypt(String encrypt) {
		this.encrypt = encrypt;
	}

	/**
	 * Only the exact string "true" makes addLength convert headers to EBCDIC; unpack ignores this
	 * setting and detects the header encoding per record.
	 */
	public void setChangeEncode(String changeEncode) {
		this.changeEncode = changeEncode;
	}

	/**
	 * 是否把拆包的明细存入文件
	 * 
	 * @param isFileStore
	 */
	public void setIsFileStore(String isFileStore) {
		// Boolean.parseBoolean yields true only for "true" in any letter case; null or any other
		// text turns file storage off, so decoded records go into the array instead.
		this.isFileStore = Boolean.parseBoolean(isFileStore);
	}

	/**
	 * 明细组包类型 F：定长 D：分隔符
	 * 
	 * @param splitType
	 */
	public void setSplitType(String splitType) {
		// In pack, any value other than "F" (any case) splits lines on delimiter.
		this.splitType = splitType;
	}

	/**
	 * 明细文件编码
	 * 
	 * @param fileEncoding
	 */
	public void setFileEncoding(String fileEncoding) {
		// Used to write the detail file in unpack and to read it back in pack, so both directions
		// must use the same value.
		this.fileEncoding = fileEncoding;
	}

	/**
	 * 与客户端交互报文编码
	 * 
	 * @param clientEncoding
	 */
	public void setClientEncoding(String clientEncoding) {
		// Charset for the bytes of pack's plain path, also passed to repairZero when building
		// headers.
		this.clientEncoding = clientEncoding;
	}

	/**
	 * 明细分隔符
	 * 
	 * @param delimiter
	 */
	public void setDelimiter(String delimiter) {
		// Passed to String.split, so it is a regular expression: characters such as "|" or "."
		// must be escaped to split literally.
		this.delimiter = delimiter;
	}

	public void unpack(InputPacket packet, CompositeData data, IOConfig config) {
		if (log.isInfoEnabled()) {
			log.info("行内类8583报文明细数据拆包开始");
		}
		CompositeData subData = null;
		InputPacket input = null;
		String fileName = null;
		File file = null;
		String filePath = null;
		FileOutputStream fileOutput = null;
		String tranID = null;
		// File mode needs both values from the per-thread Properties before anything is opened; if
		// either is missing the method logs and returns with data unchanged.
		if (isFileStore) {
			Properties prop = JMSThreadLocal.get();
			filePath = (String) prop.get("FILE_PATH");
			tranID = (String) prop.get("TRAN_ID");

			// 交易唯一标识
			if (tranID == null || tranID.equals("")) {
				if (log.isErrorEnabled()) {
					log.error("明细拆包异常，交易唯一标识[TRAN_ID]为空");
				}
				return;
			}

			// 文件路径
			if (filePath == null || filePath.equals("")) {
				if (log.isErrorEnabled()) {
					log.error("明细拆包异常，插件参数 文件存储路径[FILE_PATH]为空");
				}
				return;
			}

			if (!filePath.endsWith("/")) {
				filePath += "/";
			}
			// Example: FILE_PATH "out" and TRAN_ID "42" give "out/BATCH42.txt"; opening it creates
			// or truncates the file, replacing any earlier one for that TRAN_ID.
			fileName = filePath + "BATCH" + tranID + ".txt";
			file = new File(fileName);
			try {
				fileOutput = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				if (log.isErrorEnabled()) {
					log.error("行内类8583报文明细拆包，文件：[" + fileName + "]不存在", e);
				}
				throw new ExEsbException("30", "E021", "明细文件创建异常!", null, e);
			}
		}
		try {

			Object item;

			for (int i = 0; i < config.size(); i++) {
				item = config.getObject(i);
				// Only ArrayIOConfig entries are handled; other items in config are skipped.
				if (item instanceof ArrayIOConfig) {
					ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
					arrayName = arrayConfig.getName();
					if (null == data.getArray(arrayName)) {
						Array array = new Array();
						data.addArray(arrayName, array);
					}
					StructIOConfig structConf = arrayConfig.getStructItem();

					int count = structConf.getSize();
					// Each array entry decodes the whole packet buffer from index 0, whatever the
					// packet's current offset.
					int arraylen = packet.getBuff().length;

					int arraycount = 0;
					byte[] arrayByte = new byte[arraylen];
					byte[] listByte = null;
					int batchcount = 0;

					System.arraycopy(packet.getBuff(), 0, arrayByte, 0,
							arrayByte.length);

					if (log.isDebugEnabled()) {
						log.debug("行内类8583报文拆包，明细字段个数为[" + count + "],明细数据总长度为：["
								+ arraylen + "]");
					}

					// Records are consumed back to back until the cursor reaches the end; a
					// trailing fragment shorter than a header or body makes System.arraycopy
					// throw, and the catch below wraps that in ExEsbException.
					while (arraycount < arraylen) {

						subData = new CompositeData();
						String asciiOrEbcdicFlag = "";

						byte[] lengthByte = new byte[headLength];
						System.arraycopy(arrayByte, arraycount, lengthByte, 0,
								headLength);
						arraycount += headLength;

						// Decryption runs before the encoding check, so the '+' test looks at the
						// decrypted header bytes.
						if ("true".equals(encrypt)) {
							lengthByte = EncryTool.decrypt(lengthByte);
						}

						// 长度头以ASCII的'+'开头则为ASCII编码，否则为EBCDIC编码
						if (lengthByte[0] == '+') {
							asciiOrEbcdicFlag = "A";
						} else {
							asciiOrEbcdicFlag = "E";
						}
						if (asciiOrEbcdicFlag.equals("E")) {
							lengthByte = New8583EBCD2ASCIITools
									.getAsciiFromEbcdic(lengthByte);
						}
						// EBCDIC headers were turned into ASCII above so this parse works for
						// both; e.g. header "+0123" announces a 123-byte body.
						int length = getLength(lengthByte);
						batchcount++;
						if (log.isDebugEnabled()) {
							log.debug("行内类8583报文拆包，第[" + batchcount
									+ "条明细长度为[" + length + "]");
						}
						listByte = new byte[length];
						System.arraycopy(arrayByte, arraycount, listByte, 0,
								listByte.length);
						arraycount += length;

						// The cursor has already moved past the body, so the header length counts
						// bytes as stored in the buffer, before decryption.
						if ("true".equals(encrypt)) {
							listByte = EncryTool.decrypt(listByte);
						}

						input = new InputPacket(listByte);

						Object fieldItem;
						FieldIOConfig conf;
						String mode;
						FieldConverter fc;
						String details = "";
						// Each converter reads from the same InputPacket in turn, so the order of
						// struct items must match the field layout of the body.
						for (int k = 0; k < count; k++) {

							fieldItem = structConf.getItem(k);
							if (fieldItem instanceof FieldIOConfig) {
								conf = (FieldIOConfig) fieldItem;
								mode = conf.getStoreMode();
								conf.getName();

								fc = FieldConverterFactory
										.getInstance()
										.getFieldConverter(mode);
								fc.unpack(input, subData, conf);
							}
						}
						// In file mode each record must yield a DETAILS field; its text plus a
						// newline becomes one line of the file, the form pack reads back line by
						// line.
						if (isFileStore) {
							Field detailsField = subData.getField("DETAILS");
							String detailsValue = detailsField.strValue()
									+ "\n";
							log.debug("明细数据:" + detailsValue);
							DataTools.writeFile(fileOutput, detailsValue,
									fileEncoding);
						} else {
							data.getArray(arrayName).addStruct(subData);
						}
					}

				}
			}
			// Added after all arrays are processed so pack can locate the file; outside file mode
			// fileName is still null here.
			data.addField("FILE_PATH", DataTools.getStringField(fileName));
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("行内类8583报文明细拆包异常", e);
			}
			throw new ExEsbException("30", "E021", "明细写文件异常!", null, e);
		} finally {
			// The stream is closed whether decoding succeeded or not; an exception thrown on close
			// replaces any exception already in flight.
			try {
				if (fileOutput != null) {
					fileOutput.close();
				}
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭文件句柄异常，文件不存在", e);
				}
				throw new ExEsbException("30", "E021", "关闭文件句柄异常，文件不存在",
						null, e);
			}
		}
		if (log.isInfoEnabled()) {
			log.info("行内类8583报文明细数据拆包结束");
		}
	}

	/**
	 * Takes records from the file named by FILE_PATH or from the "details" array, removing that
	 * entry from data; with neither present it logs and returns without touching packet.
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
		Field filePathField = data.getField("FILE_PATH");
		String fileName = null;
		String fileData = null;
		String detailsStr = "";
		String[] fileDataStr = new String[0];
		BufferedReader bufferReader = null;
		boolean isFileReadFlag = true;
		boolean isWhile = true;
		// 记录缓存数量
		int arraySize = 0;
		ByteArrayOutputStream byteOutput = null;
		int detailsCount = 0;
		// 优先从文件读取明细，否则从缓存读取
		if (filePathField != null && !filePathField.strValue().equals("")) {
			fileName = filePathField.strValue();
			if (log.isDebugEnabled()) {
				log.debug("行内类8583报文根据文件内容明细组包，文件名为：[" + fileName + "]");
			}
			data.removeObject("FILE_PATH");
			try {
				bufferReader = new BufferedReader(new InputStreamReader(
						new FileInputStream(fileName), fileEncoding));
			} catch (FileNotFoundException e) {
				if (log.isErrorEnabled()) {
					log.error("缓冲文件流异常，文件未找到", e);
				}
				throw new ExEsbException("30", "E321", "缓冲文件流异常，文件未找到", data, e);
			} catch (UnsupportedEncodingException e) {
				if (log.isErrorEnabled()) {
					log.error("缓冲文件流异常，文件字符集类型不匹配[UnsupportedEncodingException]",e);
				}
				throw new ExEsbException("30", "E321", "缓冲文件流异常，文件字符集类型不匹配", data, e);
			}
		} else {
			// Array mode copies every struct's DETAILS string up front, so each struct must carry
			// that field.
			if (data.contains("details")) {
				isFileReadFlag = false;
				Array detailsArr = data.getArray("details");
				arraySize = detailsArr.size();
				fileDataStr = new String[arraySize];
				for (int i = 0; i < arraySize; i++) {
					fileDataStr[i] = detailsArr.getStruct(i)
							.getField("DETAILS").strValue();
				}
				data.removeObject("details");
			} else {
				if (log.isErrorEnabled()) {
					log.error("明细数据组包异常！");
				}
				return;
			}
		}

		try {

			// Plain path: with encryption and EBCDIC off and fixed-width split, records are joined
			// as text with no length headers and no per-field conversion.
			if (!encrypt.equalsIgnoreCase("true")
					&& !changeEncode.equalsIgnoreCase("true")
					&& splitType.equalsIgnoreCase("F")) {
				// A blank line ends file input, so lines after it are ignored.
				if (isFileReadFlag) {
					String line;
					while ((line = DataTools.readFile(bufferReader, fileEncoding)) != null
							&& !line.trim().equals("")) {
						detailsStr += line;
						detailsCount++;
					}
				}
				// In file mode fileDataStr is still the empty array, so this loop only adds
				// array-mode records.
				for (int j = 0; j < fileDataStr.length; j++) {
					detailsStr += fileDataStr[j];
					detailsCount++;
				}
				try {
					respByte = detailsStr.getBytes(clientEncoding);
					byteOutput = new ByteArrayOutputStream();
					byteOutput.write(respByte);
				} catch (UnsupportedEncodingException e) {
					if (log.isErrorEnabled()) {
						log.error("字符串转换为byte流异常", e);
					}
				}
			} else {
				// General path: split each record into field strings, pack each field with its
				// converter, and prefix the joined bytes with a header from addLength.
				for (int j = 0; j < config.size(); j++) {
					Object item = config.getObject(j);
					if (item instanceof ArrayIOConfig) {
						ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
						// A fresh buffer per ArrayIOConfig means only the last array's output
						// reaches the packet.
						byteOutput = new ByteArrayOutputStream();
						StructIOConfig structConf = arrayConfig.getStructItem();
						int count = structConf.getSize();
						int m = 0;
						while (isWhile) {
							if (log.isDebugEnabled()) {
								log.debug("行内类8583报文组包处理第[" + m + "]条数据");
							}
							String arrayStr = "";

							if (isFileReadFlag) {
								arrayStr = DataTools.readFile(bufferReader,
										fileEncoding);
								if (arrayStr == null || arrayStr.trim().equals("")) {
									isWhile = false;
									break;
								}
								detailsCount++;
							} else {
								if (m >= fileDataStr.length) {
									isWhile = false;
									break;
								}
								arrayStr = fileDataStr[m];
								detailsCount++;
							}

							String[] fieldArr = null;
							// The -1 limit keeps trailing empty fields; e.g. "a,,b," splits into
							// "a", "", "b", "".
							if (!splitType.equalsIgnoreCase("F")) {
								fieldArr = arrayStr.split(delimiter, -1);
							} else {
								// Lines are cut by each field's configured length in order; e.g.
								// lengths 3 and 2 turn "ABCDE" into "ABC" and "DE", and a line
								// shorter than the total makes substring throw.
								int strCount = 0;
								Object fieldItem = null;
								fieldArr = new String[count];
								for (int k = 0; k < count; k++) {
									fieldItem = structConf.getItem(k);
									subPacket = new OutputPacket();
									if (fieldItem instanceof FieldIOConfig) {
										FieldIOConfig conf = (FieldIOConfig) fieldItem;
										conf.getStoreMode();
										int length = conf.getLength();
										fieldArr[k] = arrayStr.substring(strCount,
												strCount + length);
										strCount += length;
									}

								}

							}
							for (int k = 0; k < count; k++) {

								Object fieldItem = structConf.getItem(k);
								subPacket = new OutputPacket();
								if (fieldItem instanceof FieldIOConfig) {

									FieldIOConfig conf = (FieldIOConfig) fieldItem;

									String mode = conf.getStoreMode();

									arrayStr = fieldArr[k];
									CompositeData arrayCD = new CompositeData();
									Field arrayField = null;
									// String and int fields stay text; any other type is parsed as
									// a double, with null or empty becoming 0.0 and non-numeric
									// text throwing NumberFormatException.
									if (conf.getType().equals(
											FieldType.FIELD_STRING)
											|| conf.getType() == FieldType.FIELD_STRING
											|| conf.getType().equals(
													FieldType.FIELD_INT)) {
										arrayField = DataTools
												.getStringField(arrayStr);
									} else {
										if (arrayStr == null
												|| arrayStr.equals("")) {
											arrayField = DataTools
													.getDoubleField(0.0);
										} else {
											arrayField = DataTools
													.getDoubleField(Double
															.parseDouble(arrayStr));
										}
									}
									arrayCD.addField("DETAILS", arrayField);
									FieldConverter fc = FieldConverterFactory
											.getInstance().getFieldConverter(
													mode);
									fc.pack(subPacket, arrayCD, conf);
									// Exactly conf.getLength() bytes are taken from the
									// converter's buffer, so the converter must produce at least
									// that many or arraycopy throws.
									fieldByte = new byte[conf.getLength()];
									System.arraycopy(subPacket.getBuff(), 0,
											fieldByte, 0, fieldByte.length);
									detailByte = copyValue(fieldByte,
											detailByte);
								}
							}
							// A record whose struct holds no FieldIOConfig produces no bytes and
							// no header.
							if (null != detailByte) {
								detailByte = addLength(detailByte);
								byteOutput.write(detailByte);
								detailByte = null;
							}
							// In array mode the loop stops after the last element; in file mode m
							// only counts records for logging, and the loop stops on a blank or
							// missing line.
							if (!isFileReadFlag && fileDataStr.length <= (m + 1)) {
								isWhile = false;
								break;
							} else {
								m++;
							}
						}
					}
				}
			}

		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error("行内类8583报文明细组包异常", ex);
			}
			throw new ExEsbException("30", "E321", "打包发生异常", data, ex);
		} finally {
			try {
				if (bufferReader != null) {
					bufferReader.close();
				}
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("行内类8583报文组包关闭文件缓冲流异常", e);
				}
				throw new ExEsbException("30", "E321",
						"行内类8583报文组包关闭文件缓冲流异常", data, e);
			}
			// A null buffer means the general path met no ArrayIOConfig; the packet is then left
			// unchanged.
			if (byteOutput == null) {
				if (log.isErrorEnabled()) {
					log.error("行内类8583报文明细数据组包异常");
				}
				return;
			}
			respByte = byteOutput.toByteArray();
			if (log.isDebugEnabled()) {
				log.debug("行内类8583报文明细数据组包明细长度为：[" + respByte.length + "]");
			}
			packet.setBuff(respByte);
			packet.setOffset(respByte.length);

			// Reports how many records were read on either path, but an existing batch_count is
			// kept.
			if (null == data.getField("batch_count")) {
				data.addField("batch_count",
						DataTools.getStringField(String.valueOf(detailsCount)));
			}
			try {
				byteOutput.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("行内类8583报文组包关闭字节缓冲流异常", e);
				}
				throw new ExEsbException("30", "E321",
						"行内类8583报文组包关闭字节缓冲流异常", data, e);
			}

		}
		if (log.isInfoEnabled()) {
			log.info("行内类8583报文明细数据组包结束");
		}
	}

	/**
	 * Returns target followed by source; with a null target it returns source itself, not a copy.
	 * E.g. target {1,2} and source {3} give {1,2,3}.
	 */
	private byte[] copyValue(byte[] source, byte[] target) {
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
	 * The header records the length before encryption, and is converted to EBCDIC before it is
	 * encrypted, the reverse of unpack's decrypt-then-decode order. Header and body are encrypted
	 * separately.
	 */
	private byte[] addLength(byte[] data) {
		// 在明细数据前加上"+"和4位长度组成的长度头
		int length = data.length;
		byte[] retByte = null;
		String retStr = length + "";
		String lenStr = PackOrUnpackUtils.repairZero(retStr, 4, clientEncoding);
		lenStr = "+" + lenStr;

		// getBytes() here uses the platform default charset.
		byte[] lengthByte = lenStr.getBytes();

		if ("true".equals(changeEncode)) {
			lengthByte = New8583EBCD2ASCIITools.getEbcdicFromAscii(lengthByte);
		}

		if ("true".equals(encrypt)) {
			lengthByte = EncryTool.encrypt(lengthByte);
			data = EncryTool.encrypt(data);
		}

		retByte = new byte[data.length + lengthByte.length];
		System.arraycopy(lengthByte, 0, retByte, 0, lengthByte.length);
		System.arraycopy(data, 0, retByte, lengthByte.length, data.length);

		return retByte;

	}

	/**
	 * Parses the four characters after the sign byte as decimal, e.g. "+0123" gives 123; a
	 * non-digit there throws NumberFormatException, and an array shorter than five bytes makes the
	 * String constructor throw.
	 */
	private int getLength(byte[] str) {
		if (null == str)
			return 0;
		int length = Integer.parseInt(new String(str, 1, 4));
		return length;
	}

}
