/*
 * Converts between XML message bytes and CompositeData trees, in both directions. unpack loads the
 * packet's bytes into an XMLCommonData tree, then CommonDatatoCompositeData reads the sys, app and
 * local headers into SYS_HEAD, APP_HEAD and LOCAL_HEAD structs and merges the body's children into
 * the top level. toCompositeData and populateData recurse through data, field, array and struct
 * nodes to build typed Fields, Arrays and nested CompositeData. pack runs the reverse path through
 * the toCommonData overloads, which write field type, length and scale as attributes so that
 * populateData can parse them back. The shared Base64 encoder and decoder handle only image
 * fields.
 */
package com.renribex.bobjesb.conv.packconv;

import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.util.NumberUtils;
import com.dc.util.xml.CommonData;
import com.dc.util.xml.CommonDataHelper;
import com.dc.util.xml.XMLCommonData;
import com.dc.util.xml.store.XMLConverter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.Base64;

/**
 * java对象与XML转换的标准类
 * 
 * 已实现：CompositeData和XMLCommonData的转换
 */
public final class StandardESBPackageConverter implements PackageConverter{
    private static final Log log = LogFactory.getLog(StandardESBPackageConverter.class);

    // XML文件根标签下边的第一级子节点名
    private static final String SYS_HEADER_TAG = "sys-header";
    private static final String APP_HEADER_TAG = "app-header";
    private static final String LOCAL_HEADER_TAG = "local-header";

    // 各头部在CompositeData中的名称
    private static final String SYS_HEADER_NAME = "SYS_HEAD";
    private static final String APP_HEADER_NAME = "APP_HEAD";
    private static final String LOCAL_HEADER_NAME = "LOCAL_HEAD";

    // 体标签名
    private static final String BODY_TAG = "body";
    // 用来描述一个结构(content/data)
    private static final String DATA_TAG = "data";
    // 用来描述有属性的值(name attr len/amt)
    private static final String FIELD_TAG = "field";
    // 数组类型
    private static final String ARRAY_TAG = "array";
    // 结构类型
    private static final String STRUCT_TAG = "struct";

    // 返回的状态标志
    private static final String STATUS = "status";
    // 发生异常时，返回的错误码
    private static final String ERROR_CODE = "error-code";
    // 发生异常时，返回的错误说明
    private static final String ERROR_MSG = "error-msg";
    

    // base64编码器，用于image类型
    private static final Base64.Encoder encoder = Base64.getMimeEncoder(76, "\n".getBytes());
    // base64解码器，用于image类型
    private static final Base64.Decoder decoder = Base64.getMimeDecoder();
    

    public void unpack(InputPacket packet, CompositeData data, IOConfig config) {
        // 从InputPacket实例中获取原始的XML报文流
        CommonData commonData = new XMLCommonData();
        byte[] xmlData = packet.getBuff();
        // The whole packet is marked consumed before parsing; the XML is read from the array taken
        // on the previous line, not from the packet again.
        packet.advance(packet.getLength());
        // 将XML报文流装载到commonData实例中
        XMLConverter xmlconv = new XMLConverter();
        xmlconv.load(commonData,xmlData);
        // 将commonData转换为CompositeData
        CommonDatatoCompositeData(commonData, data);
    }

    /**
     * Builds the XML tree, serialises it to text, and stores that text as UTF-8 bytes in the
     * packet. The packet is advanced by the byte count.
     */
    public void pack(OutputPacket packet, CompositeData data, IOConfig config) {
        // 将CompositeData转为CommonData
        CommonData commonData = toCommonData(data);
        byte[] buff = null;
        try {
            buff = CommonDataHelper.toXMLString(commonData).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error("UnsupportedEncoding\n" + e);
        }
        // The byte count is used rather than the string length, because UTF-8 takes several bytes
        // for one non-ASCII character; a Chinese character such as 中 is one char but three bytes.
        int length = buff.length;
        packet.setBuff(buff);
        packet.advance(length);
    }
    
