/*
 * Converts between the bus's CompositeData tree and an XML request and response for the enterprise
 * net bank. pack deep-copies the outgoing data and writes five values from SYS_HEAD and APP_HEAD
 * into a SysHead element under BCCBMBankData. It then appends the remaining body through
 * CDToCommonData and arrayToCommonData, and prefixes the XML with an opName/reqData query string.
 * unpack decodes the reply, rebuilds it with commonDataToCD and addChild, and fills SYS_HEAD.RET
 * with a return code and message. The tranCode field is set by pack and read by arrayToCommonData
 * while the same pack call runs.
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

public class EnterpriseNetBankXMLConverter implements PackageConverter {
	 private static Log log = LogFactory.getLog(EnterpriseNetBankXMLConverter.class);
	 //报文头
	 private static final String XMLHEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	 //报文根节点
	 private static final String ROOTLabel = "BCCBMBankData";
	 //默认二级子节点
	 private String subROOTLabel = "SysHead";
	 /**
	  * The charset pack uses to encode the bytes and write the XML declaration, and the charset
	  * unpack uses to decode the reply.
	  */
	 private String encoding = "GBK";
	/**
	 * Holds the last TRAN_CODE read in pack, because arrayToCommonData has no access to the header
	 * when it picks row element names.
	 */
	private String tranCode="";
     //数据字典
	 private static DataDictionary dataDict = DataDictionary.instance();
 
	 /**
	  * Changes both directions at once, so a peer whose requests and replies use different
	  * charsets cannot be served by one instance.
	  */
	 public void setEncoding(String encoding){
	  this.encoding = encoding;
	 }
	 
	 @SuppressWarnings("deprecation")
	 public void pack(OutputPacket packet, CompositeData data, IOConfig ioconfig) {
		  CommonData commonData = null;
		  CommonData childData = null; //一级子节点
		  CommonData subchildData=null; //二级子节点
		  CommonData subelementData=null;  //三级子节点
		  String outStr = null;
		  byte[] outBytes = null;
		  String URLpara="";
   
		  try {
		   // A deep copy is taken because SYS_HEAD and APP_HEAD are removed below, and the
		   // caller's data must keep its headers.
		   CompositeData datacopy = new CompositeData();
		   CompositeDataHelper.deepCopy(data, datacopy);
		   if(log.isDebugEnabled()) {
		    log.debug("EnterpriseNetBank XML报文组包开始...");
		    log.debug("组包前数据为:["+ datacopy +"]");
		   }
		   //创建根节点报文实例
		   commonData = new XMLCommonData();
		   //添加根节点数据
			childData = commonData.addChild(ROOTLabel);
		   //添加二级子节点数据
		   subchildData= childData.addChild(subROOTLabel);

			  //////添加子节点数据
		   subelementData=subchildData.addChild("opName");
		   // Each header element is added even when its source field is missing, leaving an empty
		   // element. If SYS_HEAD or APP_HEAD itself is absent, getStruct gives null and the
		   // resulting exception is reported as E301.
		   if(datacopy.getStruct("SYS_HEAD").contains("TRAN_CODE")){
			   subelementData.setValue(datacopy.getStruct("SYS_HEAD").getField("TRAN_CODE").getValue());
			   tranCode=datacopy.getStruct("SYS_HEAD").getField("TRAN_CODE").strValue();
		   }
			  subelementData=subchildData.addChild("serialNo");
			   if(datacopy.getStruct("SYS_HEAD").contains("CONSUMER_SEQ_NO")){
				   subelementData.setValue(datacopy.getStruct("SYS_HEAD").getField("CONSUMER_SEQ_NO").getValue());
			   }
			     subelementData=subchildData.addChild("reqTime");
			   if(datacopy.getStruct("SYS_HEAD").contains("TRAN_DATE")){
				   subelementData.setValue(datacopy.getStruct("SYS_HEAD").getField("TRAN_DATE").getValue());
			   }
			   subelementData=subchildData.addChild("tellerNo");
			   if(datacopy.getStruct("APP_HEAD").contains("USER_ID")){
				   subelementData.setValue(datacopy.getStruct("APP_HEAD").getField("USER_ID").getValue());
			   }
			   subelementData=subchildData.addChild("orgCode");
			   if(datacopy.getStruct("APP_HEAD").contains("BRANCH_ID")){
				   subelementData.setValue(datacopy.getStruct("APP_HEAD").getField("BRANCH_ID").getValue());
			   }
			 // For TRAN_CODE CBM1001 this builds "opName =CBM1001&reqData=". Without TRAN_CODE the
			 // result is "opName =&reqData=".
			 URLpara="opName ="+(datacopy.getStruct("SYS_HEAD").contains("TRAN_CODE")?datacopy.getStruct("SYS_HEAD").getField("TRAN_CODE").strValue():"")+"&"+"reqData=";
		   //删除多余节点
		   datacopy.removeObject("SYS_HEAD");
		   // Both heads must be gone before CDToCommonData runs, or they would be serialised a
		   // second time as body elements beside SysHead.
		   datacopy.removeObject("APP_HEAD");
		   CDToCommonData(datacopy, childData);
   
		   //获取组包结果(不含报文头)
		   outStr = CommonDataHelper.toXMLString(commonData).replaceFirst("UTF-8", encoding);
		   if(log.isDebugEnabled()) {
		    log.debug("EnterpriseNetBank 组包结果为：:["+ outStr +"]");
		   }
		  //对报文加前缀
		  outStr=URLpara+outStr;
			if(log.isDebugEnabled())
			{
				log.debug("EnterpriseNetBank 组包加前缀后为:["+outStr+"]");
			}
			
			// The output is written in the configured encoding, as unpack reads it.
			packet.setBuff(outStr.getBytes(encoding));
			// Advances by the encoded byte length, not the character count, because GBK and
			// similar charsets use more than one byte per character.
			packet.advance(outStr.getBytes(encoding).length);
		   if(log.isDebugEnabled()) {
		    log.debug("EnterpriseNetBank XML报文组包结束...");
		   }
		  }catch(ExEsbException e){
		   throw e;
		  }catch(Exception e) {
		   throw new ExEsbException("30",
		     "E301",
		     "EnterpriseNetBank pack catch exception!",
		     data,
		     e);
		  }
	 }
 
	 public void unpack(InputPacket packet,CompositeData data,IOConfig ioconfig) {
		  byte[] inBytes = null;
		  String inStr = null;
		  CommonData commonData = null;
		  XMLConverter xmlconv = null;
		  try {
		  inBytes = packet.getBuff();
		  // Decodes with the same configured encoding that pack uses, whatever the reply's XML
		  // declaration says.
		  inStr = new String(inBytes,encoding);
		  if(log.isDebugEnabled()) {
		   log.debug("EnterpriseNetBank XML拆包前数据为：["+inStr+"]");
		  }
	 
		  //创建根节点报文实例
		  commonData = new XMLCommonData();
		  //XML报文转换器
		  xmlconv = new XMLConverter();
		  xmlconv.load(commonData, inStr);
		  //执行拆包
		  commonDataToCD(commonData, data);
		  if(log.isDebugEnabled()) {
		   log.debug("EnterpriseNetBank XML拆包后结果为：["+data+"]");
		  }
   
		  // Every reply gets SYS_HEAD.RET[0].RET_CODE and RET_MSG, creating SYS_HEAD, the RET
		  // array and its first struct when they are missing. Existing fields are overwritten
		  // rather than duplicated.
		  if (data != null) {
		   CompositeData ret;
		   Field retcodeField;
		   Field retmsgField;
		   String ReturnCode;
		   String ErrorMessage;
		   log.debug("添加返回码字段");
		   if (data.getStruct("SYS_HEAD") == null) {
			    data.addStruct("SYS_HEAD", new CompositeData());
		   }
		   if (data.getStruct("SYS_HEAD").getArray("RET") == null) {
			    data.getStruct("SYS_HEAD").addArray("RET", new Array());
		   }
		   // Only the first RET entry is read or written; any later entries are left as they are.
		   ret = data.getStruct("SYS_HEAD").getArray("RET").getStruct(0);
	 
		   if (ret == null) {
			    ret = new CompositeData();
			    data.getStruct("SYS_HEAD").getArray("RET").addStruct(ret);
		   }
		   retcodeField = ret.getField("RET_CODE");
		   retmsgField = ret.getField("RET_MSG");
		   // Example: with no retCode, RET_CODE is "0000" and RET_MSG is "". With retCode "E01"
		   // and no errMsg, RET_CODE is "E01" and RET_MSG is "".
		   ReturnCode = data.getField("retCode") == null ? null : data.getField("retCode").strValue();
		   ErrorMessage = data.getField("errMsg") == null ? "" : data.getField("errMsg").strValue();
		   if (ReturnCode == null) {
			    if (retcodeField == null) {
			     ret.addField("RET_CODE", DataTools.getStringField("0000"));
			    } else {
			     retcodeField.setValue("0000");
			    }
			    if (retmsgField == null) {
			     ret.addField("RET_MSG", DataTools.getStringField(""));
			    } else {
			     retmsgField.setValue("");
			    }
		   } else {
			    if (retcodeField == null) {
			     ret.addField("RET_CODE", DataTools.getStringField(ReturnCode));
			    } else {
			     retcodeField.setValue(ReturnCode);
			    }
			    if (retmsgField == null) {
			     ret.addField("RET_MSG", DataTools.getStringField(ErrorMessage));
			    } else {
			     retmsgField.setValue(ErrorMessage);
			    }
		   }
		  }
		 }catch(ExEsbException ge){
		   throw ge;
		  }catch(Exception e) {
		   throw new ExEsbException("30",
		     "E311",
		     "EnterpriseNetBank unpack catch exception!",
		     data,
		     e);
		  }
	 }
 
	 /**
	  * 通用数据转成commondata
	  * @param cd
	  * @param data
	  */
	 private void CDToCommonData(CompositeData cd,CommonData data) {
		  // Walks the struct's entries and writes each one under the given parent. Fields become
		  // text elements and structs become nested elements through recursion. Arrays are handed
		  // to arrayToCommonData, which adds a "list" element instead of one named after the
		  // array.
		  Iterator it = cd.iterator();
		  String name = "";
		  AtomData tempAtom = null;
		  Object value=null;
		  Field nodeField=null;
		  String nodeValue="";
 
		  while(it.hasNext()){
		   name = (String)it.next();
		   tempAtom = cd.getObject(name);
		   // Entries whose object lookup returns null are skipped, so no empty element is written
		   // for them.
		   if(tempAtom == null)
		    continue;
   
		   if(log.isDebugEnabled())
		    log.debug("CDToCommonData node name is:["+name+"]");
   
		   CommonData elementData=null;
		   if(tempAtom.isField() ){
		    if(log.isDebugEnabled())
		     log.debug("this is a field node!");
		    
		    elementData=data.addChild(name);
		    nodeField=   ((Field) tempAtom);
		    FieldType fieldType= nodeField.getFieldType();
		    value= nodeField.getValue();
		    // Doubles are written in plain notation, so 100 becomes "100.0" and 12345678 becomes
		    // "12345678".
		    if(fieldType== FieldType.FIELD_DOUBLE){
		    	nodeValue=  BigDecimal.valueOf( nodeField.doubleValue()).toPlainString();
		    }
		    else{
		    	nodeValue= nodeField.strValue();
		    }
			if(log.isDebugEnabled())
				 log.debug("CDToCommonData node:[" + name + "]'s value is:[" + nodeValue
					      + "]");
		   elementData.setValue(nodeValue);
   
		   }else if(tempAtom.isStruct()){
		    if(log.isDebugEnabled())
		     log.debug("this is a struct node!");
		   // The child element is created before recursing, so the struct's entries nest inside an
		   // element carrying the struct's name.
		   elementData=data.addChild(name);
		    CDToCommonData((CompositeData)tempAtom,elementData);
		   }else if(tempAtom.isArray()){//如果存在数组，处理数组
		    if(log.isDebugEnabled())
		     log.debug("this is a array node!");
			Array array = (Array)tempAtom;
		   arrayToCommonData(array,data,name);
		  
		   }//else
		  }//while
	 
		 }
 
	 /**
	  * 组包时将Array转成为CommonData
	  * @param array
	  * @param data 当前组包的通用数据结构
	  * @param arrayName ：数组名称
	  */
	 private void arrayToCommonData(Array array, CommonData data,String arrayName) {
		 // Example: a two-row array of structs with tranCode CBM1001 gives
		 // <list><cbAccInfo>…</cbAccInfo><cbAccInfo>…</cbAccInfo></list>. The array's own name
		 // appears only when the code is neither CBM1001 nor CBM1002.
		 Object value="";
 		 Field nodeField=null ;
		 String nodeValue="";
 		 //首先创建list的节点结构
 		 CommonData arraydata=data.addChild("list");
 		 CommonData arraydata1=null;
		   //按照数组中记录的行数依次循环，按交易码添加对应的子节点
		   for(int i = 0; i < array.size(); i++){
			   log.debug("-----------tran_code is ["+tranCode+"]");
				  // The row element name depends on the transaction code, compared without case:
				  // CBM1001 gives cbAccInfo, CBM1002 gives pbAccInfo and any other code the array's name.
				  if("CBM1001".equalsIgnoreCase(tranCode)){
					   arraydata1=arraydata.addChild("cbAccInfo");
				  }else if("CBM1002".equalsIgnoreCase(tranCode)){
					   arraydata1=arraydata.addChild("pbAccInfo");
				  }else{
					   arraydata1=arraydata.addChild(arrayName);
				  }

				   AtomData tempAtom = array.getObject(i); //获取数组中的第i行的对应字段以及值
				  //如果是Field
				  if(tempAtom.isField()){
				 nodeField = (Field)tempAtom;
				    value=nodeField.getValue();
				    nodeValue=nodeField.strValue();
				    // A field row sets the row element's text to the field's raw value, with no
				    // plain-notation formatting for doubles.
				    arraydata1.setValue(value);
				   //如果是一个结构体，递归调用CDToCommonData方法将其添加到当前节点下
				  }else if(tempAtom.isStruct()){
				    CDToCommonData((CompositeData)tempAtom,arraydata1);
				   //结构体中又存在的是一个数组，递归调用arrayToCommonData方法
				  }else if(tempAtom.isArray()){
					  // A nested array gets its own "list" inside the current row element, and its
					  // rows reuse the outer array's name as the fallback element name.
					  arrayToCommonData((Array)tempAtom,arraydata1,arrayName);
				  }//else if(tempAtom.isArray())
		   }//for
		  }
 
	 /**
	  * 拆包时将CommonData转成CompositeData
	  * @param root CommonData
	  * @param data CompositeData
	  */
	 private void commonDataToCD(CommonData root, CompositeData data) {
		  //获取根节点数据
		  CommonData realroot = root.getChild(0);
		  // The children of the root element become the top-level entries of data. For example, a
		  // returned SysHead element becomes a struct named SysHead, not SYS_HEAD.
		  for(int i=0; i<realroot.childCount(); i++){
		   CommonData commonData = realroot.getChild(i);
		   addChild(commonData, data);
		  }
	 }
 
	 /**
	  * 添加子节点，如果子节点为Field类型则会添加
	  * @param commonData
	  * @param data
	  */
	 private void addChild(CommonData commonData, CompositeData data) {
	  // Elements with children become structs built recursively. Because isArray returns false,
	  // the array branch is not taken. Leaf elements become fields typed by the data dictionary.
	  int childCount = commonData.childCount();
	  String nodeName = commonData.getName();
	  Field field = null;
	  FieldType fieldType = null;
	  String nodeValue = null;
	  String signItems = null;
   
	  if(log.isDebugEnabled())
	   log.debug("Execute node:[" + nodeName + "]");
   
	  if(childCount != 0){
	   if (isArray(nodeName)) {
	    //判断是否需要数组
	    Array array = data.getArray(nodeName);
	    if (array == null) {
	     array = new Array();
	     data.addArray(nodeName, array);
	    } else {
	     array = data.getArray(nodeName);
	    }
	    addArray(commonData, array);
	   } else {
	    if(log.isDebugEnabled())
	     log.debug("this node is a CompositeData");
	    CompositeData cd = new CompositeData();
	    data.addStruct(nodeName, cd);
	    for(int i=0; i<childCount; i++)
	     addChild(commonData.getChild(i), cd);
	   }
	  }else{//如果是Field
	   if(log.isDebugEnabled())
	    log.debug("this node is a Field");
	   //获得数据字典中的相关数据，确定字段类型
	   DictionaryItem dictItem = dataDict.getItem(nodeName);
	   // Names missing from the dictionary, and dictionary types other than double, are stored as
	   // strings.
	   if(dictItem == null)
	    fieldType = FieldType.FIELD_STRING;
	   else
	    fieldType = dictItem.getType();
   
	   // A leaf with no text is treated as "". For a double-typed name, "" makes parseDouble
	   // throw, and unpack reports it as E311.
	   if(commonData.getValue() == null)
	    nodeValue = "";
	   else
	    nodeValue = (String)commonData.getValue();
	   
	   if(log.isDebugEnabled())
	    log.debug("addChild execute node:[" + nodeName + "], it's value is:[" + nodeValue + "]");
 
	   if(fieldType == FieldType.FIELD_STRING)
	    field = DataTools.getStringField(nodeValue);
	   else if(fieldType == FieldType.FIELD_DOUBLE)
	    field = DataTools.getDoubleField(Double.parseDouble(nodeValue));
	   else
	    field = DataTools.getStringField(nodeValue);
 
	   data.addField(nodeName, field);
	  }//if(childCount != 0)
	 }
 
	 /**
	  * Converts each child element of commonData through addChild into a struct and adds that
	  * struct to array. It is reached only through the array branch of addChild.
	  */
	 private void addArray(CommonData commonData, Array array) {
	  CompositeData cd = new CompositeData();
 
	  for(int i=0; i<commonData.childCount(); i++){
	   addChild(commonData.getChild(i), cd);
	   array.addStruct(cd);
	  }
	 }
 
	 /**
	  * 判断节点是否为结构体数组
	  * @param nodeName
	  * @return 是否为数组，当前始终为false
	  */
	 private boolean isArray(String nodeName){
	  // Decides whether addChild treats an element with children as an array or as a struct.
	  boolean isArrayFlag = false;
   
	  return isArrayFlag;
	 }
 
}
