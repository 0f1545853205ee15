/*
 * Converts between a CompositeData and a separator-delimited text message. pack walks the IOConfig
 * entries in order, writes each FieldIOConfig value as text followed by the separator, encodes the
 * result in the configured charset, then addHead prefixes the header and a zero-padded byte
 * length. unpack decodes the buffer in the same charset, splits it on the separator and gives the
 * pieces to the field configs by position. Both directions depend on the config order matching the
 * field order in the message.
 */
package com.renribex.bobjesb.conv.packconv;

import com.dc.eai.config.FieldIOConfig;
import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.renribex.bobjesb.util.DataTools;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 以分隔符分隔字段的报文转换类
 */
public class SplitPackageConverterAS400 implements PackageConverter {

	/**
	 * 打印日志的log
	 */
	private static final Log log = LogFactory.getLog(SplitPackageConverter.class);

	/**
	 * 报文包头信息
	 */
	private String packHead = "+";
	
	/**
	 * 报文包头中长度字段的位数
	 */
	private int packLen = 4;
	
	/**
	 * 发银行请求的返回条数
	 */
	private int resultcount = 2;
	
	/**
	 * 分隔符
	 */
	private String soh = "|";
	
	/**
	 * 字符串编码
	 */
	private String encoding = "UTF-8";

	/**
	 * 包头信息注入
	 * 
	 * @param packHead
	 *            包头信息
	 */
	public void setPackHead(String packHead) {
		this.packHead = packHead;
	}

	/**
	 * 包含的编码信息
	 * 
	 * @param encoding
	 *            包含的编码信息
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * 方法描述：加入各字段的分隔符
	 * 
	 * @param addSpl
	 *            字段值
	 * @return retField 增加分隔符的Field值
	 */
	private String addSplit(String addSpl) {
		String retField = addSpl + soh;
		return retField;
	}

	/**
	 * 获取Field字段的值
	 * 
	 * @param field 字段值
	 * @param ftype 字段属性
	 * @return retField 字段值的字符串形式
	 */
	private String getFieldValue(Field field, FieldType ftype) {
		// Field types other than string, double and int fall through and yield an empty value.
		String retField = "";
		if (ftype == FieldType.FIELD_STRING) {
			retField = field.strValue();
		}
		if (ftype == FieldType.FIELD_DOUBLE) {
			// BigDecimal avoids exponent notation, so 1.0E7 is written as "10000000".
			retField = BigDecimal.valueOf(field.doubleValue()).toPlainString();
		}
		if (ftype == FieldType.FIELD_INT) {
			retField = "" + field.intValue();
		}
		return retField;
	}

	/**
	 * 字段组包
	 * 
	 * @param retValue
	 *            组包完的Field字段值
	 * @param config
	 *            字段属性
	 * @param data
	 *            组包数据
	 * @return  retValue 增加组包信息的Field值
	 */
	private String packField(String retValue, FieldIOConfig config, CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("开始字段组包");
		}
		FieldType ftype = config.getType();
		String fieldName = config.getName();
		String fieldValue = "";

		// An absent field still gets its separator, which keeps later fields at their positions.
		// For example, a="X", b missing and c=5 pack to "X||5|".
		if (null != data.getField(fieldName)) {
			fieldValue = getFieldValue(data.getField(fieldName), ftype);
		}
		fieldValue = addSplit(fieldValue);
		retValue = retValue + fieldValue;
		
