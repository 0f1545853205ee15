/*
 * Converts between a CompositeData and an XML message shaped as bob, then pub with key/name/value
 * entries for PP001 to PP128 and batch_count, then optional details with one mx/value per detail
 * row. On pack, uniteSub first merges the component fields of each structured PP field into one
 * padded string. elementPack then writes the XML and encodes it with the configured encoding. On
 * unpack, the bytes are decoded with that encoding and parsed to a DOM with DOCTYPE declarations
 * refused. pubIterator then pairs each name with its value and hands the pair to dealValue, which
 * uses tradeField to split structured PP fields back into their components. The New8583Define body
 * description and struct map drive both directions.
 */
package com.renribex.bobjesb.conv.packconv;

import com.bob.front.new8583.msg.New8583Define;
import com.bob.front.new8583.msg.New8583MSG;
import com.bob.front.new8583.msg.field.New8583Field;
import com.dc.eai.config.ArrayIOConfig;
import com.dc.eai.config.DataDictionary;
import com.dc.eai.config.DictionaryItem;
import com.dc.eai.config.FieldIOConfig;
import com.dc.eai.config.IOConfig;
import com.dc.eai.config.StructIOConfig;
import com.dc.eai.conv.ConfigException;
import com.dc.eai.conv.FieldConverter;
import com.dc.eai.conv.FieldConverterFactory;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.conv.Packet;
import com.dc.eai.conv.PacketException;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.expr.CompositeDataExprData;
import com.dc.expr.Exp;
import com.dc.expr.ExpType;
import com.dc.expr.ExprData;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.PackOrUnpackUtils;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One instance holds one configuration (encoding and the four flags), and it is read by both pack
 * and unpack, so setters should run before either is used.
 */
public class XMLNew8583PackageConverter implements PackageConverter {

	private static final Log log = LogFactory.getLog(XMLNew8583PackageConverter.class);

	//报文编码，默认GBK
	private String encoding = "GBK";

	//PP域名是否小写lowercase配置项初始化默认为大写false，根据配置文件的配置取值
	private boolean lowercase = false;

	//是否需要去除域值首尾空白
	private boolean isTrimField = false;

	//拆解结构PP域后是否保留该PP域本身
	private boolean isKeepStructPPField = false;

	//进行XML报文交易时，XML报文中的特殊字符<、>是否需要转换为
	// &lt;、&gt;，该配置项默认值为false（不进行特殊字符的转换）
	private boolean isXMLExchange = false;

	/**
	 * The encoding decides the string/byte conversion in both directions. It also decides the byte
	 * lengths used when structured PP values are sliced, so a GBK double-byte character counts as
	 * two positions.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
		New8583MSG.init();
	}

	/**设置域名是否使用小写
	 * @param lowercase
	 */
	public void setLowercase(String lowercase){
		// Only the exact string "true" turns lowercase on; any other value, including "TRUE",
		// leaves the current setting unchanged rather than resetting it to false.
		if(lowercase != null && lowercase.equals("true")){
			this.lowercase = true;
			if (log.isDebugEnabled()) {
				log.debug("lowercase\u57df\u540d\u4e3a\u5c0f\u5199");
			}
		}else{
			if (log.isDebugEnabled()) {
				log.debug("lowercase\u57df\u540d\u4e3a\u5927\u5199");
			}
		}
	}
	
	public void setIsTrimField(String isTrimField){
		// Boolean.parseBoolean ignores case and returns false for null, so "TRUE" enables trimming
		// and null disables it.
		this.isTrimField = Boolean.parseBoolean(isTrimField);
	}
	
	public void setIsKeepStructPPField(String isKeepStructPPField){
		this.isKeepStructPPField = Boolean.parseBoolean(isKeepStructPPField);
	}

	public void setIsXMLExchange(String isXMLExchange){
		this.isXMLExchange = Boolean.parseBoolean(isXMLExchange);
	}

	/**
	 * Any failure in decoding or parsing surfaces as an ExEsbException with codes "30"/"E311";
	 * unPackField replaces the parser's exception with a plain Exception, so only the log keeps
	 * the original cause.
	 */
	public void unpack(InputPacket packet, CompositeData data, IOConfig config) {
		if (log.isInfoEnabled()) {
			log.info("[XMLNew8583PackageConverter]\u62c6\u5305\u5f00\u59cb");
		}
		String reqValue = "";
		try {
			// The whole buffer is decoded, not just up to the packet offset.
			reqValue = new String(packet.getBuff(), encoding);
			unPackField(reqValue, data, config);
		}catch(Exception e){
			throw new ExEsbException(
					"30", "E311",
					"source["+encoding+"]target[UTF-8]\u8f6c\u7801\u5f02\u5e38", data,e);
		}
		if (log.isInfoEnabled()) {
			log.info("\u62c6\u5305\u7ed3\u675f,\u62c6\u5305\u7ed3\u679c\u4e3a["+data+"]");
		}
	}

