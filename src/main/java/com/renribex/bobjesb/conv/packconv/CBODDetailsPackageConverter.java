/*
 * Converts CBOD detail message bodies between raw bytes and CompositeData arrays. unpack reads the
 * buffer as a run of records, each a headLength-byte length header followed by a body; the body's
 * first listNameLength bytes name the sub-array the record belongs to. pack walks the data's
 * arrays and emits records in that same layout. Both first call getSecurityConfig, which lazily
 * obtains the session manager and decides the ccsid, encryption flag and channel. Both finish by
 * reconciling the "batch_count" field with the number of records actually handled.
 */
package com.renribex.bobjesb.conv.packconv;

import com.bob.front.cbod.utils.CBODEBCD2ASCIITools;
import com.bob.front.cbod.utils.CBODSecurityTools;
import com.bob.front.cbod.utils.CBODTools;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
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
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CBOD明细报文解析
 * 
 */
public class CBODDetailsPackageConverter implements PackageConverter {
	private static final Log log = LogFactory.getLog(CBODDetailsPackageConverter.class);
	
	/** 区分是输入还是输出，INPUT代表输入，其他代表输出 */
	private String messageType = "CBODMSGTYPE";
	
	/** 明细长度报文头的长度 */
	private int headLength = 6;
	
	/** 数组名称长度 */
	private int listNameLength = 10;
	
	/** 是否加密：true 加密，false 不加密 */
	private boolean securityFlag = true;
	
	/** 字符集编码 */
	private String encoding = "GBK";
	
	/**
	 * 字符转换编码：>0:EBCDIC与ASCII之间的转换 其他：不做字符之间的转换
	 */
	private int ccsid = 935;
	
	/**
	 * Default channel passed to CBODSecurityTools.getKey when the session supplies none.
	 */
	private String channel = "ESB001";
	
	/**
	 * Filled lazily by initSessionManager on first use and kept for later calls on this instance.
	 */
	private SessionManager sessionManager = null;
	
	/**
	 * Only the exact value "INPUT" makes getSecurityConfig read the CBOD_MESSAGE_INPUT_* session
	 * values. Any other value reads the OUTPUT ones, and only when unpacking.
	 */
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case, so null or any other
	 * text turns encryption off.
	 */
	public void setEncrypt(String encrypt) {
		this.securityFlag = Boolean.parseBoolean(encrypt);
	}
	
	/**
	 * Used to decode record names in unpack, to pad and encode them in pack, and for the length
	 * header in addLength.
	 */
	public void setencoding(String encoding) {
		this.encoding = encoding;
	}
	
	/**
	 * Only a default: a session value can override it. A positive value turns on EBCDIC/ASCII
	 * conversion and the boolIsEKey crypto flag. Zero or negative leaves bytes unconverted.
	 */
	public void setCcsid(int ccsid) {
		this.ccsid = ccsid;
	}

	/**
	 * Integer.parseInt throws NumberFormatException on non-numeric text. The value fixes the
	 * header width in both directions.
	 */
	public void setHeadLength(String tmpheadLength) {
		this.headLength = Integer.parseInt(tmpheadLength);
	}
	
	/**
	 * Non-numeric text throws NumberFormatException here as well.
	 */
	public void setListNameLength(String tmplistNameLength) {
		this.listNameLength = Integer.parseInt(tmplistNameLength);
	}
	