		if (log.isDebugEnabled()) {
			log.debug("添加字段名为[" + fieldName + "]字段值为[" + fieldValue + "]");
		}
		if (log.isDebugEnabled()) {
			log.debug("retValue的值为[" + retValue + "]");
		}
		return retValue;
	}

	/**
	 * 功能描述：将公共Composite data对象组装为报文的过程
	 * 
	 * @param packet
	 *            组包后的存放Output字符
	 * @param data
	 *            组包数据，组包之前的数据
	 * @param config
	 *            组包各字段属性
	 */
	public void pack(OutputPacket packet, CompositeData data, IOConfig config) {
		if (log.isInfoEnabled()) {
			log.info("[SplitPackageConverter]组包开始");
		}
		String retValue = "";
		// Config items that are not FieldIOConfig are skipped, so they add nothing to the message.
		for (int j = 0; j < config.size(); j++) {
			Object item = config.getObject(j);
			// 组包处理
			if (item instanceof FieldIOConfig) {
				FieldIOConfig fieldConfig = (FieldIOConfig) item;
				retValue = packField(retValue, fieldConfig, data);
			}
		}
		try {
			// Outgoing bytes use the configured encoding, as unpacking does.
			packet.setBuff(retValue.getBytes(encoding));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Unsupported encoding [" + encoding + "]", e);
		}
		if (log.isDebugEnabled()) {
			// This logging decodes with the platform default charset, not with encoding.
			log.debug("基本组包完成,组包的数据为[" + new String(packet.getBuff()) + "]");
		}
		// The header must be added after the body is set, because its length digits are taken from
		// the finished body bytes.
		addHead(packet);
		if (log.isDebugEnabled()) {
			log.debug("组包结束,组包结果为[" + new String(packet.getBuff()) + "]");
		}
		if (log.isDebugEnabled()) {
			log.debug("组包后的偏移量为[" + packet.getOffset() + "]");
		}
		if (log.isInfoEnabled()) {
			log.info("[SplitPackageConverter]组包结束");
		}
	}

	/**
	 * 功能描述：请求报文拆包，并组装为公共Composite data对象的过程
	 * 
	 * @param data
	 *            组包数据
	 * @param config
	 *            解包各字段属性
	 * @param packet
	 *            解包前存放Input字符
	 */
	public void unpack(InputPacket packet, CompositeData data, IOConfig config) {
		if (log.isInfoEnabled()) {
			log.info("[SplitPackageConverter]拆包开始");
		}
		// 获取上送报文字符串
		String reqStr = getReqData(packet);
		
		if (log.isDebugEnabled()) {
			log.debug("接收到上送报文为[" + reqStr + "]");
		}
		// 将请求报文中的分隔符取出并生成数组
		String[] reqIn = reqStr.split("\\" + soh, -1);
		if (log.isDebugEnabled()) {
			log.debug("生成数组大小为[" + reqIn.length + "]");
		}
		// 根据各字段解包
		//循环配置XML文件的次数
		int cycTime = config.size();
		//报文分解的次数
		int counter = 0;

		// counter advances by one per field config, so the nth field config reads the nth piece.
		for (int j = 0; j < cycTime; j++) {
			Object item = config.getObject(j);
			if (item instanceof FieldIOConfig) {
				FieldIOConfig fieldConfig = (FieldIOConfig) item;
				counter = unpackField(fieldConfig, reqIn, counter,data);
			}
		}
		if (log.isInfoEnabled()) {
			log.info("[SplitPackageConverter]拆包结束");
		}
	}

	/**
	 * 功能描述:字段拆包
	 * 
	 * @param fieldConfig
	 *            字段属性
	 * @param reqIn
	 *            上送报文
	 * @param counter
	 *            解包数组下标计数器
	 * @param data
	 *            保存拆包后数据
	 * 
	 * @return counter 解包数组下标计数器
	 */
	private int unpackField(FieldIOConfig fieldConfig, String[] reqIn,
			int counter, CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("字段拆包开始");
		}
		if (log.isDebugEnabled()) {
			// If the message has fewer pieces than there are field configs, this index and the one
			// at 254 throw ArrayIndexOutOfBoundsException.
			log.debug("counter的值为[" + counter + "]fieldValue的值为["
					+ reqIn[counter] + "]");
		}
		String fieldName = fieldConfig.getName();
		FieldType ftype = fieldConfig.getType();
		String fieldValue = reqIn[counter];
		counter++;
		data.addField(fieldName, getField(ftype, fieldValue));
		if (log.isDebugEnabled()) {
			log.debug("字段拆包结束" + "fieldName[" + fieldName + "]fieldValue["
					+ fieldValue + "]");
		}
		return counter;
	}

	/**
	 * 功能描述: 根据字段类型生成字段
	 * 
	 * @param ftype
	 *            请求报文字段类型
	 * @param fieldValue
	 *            请求报文字段值
	 * 
	 * @return field 请求报文字段
	 */
	private Field getField(FieldType ftype, String fieldValue) {
		Field field = null;
		if (ftype == FieldType.FIELD_STRING) {
			field = DataTools.getStringField(fieldValue);
		}
		if (ftype == FieldType.FIELD_DOUBLE) {
			// An empty piece makes parseDouble, or parseInt below, throw NumberFormatException.
			// Unhandled types leave field null, and unpackField adds that null.
			field = DataTools.getDoubleField(Double.parseDouble(fieldValue));
		}
		if (ftype == FieldType.FIELD_INT) {
			field = DataTools.getIntField(Integer.parseInt(fieldValue));
		}
		return field;
	}

	/**
	 * 功能描述:获取上送报文
	 * 
	 * @param packet
	 *            上送报文
	 * @return input 上送报文字符串
	 */
	private String getReqData(InputPacket packet) {
		byte[] reqByte = packet.getBuff();
		String input = "";
		try {
			// A decode failure is logged and rethrown with its cause.
			input = new String(reqByte, encoding);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("source[" + encoding + "]target[UTF-8]转码异常");
			}
			throw new RuntimeException("source[" + encoding + "]target[UTF-8]转码异常", e);
		}
		
		return input;
	}

	/**
	 * 功能描述:添加请求服务协议头
	 * 
	 * @param packet
	 *            请求服务协议包头,请求内容包
	 */
	private void addHead(OutputPacket packet) {
		byte[] respData = packet.getBuff();
		int length = respData.length;
		if (log.isDebugEnabled()) {
			log.debug("length[" + length + "]");
		}
		// The array is sized for the header text plus packLen digits. For a 37-byte body this
		// gives "+0037", 5 header bytes and 42 in total. A body of 10000 bytes or more produces
		// five digits, which no longer fit the space reserved here, and the copy throws.
		byte[] retByte = new byte[length + packHead.length() + packLen];
		String head = packHead+fillLength(""+length);
		// The header bytes use the platform default charset, and the body is placed right after
		// them.
		System.arraycopy(head.getBytes(), 0, retByte, 0, head.getBytes().length);
		log.debug("head.getBytes().length"+head.getBytes().length);
		log.debug("length"+length);
		System.arraycopy(respData, 0, retByte, head.getBytes().length, length);
		// 生成上送的类OutputPacket
		packet.setBuff(retByte);
		// The offset is set to the full packet length, header included.
		packet.setOffset(retByte.length);
	}

	/**
	 * 功能描述:报文长度不足增加0
	 * 
	 * @param length
	 *            报文长度
	 * @return length 重新生成的报文长度
	 */
	private String fillLength(String length) {
		int i = 0;
		// The value is left-padded with zeros until it is packLen long, so "37" becomes "0037".
		// Longer values are returned unchanged and are never truncated.
		while (length.length() < packLen) {
			length = "0" + length;
			i++;
		}
		return length;
	}

}
