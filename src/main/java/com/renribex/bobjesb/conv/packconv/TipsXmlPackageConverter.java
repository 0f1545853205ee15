/*
 * Builds and parses TIPS-style XML messages for a CompositeData. On pack, the data is deep-copied
 * and stripped of SYS_HEAD and APP_HEAD. HEAD.MsgNo then names a template XML file, whose child
 * elements decide which data nodes are written and in what order. On unpack, the bytes are decoded
 * and parsed into a CommonData tree. That tree is walked recursively: leaves become
 * dictionary-typed fields, names listed through setArray become arrays of structs, and other nodes
 * become structs. The setters configure the instance, and the static data dictionary is shared by
 * all instances.
 */
package com.renribex.bobjesb.conv.packconv;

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
import com.dc.eai.util.CompositeDataHelper;
import com.dc.util.xml.CommonData;
import com.dc.util.xml.CommonDataHelper;
import com.dc.util.xml.XMLCommonData;
import com.dc.util.xml.store.XMLConverter;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;

import java.io.File;
import java.math.BigDecimal;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * <p>Description: TipsXml报文的组包和拆包Converter</p>
 */

public class TipsXmlPackageConverter implements PackageConverter {
	private static Log log = LogFactory
			.getLog(PublicXmlPackageConverter.class);

	//编码
	private String encoding = "GBK";
	
	//XML根节点名称
	private String root  = "CFX";
	
	//TipsXML报文配置文件路径
	private String xmlmsg  = "/shared/tipsxml/xmlmsg/";
	
	//需要作为数组处理的节点名
	private String[] array = null;
	
	//系统数据字典
	private static DataDictionary dataDict;
	static {
		// Loaded once per class; addChild looks up each leaf name here to choose its field type.
		dataDict = DataDictionary.instance();
	}

	/**
	 * 设置字符编码
	 * 
	 * @param encoding
	 *            字符编码
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * 设置XML根节点名称
	 * 
	 * @param root
	 *            XML根节点名称
	 */
	public void setRoot(String root) {
		this.root = root;
	}
	
	/**
	 * 设置TipsXML报文配置文件路径
	 * 
	 * @param xmlmsg
	 *            TipsXML报文配置文件路径
	 */
	public void setXmlmsg(String xmlmsg) {
		this.xmlmsg = xmlmsg;
	}
	
	
	/**
	 * 设置需要把单个的节点变成数组
	 * 
	 */
	public void setArray(String array) {
		// For example, "Bill,Item" gives {"Bill","Item"}; isArray compares names exactly, so a
		// space after a comma becomes part of the next name. Null or empty clears the list, and
		// then no node is treated as an array.
		if(array!=null&&array.length()>0){
			this.array = array.split(",");
		}else{
			this.array = null;
		}
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dc.eai.conv.PackageConverter#pack(com.dc.eai.conv.OutputPacket,
	 *      com.dc.eai.data.CompositeData, com.dc.eai.config.IOConfig)
	 */
	public void pack(OutputPacket packet, CompositeData data, IOConfig ioconfig) {

		CommonData commonData = null;
		CommonData childData = null;
		
		//用于存放待encoding过得tips报文
		String outStr = null;

		try {
			// 拷贝一份数据进行处理,避免影响传入的CompositeData
			CompositeData datacopy = new CompositeData();

			// 深度拷入新的数据中
			CompositeDataHelper.deepCopy(data, datacopy);

			if (log.isDebugEnabled()) {
				log.debug("示例机构TipsXml报文组包开始...");
				log.debug("组包前数据为:[" + datacopy + "]");
			}

			// 清空系统头数据
			commonData = new XMLCommonData();
			// The output root takes its name from the root setting, not from the template's root;
			// every converted node is added beneath it.
			childData = commonData.addChild(root);
			// Removed only from the copy, so the caller's data keeps both heads even if the
			// template lists them.
			datacopy.removeObject("SYS_HEAD");
			datacopy.removeObject("APP_HEAD");

			// 获取标准XML数据结构
			String trancode = datacopy.getStruct("HEAD").getField("MsgNo").strValue();
			// For example, EAI_HOME "/app" and MsgNo "3001" give
			// "/app/shared/tipsxml/xmlmsg/3001.xml"; an unset EAI_HOME yields "null" at the front
			// of the path.
			String path = System.getProperty("EAI_HOME")+xmlmsg+trancode+".xml";
			// Only the template root's children are walked; the template root's own name is not
			// used.
			Element element = new SAXReader().read(new File(path)).getRootElement();
			// 根据标准结构进行转换
			CDToCommonData(datacopy,childData, element);
			
			//1.生成tips报文XML
			outStr = CommonDataHelper.toXMLString(commonData);
			//2.修改报文头encoding字符集
			String tagbegin = " encoding=\"";
			String tagend = "\"?>";
			// Keeps the text up to and including ` encoding="`, inserts the configured charset,
			// then continues from `"?>`. For example, `<?xml version="1.0" encoding="UTF-8"?>`
			// becomes `encoding="GBK"?>`. The declaration must contain both markers.
			outStr = outStr.substring(0,outStr.indexOf(tagbegin)+tagbegin.length())+encoding+outStr.substring(outStr.indexOf(tagend));
			
			if (log.isDebugEnabled()) {
				log.debug("示例机构TipsXml组包结果为：:[" + outStr + "]");
			}
			// 设置发送缓冲区的buf
			packet.setBuff(outStr.getBytes(encoding));
			// 设置报文的长度
			packet.advance(outStr.getBytes(encoding).length);

			if (log.isDebugEnabled()) {
				log.debug("示例机构TipsXml报文组包结束...");
			}
		} catch (ExEsbException e) {
			// Rethrown as is, so an ExEsbException from below is not wrapped a second time as
			// E301.
			throw e;
		} catch (Exception e) {
			throw new ExEsbException("30", "E301",
					"示例机构TipsXml组包异常", data, e);
		}
	}

