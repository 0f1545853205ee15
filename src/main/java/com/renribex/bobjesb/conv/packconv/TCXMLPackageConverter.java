/*
 * Converts between a framed binary message that carries XML and a CompositeData tree, using a
 * per-transaction XML template from TCXMLConfigStore that decides which elements exist and how
 * they nest. pack turns the BCCB struct into XML in template order, then wraps it in header bytes,
 * a 4-byte big-endian length, a 3-byte separator and a CRC16 tail. unpack decodes the buffer as
 * text, parses it, and maps the elements the template knows into a new BCCB struct; for OUTPUT
 * converters it also builds SYS_HEAD/RET. The transaction code moves between the two calls through
 * the session key TRAN_CODE. The call that sees the request stores it, and the later call reads it
 * back to pick the "_RES" template.
 */
package com.renribex.bobjesb.conv.packconv;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.config.DataDictionary;
import com.dc.eai.config.DictionaryItem;
import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.dc.util.xml.CommonData;
import com.dc.util.xml.CommonDataHelper;
import com.dc.util.xml.XMLCommonData;
import com.dc.util.xml.store.XMLConverter;
import com.renribex.bobjesb.config.TCXMLConfigStore;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.text.DecimalFormat;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

import crc16.CRC16;

/**
 * Title: 柜面自定义XML报文的组解包类
 * 
 */
public class TCXMLPackageConverter implements PackageConverter {

	private static Log log = LogFactory.getLog(TCXMLPackageConverter.class);
	/**
	 * 交易上下文存放的节点名称
	 */
	private static final String BCCB = "BCCB";
	/**
	 * 交易码存放的节点名称及session中的键
	 */
	private static final String TRAN_CODE = "TRAN_CODE";

	/**
	 * Shared data dictionary that addChild uses to decide whether a leaf becomes a string or a
	 * double field.
	 */
	private static DataDictionary dataDict = DataDictionary.instance();

	// 报文性质(请求or应答),默认为请求
	private String messageType = "INPUT";

	// XML映射数据中数组的节点名称,多个数组名可以用半角逗号隔开,默认为MX
	private String arrayNames = ",MX,";

	// 报文字符集,默认使用GBK
	private String encoding = "GBK";

	// 自定义Session管理器
	private SessionManager sessionManager = null;

	/**
	 * The charset is used both to turn text into bytes and to replace the first "UTF-8" in the
	 * generated XML declaration, so both stay consistent.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Sets a static path, so the value is shared by every converter instance, and then initialises
	 * the config store with it.
	 */
	public void setXmlMsgPath(String xmlMsgPath) {
		TCXMLConfigStore.xmlMsgPath = xmlMsgPath;
		TCXMLConfigStore.getInstance(TCXMLConfigStore.xmlMsgPath);
	}

	/**
	 * Only "INPUT" is tested in pack; unpack tests "INPUT" and "OUTPUT". Any other value behaves
	 * like a non-INPUT converter in both methods, and unpack then adds no SYS_HEAD/RET.
	 */
	public void setmessageType(String messageType) {
		this.messageType = messageType;
	}

	/**
	 * The value must start and end with commas, because isArray searches for ",name,". For
	 * example, "MX" alone would never match the node MX.
	 */
	public void setArrayNames(String arrayNames) {
		this.arrayNames = arrayNames;
	}

