/*
 * Converts between CompositeData and a text message of values each followed by "|", with the order
 * and types taken from an IOConfig. pack walks the config items in order, appending one slot per
 * field and, for each array row, one slot per field config of the row struct. It then encodes the
 * text and prefixes the head packHead plus the zero-padded byte length of the body. unpack decodes
 * the buffer, splits it on "|", and reads the tokens in config order with a shared position
 * counter. The result code comes from a fixed index and the array row count from another.
 * packArray and unpackArray both overwrite the arrayName field, which lives on the instance.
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

import java.math.BigDecimal;
import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SplitPackageConverter implements PackageConverter
{

	private static final Log log = LogFactory.getLog(SplitPackageConverter.class);
	/**报文头*/
	private String packHead = "R009";
	/**报文长度域长度*/
	private int packLen = 5;
	/**返回行数偏移量*/
	private int rowcount = 4;
	/**返回结果偏移量*/
	private int resultcount = 2;
	/**返回数据分隔符*/
	private String soh = "|";
	/**源码*/
	private String encoding = "UTF-8";
	/**
	 * Overwritten with the current array config's name on each array pack or unpack.
	 */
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
	 * Handles only the STRING, DOUBLE and INT types; any other type yields an empty string. A
	 * double of 1.0E7 is written "10000000", not in exponent form.
	 */
	private String getFieldValue(Field field, FieldType ftype){
		String fieldValue = "";
		if (ftype == FieldType.FIELD_STRING) {
			fieldValue = field.strValue();
		}
		if (ftype == FieldType.FIELD_DOUBLE) {
			fieldValue = BigDecimal.valueOf(field.doubleValue()).toPlainString();
		}
		if (ftype == FieldType.FIELD_INT) {
			fieldValue = "" + field.intValue();
		}
		return fieldValue;
	}
	
	/**
	 * A field missing from data still adds an empty slot "|", so later values keep their
	 * positions.
	 */
	private String packField(String retValue,FieldIOConfig config,CompositeData data){
		if (log.isDebugEnabled()) 
			log.debug("开始字段组包");
		FieldType ftype = config.getType();
		String fieldName=config.getName();
		String fieldValue="";
		if( null != data.getField(fieldName)){
			fieldValue = getFieldValue( data.getField(fieldName) , ftype );
		}	
		fieldValue=addSplit(fieldValue);
		retValue+=fieldValue;

		if (log.isDebugEnabled()) 
			log.debug("添加字段名为["+fieldName+"]字段值为["+fieldValue+"]");
		if (log.isDebugEnabled()) 
			log.debug("retValue的值为["+retValue+"]");
		return retValue;	
	}
	
	private String packArray(String retValue,ArrayIOConfig arrayConfig,CompositeData data){
		arrayName = arrayConfig.getName();
		if (log.isDebugEnabled()) 
			log.debug("开始数组组包");
		//明细数组组包
		//如果存在子域,且明顯或明顯域为空,不制包
		if( null != data.getArray(arrayName)){
			int arraySize = data.getArray(arrayName).size();
			if (log.isDebugEnabled()) 
				log.debug("明细数组大小为["+arraySize+"]");
			for(int n=0; n < arraySize; n++ ){
			    CompositeData arrayCD = data.getArray(arrayName).getStruct(n);			    
				StructIOConfig structConf =arrayConfig.getStructItem();
				int count=structConf.getSize();	
				if (log.isDebugEnabled()) 
					log.debug("明细字段个数为["+count+"]");
				// Each row emits one slot per FieldIOConfig of the row struct and skips other item
				// kinds; 2 rows of 3 fields add 6 slots.
				for( int m=0; m < count; m++ ){
					Object fieldItem= structConf.getItem(m);
					if(fieldItem instanceof FieldIOConfig ){
						FieldIOConfig conf = (FieldIOConfig) fieldItem;
						String fieldName=conf.getName();
						FieldType ftype = conf.getType();
						String fieldValue = "";
						if( null != arrayCD.getField(fieldName)){
							fieldValue = getFieldValue( arrayCD.getField(fieldName) , ftype );
						}
						fieldValue=addSplit(fieldValue);
						retValue+=fieldValue;
						if (log.isDebugEnabled()) 
							log.debug("添加数组明显值为["+fieldValue+"]");
					}
				}//for(int m : count)结尾
			}//for(int n : arraySize)结尾
		}
		return retValue;
	}

	public void pack(OutputPacket packet, CompositeData data, IOConfig config)
	{
		if (log.isInfoEnabled()) 
			log.info("[SplitPackageConverter]组包开始");
		String retValue="";
		
		//取配置文件数据
		for(int j=0;j<config.size();j++){
			// Items are handled strictly in config order, so the config defines the position of
			// every value; fields A="x" and B=1.5 give "x|1.5|".
			Object item= config.getObject(j);
			if(item instanceof FieldIOConfig){		
				FieldIOConfig fieldConfig = (FieldIOConfig) item;	
				retValue = packField( retValue,fieldConfig,data);							
			}
			if(item instanceof ArrayIOConfig){	
				ArrayIOConfig arrayConfig = (ArrayIOConfig) item;	
				retValue = packArray(retValue,arrayConfig,data);
			}
		}
		//基本数据组包
		packet.setBuff( retValue.getBytes(Charset.forName(encoding)) );
		if (log.isDebugEnabled()) 
			log.debug("基本组包完成,组包的数据为[" + new String(packet.getBuff()) + "]");
		//基本数据组包完成需要添加报文头
		addHead( packet );
		if (log.isDebugEnabled()) 
			log.debug("组包结束,组包结果为[" + new String(packet.getBuff()) + "]");
		if (log.isDebugEnabled()) 
			log.debug("组包后的偏移量为["+packet.getOffset()+"]");
		if (log.isInfoEnabled()) 
			log.info("[SplitPackageConverter]组包结束");
	}

	public void unpack(InputPacket packet, CompositeData data, IOConfig config)
	{
		if (log.isInfoEnabled()) 
			log.info("[SplitPackageConverter]拆包开始"); 	
		String reqStr = getReqData( packet );
		if (log.isDebugEnabled()) 
			log.debug("接收到得返回报文为["+reqStr+"]"); 	
		
		//根据response返回报文拆包。
		reqStr+="AAA";
		// The separator is escaped because split takes a regular expression, in which a bare |
		// means alternation.
		String[] reqIn = reqStr.split("\\"+soh);
		if (log.isDebugEnabled()) 
			log.debug("生成数组大小为["+reqIn.length+"]"); 
		if (log.isDebugEnabled()) 
			log.debug("config.size()为["+config.size()+"]返回的交易码为["+reqIn[resultcount]+"]"); 	
		int cycTime =  config.size();
        // A result code other than "0000" limits unpacking to the first four config items. The
        // split must yield at least three tokens for this lookup to succeed.
        if( !"0000".equals( reqIn[resultcount] ) )//如果是交易失败,则拆的字段没那么多
			cycTime = 4;
		// Index of the next unread token, advanced once per field across fields and arrays alike.
		int counter = 0;
		//取配置文件里的数据
		for(int j=0;j<cycTime;j++){
			Object item= config.getObject(j);
			if(item instanceof FieldIOConfig){		
				FieldIOConfig fieldConfig = (FieldIOConfig) item;	
				counter = unpackField( fieldConfig , reqIn , counter , data );						
			}
			if( item instanceof ArrayIOConfig ){	
				if( log.isDebugEnabled() )
					log.debug("开始明显数组拆包"); 
				ArrayIOConfig arrayConfig = (ArrayIOConfig) item;	
				counter = unpackArray( arrayConfig , reqIn , counter , data );
			}
		}
		if (log.isInfoEnabled()) 
			log.info("[SplitPackageConverter]拆包结束");
	}
	
	/**
	 * Rows are appended to an existing array of that name or to a new one. Each row consumes one
	 * token per FieldIOConfig of the row struct, starting at counter. With counter 5, a row count
	 * of 2 and 3 fields, tokens 5 to 10 are read and 11 is returned.
	 */
	private int unpackArray(ArrayIOConfig arrayConfig,String[] reqIn,int counter,CompositeData data){
		if (log.isDebugEnabled()) 
			log.debug("明显数组拆包开始");
		//明細域的拆包

		arrayName = arrayConfig.getName();
		if( null == data.getArray(arrayName) ){
			Array array = new Array(); 
			data.addArray(arrayName,array);
		}
		//结构类型的多条记录
		StructIOConfig structConf =arrayConfig.getStructItem();
		int count=structConf.getSize();
		String fieldName="";
		String fieldValue="";
		// The row count always comes from token 4, whatever the counter's value.
		int batchCount = Integer.parseInt(reqIn[rowcount]);//返回行数
		if(log.isDebugEnabled()) 
		log.debug("明细字段个数为["+count+"]"+"counter["+counter+"]"+"明细行数["+batchCount+"]");
				
		for(int j=0;j<batchCount;j++){//多条明细数据
			CompositeData arrayCD = new CompositeData();
			data.getArray(arrayName).addStruct(arrayCD);
			for(int i=0;i<count;i++){
				Object fieldItem= structConf.getItem(i);
				if(fieldItem instanceof FieldIOConfig ){
					FieldIOConfig conf = (FieldIOConfig) fieldItem;
					fieldName=conf.getName();
					FieldType ftype = conf.getType();
					fieldValue = reqIn[counter];
					counter++;
					arrayCD.addField(fieldName,getField(ftype,fieldValue));
				}//if结尾
			}//for(count)结尾
			if(log.isDebugEnabled()) 
					log.debug("添加一条明显记录成功");
		}//for(j)结尾
		if (log.isDebugEnabled())	
			log.debug("明显数组拆包结束");
		return counter;
	}
	/**
	 * Reads the token at counter into a field typed by the config and returns counter plus one.
	 */
	private int unpackField(FieldIOConfig fieldConfig,String[] reqIn,int counter,CompositeData data){
		if (log.isDebugEnabled())
			log.debug("字段拆包开始");
		if (log.isDebugEnabled())
			log.debug("counter的值为["+counter+"]" + "fieldValue的值为["+reqIn[counter]+"]");
		String fieldName=fieldConfig.getName();
		FieldType ftype = fieldConfig.getType();
		String fieldValue = reqIn[counter];
		counter++;
		data.addField(fieldName, getField(ftype,fieldValue));
		if (log.isDebugEnabled())
			log.debug("字段拆包结束"+"fieldName["+fieldName+"]"+"fieldValue["+fieldValue+"]");
		return counter;
	}
	/**
	 * Returns null for types other than STRING, DOUBLE and INT. An empty or non-numeric token
	 * throws NumberFormatException for DOUBLE and INT.
	 */
	private Field getField(FieldType ftype,String fieldValue){
		Field field = null;
		if (ftype == FieldType.FIELD_STRING){
			field = DataTools.getStringField(fieldValue);
		}
		if (ftype == FieldType.FIELD_DOUBLE) {
			field = DataTools.getDoubleField(Double.parseDouble(fieldValue));
		}
		if (ftype == FieldType.FIELD_INT) {
			field =  DataTools.getIntField(Integer.parseInt(fieldValue));
		}
		return field;
	}
	
	/**
	 * On a conversion failure the error is logged and rethrown with its cause.
	 */
	private String getReqData( InputPacket packet){
		//获得返回的报文的正文
		byte reqByte[]=packet.getBuff();
		String input="";
		try {
			input = DataTools.byte2str(reqByte, encoding , "UTF-8");
		} catch (Exception e) {
			if(log.isErrorEnabled())
				log.error("source["+encoding+"]"+"target[UTF-8]"+"转码异常");
			throw new RuntimeException("source["+encoding+"]"+"target[UTF-8]"+"转码异常", e);
		}
		return input;
	}
	//添加报文头
	private void addHead( OutputPacket packet ){
		// The head is packHead followed by the body length in bytes padded to packLen digits; a
		// 37-byte body gives "R009" + "00037", 46 bytes in all.
		byte[] respData = packet.getBuff();
		int length = respData.length;
		if (log.isDebugEnabled())
		log.debug("length[" + length +"]");
		byte[] retByte = new byte[length + packHead.length() + packLen];			
		String head = packHead + fillLength("" + length);
		
		System.arraycopy(head.getBytes(), 0, retByte, 0, head.getBytes().length);
		System.arraycopy(respData, 0, retByte, head.getBytes().length, length);
		//重置交换区域
		packet.setBuff(retByte);
		packet.setOffset(retByte.length);
	}
	
	/**
	 * ***************工具方法**********************
	 */
	
	private String fillLength( String length )
	{
		// Left-pads with zeros until packLen characters, so "37" becomes "00037"; a string already
		// that long is returned unchanged.
		for ( int i = 0; length.length() < packLen; i ++)
		{
			length = "0" + length;
		}
		return length;
	}
}
