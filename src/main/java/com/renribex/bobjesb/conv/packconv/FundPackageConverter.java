/*
 * Converts between a CompositeData and a flat text message of SOH-terminated cells, guided by an
 * IOConfig. pack writes a column count and a row count, then a row of field names, then value
 * rows. The main fields' values share the first value row with the first detail row, and each
 * later detail row is padded with one empty cell per main field. The body is encoded and prefixed
 * with packHead and a zero-padded byte length. unpack splits a reply on SOH and reads cells by
 * their config position, and both directions rewrite the shared arrayName field.
 */
package com.renribex.bobjesb.conv.packconv;

import com.dc.eai.config.ArrayIOConfig;
import com.dc.eai.config.FieldIOConfig;
import com.dc.eai.config.IOConfig;
import com.dc.eai.config.StructIOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.renribex.bobjesb.util.DataTools;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FundPackageConverter implements PackageConverter {
	private static final Log log = LogFactory.getLog(FundPackageConverter.class);
	/**
	 * Fixed prefix of every packed message, written before the zero-padded body length.
	 */
	private String packHead = "F009";
	/**
	 * Number of digits the body length is padded to in the head; addHead sizes its buffer for
	 * exactly this many digits, so with the default 5 the body must stay below 100000 bytes.
	 */
	private int packLen = 5;
	private int rowcount = 4;
	private int resultcount =2;
	/**
	 * Character 1 (SOH) ends every cell in both directions.
	 */
	private String soh = String.valueOf((char) 1);
	/**
	 * Charset used to turn the packed body into bytes, and passed along when a reply is decoded.
	 */
	private String encoding = "GBK";
	private String arrayName = "DETAILS";
	
	public void setPackHead(String packHead) {
		this.packHead = packHead;
	}
	
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	private String addSplit(String str){
		return str + soh;
	}
	
	/**
	 * Renders a field as text by its configured type; any type other than string, double or int
	 * yields an empty string.
	 */
	private String getFieldValue(Field field,FieldType ftype){
		String fieldValue="";
		if(ftype == FieldType.FIELD_STRING)
		{	
		   fieldValue = field.strValue();
		}
		if(ftype == FieldType.FIELD_DOUBLE)
		{	
		   // The double is sent in plain notation, so 10000000.0 becomes "10000000" and 5 becomes
		   // "5.0".
		   fieldValue = BigDecimal.valueOf(field.doubleValue()).toPlainString();
		}
		if(ftype == FieldType.FIELD_INT)
		{
			fieldValue = field.intValue()+"";
		}
		return fieldValue;
		
	}
	
	/**
	 * 字段组包
	 */
	private String packField(String allString,FieldIOConfig config,CompositeData data){
		if(log.isDebugEnabled()){
			log.debug("开始主包字段名组包");
		}
		FieldType ftype = config.getType();
		String fieldName = config.getName();
		String fieldValue="";
		// A field missing from data still gets its column, with an empty value.
		if(null != data.getField(fieldName)){
			fieldValue=getFieldValue(data.getField(fieldName),ftype);
		}
		if(log.isDebugEnabled()){
			log.debug("添加字段名为["+fieldName+"]字段值为["+fieldValue+"]");
		}
		fieldName=addSplit(fieldName);	
		fieldValue=addSplit(fieldValue);
		// Name and value are joined by ";;" so pack can split them apart again; each part already
		// carries its SOH terminator.
		allString=fieldName+";;"+fieldValue;
		log.debug("返回字段名串和字段值串是"+allString);
		return allString;
		
	}
	
	/**
	 * 数组组包
	 */
	private String packArray(String retValue,ArrayIOConfig arrayConfig,IOConfig config,CompositeData data,Integer linenum2){
		String detailValueTotal = "";
		String fieldNameValue ="";
		int rowNum = 0;
		
		// Overwrites the shared arrayName field with this config's name.
		arrayName=arrayConfig.getName();
		
		if(log.isDebugEnabled()){
			log.debug("开始数组组包");
		}
		
		
		
		if(null != data.getArray(arrayName)){
			int arraySize=data.getArray(arrayName).size();
			rowNum = arraySize;
			if(log.isDebugEnabled()){
				log.debug("明细数组大小为["+arraySize+"]");
			}
			CompositeData arrayCD = data.getArray(arrayName).getStruct(0);
		
			StructIOConfig structConf = arrayConfig.getStructItem();
			
			Integer count = structConf.getSize();
			
			if (log.isDebugEnabled()) {
				log.debug("明细字段个数为["+count+"]");
			}
			
			// The column count returned is the struct config's size.
			linenum2=count;
			
			
			for (int m=0;m<count;m++) {
				Object fieldItem = structConf.getItem(m);
				if (fieldItem instanceof FieldIOConfig) {
					FieldIOConfig conf = (FieldIOConfig) fieldItem;
					String fieldName = conf.getName();
					fieldName=addSplit(fieldName);
					fieldNameValue = fieldNameValue + fieldName;
					
					if (log.isDebugEnabled()) {
						log.debug("添加数组明显值为["+fieldName+"]");
					}	
				}
			}
			
			
			// Each row looks its fields up by config name; a name missing in a row leaves an empty
			// cell, so every row keeps the same width.
			for(int n=0;n<arraySize;n++){
				arrayCD = data.getArray(arrayName).getStruct(n);
				structConf = arrayConfig.getStructItem();
				for (int m=0;m<count;m++) {
					Object fieldItem = structConf.getItem(m);
					if (fieldItem instanceof FieldIOConfig) {
						FieldIOConfig conf = (FieldIOConfig) fieldItem;
						String fieldName = conf.getName();
						FieldType ftype = conf.getType();
						String fieldValue = "";
						if (null != arrayCD.getField(fieldName)) {
							fieldValue = getFieldValue(arrayCD.getField(fieldName),ftype);
						}
						fieldValue=addSplit(fieldValue);
						detailValueTotal = detailValueTotal + fieldValue;
						
						
						if (log.isDebugEnabled()) {
							log.debug("添加数组明显值为["+fieldValue+"]");
						}	
					}	
				}
				detailValueTotal = detailValueTotal + ";;";
			}
		}
		
		log.debug("rowNum == "+rowNum);
		
		retValue=linenum2+";;;;"+rowNum+";;;;"+fieldNameValue+";;;;"+detailValueTotal;
		
		log.debug("返回明细是"+retValue);
		
		return retValue;	
	}
	
	/**
	 * Collects main-field names and values and the detail pieces in config order, then assembles
	 * the body and adds the head. With main fields A and B and two detail rows of X and Y, writing
	 * commas for SOH, the body is "4,3,A,B,X,Y,a,b,x1,y1,,,x2,y2,": 4 columns and 3 rows, counting
	 * the names row.
	 */
	public void pack(OutputPacket packet, CompositeData data, IOConfig config) {
		if(log.isInfoEnabled()){
			log.info("[FundPackageConverter]组包开始");
		}
		//往后台送数据的时候采用固定字段数和行数，不足位的用空补齐
		//主包字段名数据
		String nameValue="";
		//主包字段值
		String fieldTotal="";
		 String allString=""; 
		//明细名字（第一行）
		String detailName = "";
		//明细值
		String detailValue = "";
		//明细值（拼在一起的总数据）
		String retValue = "";
		String nullField="";
		String lineNum = "";
		//主包字段数
		Integer linenum1 = 0;
		//明细字段数
		Integer linenum2 = 0;
		//字段总数
		Integer linenum3 = 0;
		
		String rowNum = "";
		Integer rownum1 =0;
		
		//输入到后台数据联动报文
		String resultString = "";
		
		String nameString = "";
		
		//判断组包几个元素
		log.debug("config.size() == "+config.size());
		//主循环开始
		for(int j=0;j<config.size();j++){
			log.debug("进入config.getobject -----------------");
			Object item=config.getObject(j);
			
			if(item instanceof FieldIOConfig) {	
				FieldIOConfig fieldConfig = (FieldIOConfig) item;
				allString=packField(allString,fieldConfig,data);
	
				log.debug("allString==="+allString);
				// Names go into the names row and values into the first value row, both in config
				// order; linenum1 counts the main fields for the column total and for padding.
				nameValue=nameValue+allString.split(";;")[0];
				fieldTotal=fieldTotal+allString.split(";;")[1];
				
				log.debug("主包字段名串为："+nameValue+"---主包字段值串为："+fieldTotal+"---linenum1 ="+linenum1);
				linenum1++;
			}
			if(item instanceof ArrayIOConfig){  
				ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
				retValue=packArray(retValue,arrayConfig,config,data,linenum2);		

				// The -1 limit keeps empty trailing pieces, so all four parts exist even when the
				// array is absent.
				String arrayParts[] = retValue.split(";;;;", -1);
				rownum1= Integer.parseInt(arrayParts[1]);
				log.debug("rownum1 ====== "+rownum1);
				linenum2= Integer.parseInt(arrayParts[0]);
				detailName = arrayParts[2];
				detailValue = arrayParts[3];
			}
				
		}
		//行数加一
		rownum1 = rownum1+1;
		
		//行数拼接小计
		rowNum=rownum1.toString();
		// The row count includes the names row, which is why one is added to the detail row count.
		rowNum=addSplit(rowNum);
		
		//字段总数拼接
		linenum3 = linenum1+linenum2;
		// The column count is the main fields plus the detail columns; with no array it is the
		// main field count alone.
		lineNum=linenum3.toString();
		lineNum=addSplit(lineNum);
		//字段数和行数
		resultString= lineNum + rowNum;
		
		if(log.isDebugEnabled()){
			log.debug("字段数和行数是"+resultString+"]");
		}

		//加字段名
		resultString= resultString + nameValue + detailName;	
		if(log.isDebugEnabled()){
			log.debug("组字段名后数据为"+resultString+"]");
		}
		
		//明细区域，分批
		// One value row per detail row: the first continues the main values, each later one
		// starts with one empty column per main field.
		String[] ccc = detailValue.split(";;");
		retValue=ccc[0];
		for (int i=0;i<ccc.length-1;i++){
			//按主包字段数补空字段
			nullField="";
			for(int j=0;j<linenum1;j++){
				String nullField1="";
				nullField1=addSplit(nullField1);
				nullField=nullField+nullField1;
			}
			if(i==0){
			//第一次设置值
			retValue=ccc[i];
			log.debug("ccc["+i+"] == "+ccc[i]);
			}
			// Padding by linenum1 empty cells keeps each detail cell under its own name column.
			retValue=retValue+nullField+ccc[i+1];
			log.debug("retValue["+i+"] == "+retValue);
			
		} 
		//加主包字段值
		retValue=fieldTotal+retValue;
		
		//加明细值
		resultString= resultString+retValue;
		try {
			// If the encoding is unsupported packing fails with an exception.
			packet.setBuff(resultString.getBytes(encoding));
		} catch (UnsupportedEncodingException e1) {
			throw new IllegalStateException("Unsupported encoding [" + encoding + "]", e1);
		}
		
		if(log.isDebugEnabled()){
			try {
				log.debug("基本组包完成,组包的数据为["+ new String(packet.getBuff(), encoding) +"]");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		//加报文头，头后为补零的总体长度
		addHead(packet);
		
		//组包结束
		if(log.isDebugEnabled()){
			try {
				log.debug("组包结束,组包结果为["+new String(packet.getBuff(),"UTF-8")+"]");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		
		if(log.isDebugEnabled()){
			log.debug("组包后的偏移量为["+packet.getOffset()+"]");
		}
		if(log.isInfoEnabled()){
			log.info("[FundPackageConverter]组包结束");
		}
	
	}
	
	
	/**
	 * Reads a reply whose buffer starts with the column count and the row count, followed by the
	 * names row and the value rows. Config item i maps to column i of the first value row, at
	 * reqIn[2 + fieldNum + i].
	 */
	public void unpack(InputPacket packet, CompositeData data, IOConfig config) {
		if(log.isInfoEnabled()){
			log.info("[FundPackageConverter1]拆包开始");
		}
		//返回报文拆解
		String reqStr = getReqData(packet);
		if(log.isDebugEnabled()){
			log.debug("接收到得返回报文为["+reqStr+"]");
		}
		String[] reqIn=reqStr.split(soh,-1);		
		//获取返回域的个数
		int fieldNum = Integer.parseInt(reqIn[0]);
		log.debug("字段的总数 = "+fieldNum);
		//获取返回域的行数
		int detailsNum=Integer.parseInt(reqIn[1]);
		log.debug("明细的总条数 = "+detailsNum);
		
		int count = 0;
		
		int cycTime = config.size();
		//返回码不为0000时只拆前4项
		if(!"0000".equals(reqIn[fieldNum+4])){
			cycTime = 4;
		}
		
		
		//for循环config.返回报文的总字段
		for(int i=0;i<cycTime;i++) {
			Object item=config.getObject(i);
			
			if(item instanceof FieldIOConfig){  
				FieldIOConfig fieldConfig = (FieldIOConfig) item;
				 unpackField(fieldConfig,fieldNum,reqIn,i,data,count);
			}
			
			if(item instanceof ArrayIOConfig){  
				if(log.isDebugEnabled()){
					log.debug("开始明显数组拆包");
				}	
				// count records the array's config position, which is also its first column in the
				// reply.
				count = i;
				ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
				unpackArray(arrayConfig,reqIn,data,count,detailsNum,fieldNum);
			}		
		}
		
	}
	
	
	
	
	
	
	/**
	 * 明细数组域拆解
	 * count为数组配置所在位置，detailsNum为返回报文明细的行数
	 */
	private void unpackArray(ArrayIOConfig arrayConfig,String[] reqIn,CompositeData data,int count,int detailsNum,int fieldNum){
		//明细拆包开始
		if(log.isDebugEnabled()){
			log.debug("明显数组拆包开始");
		}
		arrayName=arrayConfig.getName();
				
		// An existing array is kept and new rows are appended to it.
		if(null == data.getArray(arrayName)){
			Array array=new Array();
			data.addArray(arrayName,array); 
		}
		
		if(log.isDebugEnabled()){
			log.debug("明细字段个数为["+(fieldNum-count)+"]明细行数["+detailsNum+"]");
		}
		
		StructIOConfig structConf = arrayConfig.getStructItem();
		
		//遍历明细行
		for (int j=0;j<detailsNum;j++) {
			CompositeData arrayCD=new CompositeData();
			//新建一行
			data.getArray(arrayName).addStruct(arrayCD);
			// 遍历该行的字段
			for (int i=count;i<count+structConf.getSize();i++) {
				// Row j starts at 2 + fieldNum*(1+j), so j = 0 reads the first value row, the same
				// row that holds the main fields. With fieldNum 5, the array at column 3 and j =
				// 1, the first detail cell is reqIn[15].
				Object fieldItem = structConf.getItem(i-count);
				if (fieldItem instanceof FieldIOConfig) {
					FieldIOConfig conf = (FieldIOConfig) fieldItem;
					// 数据名称
					String fieldName = conf.getName();
					//数据类型
					FieldType ftype = conf.getType();
					//数据的值
					String fieldValue = reqIn[2+i+fieldNum*(1+j)];
					
					if (log.isDebugEnabled()) {
						log.debug("明细数据名为：" + fieldName +"值为："+ fieldValue);
					}	
					// getField parses by type, so a non-numeric cell for a double or int field
					// throws NumberFormatException.
					arrayCD.addField(fieldName,getField(ftype,fieldValue));
				}	
			}	
		}
		
		if (log.isDebugEnabled()) {			
			log.debug("明显数组拆包结束,data="+data.toString());
		}

	}
	
	/**
	 * 字段解包
	 */
	private void unpackField(FieldIOConfig fieldConfig,int fieldNum,String[] reqIn,int i,CompositeData data,int count){
		if(log.isDebugEnabled()){
			log.debug("字段拆包开始");
		}	
		//字段名
		String fieldName = fieldConfig.getName();
		//类型
		FieldType ftype = fieldConfig.getType();
		//数据的值
		String fieldValue = reqIn[i + 2 + fieldNum];
		data.addField(fieldName, getField(ftype, fieldValue));
		
		if (log.isDebugEnabled()) {
			log.debug("字段拆包结束fieldName[" + fieldName + "]fieldValue[" + fieldValue
					+ "]");
		}	
	}
	
	
	/**
	 * field数据转换
	 */
	private Field getField(FieldType ftype, String fieldValue) {
		// Stays null for any type other than string, double or int.
		Field field = null;
		if(ftype == FieldType.FIELD_STRING){	
			field = DataTools.getStringField(fieldValue);
		}
		if(ftype == FieldType.FIELD_DOUBLE){	
			field = DataTools.getDoubleField(Double.parseDouble(fieldValue));
		}
		if(ftype == FieldType.FIELD_INT){
			field = DataTools.getIntField(Integer.parseInt(fieldValue));
		}
		return field;
	}
	
	
	
	/**
	 * 获取返回报文并转码
	 */
	private String getReqData(InputPacket packet) {
			// The whole buffer is copied and no head is removed, so the reply must begin with the
			// column count.
			int i=packet.getBuff().length;
			byte[] reqByte111 = new byte[i];
			System.arraycopy(packet.getBuff(),0,reqByte111,0,i);
			String sss = "";
			// If the encoding is unsupported unpacking fails with an exception.
			try {
				 // The conversion is done by DataTools.byte2str, given the configured encoding and
				 // UTF-8.
				 sss = DataTools.byte2str(reqByte111,encoding,"UTF-8");
				 log.debug("sss======== "+sss);
			} catch (UnsupportedEncodingException e1) {
				throw new IllegalStateException("Unsupported encoding [" + encoding + "]", e1);
			}
			return sss;
		}
	
	/**
	 * 加报文头：packHead加补零到packLen位的长度
	 */
	private void addHead(OutputPacket packet) { 
		byte[] respData=packet.getBuff();
		int length = respData.length;
		if (log.isDebugEnabled()) {
			log.debug("length[" + length + "]");
		}

		// The new buffer holds the head, packLen length digits and the body; for a 123-byte body
		// with the defaults, the head is F009 followed by 00123.
		byte[] retByte=new byte[length+packHead.length()+packLen];
		String head=packHead+fillLength(""+length);
		
		System.arraycopy(head.getBytes(),0,retByte,0,head.getBytes().length);
		System.arraycopy(respData,0,retByte,head.getBytes().length,length);

		packet.setBuff(retByte);
		
		// The offset is set to the total length, head included.
		packet.setOffset(retByte.length);
	}	
	
	/**
	 * Left-pads with zeros up to packLen characters; a longer string is returned unchanged.
	 */
	private String fillLength(String length){
		int i=0;
		while(length.length()<packLen){
			length="0"+length;
			i++;
		}
		return length;
	}
	
}