	/**
	 * 解包
	 */
	public void unpack(InputPacket packet, CompositeData data,
			IOConfig ioconfig) {
		// 接收到的原始报文buff
		byte[] inBytes = null;
		// 接收到的原始报文字符串
		String inStr = null;
		
		//中间格式数据
		CommonData commonData = null;
		XMLConverter xmlconv = null;

		try {
			inBytes = packet.getBuff();
			// Decoded with the same charset that pack declares and encodes with, so the two stay
			// symmetric.
			inStr = new String(inBytes, encoding);

			if (log.isDebugEnabled()) {
				log.debug("示例机构TipsXml拆包前数据为：["+ inStr + "]");
			}
			
			//转化为XML对象
			//1.报文解析为CommonData
			commonData = new XMLCommonData();
			xmlconv = new XMLConverter();
			// The parsed document root becomes the first child of commonData, which is the layout
			// commonDataToCD reads.
			xmlconv.load(commonData, inStr);
			
			//2.CommonData解析为CompositeData
			commonDataToCD(commonData, data);
			

			if (log.isDebugEnabled()) {
				log.debug("示例机构TipsXml拆包后结果为：[" + data + "]");
			}

		} catch (ExEsbException ge) {
			throw ge;
		} catch (Exception e) {
			throw new ExEsbException("30", "E311",
					"示例机构TipsXml拆包异常", data, e);
		}
	}


	/*
	 * Turns a CompositeData into a CommonData, following the node layout of
	 * the given XML template element
	 */
	private void CDToCommonData(CompositeData cd, CommonData data, Element element) {
		// The template drives the walk: data nodes with no template element are dropped, and
		// template elements with no data node are skipped, so output order follows the template.
		Iterator it = element.elementIterator();
		while (it.hasNext()) {
			// 获取模板文件下的结点名称
			Element subElement = (Element) it.next();
			String name = subElement.getName();

			// 和数据结构中的节点名比对，如果找到了名字，就将其转为CommonData格式
			AtomData tempAtom = cd.getObject(name);
			if (tempAtom == null) {
				continue;
			}

			Field nodeField = null;
			String nodeValue = "";
			// Composite类型和Array类型分开处理
			if (log.isDebugEnabled()) {
				log.debug("CDToCommonData node name is:[" + name + "]");
			}
			if (tempAtom.isField()) {
				if (log.isDebugEnabled()) {
					log.debug("this is a field node!");
				}
				CommonData elementData = data.addChild(name);
				nodeField = (Field) tempAtom;

				FieldType fieldType = nodeField.getFieldType();
				nodeField.getValue();
				if (fieldType == FieldType.FIELD_DOUBLE) {
					// The value is written in plain notation. 100 gives "100.0" and 12345678 gives
					// "12345678".
					nodeValue = BigDecimal.valueOf(nodeField.doubleValue()).toPlainString();
				} else {
					nodeValue = nodeField.strValue();
				}
				if (log.isDebugEnabled()) {
					log.debug("CDToCommonData node:[" + name + "]'s value is:["
							+ nodeValue + "]");
				}
				elementData.setValue(nodeValue);
			} else if (tempAtom.isStruct()) {
				if (log.isDebugEnabled()) {
					log.debug("this is a struct node!");
				}
				// Recursion passes the matching template sub-element, so a nested template element
				// defines the order of the nested struct's children.
				CDToCommonData((CompositeData) tempAtom, data
						.addChild(name), subElement);
			} else if (tempAtom.isArray()) {
				if (log.isDebugEnabled()) {
					log.debug("this is a array node!");
				}
				// Passes the current parent rather than a new child, so each array element becomes
				// a sibling that carries the array's name.
				arrayToCommonData((Array) tempAtom, data, name, subElement);
			}
		}
	}

