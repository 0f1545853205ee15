/*
 * Converts between the platform's CompositeData and an XML message, in both directions. pack
 * deep-copies the data, drops SYS_HEAD and APP_HEAD, and writes the rest under a ROOT element
 * through CDToCommonData and arrayToCommonData. It then renders the XML, puts the configured
 * charset name in place of UTF-8, and writes the encoded bytes to the packet. unpack decodes the
 * packet bytes with the same encoding and parses them. It then walks the children of the first
 * top-level element through addChild and addArray, typing leaf values from the data dictionary and
 * treating only elements named CUR as array entries. The encoding field, GBK unless setEncoding
 * changes it, is shared by both directions.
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

import java.math.BigDecimal;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublicXmlPackageConverter implements PackageConverter {
	private static Log log = LogFactory.getLog(PublicXmlPackageConverter.class);
	
	private static final String XMLHEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/**
	 * Name of the single element that pack nests every top-level entry under; unpack reads back
	 * the children of whichever element comes first.
	 */
	private static final String ROOTLabel = "ROOT";
	
	/**
	 * Used both to decode incoming bytes and to encode outgoing bytes, and its name is written
	 * into the outgoing XML text.
	 */
	private String encoding = "GBK";
	//数据字典
	private static DataDictionary dataDict = DataDictionary.instance();

	/* (non-Javadoc)
	 * @see com.dc.eai.conv.PackageConverter#setEncoding(java.lang.String)
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void pack(OutputPacket packet, CompositeData data, IOConfig ioconfig) {
		CommonData commonData = null;
		CommonData childData = null;
		CommonData subchildData = null;
		String outStr = null;
		byte[] outBytes = null;
		try {
			CompositeData datacopy = new CompositeData();
			// The heads are removed from a copy so that the caller's data keeps SYS_HEAD and
			// APP_HEAD after packing.
			CompositeDataHelper.deepCopy(data, datacopy);
			if (log.isDebugEnabled()) {
				log.debug("EnterpriseNetBank XML报文组包开始...");
				log.debug("组包前数据为:[" + datacopy + "]");
			}
			//不要对data进行组包. 需要对data的副本进行组包处理，原数据应该是在拆包处理后不需要改变。
			commonData = new XMLCommonData();
			childData = commonData.addChild(ROOTLabel);
			//去掉系统头和应用头
			datacopy.removeObject("SYS_HEAD");
			datacopy.removeObject("APP_HEAD");
			CDToCommonData(datacopy, childData);
			// replaceFirst swaps only the first occurrence of the text UTF-8 for the configured
			// charset name, so with the default the text reads GBK there, matching the charset
			// used to encode the bytes below.
			outStr = CommonDataHelper.toXMLString(commonData).replaceFirst("UTF-8", encoding);
			if (log.isDebugEnabled()) {
				log.debug("EnterpriseNetBank 组包结果为：:[" + outStr + "]");
			}
			packet.setBuff(outStr.getBytes(encoding));
			// The offset moves by the encoded byte length, not the character count; under GBK each
			// Chinese character takes two bytes.
			packet.advance(outStr.getBytes(encoding).length);
			if (log.isDebugEnabled()) {
				log.debug("EnterpriseNetBank XML报文组包结束...");
			}
		} catch (ExEsbException e) {
			// ExEsbException passes through unchanged; any other failure is wrapped with code E301
			// and the caller's original data.
			throw e;
		} catch (Exception e) {
			throw new ExEsbException("30", "E301", "EnterpriseNetBank pack catch exception!", data, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dc.eai.conv.PackageConverter#unpack(com.dc.eai.conv.InputPacket, com.dc.eai.data.CompositeData, com.dc.eai.config.IOConfig)
	 */
	public void unpack(InputPacket packet, CompositeData data, IOConfig ioconfig) {
		byte[] inBytes = null;
		String inStr = null;
		CommonData commonData = null;
		XMLConverter xmlconv = null;
		try {
			inBytes = packet.getBuff();
			// Bytes are decoded with the configured encoding whatever charset the XML declaration
			// names.
			inStr = new String(inBytes, encoding);
			if (log.isDebugEnabled()) {
				log.debug("EnterpriseNetBank XML拆包前数据为：[" + inStr + "]");
			}
			commonData = new XMLCommonData();
			xmlconv = new XMLConverter();
			xmlconv.load(commonData, inStr);
			commonDataToCD(commonData, data);
			if (log.isDebugEnabled()) {
				log.debug("EnterpriseNetBank XML拆包后结果为：[" + data + "]");
			}
		} catch (ExEsbException ge) {
			throw ge;
		} catch (Exception e) {
			// Any failure other than ExEsbException, including a number that does not parse, is
			// reported as E311.
			throw new ExEsbException("30", "E311", "EnterpriseNetBank unpack catch exception!", data, e);
		}
	}

	/**
	 * Walks each named entry of cd and appends XML under data: fields become elements holding
	 * text, structs become child elements filled recursively, and arrays become repeated sibling
	 * elements. Null entries are skipped and write nothing.
	 */
	private void CDToCommonData(CompositeData cd, CommonData data) {
		for (Iterator it = cd.iterator(); it.hasNext();) {
			String name = (String) it.next();
			AtomData tempAtom = cd.getObject(name);
			Object value = null;
			Field nodeField = null;
			String nodeValue = "";
			if (null == tempAtom) {
				continue;
			}
			if (log.isDebugEnabled()) {
				log.debug("CDToCommonData node name is:[" + name + "]");
			}
			CommonData elementData = null;
			if (tempAtom.isField()) {
				if (log.isDebugEnabled()) {
					log.debug("this is a field node!");
				}
				elementData = data.addChild(name);
				nodeField = (Field) tempAtom;
				FieldType fieldType = nodeField.getFieldType();
				value = nodeField.getValue();
				// Doubles are written in plain notation, so 1234.5 is written "1234.5" and 12345678.0
				// becomes "12345678".
				if (fieldType == FieldType.FIELD_DOUBLE) {
					nodeValue = BigDecimal.valueOf(nodeField.doubleValue()).toPlainString();
				} else {
					// Every non-double type is written through strValue.
					nodeValue = nodeField.strValue();
				}
				if (log.isDebugEnabled()) {
					log.debug("CDToCommonData node:[" + name + "]'s value is:[" + nodeValue + "]");
				}
				elementData.setValue(nodeValue);
			} else if (tempAtom.isStruct()) {
				if (log.isDebugEnabled()) {
					log.debug("this is a struct node!");
				}
				elementData = data.addChild(name);
				this.CDToCommonData((CompositeData) tempAtom, elementData);
			} else if (tempAtom.isArray()) {
				if (log.isDebugEnabled()) {
					log.debug("this is a array node!");
				}
				Array array = (Array) tempAtom;
				// Array elements go straight under the current parent with no wrapper, so an array
				// X of two items becomes <X>a</X><X>b</X>.
				arrayToCommonData(array, data, name);
			}
		}
	}

	/**
	 * Each array item becomes one element named arrayName. A nested array is written inside that
	 * element, again using arrayName, so the nesting depth is kept while the name repeats.
	 */
	private void arrayToCommonData(Array array, CommonData data, String arrayName) {
		Object value = "";
		Field nodeField = null;
		String nodeValue = "";
		log.debug("测试....arrayName is [" + arrayName + "]");
		CommonData arraydata = null;
		for (int i = 0; i < array.size(); i++) {
			arraydata = data.addChild(arrayName);
			AtomData tempAtom = array.getObject(i);
			if (tempAtom.isField()) {
				nodeField = (Field) tempAtom;
				value = nodeField.getValue();
				nodeValue = nodeField.strValue();
				// The raw field object is set as the element value, not its strValue text.
				arraydata.setValue(value);
			} else if (tempAtom.isStruct()) {
				this.CDToCommonData((CompositeData) tempAtom, arraydata);
			} else if (tempAtom.isArray()) {
				this.arrayToCommonData((Array) tempAtom, arraydata, arrayName);
			}
		}
	}

	/**
	 * 将xml报文通过common layer 转化成CompositeData
	 * 
	 * @param root
	 * @param data
	 */
	private void commonDataToCD(CommonData root, CompositeData data) {
		// The first child of the parsed document is taken as the root, so an empty document fails
		// here with an exception, which unpack reports as E311.
		CommonData realroot = root.getChild(0);
		for (int i = 0; i < realroot.childCount(); i++) {
			CommonData commonData = realroot.getChild(i);
			this.addChild(commonData, data);
		}
	}

	/**
	 * Elements with children become an array entry if their name is CUR, otherwise a nested
	 * struct; childless elements become fields.
	 */
	private void addChild(CommonData commonData, CompositeData data) {
		int childCount = commonData.childCount();
		String nodeName = commonData.getName();
		Field field = null;
		FieldType fieldType = null;
		String nodeValue = null;
		String signItems = null;//签名串
		if (log.isDebugEnabled()) {
			log.debug("Execute node:[" + nodeName + "]");
		}
		if (childCount != 0) {
			if (this.isArray(nodeName)) {
				if (log.isDebugEnabled()) {
					log.debug("this node is a Array");
				}
				// Repeated CUR siblings reuse the same Array, so three <CUR> elements give one
				// array of three structs.
				Array array = data.getArray(nodeName);
				if (null == array) {
					array = new Array();
					data.addArray(nodeName, array);
				} else {
					array = data.getArray(nodeName);
				}
				this.addArray(commonData, array);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("this node is a CompositeData");
				}
				CompositeData cd = new CompositeData();
				data.addStruct(nodeName, cd);
				for (int i = 0; i < childCount; i++)
					this.addChild(commonData.getChild(i), cd);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("this node is a Field");
			}
			// Names missing from the data dictionary are read as strings. Types other than double
			// are kept as strings.
			DictionaryItem dictItem = dataDict.getItem(nodeName);
			if (dictItem == null) {
				fieldType = FieldType.FIELD_STRING;
			} else {
				fieldType = dictItem.getType();
			}
			// An empty element gives an empty string; for a double-typed name,
			// Double.parseDouble("") then throws.
			if (commonData.getValue() == null) {
				nodeValue = "";
			} else {
				nodeValue = (String) commonData.getValue();
			}
			if (log.isDebugEnabled()) {
				log.debug("addChild execute node:[" + nodeName + "], it's value is:[" + nodeValue + "]");
			}
			if (fieldType == FieldType.FIELD_STRING) {
				field = DataTools.getStringField(nodeValue);
			} else if (fieldType == FieldType.FIELD_DOUBLE) {
				// A text such as "1234.50" is stored as the double 1234.5.
				field = DataTools.getDoubleField(Double.parseDouble(nodeValue));
			} else {
				field = DataTools.getStringField(nodeValue);
			}
			data.addField(nodeName, field);
		}
	}

	/**
	 * Each call adds one struct to the array, built from every child of the given element.
	 */
	private void addArray(CommonData commonData, Array array) {
		CompositeData cd = new CompositeData();
		log.debug("commonData's child is [" + commonData.childCount() + "]");
		for (int i = 0; i < commonData.childCount(); i++) this.addChild(commonData.getChild(i), cd);
		array.addStruct(cd);
	}

	/**
	 * Only an element named exactly CUR is treated as an array; every other name with children
	 * becomes a struct.
	 */
	private boolean isArray(String nodeName) {
		boolean isArrayFlag = false;
		if ("CUR".equals(nodeName)) {
			isArrayFlag = true;
		}
		return isArrayFlag;
	}

}
