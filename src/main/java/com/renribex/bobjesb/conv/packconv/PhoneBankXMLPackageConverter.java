/*
 * Turns a CompositeData tree into XML text wrapped in a "root" element, and parses such XML back
 * into a CompositeData. Pack walks fields, structs and arrays recursively into an XMLCommonData
 * tree, renders it with CommonDataHelper and encodes it with the configured encoding. Unpack
 * decodes the bytes with that same encoding, loads them with XMLConverter and rebuilds fields and
 * structs from the children of the first top-level element, typing each leaf through the shared
 * DataDictionary. ExEsbException passes through unchanged; any other failure is wrapped with code
 * E301 for pack or E311 for unpack.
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

public class PhoneBankXMLPackageConverter implements PackageConverter {

    private static Log	             log	    = LogFactory
	    	                                            	.getLog(PhoneBankXMLPackageConverter.class);
    private final static String	XMLHEAD	= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private final static String	ROOTLabel	= "root";
    /**
     * Used both to encode in pack and to decode in unpack, so the peer must use the same charset;
     * the default is UTF-8.
     */
    private String	             encoding	= "UTF-8";
    /**
     * A single dictionary shared by all instances, consulted in addChild to pick the type of each
     * leaf field by its name.
     */
    private static DataDictionary	dataDict	= DataDictionary.instance();
    
    
    
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}



    public void pack(OutputPacket packet, CompositeData data, IOConfig ioconfig) {
	CommonData commonData = null;
	CommonData childData = null;
	String outStr = null;
	byte[] outBytes = null;
	try {
	    if (log.isDebugEnabled()) {
		log.debug("PhoneBank XML报文组包开始...");
		log.debug("组包前数据为:["+data+"]");
	    }
	    commonData = new XMLCommonData();
	    // All content sits under a single "root" element; unpack mirrors this by reading the
	    // children of the first top-level element.
	    childData = commonData.addChild(ROOTLabel);
	    CDToCommonData(data, childData);
	    outStr = CommonDataHelper.toXMLString(commonData);
	    if (log.isDebugEnabled()) {
		log.debug("PhoneBank 组包结果为：:["+outStr+"]");
	    }
	    outBytes = outStr.getBytes(encoding);
	    packet.setBuff(outBytes);
	    // The packet is advanced by the encoded byte count, not the character count, so multi-byte
	    // characters are counted in full.
	    packet.advance(outBytes.length);
	    if (log.isDebugEnabled()) {
		log.debug("PhoneBank XML报文组包结束...");
	    }
	} catch (ExEsbException e) {
	    // Rethrown as is so the error code set deeper down is kept rather than replaced by E301.
	    throw e;
	} catch (Exception e) {
	    throw new ExEsbException("30",
		    "E301", "PhoneBank pack catch exception!",
		    data, e);
	}
    }

    public void unpack(InputPacket packet, CompositeData data,
	    IOConfig ioconfig) {
	byte[] inBytes = null;
	String inStr = null;
	CommonData commonData = null;
	XMLConverter xmlconv=null;
	try {
	    inBytes = packet.getBuff();
	    // An unknown encoding name fails here and is reported as E311.
	    inStr = new String(inBytes,encoding);
	    if (log.isDebugEnabled()) {
		log.debug("PhoneBank XML拆包前数据为："+"["+inStr+"]");
	    }
	    commonData = new XMLCommonData();
	    xmlconv = new  XMLConverter();
	    xmlconv.load(commonData, inStr);
	    commonDataToCD(commonData, data);
	    if (log.isDebugEnabled()) {
		log.debug("PhoneBank XML拆包后结果为："+"["+data+"]");
	    }
	} catch(ExEsbException ge){
		throw ge;
	} catch (Exception e) {
	    throw new ExEsbException("30",
		    "E311", "PhoneBank unpack catch exception!", data, e);
	}
    }

    private void CDToCommonData(CompositeData cd, CommonData data) {
	Iterator it = cd.iterator();
	while (it.hasNext()) {

	    String name = (String) it.next();
	    AtomData tempAtom = cd.getObject(name);
	    Object value = null;
	    Field nodeField = null;
	    String nodeValue = "";

	    // Names with no stored object are skipped and produce no element.
	    if (tempAtom == null) {

		continue;
	    }else{
	    		if(log.isDebugEnabled()) {
	    			log.debug("CDToCommonData node name is:["+name+"]");
	    		}
	    		
	    }
	    CommonData elementData = null;
	    if (tempAtom.isField()) {
	    		if(log.isDebugEnabled()) {
	    			log.debug("this is a field node!");
	    		}
		elementData = data.addChild(name);
		nodeField = (Field) tempAtom;
		FieldType fieldType = nodeField.getFieldType();
		value = nodeField.getValue();
		if (fieldType == FieldType.FIELD_DOUBLE) {
		    // BigDecimal.toPlainString avoids exponent notation: 1.0E7 is written as "10000000"
		    // rather than "1.0E7".
		    nodeValue = BigDecimal.valueOf(nodeField.doubleValue()).toPlainString();
		} else {
		    nodeValue = nodeField.strValue();
		}
		if(log.isDebugEnabled()) {
			log.debug("CDToCommonData node:["+name+"]'s value is:["+nodeValue+"]");
		}
		elementData.setValue(nodeValue);
	    } else if (tempAtom.isStruct()){
	    		if(log.isDebugEnabled()) {
	    			log.debug("this is a struct node!");
	    		}
	    		elementData = data.addChild(name);
	    		CDToCommonData((CompositeData) tempAtom, elementData);
	    } else if(tempAtom.isArray()){
	    		if(log.isDebugEnabled()) {
	    			log.debug("this is a array node!");
	    		}
	    		Array array = (Array)tempAtom;
	    	    // The array is added to the parent, not to a new element, so each item becomes a
	    	    // sibling that repeats the array name; an array "acct" of two items gives two acct
	    	    // elements.
	    	    arrayToCommonData(array, data,name);
	    }
	}
    }

    private void arrayToCommonData(Array array, CommonData data,String arrayName){
	Object value = "";
	Field nodeField = null;
	String nodeValue = "";
	CommonData arraydata = null;
	for (int i = 0; i < array.size(); i++) {
		arraydata = data.addChild(arrayName);
	    AtomData tempAtom = array.getObject(i);
	    if (tempAtom.isField()) {
		nodeField = (Field) tempAtom;
		value = nodeField.getValue();
		nodeValue = nodeField.strValue();
		// Array field items take the raw value object, so doubles here skip the plain-string
		// formatting used for single fields.
		arraydata.setValue(value);
	    } else if (tempAtom.isStruct()){
	    		CDToCommonData((CompositeData) tempAtom, arraydata);
	    } else if(tempAtom.isArray()){
	    		arrayToCommonData((Array)tempAtom, arraydata,arrayName);
	    }
	}
    }
    
    
    private void commonDataToCD(CommonData root,CompositeData data){
    	// Only the first top-level element is read; its children become the top-level entries of
    	// data.
    	CommonData realroot = root.getChild(0);
	for(int i=0;i<realroot.childCount();i++){
		CommonData commonData = realroot.getChild(i);
		addChild(commonData,data);
	}
    }
    
    private void addChild(CommonData commonData,CompositeData data){
    	int childCount = commonData.childCount();
    	String nodeName = commonData.getName();
    	Field field = null;
    	FieldType fieldType = null ;
    	String nodeValue = null;
    	DictionaryItem dictItem;
    	String signItems = null;
    	if(log.isDebugEnabled()) {
		log.debug("Execute node:["+nodeName+"]");
    	}
    	// Nodes with children become containers, and childless nodes become fields, so an empty
    	// element still yields a field holding "".
    	if(childCount != 0){
    		//判断如果该节点是数组
    		if(isArray(nodeName)){
    			Array array = data.getArray(nodeName);
    			if(array == null){
    				array =  new Array();
    				data.addArray(nodeName, array);
    			}else{
    				array = data.getArray(nodeName);
    			}
			addArray(commonData,array);
		}else{
			if(log.isDebugEnabled()) {
	    			log.debug("this node is a CompositeData");
	    		}
			// isArray returns false, so every node with children takes this branch and becomes a
			// nested struct whose children are added recursively.
			CompositeData cd = new CompositeData();
			data.addStruct(nodeName, cd);
			for(int i=0;i<childCount;i++){
				addChild(commonData.getChild(i) ,cd);
			}
		}
    	}else{
    		if(log.isDebugEnabled()) {
	    			log.debug("this node is a Field");
	    		}
		dictItem = dataDict.getItem(nodeName);
		// Names missing from the dictionary default to string; only double entries get numeric
		// parsing, and every other dictionary type is also stored as a string.
		if(dictItem == null){
			fieldType = FieldType.FIELD_STRING;
		}else{
			fieldType = dictItem.getType();
		}
		field = null;
		if (commonData.getValue() == null){
		    // A missing value becomes "", which keeps string fields non-null but makes a double
		    // item fail to parse and end the unpack with E311.
		    nodeValue = "";
		} else {
		    nodeValue = (String) commonData.getValue();
		}
		if(log.isDebugEnabled()) {
			log.debug("addChild execute node:["+nodeName+"], it's value is:["+nodeValue+"]");
		}
		
		if (fieldType == FieldType.FIELD_STRING){
			field = DataTools.getStringField(nodeValue);
		}else{
			if (fieldType == FieldType.FIELD_DOUBLE){
				// For example "12.5" becomes a double field of 12.5; non-numeric text throws
				// NumberFormatException, which unpack wraps as E311.
				field = DataTools.getDoubleField(Double.parseDouble(nodeValue));
			}else{
				field = DataTools.getStringField(nodeValue);
			}
		}
		data.addField(nodeName, field);
    	}
	
    }
    
    private void addArray(CommonData commonData,Array array){
    	CompositeData cd = new CompositeData();
    	// Each child of the array node is parsed into the single CompositeData cd, and cd is
    	// appended to the array after each child.
    	for(int i=0;i<commonData.childCount();i++){
    		addChild(commonData.getChild(i) ,cd);	
    		array.addStruct(cd);
    	}
    }
    
    // No node name is treated as an array at present
    private boolean isArray(String nodeName){
    	boolean isArrayFlag = false;
    	
    	return isArrayFlag;
    }
}