	/**
	 * @param data
	 * 主要目的是将8583报文主包中，所有内置组包报文PP域内容
	 * 和对应字段的内容进行整合，重新组装到重新名为PP域中
	 * 注：主要的思路是先找到主包中的PP域，再找到本域的详
	 * 细的组成域，将这些组成域的值得到，然后再将域的值拼接成一
	 * 个整串的数据，然后放在PP域中
	 */
	private CompositeData uniteSub(CompositeData data){
		//定义变量，用于给定域的域名、域的结构标志
		String fieldName = null;
		// A non-zero struct flag in the body description marks a PP field that is assembled from
		// component fields listed in the struct map under the same name.
		int isStructFlag = 0;
		//定义变量，用于将基本单位为double类型数据转换为String类型(需要保留小数点)
		BigDecimal bigD = null;
		//定义一个中间变量，用来保存域具体属性的一些信息
		ArrayList PPStructMap = null;
		//遍历bodyDesc中128个需要判断的域
		for(int i=0; i<128; i++){
			//提取域的名称
			fieldName = New8583Define.getBodyDesc()[i].getName();
			//提取域的结构标志
			isStructFlag = New8583Define.getBodyDesc()[i].getStruct();
			//去除不需要进行转码解析的结构标志
			if(isStructFlag != 0){
				// The list gives the components in wire order; their padded values are
				// concatenated in exactly this order, which tradeField relies on when slicing them
				// back apart.
				PPStructMap = (ArrayList)New8583Define.getStructMap().get(fieldName);
				//定义域，用于存放组装PP域内容
				String structFieldStr = "";
				New8583Field fieldDef = null;
				Field subField = null;
				String subFieldVal = null;
				String subFieldCDFieldType = null;
				String subFieldName = null;
				String subFieldType = null;
				int subFieldScale = 0;
				int subFieldLen = 0;
				//定义变量，标志PP域中的子域内容至少有一个有值
				boolean flag = false;
				// Each component contributes exactly its configured width. For example, components
				// of length 3 ("A") and 5 (numeric, scale 0) holding "ab" and 42 give "ab " +
				// "00042" = "ab 00042".
				for(int j=0; j<PPStructMap.size(); j++){
					fieldDef = (New8583Field)PPStructMap.get(j);
					//获取基本域的域名
					subFieldName = fieldDef.getName();
					//获取基本域的类型
					subFieldType = fieldDef.getType();
					//获取基本域的长度
					subFieldLen = fieldDef.getLength();
					//获取基本域的小数位
					subFieldScale = fieldDef.getScale();
					//获取基本域内置域类型
					subFieldCDFieldType = fieldDef.getCDFieldType();
					//获取基本域的内容
					subField = data.getField(subFieldName);
					// A missing component still takes its full width (spaces or zeros), so later
					// components keep their positions; only flag records whether anything was
					// present.
					if(subField == null){
						subFieldVal = "";
					}else{
						flag = true;
						if(subFieldCDFieldType.equalsIgnoreCase("double")){
							// Going through Double.toString and toPlainString avoids exponent
							// notation: 1.0E7 becomes "10000000" rather than "1.0E7".
							bigD=new BigDecimal(Double.toString(subField.doubleValue()));
							subFieldVal = bigD.toPlainString();
						}else{
							subFieldVal = subField.strValue();
						}
					}
					// Type "A" is right-padded with spaces; every other type is left-padded with
					// zeros, taking the scale into account.
					if(subFieldType.equals("A")){
						//采用右补空格的方法，补齐需要填入PP域的子域
						subFieldVal = PackOrUnpackUtils.repairSpace(subFieldVal, subFieldLen, encoding);
					}else{
						//采用左补0的方法，补齐需要填入PP域的子域
						subFieldVal = PackOrUnpackUtils.repairZero(subFieldVal, subFieldLen,
								subFieldScale, "", encoding);
					}
					structFieldStr = structFieldStr + subFieldVal;
				}
				//判断PP域中是否存在有效内容
				if(flag && null != structFieldStr){
					//生成PP域结构域名下的全部内容
					FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING, (structFieldStr.length()));
					Field fieldTmp = new Field(fa);
					//判断是否需要转换特殊字符
					if (isXMLExchange) {
						// With the flag on, the value is escaped here and again in elementPack. A
						// "<" therefore leaves as "&amp;lt;" in the XML text; after DOM parsing
						// and filterToXML on the receiving side, that turns back into "<".
						structFieldStr = filterFromXML(structFieldStr);
					}
					fieldTmp.setValue(structFieldStr);
					data.addField(fieldName, fieldTmp);
				}
				// The flag is reset so that a present component in one structured field does not
				// mark the next one as non-empty.
				flag = false;
			}
		}
		return data;
	}

	public void pack(OutputPacket packet, CompositeData data, IOConfig config) {
		if (log.isInfoEnabled()) {
			log.info("[XMLNew8583PackageConverter]\u7ec4\u5305\u5f00\u59cb");
		}
		//定义内置组包形式
		data = uniteSub(data);
		// elementPack fills the packet's buffer and offset; the following check turns an unset
		// buffer into a PacketException.
		elementPack(packet, data, config);
		if (null == packet.getBuff()) {
			//打印错误日志
			if (log.isErrorEnabled()) {
				log.error("\u6253\u5305\u7ed3\u679c\u4e3a\u7a7a,\u8f93\u5165\u53c2\u6570data\u9519\u8bef");
			}
			//定义、抛出异常
			PacketException pe = new PacketException("\u65e0\u6548\u8f93\u5165\u53c2\u6570");
			pe.addScene("\u9519\u8bef\u63d0\u793a\uff1a", "\u6253\u5305\u7ed3\u679c\u4e3a\u7a7a");
			throw pe;
		}
		if (log.isInfoEnabled()) {
			log.info("\u884c\u5185\u7c7b8583XML\u62a5\u6587\u4e3b\u5305\u7ec4\u5305\u7ed3\u675f");
		}
	}

	/**
	* 行内类XML组包：依次生成pub部分的PP域及batch_count，
	* 存在明细时再生成details部分
	*/
	private void elementPack(Packet packet, CompositeData data, IOConfig config)
			throws PacketException, ConfigException {
		// Both arguments are checked here because the later code dereferences them without further
		// checks.
		if(null == packet || null == data){
			if (log.isErrorEnabled()) {
				log.error("\u8f93\u5165\u6216\u8f93\u51fa\u62a5\u6587\u53c2\u6570Packet\u4e0e\u7edf\u4e00\u6570\u636e\u683c\u5f0fCompsiteData\u53c2\u6570\u4e3anull!");
			}
			PacketException pe = new PacketException("\u65e0\u6548\u8f93\u5165\u53c2\u6570\uff01\uff01");
			pe.addScene("\u9519\u8bef\u63d0\u793a\uff1a", "\u8f93\u5165\u6216\u8f93\u51fa\u62a5\u6587\u53c2\u6570Packet\u4e0e\u7edf\u4e00\u6570\u636e\u683c\u5f0fCompsiteData\u53c2\u6570\u4e3anull!");
			throw pe;
		}else{
			//定义一些编写XML报文的基本元素
			//定义基本域名必须以PP来开头
			String begin = "PP";
			//定义域名、域值变量
			String fieldName = null;
			String fieldValue = null;
			//定义PP域的节点模板
			String de_value = null;
			//定义变量，用于处理Double类型（适当的进行小数的位数）
			BigDecimal bigDe=null;
			//循环处理第一个元素
			StringBuffer sb = new StringBuffer("");
			// The declared encoding in the header is the same one used to turn the string into
			// bytes at the end, so the two agree.
			sb.append("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?><bob><pub>");
			//定义字典表，从中判断是否属于double需要小数点进行处理的
			DataDictionary dataDict = DataDictionary.instance();
			// Names are built as "PP" plus a three-digit number (PP001 to PP128); only fields
			// present in data are written, in numeric order.
			for(int i=1; i<129; i++){
				//遍历PP001至PP128各域
				fieldName = begin + fullZero(i);
				if(data.contains(fieldName)){
					//判断字典表项中该域是否需要8583报文小数点规则
					Field field = data.getField(fieldName);
					// Double fields get a fixed "0.00" pattern when the dictionary item has scale
					// 2 (12.5 becomes "12.50"); otherwise they get the plain BigDecimal form.
					if(field.getFieldType().equals(FieldType.FIELD_DOUBLE)){
						DictionaryItem dictItem = dataDict.getItem(fieldName);
						if(dictItem != null && dictItem.getScale() == 2){
							DecimalFormat ft = new DecimalFormat();
							ft.applyPattern("0.00");
							fieldValue = ft.format(field.doubleValue());
						}else{
							bigDe=new BigDecimal(Double.toString(field.doubleValue()));
							fieldValue = bigDe.toPlainString();
						}
					}else{
						fieldValue = data.getField(fieldName).strValue();
					}
					// The template is rebuilt for every field because the placeholders are
					// consumed by replacement.
					de_value = "<key><name>fieldName</name><value>fieldValue</value></key>";
					if (lowercase) {
						// "PP001" becomes "pp001"; pubIterator reverses this on unpack when the
						// same flag is set.
						fieldName = fieldName.replace("PP", "pp");
					}
					// The name is substituted before the value so that a value containing the text
					// "fieldName" is not altered. replaceAll is safe here only because generated
					// names contain no regex replacement characters.
					de_value = de_value.replaceAll("fieldName", fieldName);
					//判断是否需要转换特殊字符
					if (isXMLExchange) {
						fieldValue = filterFromXML(fieldValue);
					}
					// replace is literal, so "$" or "\" in a value is copied unchanged.
					de_value = de_value.replace("fieldValue", fieldValue);
					sb.append(de_value);
					if (log.isDebugEnabled()) {
						log.debug("fieldName["+fieldName+"]fieldValue["+fieldValue+"]");
					}
				}
			}
			//处理出现内置组包信息不包含batch_count时的域间关系
			if(data.contains("return_batch_count")){
				// batch_count is written into pub only when return_batch_count exists; without a
				// batch_count field it is written as "0".
				if(data.contains("batch_count")){
					Field field = data.getField("batch_count");
					fieldValue = field.strValue() ;
				}else{
					fieldValue = "0";
				}
				// The literal name "batch_count" is used as-is, and the lowercase flag does not
				// apply to it.
				de_value = "<key><name>fieldName</name><value>fieldValue</value></key>";
				de_value = de_value.replaceAll("fieldName", "batch_count");
				de_value = de_value.replace("fieldValue", fieldValue);
				sb.append(de_value);
				if (log.isDebugEnabled()) {
					log.debug("fieldName[batch_count]fieldValue["+fieldValue+"]");
				}
			}
			sb.append("</pub>");

			// Details are written only when batch_count parses as an integer greater than zero; a
			// non-numeric value makes Integer.parseInt throw NumberFormatException.
			if(data.contains("batch_count")){
				//处理第二个元素
				int  batchNum=Integer.parseInt(data.getField("batch_count").strValue());
				// Rows are read as details0 to details(n-1) from the "details" struct, so
				// batch_count must not exceed the number of stored rows.
				if(batchNum > 0){
					CompositeData temDetailsCD = data.getStruct("details");
					//定义字符串，用于存放节点中一个明细所有域的值
					sb.append("<details>");
					String temStr = "<mx><value>fieldValue</value></mx>";
					String tempDetailsStr = null;
					for(int j=0; j<batchNum; j++){
						//从总的明细CompositeData中获得每一行明细
						tempDetailsStr = temDetailsCD.getField("details"+j).strValue();
						//判断是否需要转换特殊字符
						if (isXMLExchange) {
							tempDetailsStr = filterFromXML(tempDetailsStr);
						}
						// Resetting temStr after each row is required; otherwise the second
						// replace would find no placeholder and would repeat the first row.
						temStr = temStr.replace("fieldValue", tempDetailsStr);
						sb.append(temStr);
						//清空临时值，进行下一个节点赋值
						temStr = "<mx><value>fieldValue</value></mx>";
					}
					sb.append("</details>");
				}else{
					if (log.isErrorEnabled()) {
						log.error("\u8bf7\u6c42\u6570\u636e\u4e0d\u5305\u542b\u660e\u7ec6\u6570\u636e!\u76f4\u63a5\u53d1\u9001\u4e3b\u5305\u6570\u636e\uff01");
					}
				}
			}
			sb.append("</bob>");
			String lineValue = sb.toString();
			if (log.isDebugEnabled()) {
				log.debug("\u7ec4\u5305\u7ed3\u679c\u4e3a["+lineValue+"]");
			}
			try {
				// The offset is set to the full byte length, marking the whole buffer as written.
				byte[] resBytes = lineValue.getBytes(encoding);
				packet.setBuff(resBytes);
				packet.setOffset(resBytes.length);
			} catch (UnsupportedEncodingException e) {
				throw new ExEsbException("30", "E311",
						"source[UTF-8]target["+encoding+"]\u8f6c\u7801\u5f02\u5e38", data, e);
			}
		}
	}
	/**
	 * @param value
	 * @return
	 * 主要考虑到位数的对齐，将域名默认处理为3为数字，不够三位全0补齐
	 */
	private String fullZero(int value){
		// Left-pads with zeros to at least three characters: 7 becomes "007", 45 becomes "045",
		// and 128 stays "128".
		String reqValue = "" + value;
		while(reqValue.length() < 3){
			reqValue = "0" + reqValue;
		}
		return reqValue;
	}
	/**
	 * 根据不同的元素分发处理，需要考虑FieldIOConfig型、StructIOConfig型、ArrayIOConfig型
	 * @param packet 打包到缓冲区，无论是头，尾，报体，必须修改此值，最终为整个包的值
	 * @param data 打包到缓冲区所需要的值
	 * @param item 应当知道对应该域的结构，长度，对齐方式，位置
	 */
	private void elementDispatch(Packet packet, CompositeData data, Object item) throws ConfigException{
		//根据配置文件中的不同的类型信息，调用相应的方法
		if (item instanceof FieldIOConfig) {
			// Fields and arrays are handled against the current data, while a struct descends into
			// the sub-structure of the same name.
			FieldIOConfig fieldConfig = (FieldIOConfig)item;
			packField(packet, data, fieldConfig);
		}else if(item instanceof StructIOConfig){
			StructIOConfig structConfig = (StructIOConfig)item;
			packStruct(packet, data.getStruct(structConfig.getName()), structConfig);
		}else if(item instanceof ArrayIOConfig){
			ArrayIOConfig arrayConfig=(ArrayIOConfig)item;
			packArray(packet, data, arrayConfig);
		}else{
			//不是任何一种类型，则进行打印错误日志
			if (log.isErrorEnabled()) {
				log.error("\u5f53\u524d\u5904\u7406\u8282\u70b9\u4e0d\u662f\u62c6\u7ec4\u5305\u914d\u7f6e\u89c4\u5219\u6587\u4ef6\u4e2d\u5141\u8bb8\u7684\u4efb\u4f55\u4e00\u79cd\uff0c\u8bf7\u68c0\u67e5\u76f8\u5173\u914d\u7f6e\u6587\u4ef6\uff01\uff01");
			}
		}
	}
	/**
	 * 组包结构节点，逐个获取下级元素分发处理
	 */
	private void packStruct(Packet packet, CompositeData data, StructIOConfig config)
			throws ConfigException{
		//获取当前配置需要处理的所有下级子节点
		int count = config.getSize();
		//如果当前节点下未定义下级子节点，记录错误日志
		if (0 == count) {
			if (log.isErrorEnabled()) {
				log.error("\u5f53\u524d\u5904\u7406\u7684stuct\u8282\u70b9"+config.getName()+
						"\u672a\u5b9a\u4e49\u4efb\u4f55\u4e0b\u7ea7\u8282\u70b9\uff0c\u8bf7\u68c0\u67e5\uff01\uff01");
			}
		}
		// Children are dispatched in configuration order, which sets the order of output in the
		// packet.
		for(int i=0; i<count; i++){
			Object item =config.getItem(i);
			elementDispatch(packet, data, item);
		}
	}
	/**组包数组节点
	 * @param packet
	 * @param data
	 * @param config
	 * @throws ConfigException
	 */
	private void packArray(Packet packet, CompositeData data, ArrayIOConfig config)
			throws ConfigException{
		/*思路：
		 *1、获得循环次数
		 *2、取数组元素的配置类型
		 *3、按元素类型逐个分发处理
		 */
		//用于记录该配置条目要转换的CompositeData中的array元组个数
		int recycle = 0;
		// Size and condition expressions are evaluated against the enclosing data, not against
		// individual array elements.
		ExprData exprData = new CompositeDataExprData(data);
		Exp sizeExp = config.size();
		// Without a size expression, recycle stays 0 and no element is written.
		if(null != sizeExp){
			Exp option = sizeExp.eval(exprData);
			// A size that does not evaluate to an integer is a configuration error rather than
			// being read as zero.
			if(!option.getType().equals(ExpType.INT_TYPE)){
				ConfigException ce = new ConfigException("\u5f53\u524d\u5904\u7406\u7684\u6570\u7ec4\u6240\u5b9a\u4e49\u7684\u5faa\u73af\u6b21\u6570\u65e0\u6cd5\u89e3\u6790\u4e3a\u4e00\u4e2a\u6574\u6570\uff01\uff01");
				ce.addScene("\u6570\u7ec4\u540d\u79f0\u4e3a\uff1a", config.getName());
				throw ce;
			}
			recycle=option.intValue();
		}
		Array array = data.getArray(config.getName());
		Object item = config.getConfig();
		//针对于数组中元素为域的情况
		if (item instanceof FieldIOConfig) {
			FieldIOConfig fieldConfig = (FieldIOConfig)item;
			for(int i=0; i<recycle; i++){
				// Each field element is wrapped in a one-field CompositeData under the config's
				// name, so packField can look it up like an ordinary field.
				CompositeData tempData = new CompositeData();
				tempData.addField(fieldConfig.getName(), array.getField(i));
				packField(packet, tempData, fieldConfig);
				tempData = null;
				// The loop continues only while the condition evaluates true; with no condition,
				// isOption returns false and packing stops after the first element.
				if(!isOption(data, config.getCondition())){
					return;
				}
			}
		}else if(item instanceof StructIOConfig){
			//针对于数组中的元素为域组的情况
			StructIOConfig structConfig = (StructIOConfig)item;
			//处理不需要进行纵向求值的情况
			if(!config.isVertical()){
				for(int i=0; i<recycle; i++){
					CompositeData inArrayStruct = array.getStruct(i);
					//当数组中某元素为空的时候
					if (inArrayStruct == null) {
						// A missing element is replaced by an empty CompositeData that is also
						// added to the array, so packField can then fill in defaults for
						// non-required fields.
						inArrayStruct = new CompositeData();
						array.addStruct(inArrayStruct);
					}
					packStruct(packet, inArrayStruct, structConfig);
					if(!isOption(data, config.getCondition())){
						return;
					}
				}
			}else{
				//针对需要进行纵向求值的情况
				int count = structConfig.getSize();
				// Vertical mode walks item by item across all elements: with elements 0 and 1 and
				// items a and b, the output order is a0, a1, b0, b1 instead of a0, b0, a1, b1.
				for(int i=0; i<count; i++){
					for(int j=0; j<recycle; j++){
						CompositeData inArrayStruct=array.getStruct(j);
						//当数组中某元素为空的时候
						if (inArrayStruct == null) {
							inArrayStruct = new CompositeData();
							array.addStruct(inArrayStruct);
						}
						elementDispatch(packet, inArrayStruct, structConfig.getItem(i));
						if(!isOption(data, config.getCondition())){
							// Here break leaves only the inner element loop, so the next item is
							// still processed for the elements reached before.
							break;
						}
					}
				}
			}
		}else if(item instanceof ArrayIOConfig){
			//针对于数组中元素为数组的情况
			ArrayIOConfig arrayConfig = (ArrayIOConfig)item;
			// Nested arrays are wrapped in a temporary CompositeData under the inner array's name
			// and packed recursively.
			for (int i = 0; i < recycle; i++) {
				CompositeData tempData = new CompositeData();
				tempData.addArray(arrayConfig.getName(), array.getArray(i));
				packArray(packet, tempData, arrayConfig);
				tempData = null;
				if(!isOption(data, config.getCondition())){
					return;
				}
			}
		}else{
			//针对此处用作为未做任何配置
			if (log.isErrorEnabled()) {
				log.error("\u5f53\u524d\u5904\u7406\u8282\u70b9\u4e0d\u662f\u62c6\u7ec4\u5305\u914d\u7f6e\u89c4\u5219\u6587\u4ef6\u4e2d\u5141\u8bb8\u7684\u4efb\u4f55\u4e00\u79cd\u6216\u672a\u505a\u4efb\u4f55\u914d\u7f6e\uff0c\u8bf7\u68c0\u67e5\u76f8\u5173\u914d\u7f6e\u6587\u4ef6\uff01\uff01");
			}
		}

	}
	/**
	 * @param data
	 * @param optionExp
	 * @return
	 * 作用：对data求值条件表达式，表达式为空时返回false
	 */
	private boolean isOption(CompositeData data, Exp optionExp){
		boolean result = false;
		// A null expression yields false, so callers treat "no expression" the same as a false
		// condition.
		if(null == optionExp) return result;
		ExprData exprData = new CompositeDataExprData(data);
		if(null != optionExp){
			Exp option = optionExp.eval(exprData);
			result = option.boolValue();
		}
		return result;
	}

	/**
	 * @param data
	 * @param config
	 * @throws ConfigException
	 * 任何情况统一处理，直接将结果输出到缓冲区
	 */
	private void packField(Packet packet, CompositeData data, FieldIOConfig config)
			throws ConfigException{
		//option表达式为false时，不作处理直接返回
		if(!isOption(data, config.getOption())){
			if (log.isDebugEnabled()) {
				log.debug(config.getName()+"\u8282\u70b9\u6839\u636eoption\u5c5e\u6027\u914d\u7f6e\u7ed3\u679c\u4e0d\u4f5c\u5904\u7406\uff01\uff01");
			}
			return;
		}
		// The store mode selects the FieldConverter that writes the bytes; the packet is cast to
		// OutputPacket, so it must be an output packet.
		String mode = config.getStoreMode();
		FieldConverter fc = FieldConverterFactory.getInstance().getFieldConverter(mode);
		Field value = data.getField(config.getName());
		// A missing non-required field is given an empty Field with the configured type, length
		// and scale, and is added to data, so the converter always finds a value. This changes the
		// caller's data.
		if(null == value){
			if(config.isRequired()){
				PacketException pe = new PacketException("\u57fa\u672c\u57df\u6570\u503c\u4e0d\u5b58\u5728\u4e14\u8be5\u57df\u8bbe\u7f6e\u4e3a\u5fc5\u987b\u6709\u503c\uff0c\u7ec4\u5305\u65f6\u51fa\u73b0\u9519\u8bef\uff01\uff01");
				pe.addScene("\u7ec4\u5305\u51fa\u73b0\u9519\u8bef\u7684\u57fa\u672c\u57df\u540d\u79f0\u4e3a\uff1a", config.getName());
				throw pe;
			}
			value = new Field(new FieldAttr(config.getType(),config.getLength(),config.getScale()));
			data.addField(config.getName(), value);
		}
		fc.pack((OutputPacket)packet, data, config);
	}
	/**
	 * @param reqValue
	 * @param data
	 * @param config
	 * @throws Exception
	 */
	private void unPackField(String reqValue, CompositeData data, IOConfig config) throws Exception{
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			//禁止DOCTYPE声明，防止外部实体注入
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Refusing DOCTYPE declarations makes any document that declares one fail to parse,
			// which blocks external entities.
			DocumentBuilder db = dbf.newDocumentBuilder();
			StringReader sr = new StringReader(reqValue);
			InputSource is = new InputSource(sr);
			Document dom = db.parse(is);
			Element root = dom.getDocumentElement();
			pubIterator(root, data, config);
		}catch(Exception e){
			if (log.isErrorEnabled()) {
				log.error("\u8bf7\u6c42\u6570\u636e\u4e0d\u5408\u6cd5,\u62c6\u5305\u5f02\u5e38",e);
			}
			throw new Exception("\u8bf7\u6c42\u6570\u636e\u4e0d\u5408\u6cd5,\u62c6\u5305\u5f02\u5e38");
		}
	}
	/**
	 * Nothing is cleared between messages; state lives only in locals, and the results go straight
	 * into data.
	 */
	private void pubIterator(Element root, CompositeData data, IOConfig config)
			throws UnsupportedEncodingException{
		List list = null;
		//初始化明细个数
		int batchNum = 0;
		//初始化匹配标志
		boolean partnerflag=false;
		//初始化变量
		String fieldName = null;
		String fieldValue = null;
		//初始化明细当中的变量
		String fieldNameDetails = null;
		String fieldValueDetails = null;
		Node node = null;
		// Children of the root are split into "pub" and everything else. Whitespace text nodes
		// take the else branch too, but since they have no children they add nothing.
		NodeList boblist = root.getChildNodes();
		for (int i = 0; i < boblist.getLength(); i++) {
			Node bobNode = boblist.item(i);
			NodeList publist = bobNode.getChildNodes();
			if(bobNode.getNodeName().equals("pub")){
				for (int j = 0; j < publist.getLength(); j++) {
					Node pubNode = publist.item(j);
					NodeList keylist = pubNode.getChildNodes();
					for (int k = 0; k < keylist.getLength(); k++) {
						Node keyNode = keylist.item(k);
						// name and value may appear in either order inside a key. partnerflag
						// counts two halves and calls dealValue once both are seen, using
						// whichever name and value were read last.
						if(keyNode.getNodeType() == Node.ELEMENT_NODE){
							if(keyNode.getNodeName().equals("name")){
								node = keyNode.getFirstChild();
								if(node != null){
									fieldName = node.getNodeValue();
									if (lowercase) {
										// This reverses the pack-side lowercasing ("pp001" becomes
										// "PP001") so that struct map lookups match.
										fieldName = fieldName.replace("pp","PP");
									}
									// A name element with no text child does not toggle the flag,
									// so its key never completes a pair.
									if(partnerflag){
										partnerflag=false;
										//实现name与value的一一对应
										dealValue(fieldName, fieldValue, data);
									}else{
										partnerflag=true;
									}
								}
							}
							if(keyNode.getNodeName().equals("value")){
								node = keyNode.getFirstChild();
								if(node != null){
									fieldValue = node.getNodeValue();
									// An empty value element counts as a half and yields "", so
									// the field is stored as an empty string.
									if(fieldValue == null){
										fieldValue = "";
									}
								}else{
									fieldValue = "";
								}
								if(partnerflag){
									partnerflag=false;
									//实现name与value的一一对应
									dealValue(fieldName, fieldValue, data);
								}else{
									partnerflag=true;
								}
							}
						}
					}
				}
			}else{
				//处理明细部分，明细部分将归到 details struct类型数据当中
				CompositeData subCD = new CompositeData();
				//逐个mx节点进行处理
				int m=0;
				// Each mx element becomes details0, details1 and so on, in document order, inside
				// one CompositeData.
				for (int j = 0; j < publist.getLength(); j++) {
					Node pubNode = publist.item(j);
					if(pubNode.getNodeType() == Node.ELEMENT_NODE){
						if(pubNode.getNodeName().equalsIgnoreCase("mx")){
							//从每个明细节点中找到key值
							NodeList keylist = pubNode.getChildNodes();
							//生成明细域的域名
							fieldNameDetails = "details"+m;
							// m numbers every mx element, while batchNum counts only the values
							// actually stored.
							m=m+1;
							if(log.isDebugEnabled()){
								log.debug("\u660e\u7ec6\u90e8\u5206fieldName["+fieldNameDetails+"]");
							}
							for (int k = 0; k < keylist.getLength(); k++) {
								//从每个key中找到value值
								Node keyNode = keylist.item(k);
								if(keyNode.getNodeType() == Node.ELEMENT_NODE){
									if(keyNode.getNodeName().equalsIgnoreCase("value")){
										node = keyNode.getFirstChild();
										if(node != null){
											fieldValueDetails = node.getNodeValue();
										}
										if(log.isDebugEnabled()){
											log.debug("name["+fieldNameDetails+"]value["+fieldValueDetails+"]");
										}
										// getNodeValue returns text with XML entities already
										// resolved, so filterToXML removes a second layer of
										// escaping.
										if(null != fieldValueDetails){
											if (isXMLExchange) {
												fieldValueDetails = filterToXML(fieldValueDetails);
											}
											Field field = DataTools.getField(fieldNameDetails, fieldValueDetails);
											//将非主包域的数据放到subCD的内置明细数据中
											subCD.addField(fieldNameDetails, field);
											//每读取一个明细域增加batchNum数量
											batchNum=batchNum+1;
										}
										//清除明细域名值,准备从下个item中读取
										fieldNameDetails = null;
										fieldValueDetails = null;
									}
								}
							}
						}
					}
				}
				// The details struct is added only when at least one row was stored.
				if(subCD.size()>0){
					data.addStruct("details", subCD);
				}
			}
		}
		// batch_count is always set, and is "0" when the message had no details.
		Field batchNumFiled=DataTools.getField("batch_count",String.valueOf(batchNum));
		data.addField("batch_count", batchNumFiled);
	}
	/**
	 * @param fieldName
	 * @param fieldValue
	 * @param data
	 * 实现基本域场景下的域值转换，结构PP域则拆解为其组成域
	 * @throws UnsupportedEncodingException
	 */
	private void dealValue(String fieldName, String fieldValue, CompositeData data)
			throws UnsupportedEncodingException{
		Map sMap = New8583Define.getStructMap();
		Set item = sMap.keySet();
		// Membership in the struct map decides whether the value is split into components; the
		// check is case-sensitive on the name.
		if(item.contains(fieldName)){
			byte[] fld_data = fieldValue.getBytes(encoding);
			// "PP045" becomes "045", which parses to 45 and selects bodyDesc[44]; the body
			// description is indexed from zero.
			String fieldNameTmp = fieldName.toUpperCase().replace("PP", "");
			int ppInt = Integer.parseInt(fieldNameTmp);
			New8583Field fieldDef = New8583Define.getBodyDesc()[ppInt-1];
			// Structured values are split untrimmed and unescaped, so component offsets line up
			// with the raw bytes.
			tradeField(fieldDef, fld_data, data, false);
			//如果需要保留PP域本身
			if(isKeepStructPPField){
				//判断是否需要去除首尾空白
				if(isTrimField){
					fieldValue = fieldValue.trim();
				}
				//判断是否需要转换特殊字符
				if (isXMLExchange) {
					fieldValue = filterToXML(fieldValue);
				}
				// With isKeepStructPPField on, the raw PP value is stored as well as its
				// components, after optional trimming and unescaping.
				Field field = DataTools.getField(fieldName, fieldValue);
				data.addField(fieldName, field);
			}
		}else{
			//判断是否需要去除首尾空白
			if(isTrimField){
				fieldValue = fieldValue.trim();
			}
			//判断是否需要转换特殊字符
			if (isXMLExchange) {
				fieldValue = filterToXML(fieldValue);
			}
			Field field = DataTools.getField(fieldName, fieldValue);
			data.addField(fieldName, field);
		}
		if (log.isDebugEnabled()) {
			log.debug("\u884c\u5185XML\u62c6\u5305\u5904\u7406\u57df:["+fieldName+"],\u62c6\u5305\u540e\u8be5\u57df\u503c\u4e3a:["+fieldValue+"]");
		}
	}
	/**
	 * structExecFlag set to true forces direct conversion even for structured definitions; every
	 * call in this class passes false.
	 */
	private void tradeField(New8583Field fld, byte[] fld_data,
			CompositeData data, boolean structExecFlag){
		String value = "";
		New8583Field field = null;
		byte[] byteVal = null;
		String fieldType = null;
		field = fld;
		Field CDfield = null;
		String name = fld.getName();
		try {
			//非结构域或不需拆解时，直接转换域值
			if(field.getStruct() == 0 || true == structExecFlag){
				// Type "P" values have leading zeros removed by delZero using the field's scale;
				// other types go through strTrim with the scale.
				if(field.getType().equals("P")){
					byteVal = fld_data;
					value = new String(byteVal, encoding);
					if (log.isDebugEnabled()) {
						log.debug(new StringBuilder().append("\u884c\u5185XML\u62a5\u6587\u62c6\u5305\u5904\u7406\u57df[")
								.append(field.getName()).append("]\u57df\u7c7b\u578b\u4e3a[")
								.append(field.getType()).append("]").append("]\u53bb0\u524d\u4e3a[")
								.append(value).append("]").toString());
					}
					//去除前导0时统一按A类型处理
					value = PackOrUnpackUtils.delZero(value, field.getScale(),"A");
				}else{
					byteVal = fld_data;
					value = new String(byteVal,encoding);
					if (log.isDebugEnabled()) {
						log.debug(new StringBuilder().append("\u884c\u5185XML\u62a5\u6587\u62c6\u5305\u5904\u7406\u57df[")
								.append(field.getName()).append("]\u57df\u7c7b\u578b\u4e3a[")
								.append(field.getType()).append("]").append("]TRIM\u524d\u4e3a[")
								.append(value).append("]").toString());
					}
					value = PackOrUnpackUtils.strTrim(value, field.getScale());
				}
				fieldType =field.getCDFieldType();
				// The CompositeData type comes from the definition: "double" parses the cleaned
				// text with Double.parseDouble, and "string" stores it after optional unescaping.
				if(fieldType.equalsIgnoreCase("double")){
					CDfield = DataTools.getDoubleField(Double.parseDouble(value));
				}else if(fieldType.equalsIgnoreCase("string")){
					//判断是否需要转换特殊字符
					if (isXMLExchange) {
						value = filterToXML(value);
					}
					CDfield = DataTools.getStringField(value);
				}
				data.addField(name, CDfield);
			}else{
				if(field.getStruct() == 1){
					//按结构定义逐个截取子域并分别转换
					byte[] subfld_data;
					// Components are cut from the byte array in struct map order, mirroring the
					// concatenation order in uniteSub.
					List structField = (List)New8583Define.getStructMap().get(field.getName());
					int index = 0;
					String subfld_value = "";
					for(int i=0;i<structField.size();i++){
						New8583Field subFld = (New8583Field)structField.get(i);
						subfld_data = new byte[subFld.getLength()];
						// If the bytes run out, the component is filled with spaces of its own
						// length, so a short value still yields every component.
						if(fld_data.length >= index+subFld.getLength()){
							//利用数组的arrayCopy方法来取表体域值
							System.arraycopy(fld_data, index, subfld_data, 0, subFld.getLength());
						}else{
							subfld_data = PackOrUnpackUtils.repairSpace("",subFld.getLength(),encoding).getBytes();
						}
						// Recursing with false lets a component that is itself structured be split
						// in turn.
						tradeField(subFld, subfld_data, data, false);
						value = value + subfld_value;
						// The cursor moves by the component's length plus its getDynLen value. For
						// example, with lengths 4 and 6 and no dynamic length, the slices are
						// bytes 0 to 3 and 4 to 9.
						index = index + subFld.getLength() + subFld.getDynLen();
					}
				}
			}
		}catch (UnsupportedEncodingException e) {
			log.error("\u5b57\u8282\u6d41\u8f6c\u6362\u5b57\u7b26\u5f02\u5e38\uff01",e);
			throw new ExEsbException("30","E311",
					new StringBuilder().append("[").append(fld.getName()).append("]").append("\u8f6c\u7801\u51fa\u73b0\u5f02\u5e38 \uff01").toString(), data,e);
		}
		value = null;
		field = null;
	}

	/**
	 * 将特殊字符<、>转换为&lt;、&gt;
	 *
	 * @param input
	 * @return
	 */
	public static String filterFromXML(String input) {
		// null and empty input are returned unchanged.
		if (input == null)
			return null;
		if (input.length() == 0)
			return input;
		// "&" is escaped first so that the "&" introduced by "&lt;" and "&gt;" is not escaped
		// again: "a<b&c" becomes "a&lt;b&amp;c".
		input = input.replaceAll("&", "&amp;");
		input = input.replaceAll("<", "&lt;");
		input = input.replaceAll(">", "&gt;");
		return input;
	}


	/**
	 * Reverses filterFromXML; null and empty input are returned unchanged.
	 */
	public static String filterToXML(String input) {
		if (input == null)
			return null;
		if (input.length() == 0)
			return input;
		input = input.replaceAll("&lt;", "<");
		input = input.replaceAll("&gt;", ">");
		// "&amp;" is restored last so that "&amp;lt;" becomes "&lt;" rather than being decoded all
		// the way to "<".
		input = input.replaceAll("&amp;", "&");
		return input;
	}
}
