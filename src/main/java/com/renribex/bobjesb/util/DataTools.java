/*
 * Static helpers that build, convert and check the CompositeData message trees handled by the bus.
 * They cover reply heads with a RET array and RET_STATUS, typed fields, and byte packing through
 * one shared StandardESBPackageConverter. addHead wraps an encrypted body in a frame that
 * checkLeng validates and delHead unwraps. Request header values are copied into the thread's
 * JMSThreadLocal properties. writeSwapFile can move oversized arrays into a serialized swap file,
 * and readSwapFile restores them, with SYS_HEAD FILE_PATH passing the file name between the two.
 */
package com.renribex.bobjesb.util;

import com.dc.eai.config.DataDictionary;
import com.dc.eai.config.DictionaryItem;
import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.adapter.AdapterConstants;
import com.dc.esb.nm.Body;
import com.dc.esb.nm.Header;
import com.dc.esb.nm.NormalizedMessage;
import com.dc.esb.util.ObjectHelper;
import com.renribex.bobjesb.conv.packconv.StandardESBPackageConverter;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.integrator.channel.platform.identify.Identify;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.Base64;

/**
 * Holds only static members, so the logger, encoding and converter below are shared by every
 * caller.
 */
public class DataTools {

	private static Log log = LogFactory.getLog(DataTools.class);

	/**
	 * Target charset for the two-argument byteToString, read once from
	 * PackOrUnpackUtils.charsetname when the class loads.
	 */
	private static String encoding = PackOrUnpackUtils.charsetname;

	/**
	 * One converter instance serves every pack and unPack call.
	 */
	private static StandardESBPackageConverter standardConverter = new StandardESBPackageConverter();

	/**
	 * Builds a reply holding only SYS_HEAD: a one-element RET array with RET_CODE and RET_MSG,
	 * plus RET_STATUS. The check methods below use it with E002 and F for an empty reply; null or
	 * empty arguments become empty string fields through getStringField.
	 */
	public static CompositeData getRetData(String code, String msg,
			String status) {
		CompositeData retData = new CompositeData();
		CompositeData sys_data = new CompositeData();
		retData.addStruct("SYS_HEAD", sys_data);
		Array array = new Array();
		CompositeData ret = new CompositeData();
		array.addStruct(ret);
		ret.addField("RET_CODE", getStringField(code));
		ret.addField("RET_MSG", getStringField(msg));
		retData.getStruct("SYS_HEAD").addArray("RET", array);
		retData.getStruct("SYS_HEAD").addField("RET_STATUS",
				getStringField(status));
		return retData;
	}

	/**
	 * Same reply shape, but SYS_HEAD first takes SERVICE_CODE, MESSAGE_CODE and MESSAGE_TYPE from
	 * the request's SYS_HEAD when each is present. data must not be null; a request without
	 * SYS_HEAD yields a head with only the return fields.
	 */
	public static CompositeData getRetData(String code, String msg,
			String status, CompositeData data) {
		CompositeData retData = new CompositeData();
		CompositeData sys_data = new CompositeData();
		CompositeData sourcesysdata = data.getStruct("SYS_HEAD");

		if (sourcesysdata != null) {
			Field servicecodeField = sourcesysdata.getField("SERVICE_CODE");
			if (servicecodeField != null) {
				String servicecode = servicecodeField.strValue();
				sys_data.addField("SERVICE_CODE", getStringField(servicecode));
			}

			Field messagecodeField = sourcesysdata.getField("MESSAGE_CODE");
			if (messagecodeField != null) {
				String messagecode = messagecodeField.strValue();
				sys_data.addField("MESSAGE_CODE", getStringField(messagecode));
			}
                        Field messagetypeField = sourcesysdata.getField("MESSAGE_TYPE");
			if (messagetypeField != null) {
				String messagetype = messagetypeField.strValue();
				sys_data.addField("MESSAGE_TYPE", getStringField(messagetype));
			}
		}

		retData.addStruct("SYS_HEAD", sys_data);
		Array array = new Array();
		CompositeData ret = new CompositeData();
		array.addStruct(ret);
		ret.addField("RET_CODE", getStringField(code));
		ret.addField("RET_MSG", getStringField(msg));
		retData.getStruct("SYS_HEAD").addArray("RET", array);
		retData.getStruct("SYS_HEAD").addField("RET_STATUS",
				getStringField(status));
		return retData;
	}

	/**
	 * Produces an error reply directly as wire bytes; no request header fields are copied into it.
	 */
	public static byte[] getRetByteData(String code, String msg, String status) {
		CompositeData retData = getRetData(code, msg,status);
		return pack(retData);
	}