    private static void CommonDatatoCompositeData(CommonData root, CompositeData data){//将通用格式数据转换为Composite格式
        // root is the loaded document, whose single child is the message element (such as the
        // service element that toCommonData writes); with zero or several children, data is left
        // unchanged.
        if (root.childCount() != 1) return;
        CommonData realroot = root.getChild(0);
        CommonData commonData;
        if (log.isDebugEnabled()) log.debug("开始拆解系统头!");
        CompositeData null_data = new CompositeData();
        commonData = realroot.getChild(SYS_HEADER_TAG);
        // A sys header is treated as empty when the sys-header, data or struct level is absent;
        // SYS_HEAD is still added as an empty struct, so later lookups of SYS_HEAD always find a
        // struct.
        if (commonData == null || commonData.getChild(DATA_TAG)==null || commonData.getChild(DATA_TAG).getChild(STRUCT_TAG)==null){//处理空系统头
            data.addStruct(SYS_HEADER_NAME, null_data);
        } else {//非空系统头
            commonData = commonData.getChild(DATA_TAG).getChild(STRUCT_TAG);
            CompositeData sys_head_cd = new CompositeData();
            // Each child of the struct is converted into the fresh header struct; for example, a
            // struct holding a data node named X with a field child yields a field X inside
            // SYS_HEAD.
            int count = commonData.childCount();
            for(int i=0;i<count;i++) {
                CommonData sys_header = commonData.getChild(i);
                if (sys_header!=null) toCompositeData(sys_header, sys_head_cd);
            }
            data.addStruct(SYS_HEADER_NAME, sys_head_cd);
        }
        if (log.isDebugEnabled()) log.debug("拆解系统头后得到的CompositeData为:\n" + data);
        
        
        if (log.isDebugEnabled()) log.debug("开始拆解应用头!");
        commonData = realroot.getChild(APP_HEADER_TAG);
        // Same rule as the system header: a missing level still yields an empty APP_HEAD struct.
        if (commonData == null || commonData.getChild(DATA_TAG)==null || commonData.getChild(DATA_TAG).getChild(STRUCT_TAG)==null){//处理空应用头
            data.addStruct(APP_HEADER_NAME, new CompositeData());
        } else {//非空应用头
            commonData = commonData.getChild(DATA_TAG).getChild(STRUCT_TAG);
            CompositeData app_head_cd = new CompositeData();
            int count = commonData.childCount();
            for(int i=0;i<count;i++) {
                CommonData app_header = commonData.getChild(i);
                if (app_header!=null) toCompositeData(app_header, app_head_cd);
            }
            data.addStruct(APP_HEADER_NAME, app_head_cd);
        }
        if (log.isDebugEnabled()) log.debug("拆解应用头后得到的CompositeData为:\n" + data);
        

        if (log.isDebugEnabled()) log.debug("开始拆解本地头!");
        commonData = realroot.getChild(LOCAL_HEADER_TAG);
        // Unlike the other two headers, a struct with no children also counts as empty here, and
        // then LOCAL_HEAD is not added at all, so callers can get null for it.
        if (commonData == null || commonData.getChild(DATA_TAG)==null 
                || commonData.getChild(DATA_TAG).getChild(STRUCT_TAG)==null
                || commonData.getChild(DATA_TAG).getChild(STRUCT_TAG).childCount()<=0){//处理空本地头
            if (log.isDebugEnabled()) log.debug("本地头内容为空");
        } else {//非空本地头
            commonData = commonData.getChild(DATA_TAG).getChild(STRUCT_TAG);
            CompositeData local_head_cd = new CompositeData();
            int count = commonData.childCount();
            for(int i=0;i<count;i++) {
                CommonData local_header = commonData.getChild(i);
                if (local_header!=null) toCompositeData(local_header, local_head_cd);
            }
            data.addStruct(LOCAL_HEADER_NAME, local_head_cd);
        }
        if (log.isDebugEnabled()) log.debug("拆解本地头后得到的CompositeData为:\n" + data);
        

        if (log.isDebugEnabled()) log.debug("开始拆解报文体!");
        // Body entries are added straight into data beside the three header structs rather than
        // into a nested struct; a missing body leaves only the headers.
        commonData = realroot.getChild(BODY_TAG);
        if (commonData!=null){
        int count = commonData.childCount();
        for(int i=0;i<count;i++) {
            CommonData body = commonData.getChild(i);
            if (body!=null) toCompositeData(body, data);
        }
        }
        if (log.isDebugEnabled()) log.debug("拆解报文体后得到的CompositeData为:\n" + data);
    }
    