	/**
	 * 对明细返回的报文进行拆包结构化
	 */
	public void unpack(InputPacket packet, CompositeData data, IOConfig config) {
		if (log.isDebugEnabled()) {
			log.debug("CBOD明细报文解析,数据拆包开始...");
		}
		
		try {
			//根据配置文件读取出的属性进行拆包处理
			CompositeData subData = null;
			
			//读取安全配置
			HashMap<String, String> securityConfigMap = new HashMap<String, String>();
			// isUnpack is true, so when messageType is not "INPUT" the OUTPUT session values
			// apply.
			getSecurityConfig(securityConfigMap, true);
			
			// The session values are strings. A non-numeric ccsid throws here, and the catch below
			// wraps it into ExEsbException.
			int tmpccsid = Integer.parseInt(securityConfigMap.get("CBOD_MESSAGE_INPUT_CCSID"));
			boolean tmpsecurityFlag = Boolean.parseBoolean(securityConfigMap.get("CBOD_MESSAGE_INPUT_SECURITY"));
			String tmpChannel = securityConfigMap.get("CBOD_MESSAGE_INPUT_CHANNEL");
			
			//根据ccsid，计算出加解密类的参数
			boolean boolIsEKey = false;
			if (tmpccsid > 0) {
				boolIsEKey = true;
			}
			
			//获取加密密钥
			byte[] key = null;
			// The key is fetched only when encryption is on; otherwise it stays null and decrypt
			// is never called.
			if (tmpsecurityFlag) {
				key = CBODSecurityTools.getKey(tmpChannel);
			}
			
			int configSize = config.size();
			if (log.isDebugEnabled()) {
				log.debug("CBOD明细报文解析,数据拆包,配置数为:[" + configSize + "]...");
			}
			
			//拆包逻辑
			for (int i = 0; i < configSize; i++) {
				// Only ArrayIOConfig entries are processed; other configuration items are ignored.
				Object item = config.getObject(i);
				if (log.isDebugEnabled()) {
					log.debug("CBOD明细报文解析,数据拆包,处理第:[" + i + "]条配置...");
				}
				
				//对数组进行拆包操作
				if (item instanceof ArrayIOConfig) {
					ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
					String arrayName = arrayConfig.getName();
					if (log.isDebugEnabled()) {
						log.debug("CBOD明细报文解析,数据拆包,数组名为:[" + arrayName + "]...");
					}
					
					//判断该数组节点是否已存在
					Array array = data.getArray(arrayName);
					if (null == array) {
						array = new Array();
						data.addArray(arrayName, array);
					}
					
					//获取明细（列表）配置文件
					StructIOConfig structConf = arrayConfig.getStructItem();
					int structSize = structConf.getSize();
					if (log.isDebugEnabled()) {
						log.debug("CBOD明细报文解析,数据拆包,明细结构数为:[" + structSize + "]...");
					}
					
					// The whole packet buffer from index 0 is treated as the detail area.
					int arraylen = packet.getBuff().length;
					int arraycount = 0;
					byte[] arrayByte = new byte[arraylen];
					byte[] listByte = null;
					int batchcount = 0;
					
					//System.arraycopy(来源数组，来源数组的起始下标，目标数组，目标数组的起始下标，需要复制的长度)
					System.arraycopy(packet.getBuff(), 0, arrayByte, 0, arrayByte.length);
					if (log.isDebugEnabled()) {
						log.debug("CBOD明细报文解析,数据拆包,明细数据总长度为:[" + arraylen + "]...");
					}
					
					//对整个明细数组处理
					while (arraycount < arraylen) {
						byte[] lengthByte = new byte[headLength];
						
						//获取明细长度报文头信息
						System.arraycopy(arrayByte, arraycount, lengthByte, 0, lengthByte.length);
						arraycount += lengthByte.length;
						// The header is decrypted before charset conversion, the reverse of
						// addLength, which converts and then encrypts.
						if (tmpsecurityFlag) {
							lengthByte = CBODSecurityTools.decrypt(lengthByte, key, boolIsEKey);
						}
						
						if (tmpccsid > 0) {
							lengthByte = CBODEBCD2ASCIITools.getAsciiFromEbcdic(lengthByte);
						}
						String lengthStr = new String(lengthByte);
						// The header must be plain digits; spaces or other characters make
						// parseInt fail.
						int length = Integer.parseInt(lengthStr);
						if (log.isDebugEnabled()) {
							log.debug("CBOD明细报文解析,数据拆包,第[" + batchcount + "]条明细长度为:[" + length + "]...");
						}
						
						//明细长度须在剩余报文范围内
						if (length < 0 || length > arraylen - arraycount) {
							throw new IOException("CBOD明细报文解析,第[" + batchcount + "]条明细长度:[" + length
									+ "]超出剩余报文长度:[" + (arraylen - arraycount) + "]");
						}
						
						//获取明细内容并解密
						listByte = new byte[length];
						System.arraycopy(arrayByte, arraycount, listByte, 0, listByte.length);
						if (log.isDebugEnabled()) {
							log.debug("CBOD明细报文解析,数据拆包,第[" + batchcount + "]条明细内容以Base64格式显示为:[" + CBODTools.base64Encoder(listByte) + "]...");
						}
						
						// The cursor advances by the encrypted length, which is what the header
						// declares, before decryption may change the body size.
						arraycount += listByte.length;
						if (tmpsecurityFlag) {
							listByte = CBODSecurityTools.decrypt(listByte, key, boolIsEKey);
						}
						
						//获取明细名称（不足部分补空格）,并对明细名称做转码处理，得到明细数组名称
						byte[] listNameByte = new byte[listNameLength];
						// A body shorter than listNameLength throws here. The name is trimmed
						// below, so space padding from pack is removed.
						System.arraycopy(listByte, 0, listNameByte, 0, listNameByte.length);
						if (tmpccsid > 0) {
							listNameByte = CBODEBCD2ASCIITools.getAsciiFromEbcdic(listNameByte);
						}
						String subArrayName = new String(listNameByte, encoding);
						subArrayName = subArrayName.trim();
						
						//获取明细结构配置
						ArrayIOConfig subArrayConfigItem = structConf.getArray(subArrayName);
						// Unknown names are skipped after the cursor has already moved past the
						// body. They are also not counted in batchcount.
						if (subArrayConfigItem == null) {
							if (log.isWarnEnabled()) {
								log.warn("CBOD明细报文解析,不存在名称为:[" + subArrayName + "]的明细结构配置,该明细结构不做拆包处理!");
							}
							
							continue;
						}
						
						//获取明细内某一数据的结构体配置
						StructIOConfig subArrayStructConfig = subArrayConfigItem.getStructItem();
						int subArrayStructFieldCount = subArrayStructConfig.getSize();
						if (log.isDebugEnabled()) {
							log.debug("CBOD明细报文解析,数据拆包,第[" + batchcount + "]条明细内容结构名称为:[" + subArrayName + "],该明细结构字段个数为:["
									+ subArrayStructFieldCount + "]...");
						}
						
						byte[] listDataByte = new byte[listByte.length - listNameByte.length];
						System.arraycopy(listByte, listNameByte.length, listDataByte, 0, listDataByte.length);
						// Field converters consume this packet in configuration order, each
						// starting where the previous one stopped.
						InputPacket input = new InputPacket(listDataByte);
						
						subData = new CompositeData();
						
						// Records of the same name accumulate as structs in one top-level array of
						// data.
						Array subArray = data.getArray(subArrayName);
						if (subArray == null) {
							subArray = new Array();
							data.addArray(subArrayName, subArray);
						}
						
						// The struct is attached before its fields are filled. If a converter
						// fails, the partly filled struct stays in data when the exception is
						// thrown.
						subArray.addStruct(subData);
						
						/***按照基础框架数据格式对明细进行拆包***/
						
						for (int k = 0; k < subArrayStructFieldCount; k++) {
							Object fieldItem = subArrayStructConfig.getItem(k);
							if (fieldItem instanceof FieldIOConfig) {
								FieldIOConfig conf = (FieldIOConfig) fieldItem;
								String mode = conf.getStoreMode();
								String name = conf.getName();
								
								if (log.isDebugEnabled()) {
									log.debug("CBOD明细报文解析,数据拆包,处理字段:[" + name + "]...");
								}
								
								FieldConverter fc = FieldConverterFactory.getInstance().getFieldConverter(mode);
								fc.unpack(input, subData, conf);
							}
						}
						
						batchcount++;
					}
					
					//将拆包获取的明细条目数设置到明细数据总笔数中
					setBatchCount(data, batchcount, true);
				}
			}
		} catch (Exception e) {
			// Every failure, including parse and bounds errors, is reported as code "E331" with
			// the data attached.
			throw new ExEsbException("30", "E331",
					"[CBODPackageConverter] PACK Catch [Exception]!", data, e);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("CBOD明细报文解析,数据拆包结束...");
		}
	}
	