	/**
	 * 报文处理
	 * 
	 * @param packet
	 * @param data
	 * @param ioconfig
	 */
	public void pack(OutputPacket packet, CompositeData data, IOConfig ioconfig) {

		CommonData commondata = null;
		CommonData childcommondata = null;
		String tranCode = null;
		String xmlConfName = null;
		Element element = null;
		Document document = null;

		try {
			if (log.isDebugEnabled()) {
				log.debug("柜面自定义XML报文解析,组包处理开始...");
			}

			// 记录传入参数
			if (log.isDebugEnabled()) {
				log.debug("柜面自定义XML报文解析,组包前报文内容为:[" + data + "]...");
			}

			initSessionManager();
			// An INPUT converter packs the reply to a request it unpacked earlier. The transaction
			// code therefore comes from the session entry that unpack stored, and the "_RES"
			// template is used.
			if (messageType.equals("INPUT")) { // 即非请求，应该是交易后返回给柜面的应答，需要补全特定的返回码等字段，供柜面解析，并转换成XML
				tranCode = (String) sessionManager
						.getSessionValue(TRAN_CODE);
				xmlConfName = tranCode + "_RES";
				if (log.isDebugEnabled()) {
					log
							.debug("柜面自定义XML报文解析,设置返回码和返回信息字段...");
				}

				CompositeData sysHead = null;
				Array retArray = null;
				CompositeData ret = null;
				Field retStatusField = null;
				Field retCodeField = null;
				Field retMsgField = null;
				String retStatus = null;
				String retCode = null;
				String retMsg = null;
				boolean isSetRetCodeByDefault = false; // 是否强行设置返回码,默认为不是
				String strTemp = null;

				// 判断是否有系统头
				sysHead = data.getStruct("SYS_HEAD");
				// SYS_HEAD, and below it the RET array with at least one entry, are created when
				// absent so that the return fields always have a place. Only the first RET entry
				// is read or written.
				if (null == sysHead) {
					sysHead = new CompositeData();
					data.addStruct("SYS_HEAD", sysHead);
				}

				// 判断是否有交易状态赋值,有则保存
				retStatusField = sysHead.getField("RET_STATUS");
				if (null != retStatusField) {
					retStatus = retStatusField.strValue();
				}

				// 判断RET是否有赋值,且只能有一笔
				retArray = sysHead.getArray("RET");
				if (null == retArray) {
					retArray = new Array();
					sysHead.addArray("RET", retArray);
				}
				if (retArray.size() == 0) {
					ret = new CompositeData();
					retArray.addStruct(ret);
				} else {
					ret = retArray.getStruct(0);
				}

				// 判断是否有返回码,有则保存
				retCodeField = ret.getField("RET_CODE");
				retMsgField = ret.getField("RET_MSG");
				// A RET_CODE that is missing, null or only spaces selects the default failure
				// path.
				if (null != retCodeField) {
					strTemp = retCodeField.strValue();
					if (null == strTemp || "".equals(strTemp.trim())) {
						isSetRetCodeByDefault = true; // 设置为TRUE,采用默认动作
					} else {
						retCode = strTemp;
					}
				} else {
					isSetRetCodeByDefault = true; // 设置为TRUE,采用默认动作
				}
				if (null != retMsgField) {
					retMsg = retMsgField.strValue();
				}

				// On the default path, status F, code E301 and the packing-error message overwrite
				// any existing RET_STATUS and RET_MSG, creating those fields if needed.
				if (isSetRetCodeByDefault) { // 以下条件或者报文中返回码为空,强行置值
					retStatus = "F"; // 默认为交易处理失败
					retCode = "E301"; // 默认报错
					retMsg = "打包错误";

					// 报文字段中,处理交易状态
					if (null != retStatusField) {
						retStatusField.setValue(retStatus);
					} else {
						retStatusField = DataTools.getStringField(retStatus);
						sysHead.addField("RET_STATUS", retStatusField);
					}
					// 报文字段中,处理返回码
					if (null != retCodeField) {
						retCodeField.setValue(retCode);
					} else {
						retCodeField = DataTools.getStringField(retCode);
						ret.addField("RET_CODE", retCodeField);
					}
					// 报文字段中,处理返回信息
					if (null != retMsgField) {
						retMsgField.setValue(retMsg);
					} else {
						retMsgField = DataTools.getStringField(retMsg);
						ret.addField("RET_MSG", retMsgField);
					}
				}
				
				CompositeData bccb = null;
				CompositeData pub = null;
				Field retcodeField = null;
				String retcode = null;
				String retmsg = null;
				boolean isSetOpmTxStatusByRetCode = true; // 是否根据RET_CODE来设置RETCODE,默认为根据RET_CODE来设置
				
				// BCCB/PUB are created if missing because the XML is built only from the BCCB
				// struct.
				bccb = data.getStruct(BCCB);
				if (null == bccb) {
					bccb = new CompositeData();
					data.addStruct(BCCB, bccb);
				}
				pub = bccb.getStruct("PUB");
				if (null == pub) {
					pub = new CompositeData();
					bccb.addStruct("PUB",pub);
				}
				retcodeField = pub.getField("RETCODE");
				// A non-blank RETCODE already in PUB is kept as it is, and the RET_CODE mapping
				// below is skipped.
				if (null != retcodeField) {
					strTemp = retcodeField.strValue();
					if (null != strTemp && !"".equals(strTemp.trim())) {
						isSetOpmTxStatusByRetCode = false;
						retcode = strTemp;
					}
				}
				
				// RETCODE is derived from RET_CODE. "0000" becomes "90000", and anything else is
				// copied; for example, E301 stays E301. RETMSG is re-added only when retMsg is
				// non-null, so a reply whose RET held a RET_CODE but no RET_MSG loses RETMSG.
				if (isSetOpmTxStatusByRetCode) { // 根据RET_CODE来处理
					// 先删除原来的这些字段
					pub.removeObject("RETCODE");
					pub.removeObject("RETMSG");
					// 根据RET_CODE来处理这些字段
					// 处理BCCB/PUB/RETCODE字段
					if ("0000".equals(retCode)) {
						retcode = "90000"; // 成功返回码转换为90000
					} else {
						retcode = retCode;
					}
					pub.addField("RETCODE", DataTools.getStringField(retcode));
					// 处理BCCB/PUB/RETMSG字段
					if (null != retMsg) {
						retmsg = retMsg;
						pub.addField("RETMSG", DataTools.getStringField(retmsg));
					}
				
				}
			} else {
				// 得到交易码
				tranCode = data.getStruct("SYS_HEAD").getField(TRAN_CODE).strValue();
				if (log.isDebugEnabled()) {
					log.debug("柜面自定义XML报文解析,拆包处理开始,交易码["
							+ tranCode + "]...");
				}
				// A non-INPUT converter packs an outgoing request. The code read from
				// SYS_HEAD/TRAN_CODE is saved so that the later unpack of the reply can choose the
				// "_RES" template.
				sessionManager.putSessionValue(TRAN_CODE,
						tranCode);
				xmlConfName = tranCode + "_REQ";
			}

			// 生成XML对象
			commondata = new XMLCommonData();
			
			// 添加BCCB子节点
			childcommondata = commondata.addChild("BCCB");
			
			// 根据交易码,获得对应的XML配置文件
			document = TCXMLConfigStore.getXMLMessageByMessageCode(xmlConfName);
			// 获得根节点
			element = document.getRootElement();
			// 节点赋值
			CDToCommonData(data.getStruct(BCCB),
					childcommondata, element);
			
			// 从XML对象中转换出XML报文
			String xmlStr = CommonDataHelper.toXMLString(commondata)
					.replaceFirst("UTF-8", encoding);

			// 头域
			byte[] headByte = { 0x02, 0x16 };

			// 包长度
			byte[] bodyLenByte = new byte[4];
			
			// 包头包体之间分隔字符 01 00 00
			byte[] neck = { 0x01, 0x00, 0x00 };
			
			// XML报文
			byte[] xmlByte = xmlStr.getBytes(encoding);
			
			// 包尾 crc校验码
			byte[] tail = { 0x00, 0x00 };
			
			// 将上述数据合并为返回
			byte[] outByte = new byte[11 + xmlByte.length];
			
			// 长度=分隔字符 01 00 00 + xml + crc校验码
			int bodyLen = 5 + xmlByte.length;
			// The length counts the 3 separator bytes, the XML and the 2 CRC bytes, but not the
			// header or the length field itself. For example, 100 XML bytes give 105, written as
			// 00 00 00 69. The total buffer is 2 + 4 + 3 + XML + 2, which is the 11 extra bytes.
			bodyLenByte = len2byte(bodyLen);
			
			// 添加CRC校验
			CRC16 crc16 = new CRC16();
			// The checksum covers only the separator bytes 01 00 00 and the XML bytes, in that
			// order; the header and the length are not included.
			crc16.update((byte)0x01);
			crc16.update((byte)0x00);
			crc16.update((byte)0x00);
			for (int count = 0;count < xmlByte.length;count ++) {
				crc16.update(xmlByte[count]);
			}
			int crc = crc16.value;
			byte[] crc16s = new byte[2];
			// The CRC is written high byte first; for example, 0x1A2B becomes 1A then 2B.
			crc16s[0] = (byte) ((crc & 0xFF00) >> 8);
			crc16s[1] = (byte) (crc & 0xFF);
			
			tail[0] = crc16s[0];
			tail[1] = crc16s[1];
			
			// Buffer layout: offsets 0-1 hold the header, 2-5 the length, 6-8 the separator, 9
			// onward the XML, and the last two bytes the CRC.
			System.arraycopy(headByte, 0, outByte, 0, 2);
			System.arraycopy(bodyLenByte, 0, outByte, 2, 4);
			System.arraycopy(neck, 0, outByte, 6, 3);
			System.arraycopy(xmlByte, 0, outByte, 9, xmlByte.length);
			System.arraycopy(tail, 0, outByte, 9 + xmlByte.length, 2);
			packet.setBuff(outByte);
			// The packet position is moved past the whole frame just written.
			packet.advance(outByte.length);
			
			if (log.isDebugEnabled()) {
				log.debug("柜面自定义XML报文解析,组包处理结束...");
				log.debug("组包后的报文是：[" + xmlStr
						+ "]...");
			}
		} catch (Exception e) {
			// Any failure in packing, including a missing template or session value, is reported
			// as code E301 with the input data attached.
			throw new ExEsbException(
					"30",
					"E301",
					"柜面自定义XML组包异常!", data, e);
		}
	}

