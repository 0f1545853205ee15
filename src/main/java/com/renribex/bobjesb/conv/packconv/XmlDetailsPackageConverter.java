/*
 * Converts a details array to and from a series of XML fragments. pack wraps each element of
 * data's "details" array in <mx><value>…</value></mx>, first packing struct elements with
 * SequencePackageConverter using config, and appends the fragments to the packet in encoding.
 * unpack decodes the buffer to a string and parses it with DOCTYPE declarations rejected. It adds
 * each value element found three levels below the root without a preceding name element to
 * "details". Each such value becomes a string field and, when config has items, also a struct
 * parsed with that config.
 */
package com.renribex.bobjesb.conv.packconv;

import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.conv.packconv.SequencePackageConverter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.util.pack.PackUtils;
import com.renribex.bobjesb.util.DataTools;

import java.io.StringReader;
import java.nio.charset.Charset;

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
 * 处理非MBSD类XML报文明细
 * @table DETAILS
 */
		
public class XmlDetailsPackageConverter implements  PackageConverter {

	private static final Log log = 
		LogFactory.getLog(XmlDetailsPackageConverter.class);
	
	
	
	/**
	 * Charset for measuring and writing the wrapped fragments in pack, and source charset of the
	 * buffer in unpack.
	 */
	private String encoding = "UTF-8";

	
	/** 填充的字符 */
	private char fill_char = ' ';

    /**
     * 对齐方式:
     * false - 右对齐
     * true  - 左对齐
     * */
    private boolean left_align = true;
    
    
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void pack(OutputPacket packet, CompositeData data, 
			IOConfig config) {
		
     SequencePackageConverter pack =new  SequencePackageConverter();
     Field field = null;
     String fieldValue=null;
     String value =null;
     int length=0;
     // Elements come only from the array named literally "details", not from config; each element
     // is either a struct or a plain field.
     for(int i=0;i<data.getArray("details").size();i++) {
    	 OutputPacket outPack = new OutputPacket();
    	 CompositeData cd = data.getArray("details").getStruct(i);
    	 if(null == cd) {// 明细为单个字段而非结构
    		 field = data.getArray("details").getField(i);
    		 if(null != field) {
    			 fieldValue = field.strValue();
    			 value = packField(fieldValue);
    			 // Length is the fragment's byte count in encoding, so put_string is given exactly
    			 // the fragment's size and advance moves past it; e.g. <mx><value>12</value></mx>
    			 // takes 26 bytes.
    			 length = value.getBytes(Charset.forName(encoding)).length;
    			 packet.ensure(length);
    			 PackUtils.put_string(packet.getBuff(), packet.getOffset(), value,
 						length, encoding, fill_char, left_align);
    			 packet.advance(length);
    		 }
    	 } else {
    		 pack.pack(outPack, cd, config); 
     		 // The packed bytes are decoded with the platform default charset, not encoding,
     		 // before being wrapped.
     		 value =new String(outPack.getBuff());
     		 value = packField(value);
     		 length =value.getBytes(Charset.forName(encoding)).length;
     		 packet.ensure(length);
     		 PackUtils.put_string(packet.getBuff(), packet.getOffset(), value,
 						length, encoding, fill_char, left_align);
     		 packet.advance(length);
    	 }	 
     }
		
		
	}

	private String packField(String value) {
		// The literal placeholder fieldValue is replaced by the value with XML special characters
		// escaped, e.g. 123 gives <mx><value>123</value></mx>.
		String retValue="<mx><value>fieldValue</value></mx>";
		retValue=retValue.replace("fieldValue", escapeXml(value));
		return retValue;
		
	}

	private static String escapeXml(String s) {
		// & is replaced first so the & in entities added by later replacements is not escaped
		// again; e.g. a<b&c becomes a&lt;b&amp;c.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** 对xml报文明细进行拆包 * */
	public void unpack(InputPacket packet, CompositeData data,IOConfig config) {

		if (log.isInfoEnabled()) {
			log.info("非MBSD类XML报文明细拆包开始");
		}
		String reqValue = "";
		try {
			// If conversion fails, reqValue stays empty, so the parse in unPackField then fails
			// and is only logged.
			reqValue = DataTools.byte2str(packet.getBuff(), encoding, "UTF-8");
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("source["+encoding+"]target[UTF-8]转码异常");
			}
		}
		this.unPackField(reqValue, data, packet, config);
		if (log.isInfoEnabled()) {
			log.info("明细拆包结束");
		}
	}

	private void unPackField(String reqValue, CompositeData data, InputPacket packet,IOConfig config) {	

		// Any exception from parsing or the detail walk is logged and not rethrown; details added
		// before it stay in data.
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// DOCTYPE declarations make the parse fail and entity references are not expanded.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			StringReader sr = new StringReader(reqValue);
			InputSource is = new InputSource(sr);
			Document dom = db.parse(is);
			Element root = dom.getDocumentElement();
			
			this.detailIterator(root, data, config);

		} catch (Exception e) {
			log.error("XML报文明细解析异常", e);
		}
	}

	/**
	 * 对明细进行遍历解析<br>
	 * 取第三层节点中没有name的value作为明细;<br>
	 * 若配置了明细字段,则按配置解析为结构放入details数组;<br>
	 * 明细值同时作为字符串字段放入details数组
	 * 
	 * */
	private void detailIterator(Element root, CompositeData data, IOConfig config) {

		String fieldName = null;
		String fieldValue = null;

		// xml就进行第二层遍历
		NodeList boblist = root.getChildNodes();
		for (int i = 0; i < boblist.getLength(); i++) {
			Node bobNode = boblist.item(i);
			NodeList publist = bobNode.getChildNodes();
			for (int j = 0; j < publist.getLength(); j++) {
				Node pubNode = publist.item(j);
				NodeList keylist = pubNode.getChildNodes();
				for (int k = 0; k < keylist.getLength(); k++) {
					Node keyNode = keylist.item(k);
					if (keyNode.getNodeType() == Node.ELEMENT_NODE) {

						if (keyNode.getNodeName().equals("name")) {
							// fieldName is cleared only after a value element, so a name element
							// pairs with the next value seen, even one under a later parent.
							fieldName = keyNode.getFirstChild().getNodeValue();
						}
						if (keyNode.getNodeName().equals("value")) {
							// getFirstChild is null for an empty element, which throws and ends
							// the walk through the catch in unPackField.
							fieldValue = keyNode.getFirstChild().getNodeValue();
							if (log.isDebugEnabled()) {
								log.debug("name["+fieldName+"]value["+fieldValue+"]");
							}
							// Only values without a preceding name count as details; name/value
							// pairs are skipped.
							if(null == fieldName && null != fieldValue){
								// 报文体中是否有该明细数组
								if(null==data.getArray("details") ){	
									Array array =new Array();	
									data.addArray("details", array);
								}
								// With config items, the value text is also parsed into a struct
								// added before the string field, so each detail then yields two
								// array entries.
								if (config.size() > 0) {// 报文体中存在配置明细
									SequencePackageConverter pack =new  SequencePackageConverter();
									InputPacket packet=new InputPacket(DataTools.stringToByte(fieldValue));
									CompositeData cd = new CompositeData();
									pack.unpack(packet, cd, config);
									data.getArray("details").addStruct(cd);
								} 
									// Added for every detail, whether or not config has items.
									Field field =DataTools.getStringField(fieldValue);
									data.getArray("details").addField(field);
								
							}					
							fieldName = null;
							fieldValue = null;
						}
					}
				}
			}
		}
	}

}