    /**
     * Dispatches on the tag name and writes into data, returning the same instance. The status,
     * error-code and error-msg tags become string fields named status, errCode and errMsg, with
     * lengths 1, 20 and 10000. A data node is converted through populateData, and any other tag is
     * ignored.
     */
    private static  CompositeData toCompositeData(CommonData commonData, CompositeData data){//根据commonData构造CompositeData的一个方法
        if (log.isDebugEnabled()) log.debug("根据CommonData对象构造CompositeData对象." );
        String tagname=commonData.getName();
        if(tagname.equals(STATUS)){
            if (log.isDebugEnabled()) log.debug("处理数据:status");
            FieldAttr fieldttr = new FieldAttr(FieldType.FIELD_STRING, 1);
            Field field = new Field(fieldttr);
            field.setValue((String)commonData.getValue());
            data.addField("status", field);
        }
        else if(tagname.equals(ERROR_CODE)){
            if (log.isDebugEnabled()) log.debug("处理数据:error_code");
            FieldAttr fieldttr = new FieldAttr(FieldType.FIELD_STRING, 20);
            Field field = new Field(fieldttr);
            field.setValue((String)commonData.getValue());
            data.addField("errCode", field);
        }
        else if(tagname.equals(ERROR_MSG)){
            if (log.isDebugEnabled()) log.debug("处理数据:error_msg");
            FieldAttr fieldttr = new FieldAttr(FieldType.FIELD_STRING, 10000);
            Field field = new Field(fieldttr);
            field.setValue((String)commonData.getValue());
            data.addField("errMsg", field);
        }
        else if(tagname.equals(DATA_TAG)){//data标签的处理
            // The name attribute of the data node is the key for its value and for the attributes
            // that follow.
            String dataName = (String)commonData.getAttribute("name");
            if (log.isDebugEnabled()) log.debug("处理数据" + dataName);
            int count = commonData.childCount();
            for(int i=0;i<count;i++){
                CommonData child = commonData.getChild(i);
                // Attributes are set on the object already stored under dataName, so the value
                // child has to come before attribute-list, which is the order toCommonData writes
                // them in.
                if (!child.getName().equals("attribute-list"))//当前子节点不是attribute-list，将数据根据name加入CompositeData
                    data.addObject(dataName, populateData(child));
                else{//处理attribute-list
                    int attr_count = child.childCount();//填充每一个属性,将子节点加入attributelist中
                    for (int j=0; j<attr_count; j++){
                        CommonData attr = child.getChild(j);
                        data.getObject(dataName).setAttribute((String)attr.getAttribute("name"), (String)attr.getValue());
                    }
                }
            }
        }
        return data;
    }
    