	/**
	 * 将数字转换成四字节的字节数组，先高字节
	 * @param len
	 * @return
	 */
	private static byte[] len2byte(int len) {
		// The value is written as hex, left-padded to 8 digits, and each digit pair is parsed into
		// one byte. For example, 300 gives "12c", then "0000012c", then 00 00 01 2C.
		String sLen = RepairZero(Integer.toHexString(len), 8);
		byte[] bt = new byte[4];
		for (int i = 0; i < 4; i++){
			bt[i] = (byte) Integer.parseInt(sLen.substring(i*2,i * 2 + 2),16); 
		}
		return bt;
	}

	/**
	 * Left-pads the trimmed string with '0' up to len characters; a longer string is returned
	 * unchanged.
	 */
	private static String RepairZero(String str, int len) {
		str = str.trim();
		while (str.length() < len)
			str = "0" + str;
		return str;
	}
	/**
	 * 报文解析
	 * 
	 * @param packet
	 * @param data
	 * @param ioconfig
	 */
	public void unpack(InputPacket packet, CompositeData data, IOConfig ioconfig) {
		byte[] inbyte = null;
		String inStr = null;
		CommonData commondata = null;
		XMLConverter xmlconv = null;
		Document document = null;
		Element element = null;
		String tranCode = null;
		String xmlConfName = null;
		try {
			
			
			inbyte = packet.getBuff();
			// The whole buffer is decoded with the configured charset and handed to the XML loader
			// as one string.
			inStr = new String(inbyte, encoding);

			if (log.isDebugEnabled()) {
				log.debug("柜面自定义XML报文解析,拆包处理开始,报文体XML内容为:["
						+ inStr + "]...");
			}

			// 生成XML对象
			commondata = new XMLCommonData();
			
			xmlconv = new XMLConverter(); // load实例并初始化
			
			xmlconv.load(commondata, inStr); // 将XML 转换为xmlconv对象
			
			// 添加交易码暂存session
			initSessionManager();
			// An INPUT converter receives a request. The code is read from BCCB/PUB/TRXNO and
			// stored in the session, so the pack of the reply can find it.
			if (messageType.equals("INPUT")) {
				// 提取交易码
				Object obj = commondata.getChild("BCCB").getChild("PUB").getChild(
						"TRXNO").getValue();
				tranCode = (String)obj;
				if (log.isDebugEnabled()) {
					log.debug("柜面自定义XML报文解析,拆包处理开始,交易码["
							+ tranCode + "]...");
				}
				sessionManager.putSessionValue(TRAN_CODE,
						tranCode);
				xmlConfName = tranCode + "_REQ";
			} else {
				// Otherwise this is a reply to an earlier pack, which left the code in the
				// session.
				tranCode = (String) sessionManager
						.getSessionValue(TRAN_CODE);
				xmlConfName = tranCode + "_RES";
			}

			// 根据交易码,获得对应的XML配置文件
			document = TCXMLConfigStore.getXMLMessageByMessageCode(xmlConfName);
			// 获得根节点
			element = document.getRootElement();
			// 其实是多套了一个ROOT节点
			CommonData realroot = commondata.getChild(0);
			
			// A fresh BCCB struct is added each time. Each child of the first parsed node is
			// mapped against the template root, and elements the template lacks are dropped.
			CompositeData bccb = new CompositeData();
			data.addStruct(BCCB, bccb);
			for (int i = 0;i < realroot.childCount(); i++) {
				// 从commondata转换为CD,element为配置文件存储的
				addChild(realroot.getChild(i), bccb, element);
			}
			
			// An OUTPUT converter gives the reply a SYS_HEAD with one RET entry. It starts from
			// status F, code E311 and the unpacking-error message, and these values are replaced
			// only when PUB carries a usable RETCODE.
			if (messageType.equals("OUTPUT")) {
				if (log.isDebugEnabled()) {
					log
							.debug("柜面自定义XML报文解析,添加返回头和返回码字段...");
				}

				CompositeData sysHead = new CompositeData();
				data.addStruct("SYS_HEAD", sysHead);
				Array retArray = new Array();
				sysHead.addArray("RET", retArray);
				CompositeData ret = new CompositeData();
				retArray.addStruct(ret);
				String retStatus = "F";
				String retCode = "E311";
				String retMsg = "拆包错误";
				String strTemp = null;
				CompositeData pub = null;
				Field retcodeField = null;
				Field retmsgField = null;
				
				bccb = data.getStruct(BCCB);
				if (null != bccb) {
					pub = bccb.getStruct("PUB");
					if (null != pub) {
						retcodeField = pub.getField("RETCODE");
						// A non-blank RETCODE is taken as the return code and the message resets
						// to "". A non-blank RETMSG replaces it, and a blank one is set to "". A
						// blank RETCODE is itself overwritten with E311.
						if (null != retcodeField) {
							strTemp = retcodeField.strValue();
							if (null != strTemp && !"".equals(strTemp.trim())) {
								retCode = strTemp;
								retMsg = "";
								retmsgField = pub.getField("RETMSG");
								if (null != retmsgField) {
									strTemp = retmsgField.strValue();
									if (null == strTemp || "".equals(strTemp.trim())) {
										retmsgField.setValue(retMsg);								
									} else {
										retMsg = strTemp;
									}
								}								
							} else {
								retcodeField.setValue(retCode);								
							}
						}
					}
				}
				// This mirrors pack: "90000" from the peer maps back to "0000" and marks success
				// with S.
				if ("90000".equals(retCode)) {
					retCode = "0000";
					retStatus = "S";
				}

				sysHead.addField("RET_STATUS", DataTools.getStringField(
						retStatus));
				ret.addField("RET_CODE", DataTools.getStringField(retCode));
				ret.addField("RET_MSG", DataTools.getStringField(retMsg));
			}

			if (log.isDebugEnabled()) {
				log.debug("柜面自定义XML报文解析,拆包后报文内容为:["
						+ data + "]...");
			}
			if (log.isDebugEnabled()) {
				log.debug("柜面自定义XML报文解析,拆包处理结束...");
			}
		} catch (Exception e) {
			// Any unpacking failure is reported as E311 with the partly filled data.
			throw new ExEsbException(
					"30",
					"E311",
					"柜面自定义XML拆包异常!", data, e);
		}
	}
	