	/**
	 * 对明细请求报文进行组包
	 */
	public void pack(OutputPacket packet, CompositeData data, IOConfig config) {
		if (log.isDebugEnabled()) {
			log.debug("CBOD明细报文解析,数据组包开始...");
		}
		
		// Collects the encoded records of every array in order; its bytes become the packet
		// buffer.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			byte[] respByte = null;
			
			//读取安全配置
			HashMap<String, String> securityConfigMap = new HashMap<String, String>();
			// isUnpack is false, so unless messageType is "INPUT" only the field defaults are
			// used.
			getSecurityConfig(securityConfigMap, false);
			
			int tmpccsid = Integer.parseInt(securityConfigMap.get("CBOD_MESSAGE_INPUT_CCSID"));
			boolean tmpsecurityFlag = Boolean.parseBoolean(securityConfigMap.get("CBOD_MESSAGE_INPUT_SECURITY"));
			String tmpChannel = securityConfigMap.get("CBOD_MESSAGE_INPUT_CHANNEL");
			
			//根据ccsid，计算出加解密类的参数
			boolean boolIsEKey = false;
			// "E" when EBCDIC conversion is on, else "A"; it is passed to CBODTools.repairZero for
			// the length header.
			String ebcdicAsciiFlag = "A";
			if (tmpccsid > 0) {
				boolIsEKey = true;
				ebcdicAsciiFlag = "E";
			}
			
			byte[] key = null;
			if (tmpsecurityFlag) {
				key = CBODSecurityTools.getKey(tmpChannel);
			}
			
			int configSize = config.size();
			if (log.isDebugEnabled()) {
				log.debug("CBOD明细报文解析,数据组包,配置数为:[" + configSize + "]...");
			}
			
			//组包逻辑
			for (int j = 0; j < config.size(); j++) {
				Object item = config.getObject(j);
				if (log.isDebugEnabled()) {
					log.debug("CBOD明细报文解析,数据组包,组包处理第[" + j + "]条配置...");
				}
				
				//对数组进行组包操作
				if (item instanceof ArrayIOConfig) {
					ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
					String arrayName = arrayConfig.getName();
					if (log.isDebugEnabled()) {
						log.debug("CBOD明细报文解析,数据组包,数组名为:[" + arrayName + "]...");
					}
					
					//获取明细结构
					StructIOConfig structConf = arrayConfig.getStructItem();
					
					// Iterates the top-level keys of data. An entry is packed only if it is an
					// Array whose name has a sub-configuration, so the string batch_count field is
					// passed over.
					Iterator iterator = data.iterator();
					int batchcount = 0;
					// Counts sub-array names actually packed. batchcount counts the individual
					// records.
					int listNameNum = 0;
					while (iterator.hasNext()) {
						// 取得结构名称
						String listName = (String) iterator.next();
						// 取得对应的结构数据
						Object object = data.getObject(listName);
						
						// 只处理数组类型，对于STRING或者其它类型无需处理
						if (object instanceof Array) {
							// 取得实际结构
							Array subArray = (Array) object;
							
							//获取某一条明细的数据配置
							ArrayIOConfig subArrayConfigItem = structConf.getArray(listName);
							if (subArrayConfigItem == null) {
								if (log.isWarnEnabled()) {
									log.warn("CBOD明细报文解析,数据组包,不存在名称为:[" + listName + "]的明细结构配置,该明细结构不做组包处理!");
								}
								
								continue;
							}
							
							//获取明细内容的结构配置
							StructIOConfig subArrayStructConfig = subArrayConfigItem.getStructItem();
							int subArrayStructFieldCount = subArrayStructConfig.getSize();
							if (log.isDebugEnabled()) {
								log.debug("CBOD明细报文解析,数据组包,处理第[" + listNameNum + "]条明细结构:[" + listName + "],该明细结构字段个数为:["
										+ subArrayStructFieldCount + "]...");
							}
							
							//对明细数据逐字段解析并组包
							int subArraySize = subArray.size();
							int n = 0;
							// Each struct in the array becomes one record: padded name, then the
							// fields, then a length header.
							for (int m = 0; m < subArraySize; m++) {
								CompositeData arrayCD = subArray.getStruct(m);
								if (log.isDebugEnabled()) {
									log.debug("CBOD明细报文解析,数据组包,第[" + listNameNum + "]条明细结构:[" + listName + "],一条明细组包前数据为:[" + arrayCD + "]...");
								}
								
								//先处理明细标志域，加上明细标志域名称（不足补空格）
								listName = CBODTools.repairChar(listName, listNameLength, encoding, " ", false);
								byte[] nameBytes = listName.getBytes(encoding);
								if (tmpccsid > 0) {
									nameBytes = CBODEBCD2ASCIITools.getEbcdicFromAscii(nameBytes);
								}
								// With a null target, copyValue returns nameBytes itself as the
								// start of the record.
								byte[] detailByte = copyValue(nameBytes, null);
								
								//对于一条明细里面的每一个字段进行组包处理
								for (int i = 0; i < subArrayStructFieldCount; i++) {
									Object fieldItem = subArrayStructConfig.getItem(i);
									byte[] fieldByte = null;
									// A fresh packet per field, so its offset starts at 0 and
									// getOffset gives only this field's size.
									OutputPacket subPacket = new OutputPacket();
									if (fieldItem instanceof FieldIOConfig) {
										FieldIOConfig conf = (FieldIOConfig) fieldItem;
										String mode = conf.getStoreMode();
										String fieldName = conf.getName();
										FieldType fieldType = conf.getType();
										int fieldLength = conf.getLength();
										
										//明细数据字段判空处理
										if (arrayCD.getField(fieldName) == null) {
											if (log.isWarnEnabled()) {
												log.warn("CBOD明细报文解析,数据组包,明细字段:[" + fieldName + "]不存在,按照类型:["
														+ fieldType + "]自动补全...");
											}
											
											if (fieldType.equals(FieldType.FIELD_STRING)) {
												Field field = DataTools.getStringField(" ");
												arrayCD.addField(fieldName, field);
											} else if (conf.getType().equals(FieldType.FIELD_INT)) {
												Field field = DataTools.getStringField("0");
												arrayCD.addField(fieldName, field);
											} else {
												Field field = DataTools.getDoubleField(0.0);
												arrayCD.addField(fieldName, field);
											}
										}
										
										FieldConverter fc = FieldConverterFactory.getInstance().getFieldConverter(mode);
										fc.pack(subPacket, arrayCD, conf);
										
										// With a nonzero configured length, exactly that many
										// bytes are taken from the converter's buffer, e.g. 8 for
										// a length-8 field. With zero, the bytes the converter
										// wrote are taken.
										if (fieldLength != 0) {
											fieldByte = new byte[fieldLength];
										} else {
											fieldByte = new byte[subPacket.getOffset()];
										}
										
										System.arraycopy(subPacket.getBuff(), 0, fieldByte, 0, fieldByte.length);
										
										if (log.isDebugEnabled()) {
											log.debug("CBOD明细报文解析,数据组包,明细字段:[" + fieldName + "],处理后长度为:[" + fieldLength
													+ "],处理后偏移量为:[" + subPacket.getOffset() + "],处理后内容Base64格式显示为:["
													+ CBODTools.base64Encoder(fieldByte) + "]...");
										}
										
										// Appends the field bytes to the record; each call
										// allocates a new combined array.
										detailByte = copyValue(fieldByte, detailByte);
									}
								}
								
								if (null != detailByte) {
									if (log.isDebugEnabled()) {
										log.debug("CBOD明细报文解析,明细数据组包第[" + n + "]条明细内容Base64格式显示为：["
												+ CBODTools.base64Encoder(detailByte) + "]...");
									}
									
									// Encrypts the finished record (when enabled) and prefixes its
									// length header.
									detailByte = addLength(detailByte, tmpccsid, tmpsecurityFlag, key, boolIsEKey,
											ebcdicAsciiFlag);
									baos.write(detailByte);
									
									n++;
									batchcount++;
									// Cleared so the next struct starts a new record from its
									// name.
									detailByte = null;
								}
							}
							
							listNameNum++;
						}
					}
					
					//将组包的明细条目数设置到头域条目数中
					setBatchCount(data, batchcount, false);
				}
			}
			
			//明细报文组包结束
			respByte = baos.toByteArray();
			
			if (log.isDebugEnabled()) {
				log.debug("CBOD明细报文解析,数据组包,明细总长度为：[" + respByte.length + "]...");
				log.debug("CBOD明细报文解析,数据组包,明细内容Base64格式显示为：[" + CBODTools.base64Encoder(respByte) + "]...");
			}
			
			// The offset is set to the full length so the packet reports all written bytes.
			packet.setBuff(respByte);
			packet.setOffset(respByte.length);
		} catch (Exception e) {
			// Any failure is reported as code "E311" with the data attached.
			throw new ExEsbException("30", "E311",
					"[CBODPackageConverter] PACK Catch [Exception]!", data, e);
		} finally {
			// The stream is closed even on failure; a close error is only logged.
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					if (log.isErrorEnabled()) {
						log.error("CBOD明细报文解析,关闭ByteArrayOutputStream流时捕获[IOException],忽略该异常!", e);
					}
				}
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug("CBOD明细报文解析,数据组包结束...");
		}
	}
	
	/**
	 * 设置从报文中获取的明细笔数，传入参数isUnpack为true时表示为拆包，false表示组包
	 * 
	 * @param data
	 *            数据对象实体类
	 * @param batchcount
	 *            明细数据条目
	 * @param isUnpack
	 *            拆包或组包标志，true：为拆包，false为组包
	 */
	@SuppressWarnings("deprecation")
	private void setBatchCount(CompositeData data, int batchcount, boolean isUnpack) {
		// Only labels the log messages for the pack or unpack direction.
		String strPackMode = "数据组包";
		if (isUnpack) {
			strPackMode = "数据拆包";
		}
		
		// If data has no batch_count yet, the counted number is stored as a string.
		Field dataBatchCountField = data.getField("batch_count");
		if (dataBatchCountField == null) {
			//设置数据总笔数
			data.addField("batch_count", DataTools.getStringField(batchcount + ""));
		} else {
			// An existing value must be numeric; otherwise NumberFormatException reaches the
			// caller's catch and is wrapped.
			int dataBatchCount = Integer.parseInt(dataBatchCountField.getValue().toString());
			//判断实际的明细数据数与头部声明的是否一致，如果不一致则进行覆盖处理
			if (batchcount != dataBatchCount) {
				if (log.isWarnEnabled()) {
					log.warn("CBOD明细报文解析," + strPackMode + ",明细笔数与头部声明不符!头部声明的明细笔数为:" + "["
							+ dataBatchCount + "],但实际的明细笔数为:[" + batchcount + "]!");
				}
				
				// The count found wins. Example: header says 3, five records were handled, so the
				// field becomes "5".
				dataBatchCountField.setValue(batchcount + "");
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug("CBOD明细报文解析," + strPackMode + ",实际的明细笔数为:[" + batchcount + "]...");
		}
	}
	
	/**
	 * 拼接字节数据的方法
	 * 
	 * @param source
	 *            源数据
	 * @param target
	 *            目标数据
	 * @return 拼接后数据
	 */
	protected byte[] copyValue(byte[] source, byte[] target) {
		// A null target returns source itself, not a copy. Otherwise a new array holds target
		// followed by source, e.g. 10 + 8 bytes give 18.
		byte[] res = null;
		byte[] tempByte = null;
		
		if (null == target) {
			res = source;
		} else {
			tempByte = (byte[]) target.clone();
			res = new byte[target.length + source.length];
			
			//System.arraycopy(来源数组, 来源数组起始点, 目标数组, 目标数组起始点, 复制长度)
			System.arraycopy(tempByte, 0, res, 0, tempByte.length);
			System.arraycopy(source, 0, res, tempByte.length, source.length);
		}
		
		return res;
	}
	
	/**
	 * 在数据前加上长度报文头，按配置进行转码和加密
	 */
	protected byte[] addLength(byte[] data, int tmpccsid, boolean tmpsecurityFlag, byte[] key, boolean boolIsEKey,
			String ebcdicAsciiFlag) throws UnsupportedEncodingException {
		byte[] tmpData = data;
		
		//如果加密标志为true，则对数据进行加密处理
		if (tmpsecurityFlag) {
			// Encryption comes first, so the header states the encrypted length, which is the
			// length unpack's header parse expects.
			tmpData = CBODSecurityTools.encrypt(tmpData, key, boolIsEKey);
		}
		
		int length = tmpData.length;
		String lenStr = String.valueOf(length);
		// The length text is padded by CBODTools.repairZero to headLength characters, the width
		// unpack reads back.
		lenStr = CBODTools.repairZero(lenStr, headLength, 0, ebcdicAsciiFlag, encoding);
		
		// getBytes with no argument uses the platform default charset for the digits.
		byte[] lengthByte = lenStr.getBytes();
		if (tmpccsid > 0) {
			// Conversion before encryption; unpack undoes the two steps in the reverse order.
			lengthByte = CBODEBCD2ASCIITools.getEbcdicFromAscii(lengthByte);
		}
		
		if (tmpsecurityFlag) {
			lengthByte = CBODSecurityTools.encrypt(lengthByte, key, boolIsEKey);
		}
		
		// Layout is header bytes first, then the record body.
		byte[] resultBytes = new byte[tmpData.length + lengthByte.length];
		
		//System.arraycopy(来源数组, 来源数组起始点, 目标数组, 目标数组起始点, 复制长度)
		System.arraycopy(lengthByte, 0, resultBytes, 0, lengthByte.length);
		System.arraycopy(tmpData, 0, resultBytes, lengthByte.length, tmpData.length);
		
		return resultBytes;
	}
	
	/**
	 * Starts from the instance defaults and lets session values override them. All results are
	 * stored under the CBOD_MESSAGE_INPUT_* keys whatever their source, which is why pack and
	 * unpack read only those keys.
	 */
	private void getSecurityConfig(HashMap<String, String> config, boolean isUnpack) {
		initSessionManager();
		
		//默认为系统配置
		String unpackccsid = String.valueOf(this.ccsid);
		String unpacksecurity = String.valueOf(this.securityFlag);
		String unpacksecuritykey = null;
		String unpackchannel = this.channel;
		
		//从不同的位置取数据组包时所需要的配置信息
		if (messageType.equals("INPUT")) {
			//从输入头获取
			Object obj = this.sessionManager.getSessionValue("CBOD_MESSAGE_INPUT_CCSID");
			// Session values are cast to String; a non-string value would throw
			// ClassCastException.
			if (obj != null) {
				unpackccsid = (String) obj;
			}
			
			obj = this.sessionManager.getSessionValue("CBOD_MESSAGE_INPUT_SECURITY");
			if (obj != null) {
				unpacksecurity = (String) obj;
			}
			
			obj = this.sessionManager.getSessionValue("CBOD_MESSAGE_INPUT_SECKEY");
			if (obj != null) {
				unpacksecuritykey = (String) obj;
			}
			
			obj = this.sessionManager.getSessionValue("CBOD_MESSAGE_INPUT_CHANNEL");
			if (obj != null) {
				unpackchannel = (String) obj;
			}
		} else {
			//根据是组包还是拆包来从不同的位置获取数据组包配置信息
			if (isUnpack) {
				//从数据拆包的输出头获取
				Object obj = this.sessionManager.getSessionValue("CBOD_MESSAGE_OUTPUT_CCSID");
				// Reached only when unpacking with messageType other than "INPUT"; pack in that
				// mode keeps the defaults.
				if (obj != null)
					unpackccsid = (String) obj;
				
				obj = sessionManager.getSessionValue("CBOD_MESSAGE_OUTPUT_SECURITY");
				if (obj != null)
					unpacksecurity = (String) obj;
				
				obj = sessionManager.getSessionValue("CBOD_MESSAGE_OUTPUT_SECKEY");
				if (obj != null)
					unpacksecuritykey = (String) obj;
				
				obj = sessionManager.getSessionValue("CBOD_MESSAGE_OUTPUT_CHANNEL");
				if (obj != null)
					unpackchannel = (String) obj;
			}
		}
		
		//将获取的配置信息进行赋值
		config.put("CBOD_MESSAGE_INPUT_CCSID", unpackccsid);
		// The security flag and channel are always stored, so callers can read them without null
		// checks unless the defaults themselves are null.
		config.put("CBOD_MESSAGE_INPUT_SECURITY", unpacksecurity);
		config.put("CBOD_MESSAGE_INPUT_CHANNEL", unpackchannel);
		// The key entry is stored only when the session provided one.
		if (unpacksecuritykey != null) {
			config.put("CBOD_MESSAGE_INPUT_SECKEY", unpacksecuritykey);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("CBOD报文解析,获取安全配置信息:[" + config + "]...");
		}
	}
	
	/**
	 * 初始化会话管理
	 */
	private synchronized void initSessionManager() {
		// Synchronized so concurrent first calls fetch the "normalSessionManager" component once;
		// later calls reuse it.
		if (this.sessionManager == null) {
			ComponentManager manager = ComponentManagerGetter.getManager();
			this.sessionManager = (SessionManager) manager.getComponent("normalSessionManager");
		}
	}
}