	/*
	 * 和上面的方法类似，只是CommonData中不存在Array类型的元素，需要用CommonData的多个同名元素来代替。
	 */
	private void arrayToCommonData(Array array, CommonData data,
			String arrayName, Element element) {
		Object value = "";
		Field nodeField = null;
		CommonData arraydata = null;

		// One repeated element is written per entry. For example, an array "Bill" with 3 structs
		// gives three sibling <Bill> elements, and an empty array writes nothing. Struct entries
		// reuse the array's template element for their child layout.
		for (int i = 0; i < array.size(); i++) {
			arraydata = data.addChild(arrayName);
			AtomData tempAtom = array.getObject(i);

			if (tempAtom.isField()) {
				nodeField = (Field) tempAtom;
				value = nodeField.getValue();
				nodeField.strValue();
				// A field entry stores its raw value object, not the string form that
				// CDToCommonData writes for plain fields.
				arraydata.setValue(value);
			} else if (tempAtom.isStruct()) {
				CDToCommonData((CompositeData) tempAtom, arraydata, element);
			} else if (tempAtom.isArray()) {
				// A nested array writes its entries as children named arrayName inside the current
				// element.
				arrayToCommonData((Array) tempAtom, arraydata, arrayName,
						element);
			}
		}
	}

	/*
	 * Turns a CommonData that has the XML format of the return to a
	 * CompositeData
	 */
	private void commonDataToCD(CommonData root, CompositeData data) {
		// Child 0 is the document root, such as CFX; its name is not checked, and its children
		// become the top-level entries of data.
		CommonData realroot = root.getChild(0); 
		for (int i = 0; i < realroot.childCount(); i++) {
			CommonData commonData = realroot.getChild(i);
			addChild(commonData, data);
		}
	}

	/*
	 * adds the given CommonData node (field, array or struct) to the
	 * CompositeData
	 */
	private void addChild(CommonData commonData, CompositeData data) {

		// 获取节点名称
		int childCount = commonData.childCount();
		String nodeName = commonData.getName();
		Field field = null;
		FieldType fieldType = null;
		String nodeValue = null;

		if (log.isDebugEnabled()) {
			log.debug("Execute node:[" + nodeName + "]");
		}

		// 判断节点类型 按照Field的方式来存储
		if (childCount == 0) {
			if (log.isDebugEnabled()) {
				log.debug("this node is a Field");
			}
			DictionaryItem dictItem = dataDict.getItem(nodeName);
			if (dictItem == null) {
				// Names missing from the dictionary default to string fields.
				fieldType = FieldType.FIELD_STRING;
			} else {
				fieldType = dictItem.getType();
			}

			if (commonData.getValue() == null) {
				nodeValue = "";
			} else {
				nodeValue = (String) commonData.getValue();
			}

			if (log.isDebugEnabled()) {
				log.debug("addChild execute node:[" + nodeName
						+ "], it's value is:[" + nodeValue + "]");
			}
			// Double dictionary types produce a double field; all other types are kept as strings.
			if (fieldType == FieldType.FIELD_STRING) {
				field = DataTools.getStringField(nodeValue);
			} else if (fieldType == FieldType.FIELD_DOUBLE) {
				// An empty value for a double-typed name makes parseDouble throw, which surfaces
				// as E311.
				field = DataTools.getDoubleField(Double.parseDouble(nodeValue));
			} else {
				field = DataTools.getStringField(nodeValue);
			}

			data.addField(nodeName, field);
		} else if (isArray(nodeName)) {
			if (log.isDebugEnabled()) {
				log.debug("this node is a Array");
			}
			// Repeated siblings that share an array name reuse the same Array. For example, three
			// <Bill> nodes give one Array of 3 structs.
			Array array = data.getArray(nodeName);
			if (array == null) {
				array = new Array();
				data.addArray(nodeName, array);
			} else {
				array = data.getArray(nodeName);
			}
			addArray(commonData, array);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("this node is a CompositeData");
			}
			CompositeData cd = new CompositeData();
			data.addStruct(nodeName, cd);
			for (int i = 0; i < childCount; i++) {
				// 调用递归方法,处理下一个节点
				addChild(commonData.getChild(i), cd);
			}
		}
	}

	/*
	 * given a CommonData which forms an array element, add it to the array.
	 */
	private void addArray(CommonData commonData, Array array) {
		// Only called for nodes that have children; each child is added to a fresh struct, and
		// that struct is appended as one array entry.
		CompositeData cd = new CompositeData();
		log.debug("commonData's child is ["+commonData.childCount()+"]");
		for (int i = 0; i < commonData.childCount(); i++) {
			addChild(commonData.getChild(i), cd);
		}
		array.addStruct(cd);
	}

	private boolean isArray(String nodeName) {
		// The match is exact and case-sensitive; when no array names are configured, the result is
		// false.
		if(array!=null&&array.length>0){
			for (int i=0;i<=array.length-1;i++){
				if(array[i].equals(nodeName)){
					return true;
				}
			}
		}
		return false;
	}
}