	/**
	 * Matching is exact and case-sensitive within the comma-delimited list.
	 */
	private boolean isArray(String nodeName) {
		if (arrayNames.indexOf("," + nodeName + ",") == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Copies one parsed XML node into data, checked against the template element ele. Template
	 * lookup uses the node name as given, while keys in data are upper-cased.
	 */
	private void addChild(CommonData commonData, CompositeData data,
			Element ele) {
		if (null == commonData) {
			return;
		}

		Field field = null;
		CompositeData cd = null;
		FieldType fieldType = null;
		String nodeValue = null;

		String nodeName = commonData.getName(); // 获取节点名,如CUST_INFO

		if (log.isDebugEnabled()) {
			log.debug("CommonData to CD,execute node:[" + nodeName + "]...");
		}
		
		Element node = ele.element(nodeName); // 从模板xml中,获取节点名,判断模板中是否存在,有则返回节点，否则返回null
		// Nodes missing from the template are skipped with a warning, together with all their
		// children.
		if (null == node) {
			if (log.isWarnEnabled()) {
				log.warn("CommonData to CD,the node:[" + nodeName
						+ "] isn't in the interface!");
			}
			return;			
		}
		
		int childCount = commonData.childCount();
		if (childCount != 0) {
			// A node with children becomes either an array element, if its name is listed in
			// arrayNames, or a new nested struct.
			if (isArray(nodeName)) {
					if (log.isDebugEnabled()) {
						log.debug("CommonData to CD,the node is a Array...");
					}
					// Repeated occurrences of an array node append to the same Array, one struct
					// per occurrence.
					Array array = data.getArray(nodeName.toUpperCase());
					if (null == array) {
						array = new Array();
						data.addArray(nodeName.toUpperCase(), array);
					} else {
						array = data.getArray(nodeName.toUpperCase());
					}
					addArray(commonData, array, node);				
			} else {		
				if (log.isDebugEnabled()) {
					log.debug("CommonData to CD,the node is a CompositeData...");
				}
				cd = new CompositeData();
				data.addStruct(nodeName.toUpperCase(), cd);
	
				for (int i = 0; i < childCount; i++) {
					addChild(commonData.getChild(i), cd, node);
				}
				return;				
			}			
		} else {
			if (log.isDebugEnabled()) {
				log.debug("CommonData to CD,the node is a Field...");
			}
			// A leaf's type comes from the dictionary entry for its upper-case name, and defaults
			// to string when there is none. A double with an empty value becomes 0, and every
			// other type is stored as a string.
			DictionaryItem dictItem = dataDict.getItem(nodeName.toUpperCase());
			if (null == dictItem) {
				fieldType = FieldType.FIELD_STRING; // 缺省FieldType给String
			} else {
				fieldType = dictItem.getType();				
			}
			if (null == commonData.getValue()) {
				nodeValue = "";
			} else {
				nodeValue = (String) commonData.getValue(); // 获得节点值
			}
			if (log.isDebugEnabled()) {
				log.debug("CommonData to CD,the node:[" + nodeName
						+ "] value is:[" + nodeValue + "]...");
			}
			if (fieldType == FieldType.FIELD_STRING) {
				field = DataTools.getStringField(nodeValue);
			} else if (fieldType == FieldType.FIELD_DOUBLE) {
				if (null == nodeValue || "".equals(nodeValue)) {
					nodeValue = "0";
				}
				field = DataTools.getDoubleField(Double
						.parseDouble(nodeValue));
			} else {
				field = DataTools.getStringField(nodeValue);
			}
			// If the same leaf name occurs twice under one parent, the later value replaces the
			// earlier one.
			if (null != data.getField(nodeName.toUpperCase())) {
				data.removeObject(nodeName.toUpperCase());
			}
			data.addField(nodeName.toUpperCase(), field);			
		}
	}

	/**
	 * Builds one struct from the children of a single array node, mapped against the array's
	 * template node, and appends it as one array element.
	 */
	private void addArray(CommonData commonData, Array array, Element ele) {
		CompositeData cd = new CompositeData();
		for (int i = 0; i < commonData.childCount(); i++) {
				addChild(commonData.getChild(i), cd, ele);
			}	

		array.addStruct(cd);				
	}
	/**
	 * 生成XML对象 
	 * @param cd 组包前的数据
	 * @param data XML对象
	 * @param ele XML配置文件对象
	 */
	private void CDToCommonData(CompositeData cd, CommonData data, Element ele) {
		// Walks the template's children in template order, so the element set and order of the XML
		// follow the template rather than the data.
		CommonData elementData = null;
		
		// 获得子节点
		Iterator it = ele.elementIterator();
		while (it.hasNext()) {
			Element node = (Element) it.next(); // 获取单个节点
			String name = node.getName(); // 节点名
			// 从压包前的数据中,获得元素名字,如:RET_CODE,可能的值有字段，结构或者数组
			AtomData tempAtom = cd.getObject(name.toUpperCase());
				
			Field nodeField = null;
			String nodeValue = "";
			// A template element with no matching data is written as an empty element, through an
			// empty string field.
			if (null == tempAtom) {
				tempAtom = DataTools.getStringField("");
			}

			if (log.isDebugEnabled()) {
				log.debug("CD to CommonData,execute node:[" + name + "]...");
			}
			// 如果为字段
			if (tempAtom.isField()) {
				if (log.isDebugEnabled()) {
					log.debug("CD to CommonData,the node is a Field...");
				}
				elementData = data.addChild(name);
				nodeField = (Field) tempAtom;
				FieldType fieldType = nodeField.getFieldType();
				// Doubles are formatted with pattern "0", so they have no decimals and use
				// DecimalFormat's default half-even rounding; for example, 12.5 becomes "12" and
				// 13.5 becomes "14".
				if (fieldType == FieldType.FIELD_DOUBLE) {
					DecimalFormat df = new DecimalFormat("0");
					nodeValue = df.format(nodeField.doubleValue());
				} else {
					nodeValue = nodeField.strValue();
				}
				if (log.isDebugEnabled()) {
					log.debug("CD to CommonData,the node:[" + name
							+ "] value is:[" + nodeValue + "]...");
				}
				elementData.setValue(nodeValue);
			} else if (tempAtom.isStruct()) {
				// 如果是结构,则增加子结点
				if (log.isDebugEnabled()) {
					log
							.debug("CD to CommonData,the node is a CompositeData...");
				}
				elementData = data.addChild(name);
				CDToCommonData((CompositeData)tempAtom, elementData, node);
			} else if (tempAtom.isArray()) {
				// 如果是数组,则添加数组结构中的数据,每一个元素在XML报文中是一个节点
				if (log.isDebugEnabled()) {
					log.debug("CD to CommonData,the node is a Array...");
				}
				Array array = (Array)tempAtom;
				// Array members are written as repeated sibling elements named after the array,
				// directly under the current parent, with no wrapping element.
				arrayToCommonData(array, data, name, node);
			}
		}
	}

	/**
	 * Emits one arrayName element per member. A field member's raw value is set without the double
	 * formatting used above, a struct is expanded against the same template node, and a nested
	 * array repeats the same name inside the new element.
	 */
	private void arrayToCommonData(Array array, CommonData data, String arrayName, Element node) {
		CommonData arraydata = null;
		Object value = "";
		Field nodeField = null;

		// 对于数组字段中的每一个元素,生成一个XML节点
		for (int i = 0; i < array.size(); i++) {
			arraydata = data.addChild(arrayName);
			// 获得单个元素
			AtomData tempAtom = array.getObject(i);

			// 每个数组成员,都是一个Atom,根据具体的类型来调用相应的类型转换
			if (tempAtom.isField()) {
				nodeField = (Field) tempAtom;
				value = nodeField.getValue();
				arraydata.setValue(value);
			} else if (tempAtom.isStruct()) {
				CDToCommonData((CompositeData) tempAtom,
						arraydata, node);
			} else if (tempAtom.isArray()) {
				Array toarray = (Array)tempAtom;
				arrayToCommonData(toarray, arraydata, arrayName, node);
			}
		}
	}

	/**
	 * 初始化sessionManager变量
	 */
	synchronized private void initSessionManager() {
		// Looks up "normalSessionManager" lazily on first use. The method is synchronized on the
		// instance, so concurrent first calls on one converter fetch the component only once.
		if (null == sessionManager) {
			ComponentManager manager = ComponentManagerGetter.getManager();
			sessionManager = (SessionManager) manager
					.getComponent("normalSessionManager");
		}
	}

}