	/**
	 * Packs with a fresh default IOConfig. The converter writes into the packet's own buffer,
	 * which can be longer than the data, so only getOffset() bytes are copied out: if packing
	 * ended at offset 300, the result is exactly 300 bytes whatever the buffer size.
	 */
	public static byte[] pack(CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("打包开始");
		}
		byte[] output = null;
		OutputPacket outputPacket = new OutputPacket();
		standardConverter.pack(outputPacket, data, new IOConfig());
		output = new byte[outputPacket.getOffset()];
		System.arraycopy(outputPacket.getBuff(), 0, output, 0, output.length);
		if (log.isDebugEnabled()) {
			log.debug("打包结束");
		}
		return output;
	}

	/**
	 * Inverse of pack: the converter fills a new empty CompositeData from the bytes using a
	 * default IOConfig.
	 */
	public static CompositeData unPack(byte[] data) {
		if (log.isDebugEnabled()) {
			log.debug("拆包开始");
		}
		CompositeData response = new CompositeData();
		standardConverter.unpack(new InputPacket(data), response,
				new IOConfig());
		if (log.isDebugEnabled()) {
			log.debug("拆包结束");
		}
		return response;
	}

	/**
	 * Frame layout: 10 bytes of encrypted zero-padded decimal length, then the encrypted body;
	 * checkLeng and delHead read the same layout. The length counted is that of the encrypted
	 * body, not of the plain input.
	 */
	public static byte[] addHead(byte[] data) {
		// 对报文进行加密
		byte[] reqData = EncryTool.encrypt(data);
		// 计算报文长度
		int count = reqData.length;
		// 对报文长度左补0到10位长度
		String head = fillStr("" + count);
		// An int has at most 10 digits, so fillStr yields exactly 10 ASCII digits here; a 345-byte
		// encrypted body gives the head 0000000345, which is 10 bytes in UTF-8.
		byte[] headByte = null;
		try {
			headByte = head.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// 对报文长度进行加密
		headByte = EncryTool.encrypt(headByte);
		// Only the first 10 bytes of the encrypted head are copied, so this layout relies on
		// EncryTool.encrypt returning at least 10 bytes for a 10-byte input.
		byte[] newBuffer = new byte[count + 10];
		// 将加密后的报文长度和报文内容装载到一个新的byte中
		System.arraycopy(headByte, 0, newBuffer, 0, 10);
		System.arraycopy(reqData, 0, newBuffer, 10, count);
		return newBuffer;
	}

	/**
	 * Drops the first 10 bytes unread and decrypts the rest. Input shorter than 10 bytes gives a
	 * negative array size, so callers validate with checkLeng first.
	 */
	public static byte[] delHead(byte[] data) {
		int count = data.length - 10;
		byte[] reqByte = new byte[count];
		System.arraycopy(data, 10, reqByte, 0, count);
		reqByte = EncryTool.decrypt(reqByte);
		return reqByte;

	}

	/**
	 * Left-pads with zeros to at least 10 characters, so "42" becomes 0000000042; longer input
	 * comes back unchanged.
	 */
	public static String fillStr(String value) {
		while (value.length() < 10) {
			value = "0" + value;
		}
		return value;
	}

	/**
	 * Null or empty gives a length-0 field holding "". Otherwise the declared length is the
	 * untrimmed length while the stored value is trimmed, so " ab " is declared 4 but holds "ab".
	 */
	public static Field getStringField(String value) {
		if (null == value || value.equals("")) {
			FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING, 0);
			Field field = new Field(fa);
			field.setValue("");
			return field;
		} else {
			FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING, value.length());
			Field field = new Field(fa);
			field.setValue(value.trim());
			return field;
		}

	}

	/**
	 * The type comes from the DataDictionary entry with the same name as the field, defaulting to
	 * string when there is no dictionary or entry. value must not be null, because its length is
	 * read to size the field.
	 */
	public static Field getField(String name, String value) {
		FieldType fieldType = FieldType.FIELD_STRING;
		if (log.isDebugEnabled()) {
			log.debug("field名称:[" + name + "]" + ";field值：[" + value + "]");
		}
		// 数据字典处理
		DataDictionary dataDict = DataDictionary.instance();
		DictionaryItem dictItem = null;
		// 根据数据字典设置字段类型
		if (dataDict != null) {
			dictItem = dataDict.getItem(name);
			if (dictItem != null) {
				dictItem = dataDict.getItem(name);
				if (dictItem != null) {
					fieldType = dictItem.getType();
				}
			}
		}
		FieldAttr fa = new FieldAttr(fieldType, value.length());
		Field field = new Field(fa);
		// A dictionary double must fit the entry: its scale may not exceed the dictionary scale,
		// and its integer digits may not exceed length minus scale. Non-numeric text makes the
		// BigDecimal constructor throw.
		if (fieldType.equals(FieldType.FIELD_DOUBLE)) {
			BigDecimal dec = new BigDecimal(value.trim());
			// With dictionary length 10 and scale 2, "12345678.9" has precision 9 and scale 1, so
			// 8 integer digits against a limit of 8 passes. "123.456" fails on scale 3 > 2, and
			// "123456789.1" fails on 9 integer digits, each raising E001.
			if (dec.scale() > dictItem.getScale()
					|| dec.precision() - dec.scale() > dictItem.getLength()
							- dictItem.getScale()) {
				if (log.isErrorEnabled()) {
					log.error("数据精度与数据字典不符,field名称:[" + name + "]"
							+ ";field值：[" + value + "]");
				}
				throw new ExEsbException("10", "E001", "数据精度与数据字典定义不符",
						null);
			} else {
				field.setValue(dec.doubleValue());
			}
		} else {
			field.setValue(value);
			if (log.isDebugEnabled()) {
				log.debug("value:[" + value + "]" + ";field：[" + field + "]");
			}
		}
		return field;
	}

	/**
	 * Unlike getImageField, accepts null and then gives a length-0 image field holding null.
	 */
	public static Field getByteField(byte[] value) {
		if (null == value) {
			FieldAttr fa = new FieldAttr(FieldType.FIELD_IMAGE, 0);
			Field field = new Field(fa);
			field.setValue(value);
			return field;
		} else {
			FieldAttr fa = new FieldAttr(FieldType.FIELD_IMAGE, value.length);
			Field field = new Field(fa);
			field.setValue(value);
			return field;
		}

	}

	/**
	 * Fills the header from the arguments and the thread's JMSThreadLocal properties, with the
	 * initial target set equal to the target. args go into a list body only when non-empty;
	 * otherwise the body keeps its default contents.
	 */
	public static NormalizedMessage buildNormalizedMessage(String fromProtocol,
			String fromId, String toId, Object[] args) {
		NormalizedMessage nm = new NormalizedMessage();
		if (fromProtocol != null) {
			nm.getHeader().setFromProtocol(fromProtocol);
		}
		Properties prop = JMSThreadLocal.get();
		Header header = nm.getHeader();
		header.setFromid(fromId);
		header.setToID(toId);
		header.setParameters(prop);
		header.setInitToID(header.getToID());
		Body body = nm.getBody();
		if (args != null && args.length > 0) {
			ArrayList<Object> arrayList = new ArrayList<Object>();
			arrayList.addAll(Arrays.asList(args));
			body.setContents(arrayList);
		}
		// Removing the four dashes leaves 32 hex characters, and the same value serves as both
		// uuid and flow number.
		String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		header.setUuid(uuid);
		header.setFlowNum(uuid);
		nm.getHeader().setFromProtocol(
				AdapterConstants.FROM_PROTOCAL.TCP.name());
		return nm;
	}

	/**
	 * Decodes with the platform default charset, as stringToByte and DetailStrToByte encode with
	 * it.
	 */
	public static String byteToString(byte[] reqByte) {
		return new String(reqByte);
	}

	public static byte[] stringToByte(String str) {
		return str.getBytes();
	}

	/**
	 * Returns null when the charset name is unsupported, since the exception is only printed.
	 */
	public static byte[] str2byte(String str, String charSetName) {
		byte[] bt = null;
		try {
			bt = str.getBytes(charSetName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bt;
	}

	/**
	 * Decodes with sourceCode, then round-trips through targetCode; characters targetCode cannot
	 * represent become its replacement bytes.
	 */
	public static String byte2str(byte[] bt, String sourceCode,
			String targetCode) throws UnsupportedEncodingException {

		String xmlStr = new String(new String(bt, sourceCode)
				.getBytes(targetCode), targetCode);
		return xmlStr;
	}

	public static byte[] DetailStrToByte(String str) {
		return str.getBytes();
	}

	/**
	 * Decrypts the 10-byte head and compares its decimal value with the remaining length: a
	 * 355-byte frame whose head reads 0000000345 passes. Fewer than 10 bytes makes arraycopy
	 * throw, and a head that is not digits makes parseInt throw.
	 */
	public static boolean checkLeng(byte[] reqData) {
		byte[] lengByte = new byte[10];
		System.arraycopy(reqData, 0, lengByte, 0, 10);
		lengByte = EncryTool.decrypt(lengByte);
		int leng = Integer.parseInt(byteToString(lengByte));
		if (leng == reqData.length - 10)
			return true;

		return false;
	}

	/**
	 * Same naming as swap files, but with a .txt ending.
	 */
	public static String getFileName(String filePath, String serviceCode) {
		return getFileSwapName(filePath, serviceCode, false);
	}

	/**
	 * Name is path + instance id + service code + "_" + 17-digit millisecond time + "_" + the
	 * CountUtils counter + ending. No separator is inserted after the path, so it must end with
	 * one: "/tmp/swap/", "A1", "S001" gives /tmp/swap/A1S001_<time>_7.swap. An empty or null
	 * tmpFilePath falls back to the configured swap path.
	 */
	public static String getFileSwapName(String tmpFilePath, String serviceCode,
			boolean isSwapFlag) {
		Date dt = new Date(System.currentTimeMillis());
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String systemLocation = ESBConfig.getConfig().getProperty(
				"com.renribex.esb.client.instanceid");
		String filePath = ESBConfig.getConfig().getProperty(
				"com.renribex.esb.client.swapfilepath");
		if (tmpFilePath != null && !tmpFilePath.equals("")) {
			filePath = tmpFilePath;
		}
		String count = com.renribex.bobjesb.util.CountUtils.getFileCount();
		String fileEnd = ".txt";
		if (isSwapFlag) {
			fileEnd = ".swap";
		}
		String fileName = filePath + systemLocation + serviceCode + "_"
				+ fmt.format(dt) + "_" + count + fileEnd;
		return fileName;
	}

	/**
	 * Builds a new message whose SYS_HEAD holds only SERVICE_CODE and SERVICE_SCENE copied from
	 * data, plus top-level TRAN_FLAG when present. Both head fields must exist in data, or
	 * strValue is called on null.
	 */
	public static CompositeData buildCD(CompositeData data) {
		CompositeData retCD = new CompositeData();

		CompositeData sys_head = new CompositeData();
		String serviceCode = data.getStruct("SYS_HEAD").getField("SERVICE_CODE")
				.strValue();
		Field codeField = DataTools.getStringField(serviceCode);
		String serviceScene = data.getStruct("SYS_HEAD").getField(
				"SERVICE_SCENE").strValue();
		Field sceneField = DataTools.getStringField(serviceScene);

		Field fieldTmp = data.getField("TRAN_FLAG");
		if (fieldTmp != null) {
			String tranFlag = fieldTmp.strValue();
			retCD.addField("TRAN_FLAG", DataTools.getStringField(tranFlag));
		}
		retCD.addStruct("SYS_HEAD", sys_head);
		sys_head.addField("SERVICE_CODE", codeField);
		sys_head.addField("SERVICE_SCENE", sceneField);
		return retCD;
	}

	/**
	 * Declared length is fixed at 20 whatever the value.
	 */
	public static Field getDoubleField(double value) {
		FieldAttr fa = new FieldAttr(FieldType.FIELD_DOUBLE, 20);
		Field field = new Field(fa);
		field.setValue(value);
		return field;
	}

	/**
	 * Declared length is fixed at 10, enough for any int's digits.
	 */
	public static Field getIntField(int value) {
		FieldAttr fa = new FieldAttr(FieldType.FIELD_INT, 10);
		Field field = new Field(fa);
		field.setValue(value);
		return field;
	}

	/**
	 * Strips leading and trailing bytes whose unsigned value is at most 32, such as spaces and
	 * control bytes; & 0xff keeps bytes of 0x80 and above as content.
	 */
	public static byte[] byteTrim(byte[] in) {
		if (in == null || in.length == 0) {
			return in;
		}
		byte[] ret = null;
		int start = 0;
		int end = in.length - 1;
		int len = 0;
		try {
			// Both loops step one past the byte that stops them, hence the start-- and end++ after
			// them. For {0x20,'A','B',0x0A}, start ends at 1 and end at 2, so len is 2 and "AB" is
			// copied. If every byte is whitespace, the loop runs off the end and the index
			// exception becomes an empty array.
			while ((in[start++] & 0xff) <= 32)
				;
		} catch (Exception e) {
			if (e instanceof ArrayIndexOutOfBoundsException) {
				ret = new byte[0];
				return ret;
			}
		}
		start--;
		while ((in[end--] & 0xff) <= 32)
			;
		end++;
		len = end - start + 1;
		ret = new byte[len];
		System.arraycopy(in, start, ret, 0, len);
		return ret;
	}

	/**
	 * Decodes with the client's charset, then round-trips through the class encoding, so
	 * unrepresentable characters are replaced.
	 */
	public static String byteToString(byte[] reqByte, String clientEncoding)
			throws UnsupportedEncodingException {
		return new String(new String(reqByte, clientEncoding).getBytes(
				encoding), encoding);
	}

	/**
	 * Writes SYS_HEAD values into the JMSThreadLocal properties: CONSUMER_ID as cons_node_id and
	 * CONSUMER_SEQ_NO as cons_flow_no. Code plus scene becomes cons_tran_id, so S001 and 02 give
	 * S00102, and date plus timestamp becomes cons_tran_time; a missing scene or timestamp adds
	 * nothing. reqData must have SYS_HEAD.
	 */
	public static void builderProp(CompositeData reqData) {
		Properties prop = JMSThreadLocal.get();
		if (null != reqData.getStruct("SYS_HEAD").getField("CONSUMER_ID")) {
			prop.put("cons_node_id", reqData.getStruct("SYS_HEAD").getField(
					"CONSUMER_ID").strValue());
		}
		if (null != reqData.getStruct("SYS_HEAD").getField("CONSUMER_SEQ_NO")) {
			prop.put("cons_flow_no", reqData.getStruct("SYS_HEAD").getField(
					"CONSUMER_SEQ_NO").strValue());
		}
		if (null != reqData.getStruct("SYS_HEAD").getField("SERVICE_CODE")) {
			String service_code = reqData.getStruct("SYS_HEAD").getField(
					"SERVICE_CODE").strValue();
			Field sceneField = reqData.getStruct("SYS_HEAD").getField(
					"SERVICE_SCENE");
			String service_scene = sceneField == null ? "" : sceneField.strValue();
			prop.put("cons_tran_id", service_code + service_scene);
		}
		if (null != reqData.getStruct("SYS_HEAD").getField("TRAN_DATE")) {
			String tran_date = reqData.getStruct("SYS_HEAD").getField(
					"TRAN_DATE").strValue();
			Field timeField = reqData.getStruct("SYS_HEAD").getField(
					"TRAN_TIMESTAMP");
			String tran_time = timeField == null ? "" : timeField.strValue();
			prop.put("cons_tran_time", tran_date + tran_time);
		}
	}

	/**
	 * Makes sure RET[0] exists and carries RET_CODE; when it is missing, E002, an empty-reply
	 * message and status F are added. A non-null tmpData must already hold SYS_HEAD with a RET
	 * array.
	 */
	public static void checkPre4PositonStatus(CompositeData tmpData) {
		if (tmpData == null) {
			tmpData = getRetData("E002", "服务系统返回数据为空", "F");
		}
		Array temp = tmpData.getStruct("SYS_HEAD")
				.getArray("RET");
		if (temp.size() == 0) {
			temp.addStruct(new CompositeData());
		}
		CompositeData ret = temp.getStruct(0);
		if (ret.getField("RET_CODE") == null) {
			ret.addField("RET_CODE", DataTools.getStringField("E002"));
			ret.addField("RET_MSG", DataTools.getStringField("服务系统返回数据为空"));
			tmpData.getStruct("SYS_HEAD").addField("RET_STATUS",
					DataTools.getStringField("F"));
		}
		String retcode = ret.getField("RET_CODE").strValue();
		// Keeps the first four characters of a longer code, so E00123 becomes E001.
		if (retcode.length() > 4) {
			if (log.isDebugEnabled()) {
				log.debug("返回码超长,截取前四位");
			}
			ret.getField("RET_CODE").setValue(retcode.substring(0, 4));
		}
	}

	/**
	 * Same repair as checkPre4PositonStatus, but a long code keeps its last four characters, so
	 * E00123 becomes 0123.
	 */
	public static void checkStatus(CompositeData tmpData) {
		if (tmpData == null) {
			tmpData = getRetData("E002", "服务系统返回数据为空", "F");
		}
		Array temp = tmpData.getStruct("SYS_HEAD")
				.getArray("RET");
		if (temp.size() == 0) {
			temp.addStruct(new CompositeData());
		}
		CompositeData ret = temp.getStruct(0);
		if (ret.getField("RET_CODE") == null) {
			ret.addField("RET_CODE", DataTools.getStringField("E002"));
			ret.addField("RET_MSG", DataTools.getStringField("服务系统返回数据为空"));
			tmpData.getStruct("SYS_HEAD").addField("RET_STATUS",
					DataTools.getStringField("F"));
		}
		String retcode = ret.getField("RET_CODE").strValue();
		if (retcode.length() > 4) {
			if (log.isDebugEnabled()) {
				log.debug("返回码超长,截取后四位");
			}
			ret.getField("RET_CODE").setValue(
					retcode.substring(retcode.length() - 4, retcode.length()));
		}
	}

	/**
	 * Same repair, but a code is cut to its last four characters only when packagetype contains
	 * 8583. ISO8583 turns 000000 into 0000; any other type leaves the code as it is.
	 */
	public static void checkNewStatus(CompositeData tmpData, String packagetype) {
		if (tmpData == null) {
			tmpData = getRetData("E002", "服务系统返回数据为空", "F");
		}
		Array temp = tmpData.getStruct("SYS_HEAD")
				.getArray("RET");
		if (temp.size() == 0) {
			temp.addStruct(new CompositeData());
		}
		CompositeData ret = temp.getStruct(0);
		if (ret.getField("RET_CODE") == null) {
			ret.addField("RET_CODE", DataTools.getStringField("E002"));
			ret.addField("RET_MSG", DataTools.getStringField("服务系统返回数据为空"));
			tmpData.getStruct("SYS_HEAD").addField("RET_STATUS",
					DataTools.getStringField("F"));
		}
		String retcode = ret.getField("RET_CODE").strValue();
		if (packagetype != null && packagetype.indexOf("8583") != -1) {
			if (retcode.length() > 4) {
				if (log.isDebugEnabled()) {
					log.debug("返回码超长,截取后四位");
				}
				ret.getField("RET_CODE").setValue(
						retcode.substring(retcode.length() - 4, retcode
								.length()));
			}
		}
	}

	/**
	 * Here RET is a single struct, not an array. A null input gets a bare SYS_HEAD/RET skeleton,
	 * and a missing RET_CODE is filled with E002 but with status S rather than F.
	 */
	public static void checkBankComStatus(CompositeData tmpData) {
		JMSThreadLocal.get();
		if (tmpData == null) {
			tmpData = new CompositeData();
			tmpData.addStruct("SYS_HEAD", new CompositeData());
			tmpData.getStruct("SYS_HEAD").addStruct("RET", new CompositeData());
		}
		CompositeData temp = tmpData.getStruct("SYS_HEAD")
				.getStruct("RET");
		if (temp.getField("RET_CODE") == null) {
			temp.addField("RET_CODE", DataTools.getStringField("E002"));
			temp.addField("RET_MSG", DataTools.getStringField("服务系统返回数据为空"));
			tmpData.getStruct("SYS_HEAD").addField("RET_STATUS",
					DataTools.getStringField("S"));
		}
		temp.getField("RET_CODE").strValue();

	}

	/**
	 * True only when SYS_HEAD RET_STATUS is exactly "S", compared case-sensitively; a null
	 * message, head or field counts as failure.
	 */
	public static boolean judgeSuccess(CompositeData data) {
		if (null == data) {
			return false;
		}
		CompositeData sysHead = data.getStruct("SYS_HEAD");
		if (sysHead == null)
			return false;
		Field field = sysHead.getField("RET_STATUS");
		if (field == null)
			return false;
		if ("S".equals(field.strValue())) {
			return true;
		}
		return false;
	}

	/**
	 * Accepts RET as either a struct or an array, using the array's first element, and throws E801
	 * for any other type. When RET is absent, nothing is changed. A missing RET_CODE is filled
	 * with E002 and status S.
	 */
	public static void checkProvStatus(String timekey, CompositeData tmpData) {
		CompositeData temp = null;
		if (tmpData == null) {
			tmpData = getRetData("E002", "服务系统返回数据为空", "F");
		}
		Object objTemp = tmpData.getStruct("SYS_HEAD")
				.getObject("RET");
        if(objTemp!=null){
      	  if(objTemp instanceof CompositeData){
      		  temp = (CompositeData) objTemp;
      	  }else if(objTemp instanceof Array){
      		  temp = ((Array) objTemp).getStruct(0);
      	  }else{
      		throw new ExEsbException(null,null,"02","80","E801","调度器校验返回结果状态异常,状态信息数据类型不匹配",tmpData);
      	  }
      	  if(temp.getField("RET_CODE")==null)
      	  {
      		 temp.addField("RET_CODE", DataTools.getStringField("E002"));
      		 temp.addField("RET_MSG", DataTools.getStringField("服务系统返回数据为空"));
      		 tmpData.getStruct("SYS_HEAD").addField("RET_STATUS", DataTools.getStringField("S"));   		 
      	  }
        }			
    }

	/**
	 * Key text is the channel plus the current day as yyyyMMdd, so it changes at local midnight:
	 * channel CH gives 10 bytes. The platform must support UTF-8, so the null return is not
	 * reached in practice.
	 */
	public static byte[] createKeyByChannel(String channel) {
		Date date = new Date();
		byte[] byteKey = null;
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		String keyStr = channel + f.format(date);
		try {
			byteKey = keyStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log.error("不支持编码格式UTF-8：" + e);
			}
		}
		return byteKey;
	}

	/**
	 * Encodes, writes and flushes but does not close: the caller owns the stream. Any failure,
	 * including an unsupported encoding, is rethrown as E021.
	 */
	public static void writeFile(FileOutputStream fileOutput, String data,
			String destEncoding) {
		try {
			byte[] b = data.getBytes(destEncoding);
			fileOutput.write(b);
			fileOutput.flush();
		} catch (FileNotFoundException e) {
			if (log.isErrorEnabled()) {
				log.error("ESB写文件异常", e);
			}
			throw new ExEsbException("30", "E021", "明细写文件异常!", null, e);
		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error("ESB写文件异常", ex);
			}
			throw new ExEsbException("30", "E021", "明细写文件异常!", null, ex);
		}
	}

	/**
	 * Returns one line, or null at end of stream. On a read error the reader is closed before E021
	 * is thrown, so the caller must not read from it again.
	 */
	public static String readFile(BufferedReader bufferReader,
			String fileEncoding) {
		String strContent = null;
		try {
			strContent = bufferReader.readLine();
		} catch (FileNotFoundException e) {
			if (log.isErrorEnabled()) {
				log.error("读文件异常！", e);
			}
			throw new ExEsbException("30", "E021", "明细读文件异常!", null, e);
		} catch (IOException e) {
			try {
				if (log.isErrorEnabled()) {
					log.error("读文件异常！", e);
				}
				bufferReader.close();
			} catch (IOException e1) {
				if (log.isErrorEnabled()) {
					log.error("关闭文件句柄异常！", e);
				}
				throw new ExEsbException("30", "E021", "明细读文件关闭输入流异常!",
						null, e);
			}
			throw new ExEsbException("30", "E021", "明细读文件异常!", null, e);
		}
		return strContent;
	}

	/**
	 * The delete result is not checked, so a missing or locked file passes silently.
	 */
	public static void deleteFile(String fileName) {
		File file = new File(fileName);
		file.delete();
	}

	/**
	 * Does nothing when FILE_PATH already holds a non-empty value, or when the limit setting is
	 * missing, non-numeric or not positive. SYS_HEAD and, if arrays are moved, SERVICE_CODE must
	 * exist.
	 */
	public static void writeSwapFile(CompositeData data) {
		if (data == null) {
			return;
		}
		if (!(data.getStruct("SYS_HEAD").getField("FILE_PATH") == null || data
				.getStruct("SYS_HEAD").getField("FILE_PATH").strValue()
				.equals(""))) {
			return;
		}
		int arrayLimits = 0;
		try {
			arrayLimits = Integer.parseInt(ESBConfig.getConfig().getProperty(
					"com.renribex.esb.client.detailslimits"));
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("取参数错误", e);
			}
			arrayLimits = 0;
		}
		if (arrayLimits <= 0) {
			return;
		}
		CompositeData arrayCD = null;
		// Collects every top-level array longer than the limit: with a limit of 100, an array of
		// 250 entries is moved and one of 40 stays.
		for (Iterator it = data.iterator(); it.hasNext();) {
			String name = (String) it.next();
			Object object = data.getObject(name);
			if (object instanceof Array) {
				Array array = (Array) object;
				if (array.size() > arrayLimits && arrayLimits > 0) {
					if (arrayCD == null)
						arrayCD = new CompositeData();
					arrayCD.addArray(name, array);
				}
			}
		}
		if (arrayCD != null) {
			String fileName = getFileSwapName("", data.getStruct("SYS_HEAD")
					.getField("SERVICE_CODE").strValue(), true);
			if (log.isDebugEnabled()) {
				log.debug("开始写交换文件:" + fileName);
			}
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try {
				fos = new FileOutputStream(fileName);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(arrayCD);
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug("无法写明细文件,全部走队列", e);
				}
				// On a failed write or close, data is left unchanged and all arrays stay in the
				// message.
				return;
			} finally {
				try {
					if (oos != null) {
						oos.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					if (log.isDebugEnabled()) {
						log.debug("无法写明细文件,全部走队列", e);
					}
					return;
				}
			}
			// Arrays are removed only after the stream closed without error, so a failed write
			// never loses them. Iterating arrayCD's names instead of data's avoids changing data
			// while iterating it.
			Iterator delIt = arrayCD.iterator();
			while (delIt.hasNext()) {
				data.removeObject((String) delIt.next());
			}
			data.getStruct("SYS_HEAD").addField("FILE_PATH",
					getStringField(fileName));

		}
	}

	/**
	 * Acts only when FILE_PATH ends in .swap, so .txt detail paths are left alone. The path must
	 * also resolve inside the configured swap folder, or E022 is thrown before anything is opened.
	 */
	public static void readSwapFile(CompositeData data) {
		if (data == null) {
			return;
		}
		Field filePathField = data.getStruct("SYS_HEAD").getField("FILE_PATH");
		if (null == filePathField) {
			return;
		}
		String filePath = filePathField.strValue();
		if (null == filePath || !filePath.endsWith(".swap")) {
			return;
		}
		if (!isInSwapFolder(filePath)) {
			throw new ExEsbException("10", "E022", "读明细交换文件[" + filePath
					+ "]出错!", data);
		}
		if (log.isDebugEnabled()) {
			log.debug("开始读取文件,文件名为[" + filePath + "]");
		}
		CompositeData reqCD = null;
		FileInputStream fin = null;
		ObjectInputStream ios = null;
		try {
			fin = new FileInputStream(filePath);
			ios = new ObjectInputStream(fin);
			reqCD = (CompositeData) ios.readObject();
		} catch (FileNotFoundException e) {
			throw new ExEsbException("10", "E021", "明细交换文件[" + filePath
					+ "]未找到!", data, e);
		} catch (Exception e) {
			throw new ExEsbException("10", "E022", "读文件[" + filePath + "]出错!",
					data, e);
		} finally {
			// Runs on success and on failure, so the message no longer points at the file and the
			// file is deleted either way; a swap file is read at most once.
			data.getStruct("SYS_HEAD").getField("FILE_PATH").setValue("");
			try {
				if (ios != null) {
					ios.close();
				}
				if (fin != null) {
					fin.close();
				}
				deleteFile(filePath);
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("关闭文件失败", e);
				}
			}
		}
		if (null == reqCD) {
			throw new ExEsbException("10", "E022", "读明细交换文件[" + filePath
					+ "]出错!", data);
		}
		// Only Array entries from the file are put back at the top level of data.
		for (Iterator it = reqCD.iterator(); it.hasNext();) {
			String name = (String) it.next();
			Object object = reqCD.getObject(name);
			if (object instanceof Array) {
				Array array = (Array) object;
				data.addArray(name, array);
			}
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the prefix test.
	 * When the setting is empty or ends with a separator, the base gets a trailing separator: with
	 * /data/swap/, /data/swap/../etc/x.swap becomes /data/etc/x.swap and is rejected. An empty
	 * setting resolves to the working directory, and an IOException counts as outside.
	 */
	private static boolean isInSwapFolder(String fileName) {
		String swapPath = ESBConfig.getConfig().getProperty(
				"com.renribex.esb.client.swapfilepath");
		if (swapPath == null) {
			swapPath = "";
		}
		try {
			String base = new File(swapPath).getCanonicalPath();
			String target = new File(fileName).getCanonicalPath();
			if (swapPath.equals("") || swapPath.endsWith("/")
					|| swapPath.endsWith(File.separator)) {
				return target.startsWith(base.endsWith(File.separator) ? base
						: base + File.separator);
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * value must not be null, since its length sizes the field.
	 */
	public static Field getImageField(byte[] value) {
		FieldAttr fa = new FieldAttr(FieldType.FIELD_IMAGE, value.length);
		Field field = new Field(fa);
		field.setValue(value);
		return field;
	}

	/**
	 * Stores the Properties serialized as the PARAMETERS image field, replacing the value in place
	 * when the field already exists.
	 */
	public static void setParameters(CompositeData data, Properties prop) {
		byte[] image = ObjectHelper.objectToByteArray(prop);
		if (data.contains("PARAMETERS")) {
			data.getField("PARAMETERS").setValue(image);
		} else {
			data.addField("PARAMETERS", getImageField(image));
		}
	}

	/**
	 * Reads and then removes PARAMETERS, so a second call returns empty Properties; with no field,
	 * it also returns new empty Properties.
	 */
	public static Properties getParameters(CompositeData data) {
		Properties prop = null;
		if (data.contains("PARAMETERS")) {
			byte[] image = data.getField("PARAMETERS").imageValue();
			prop = (Properties) ObjectHelper.byteArrayToObject(image);
			data.removeObject("PARAMETERS");
		}
		if (prop == null)
			prop = new Properties();
		return prop;
	}

	/**
	 * A null message passes through, but a missing dictionary is an E001 error. Only top-level
	 * names longer than two characters that start with PP and have a dictionary entry are checked.
	 * Doubles follow getField's precision rule and are left unchanged when they fit; strings
	 * longer than the dictionary length in GBK bytes are cut.
	 */
	public static CompositeData checkField(CompositeData data) {
		if(data==null){
			return data;
		}
		// 数据字典处理
		DataDictionary dataDict = DataDictionary.instance();
		DictionaryItem dictItem = null;
		if (dataDict == null) {
			if (log.isErrorEnabled()) {
				log.error("未配置数据字典");
			}
			throw new ExEsbException("10", "E001", "未配置数据字典", null);
		}
		for (Iterator it = data.iterator(); it.hasNext();) {
			String name = (String) it.next();
			if (name == null || name.length() <= 2) {
				continue;
			}
			FieldType fieldType = FieldType.FIELD_STRING;
			if (name.substring(0, 2).equals("PP")) {
				String value = data.getField(name).getValue().toString().trim();
				//根据数据字典校验字段精度
				dictItem = dataDict.getItem(name);
				if (dictItem != null) {
					fieldType = dictItem.getType();
					if (fieldType.equals(FieldType.FIELD_DOUBLE)) {
						BigDecimal dec = new BigDecimal(value);
						if (dec.scale() > dictItem.getScale()
								|| dec.precision() - dec.scale() > dictItem
										.getLength()
										- dictItem.getScale()) {
							if (log.isErrorEnabled()) {
								log.error("数据精度与数据字典不符,field名称:[" + name + "]"
										+ ";field值：[" + value + "]");
							}
							throw new ExEsbException("10", "E001",
									"数据精度与数据字典定义不符", null);
						}
					}
					if (fieldType.equals(FieldType.FIELD_STRING)) {
						// 根据数据字典中定义的长度自动截取字符串
						// 如果是中文需要判断按规定长度截取后末尾字符是否为中文半个汉字，如果是需要从末尾剔除
						try {
							byte[] btValue = value.getBytes("GBK");
							if (btValue.length > dictItem.getLength()) {
								byte[] subValue = new byte[dictItem.getLength()];
								System.arraycopy(btValue, 0, subValue, 0, subValue.length);
								String value1 = new String(subValue, "GBK");
								// Cutting GBK bytes can split a two-byte character, and a lone
								// lead byte decodes to a replacement character, which is dropped.
								// With length 3, "ab中文" (6 bytes) cuts to "ab" plus half a
								// character, which becomes "ab". Any last character outside Basic
								// Latin and CJK ideographs is dropped the same way.
								char endChar = value1.toCharArray()[value1.length()-1];
								if(!Character.UnicodeBlock.BASIC_LATIN.equals(Character.UnicodeBlock.of(endChar))&&!Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(Character.UnicodeBlock.of(endChar)))
								{
									if (log.isDebugEnabled()) {
										log.debug("按字典长度截取后出现半个汉字:["+ value1 + "]");
									}
									value1 = value1.substring(0, value1.length()-1);	
								}
								data.getField(name).setValue(value1);
								if (log.isDebugEnabled()) {
									log.debug("数据长度大于字典定义的长度，field名称：[" + name+ "]" + ";截取后的值为：["
												+ value1 + "]");
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return data;
	}

	/**
	 * Like the one-argument form, but keeps surrounding whitespace when isTrimFlag is false; the
	 * declared length is the untrimmed length either way.
	 */
	public static Field getStringField(String value, boolean isTrimFlag) {
		if (null == value || value.equals("")) {
			FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING, 0);
			Field field = new Field(fa);
			field.setValue("");
			return field;
		} else {
			FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING, value.length());
			Field field = new Field(fa);
			if (isTrimFlag) {
				field.setValue(value.trim());
			} else {
				field.setValue(value);
			}
			return field;
		}
	}
	
	//Base64解码
	public static byte[] base64Decode(String base64Str) throws IOException {
		// The MIME decoder ignores line breaks and other characters outside the alphabet, so
		// wrapped output from base64Encode decodes. Malformed input is rethrown as IOException.
		try {
			return Base64.getMimeDecoder().decode(base64Str);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	//Base64编码
	public static String base64Encode(byte[] base64Bytes) {
		// Wraps at 76 characters with a bare "\n" and no trailing break: 100 bytes give 136
		// characters, as a 76-character line, "\n" and a 60-character line.
		return Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(base64Bytes);
	}
	
	// 判断服务ID是否为穿透类服务
	public static void detectIsPenetrateService(Identify identify, HashMap<String, String> attributes) {
		// Sets ISPENETRATE to 0 for services in the no-penetrate list and to 1 otherwise. The id
		// is searched with commas on both sides, so a configured list must start and end with a
		// comma: in "A,B", service A is not found and gets 1.
		String serviceID = identify.getServiceID();
		String NoPenetrateService = attributes.get("NOPenetrateServiceID");
		if (NoPenetrateService == null || NoPenetrateService.equals("")) {
			NoPenetrateService = ",ConsumerStandardService,StandardService,";
		}
		if (NoPenetrateService.indexOf("," + serviceID + ",") != -1) {
			JournalLogger.addJournalProp("ISPENETRATE", "0");
		}
		else
		{
		JournalLogger.addJournalProp("ISPENETRATE", "1");
		}
	}

	// 匹配统一外围平台定制的用户标识规则
	public static void dealinConsumerid(CompositeData sourcedata,
			CompositeData destdata) {
		// A non-blank S12802 becomes the destination's CONSUMER_ID, creating SYS_HEAD if needed.
		// An existing CONSUMER_ID whose first byte is an ASCII letter is kept, so A123 stays while
		// 9001 or a blank value is replaced.
		Field s12802Field = sourcedata.getField("S12802");
		if (s12802Field == null) {
			return;
		}
		String s12802str = s12802Field.strValue();
		if (s12802str.trim().equals("")) {
			return;
		}
		CompositeData destsyshead = destdata.getStruct("SYS_HEAD");
		if (destsyshead == null) {
			destsyshead = new CompositeData();
			destdata.addStruct("SYS_HEAD", destsyshead);
		}
		Field consumeridField = destsyshead.getField("CONSUMER_ID");
		if (consumeridField == null) {
			destsyshead.addField("CONSUMER_ID", getStringField(s12802str));
		} else {
			String consumerid = consumeridField.strValue();
			if (consumerid.trim().equals("")) {
				destsyshead.removeObject("CONSUMER_ID");
				destsyshead.addField("CONSUMER_ID", getStringField(s12802str));
			} else {
				byte[] consumeridbyte = consumerid.getBytes();
				// The first byte comes from the default charset; adding 256 maps negative bytes to
				// 128–255, so multibyte characters never match the letter ranges.
				int consumeridindex1 = consumeridbyte[0];
				if (consumeridindex1 < 0) {
					consumeridindex1 += 256;
				}
				if ((consumeridindex1 >= 65 && consumeridindex1 <= 90)
						|| (consumeridindex1 >= 97 && consumeridindex1 <= 122)) {
					return;
				}
				destsyshead.removeObject("CONSUMER_ID");
				destsyshead.addField("CONSUMER_ID", getStringField(s12802str));
			}
		}
	}

	/**
	 * Reverse mapping: a CONSUMER_ID starting with an ASCII letter replaces any S12802 at the
	 * destination's top level. Any other value, or a missing head or field, leaves the destination
	 * unchanged.
	 */
	public static void dealoutConsumerid(CompositeData sourcedata,
			CompositeData destdata) {
		CompositeData sourcesyshead = sourcedata.getStruct("SYS_HEAD");
		if (sourcesyshead == null) {
			return;
		}
		Field consumeridField = sourcesyshead.getField("CONSUMER_ID");
		if (consumeridField == null) {
			return;
		}
		String consumerid = consumeridField.strValue();
		if (consumerid.trim().equals("")) {
			return;
		}
		byte[] consumeridbyte = consumerid.getBytes();
		int consumeridindex1 = consumeridbyte[0];
		if (consumeridindex1 < 0) {
			consumeridindex1 += 256;
		}
		if ((consumeridindex1 >= 65 && consumeridindex1 <= 90)
				|| (consumeridindex1 >= 97 && consumeridindex1 <= 122)) {
			destdata.removeObject("S12802");
			destdata.addField("S12802", getStringField(consumerid));
		}
	}
}