    /**
     * Turns one value node into an AtomData. A field node becomes a typed Field, and an array node
     * becomes an Array. Any other tag is treated as a struct whose children go back through
     * toCompositeData.
     */
    private static AtomData populateData(CommonData commonData) {//CommonData拆分单个data节点数据的私有方法，返回一个对应的原子类型
        String name = commonData.getName();
        if (name.equals(FIELD_TAG)) {
            // The type attribute selects the FieldType; a missing or unparseable length or scale
            // becomes 0 through the helpers below.
            String type = (String)commonData.getAttribute("type");
            FieldType fieldType = FieldType.getEnum(type);
            int length = getLength(commonData);
            int scale = getScale(commonData);
            FieldAttr fieldAttr = new FieldAttr(fieldType, length, scale);
            Field field = new Field(fieldAttr);
            
            String strValue = (String)commonData.getValue();
            // Narrowing casts keep only the low bits: "300" becomes byte 44, and further down,
            // "70000" becomes short 4464. For the numeric types checked for null, a null value
            // leaves the field without a value.
            if (fieldType == FieldType.FIELD_BYTE) {
                byte value = (byte) NumberUtils.intValue(strValue);
                field.setValue(value);
            } else if (fieldType == FieldType.FIELD_DOUBLE) {
                if (strValue != null) {
                    // Parses the double from text, so "1.5E2" gives 150.0; text that is not a
                    // number throws NumberFormatException out of unpack.
                    double value = (new Double(strValue)).doubleValue();
                    field.setValue(value);
                }
            } else if (fieldType == FieldType.FIELD_FLOAT) {
                if (strValue != null) {
                    float value = (new Float(strValue)).floatValue();
                    field.setValue(value);
                }
            } else if (fieldType == FieldType.FIELD_INT) {
                if (strValue != null) {
                    int value = NumberUtils.intValue(strValue);
                    field.setValue(value);
                }
            } else if (fieldType == FieldType.FIELD_INT24 || fieldType == FieldType.FIELD_LONG) {
                if (strValue != null) {
                    long value = NumberUtils.longValue(strValue);
                    field.setValue(value);
                }
            } else if (fieldType == FieldType.FIELD_SHORT) {
                if (strValue != null) {
                    short value = (short) NumberUtils.intValue(strValue);
                    field.setValue(value);
                }
            } else if (fieldType == FieldType.FIELD_IMAGE) {// image类型的特别添加，值为base64编码
                try {
					if (strValue != null) {
						byte[] value = decoder.decode(strValue);
						field.setValue(value);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
            } else {
            	// Only &lt; and &gt; are turned back into characters. Other entities pass through
            	// unchanged.
            	strValue = filterToXML(strValue);
                field.setValue(strValue);
            }
            return field;
        } else if (name.equals(ARRAY_TAG)) {
            Array array = new Array();
            int count = commonData.childCount();
            if (count >0){
                for (int i = 0; i<count; i++) {
                    CommonData childCommonData = commonData.getChild(i);
                    String childName = childCommonData.getName();
                    if (childName.equals(STRUCT_TAG)) {
                        array.addStruct((CompositeData)populateData(childCommonData));
                    } else if (childName.equals(ARRAY_TAG)) {
                        array.addArray((Array)populateData(childCommonData));
                    } else if (childName.equals(FIELD_TAG)) {
                        array.addField((Field)populateData(childCommonData));
                    }
                }
            }
            return array;
        } else {//process struct subnode
            // A struct's children are data or status-type nodes, and toCompositeData fills the
            // same struct each time; reassigning struct keeps the same reference.
            CompositeData struct = new CompositeData();
            int count = commonData.childCount();
            if (count >0){
                for (int i = 0; i<count; i++) {
                    CommonData childCommonData = commonData.getChild(i);
                    struct = toCompositeData(childCommonData, struct);
                }
            }
            return struct;
        }
    }

    
    /**
     * 对入参的字符串进行过滤转义，转换xml字符为本来字符
     * @param input
     * @return 转换后的字符串
     */
    public static String filterToXML(String input){
		// Null and empty input are returned as they are. The patterns contain no regex
		// metacharacters, so replaceAll acts as a literal replace: "a&lt;b&gt;c" becomes "a<b>c".
		if(input == null) return null;
		if(input.length() == 0) return input;
		input = input.replaceAll("&lt;", "<");
		input = input.replaceAll("&gt;", ">");
		return input;
	}

    /**
     * Missing or non-numeric length gives 0; for example, length="12a" gives 0, and length="8"
     * gives 8.
     */
    private static int getLength(CommonData commonData) {//提供一个方法获取length属性，属性缺失或属性格式错误时[容错]length默认为0
        int length;
        if(commonData.getAttribute("length")==null) length=0;
        else {
            try{
                length = Integer.parseInt((String)commonData.getAttribute("length"));
            }
            catch(NumberFormatException e){
                length = 0;
            }
        }
        return length;
    }
    
    /**
     * Same fallback as getLength: scale="2" gives 2, while scale="" makes parseInt throw and gives
     * 0.
     */
    private static int getScale(CommonData commonData) {//提供一个方法获取scale属性，属性缺失或属性格式错误时[容错]scale默认为0
        int scale;
        if(commonData.getAttribute("scale")==null) scale=0;
        else {
            try{
                scale = Integer.parseInt((String)commonData.getAttribute("scale"));
            }
            catch(NumberFormatException e){
                scale = 0;
            }
        }
        return scale;
    }


    /**
     * Builds the service element with sys, app and local header sections, each as data named after
     * the header with a struct child, followed by the body. Each header struct found is removed
     * from the caller's data after it is written, so the body pass does not write it a second
     * time. After pack, that CompositeData no longer holds its headers.
     */
    private static CommonData toCommonData(CompositeData data) {//CompositeData转为CommonData的一个方法
        // 定义service标签 、体标签、数据标签
        CommonData commonData = new XMLCommonData();
        if (log.isDebugEnabled()) log.debug("向CommonData中加入根标签[service]" );
        CommonData root = commonData.addChild("service");
        // shadow is empty, so a missing header still produces an empty struct element; all three
        // header sections are always written. On unpack, an empty local header then gives no
        // LOCAL_HEAD.
        CompositeData shadow = new CompositeData();
        
        // 创建系统头标签
        CommonData sys_head= root.addChild(SYS_HEADER_TAG);
        sys_head = sys_head.addChild(DATA_TAG);
        sys_head.setAttribute("name", SYS_HEADER_NAME);
        sys_head = sys_head.addChild(STRUCT_TAG);
        CompositeData temp = data.getStruct(SYS_HEADER_NAME);
        if (temp!=null){
            toCommonData(sys_head, temp);
            data.removeObject(SYS_HEADER_NAME);
        }
        else toCommonData(sys_head, shadow);

        // 创建应用头标签
        CommonData app_head= root.addChild(APP_HEADER_TAG);
        app_head = app_head.addChild(DATA_TAG);
        app_head.setAttribute("name", APP_HEADER_NAME);
        app_head = app_head.addChild(STRUCT_TAG);
        temp = data.getStruct(APP_HEADER_NAME);
        if (temp!=null){
            toCommonData(app_head, temp);
            data.removeObject(APP_HEADER_NAME);
        }
        else toCommonData(app_head, shadow);
        
        //创建本地头标签
        CommonData local_head= root.addChild(LOCAL_HEADER_TAG);
        local_head = local_head.addChild(DATA_TAG);
        local_head.setAttribute("name", LOCAL_HEADER_NAME);
        local_head = local_head.addChild(STRUCT_TAG);
        temp = data.getStruct(LOCAL_HEADER_NAME);
        if (temp!=null){
            toCommonData(local_head, temp);
            data.removeObject(LOCAL_HEADER_NAME);
        }
        else toCommonData(local_head, shadow);
        
        
        if (log.isDebugEnabled()) log.debug("向CommonData中加入体标签[body]" );
        // By this point only non-header entries remain in data, and they become the body's data
        // elements.
        CommonData body = root.addChild(BODY_TAG);
        if (data != null) {
            if (log.isDebugEnabled()) log.debug("将CompositeData作为[body]子节点，加入到CommonData");
            toCommonData(body, data);
        }
        
        return commonData;
    }

    /**
     * Each named entry becomes one data element, and null entries are skipped. Fields get their
     * name from the field writer. Arrays and structs get the name attribute here, with an array or
     * struct child. Any attribute-list is appended after the value, which is the order
     * toCompositeData expects.
     */
    private static CommonData toCommonData(CommonData commonData, CompositeData data) {//生成data下object的私有方法，将Composite的一个中的元素组织成object的形式存放进入CommonData
        Iterator iter = data.iterator();
        
        while (iter.hasNext()) {
            String name = (String)iter.next();
            AtomData atomData = data.getObject(name);
            if (atomData == null) continue;
            CommonData dataElement = commonData.addChild(DATA_TAG);
            
            if (atomData.isField()) {
                toCommonData(dataElement, (Field)atomData, name);
            } else if (atomData.isArray()) {
                dataElement.setAttribute("name", name);
                Array array = (Array)atomData;
                toCommonData(dataElement, array);
            } else {//process struct
                CompositeData struct = (CompositeData) atomData;
                dataElement.setAttribute("name", name);
                CommonData structElement = dataElement.addChild(STRUCT_TAG);
                toCommonData(structElement, struct);
            }
            // attribute-list的处理
            Iterator attrIter = atomData.attributeIterator();
            // No attribute-list element is written when the object has no attributes or the
            // iterator is null.
            if (attrIter == null || !attrIter.hasNext()) continue;//attr为空或者没东西，直接跳过
            CommonData attrList = dataElement.addChild("attribute-list");
            while (attrIter.hasNext()){//遍历attrList中的每一个属性
                String attrName = (String)attrIter.next();
                CommonData attrData = attrList.addChild("attribute");
                attrData.setAttribute("name", attrName);
                attrData.setValue(atomData.getAttribute(attrName));
            }
        }
        
        return commonData;
    }
    
    /**
     * Array items carry no names. Fields go directly under the array element, structs are wrapped
     * in a struct element, and nested arrays recurse into new array elements, matching what
     * populateData reads back.
     */
    private static void toCommonData(CommonData commonData, Array array) {//生成数组的子节点
        CommonData arrayElement = commonData.addChild(ARRAY_TAG);
        for (int i = 0; i < array.size(); i++) {
            AtomData arrayItem = array.getObject(i);
            if (arrayItem.isField()) {
                toCommonData(arrayElement, (Field)arrayItem, "");
            } else if (arrayItem.isArray()) {
                toCommonData(arrayElement, (Array)arrayItem);
            } else {//process struct
                CommonData struct = arrayElement.addChild(STRUCT_TAG);
                toCommonData(struct, (CompositeData) arrayItem);
            }
        }
    }
    
    private static void toCommonData(CommonData commonData, Field field, String name) {//生成field节点
        CommonData dataElement;
        // An empty name marks an array item, and no name attribute is set then; otherwise the name
        // goes on the enclosing data element, which is the same node passed in.
        if (name.equals("")) dataElement  = commonData;
        else {
            dataElement = commonData;
            dataElement.setAttribute("name", name);
        }
        
        FieldAttr fieldAttr = field.getAttr();
        FieldType fieldType = fieldAttr.getType();
        int length = fieldAttr.getLength();
        int scale = fieldAttr.getScale();
        
        CommonData fieldElement = dataElement.addChild(FIELD_TAG);
        // Type, length and scale are always written as decimal strings, which is what getLength
        // and getScale parse on the way back.
        fieldElement.setAttribute("type", fieldType.getName());
        fieldElement.setAttribute("length", "" + length);
        fieldElement.setAttribute("scale", "" + scale);
        
        // 扩充image类型，值以base64编码输出
        if(fieldType == FieldType.FIELD_IMAGE){
        	byte[] buff = (byte[])field.getValue();
        	String value = buff != null ? encoder.encodeToString(buff) : "";
        	fieldElement.setValue(value);
        } else if (fieldType == FieldType.FIELD_DOUBLE) {
            // Going through BigDecimal of the toString text avoids exponent notation: 1.0E10 is
            // written as 10000000000, and 1.5E-7 as 0.00000015. A null value is written as an
            // empty string.
            BigDecimal decimal = field.getValue() != null ? new BigDecimal(field.getValue().toString()) : null;
            String value = decimal != null ? decimal.toPlainString() : "";
            fieldElement.setValue(value);
        } else {
            // All other types are written from their string form, with null written as an empty
            // string.
            fieldElement.setValue("" + (field.getValue()!=null?field.getValue():""));
        }
    }
}
