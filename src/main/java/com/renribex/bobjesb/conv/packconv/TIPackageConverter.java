/*
 * Converts between a fixed-layout byte message and a CompositeData tree, following the field and
 * array layout given by an IOConfig. unpack decodes the request with the configured charset and
 * stores identifiers taken from fixed character positions in the JMSThreadLocal Properties. It
 * then reads each configured field as a fixed-width byte slice and passes array sections to one of
 * two text parsers, chosen by the six-character transaction code. pack walks the same kind of
 * config, builds fixed-width text from fields and array records, and encodes it into the output
 * packet. When a reply array is missing or has an empty record, errorPack builds error records
 * from the identifiers unpack stored, so pack depends on unpack having filled those Properties
 * first. Failures in either direction surface as ExEsbException.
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
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.JMSThreadLocal;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TIPackageConverter implements PackageConverter
{
	
		private static final Log log = LogFactory.getLog(TIPackageConverter.class);
		/**
		 * Charset used to decode the request, encode the reply and measure field widths in bytes;
		 * it can be replaced through setEncoding.
		 */
		private String encoding = "GBK";
		/**
		 * Shared by the instance and overwritten by packArray, unpackArray and unpackArrayQuery
		 * before each use, so it only holds the name of the array handled most recently.
		 */
		private String arrayName="details";
		public TIPackageConverter() {
		}

		public void setEncoding(String encoding) {
			this.encoding = encoding;
		}

		public void unpack(InputPacket packet, CompositeData data,
				IOConfig config) 
		{
			if (log.isInfoEnabled()) {
				log.info("[TIPackageConverter]拆包开始 ...");
			}
			// The request is read two ways: as decoded text, whose character positions give the
			// transaction code and stored identifiers, and as raw bytes, whose offset j drives
			// unpackField. Under GBK the two positions agree only while the text before them is
			// single-byte.
			byte[] reqByte = packet.getBuff();
			try 
			{
				String reqStr = new String(reqByte,encoding);
				// The first six characters pick the array parser: "GZH971" means the array part is
				// a ":EXT:::" key-value list, and any other code means the "[[...]]" record
				// format.
				String trancode = reqStr.substring(0,6);
				if (log.isDebugEnabled()) {
					log.debug("[TIPackageConverter]接收请求报文为["+reqStr+"]");
				}
				//代收付交易记录TRTOT和TRANID，其他交易记录ENQID，保存至线程变量中
				Properties prop = JMSThreadLocal.get();
				if(trancode.equals("GZH971"))
				{
					// Characters 148–152 become TRANID and characters 157–162 become TRTOT, the
					// record count that errorPack repeats; a request shorter than 162 characters
					// throws here and is reported as E311.
					prop.setProperty("TRANID", reqStr.substring(148, 152));
					prop.setProperty("TRTOT", reqStr.substring(157, 162));
					JMSThreadLocal.set(prop);
				}
				else
				{
					// Characters 138–148 become ENQID, which errorPack echoes in a query error
					// reply.
					prop.setProperty("ENQID", reqStr.substring(138, 148));
					JMSThreadLocal.set(prop);
				}
				
				// j is the byte offset shared by all items in config order. unpackField advances
				// it by each field's length, but both array parsers return it unchanged, so a
				// field configured after an array is read from the offset where the array began.
				int cycTime=config.size();
				int j=0;
				for (int i=0;i<cycTime;i++) 
				{
					Object item = config.getObject(i);
					if (item instanceof FieldIOConfig) 
					{
						FieldIOConfig fieldConfig = (FieldIOConfig) item;
						//设置offset		
						j=unpackField(fieldConfig, reqByte,j,data);
					}
					if (item instanceof ArrayIOConfig) 
					{
						ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
						//设置offset
						if(trancode.equals("GZH971"))
						{
							j=unpackArray(arrayConfig, reqByte,j,data);
						}
						else
						{
							j=unpackArrayQuery(arrayConfig, reqStr,j,data);
						}
						
					}
				}
			}catch (Exception e) {
				// Any failure, such as a short buffer, a bad number or an unknown charset, is
				// wrapped with codes "30"/"E311" together with the data tree as filled so far.
				throw new ExEsbException("30","E311","[TIPackageConverter]拆包捕获异常!",data,e);
			}
			if (log.isInfoEnabled()) {
				log.info("[TIPackageConverter]拆包结束...");
			}
		}
		
		/**
		 * 报文组包
		 * 1、建立StringBuffer,循环配置文件配置域,调用package处理函数进行组包
		 * 2、获得组包结果取getBytes()
		 * 3、保存组包结果至返回报文包中
		 */
		public void pack(OutputPacket packet, CompositeData data,
				IOConfig config) {
			
			if (log.isInfoEnabled()) {
				log.info("[TIPackageConverter]组包开始,组包前数据为："+"["+data+"]");
			}
			StringBuffer retBuffer = new StringBuffer();
			try
			{
				// Items are appended in config order with no separators, so the reply layout
				// consists only of the configured widths plus the "*" record terminators from
				// packArray.
				for(int i = 0; i < config.size(); i++)
				{
					Object item = config.getObject(i);
					if (item instanceof FieldIOConfig) 
					{
						FieldIOConfig fieldConfig = (FieldIOConfig) item;
						retBuffer.append(packField(fieldConfig,data));
					}
					if (item instanceof ArrayIOConfig) 
					{
						ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
						retBuffer.append(packArray(arrayConfig,data));
					}
				} 
				String retValue = retBuffer.toString();
				if (log.isDebugEnabled()) {
					log.debug("[TIPackageConverter]组包完成,组包后的数据为["+retValue+"]");
				}
				byte[] resBytes=retValue.getBytes(encoding);
				packet.setBuff(resBytes);
				// The offset is the byte length of the encoded reply, not its character count.
				packet.setOffset(resBytes.length);
			}catch (Exception e) {
				// This also wraps exceptions from errorPack, which has already set isReplyFlag to
				// "N" before throwing.
				throw new ExEsbException("30","E301","[TIPackageConverter]组包捕获异常!",data,e);
			}
			if (log.isInfoEnabled()) {
				log.info("[TIPackageConverter]组包结束");
			}
			
		}
		
		private String packField(FieldIOConfig config,CompositeData data) throws UnsupportedEncodingException
		{
			if (log.isDebugEnabled()) {
				log.debug("[TIPackageConverter]开始字段组包");
			}
			FieldType ftype = config.getType();
			String fieldName = config.getName();
			int fieldLength = config.getLength();
			String fieldValue = "";
			// A missing field still fills its width: length spaces for strings, or length zeros
			// for other types (fillZero on "" pads from nothing). This keeps every later field at
			// its fixed position.
			if(data.getField(fieldName)!= null)
			{
				fieldValue = getFieldValue(data.getField(fieldName),ftype,fieldLength,config.getScale());
			}
			else
			{
				if(ftype == FieldType.FIELD_STRING)
				{
					fieldValue = fillSpace(fieldValue,fieldLength,fieldValue.length());
				}
				else
				{
					fieldValue = fillZero(fieldValue,fieldLength,fieldValue.getBytes(encoding).length);
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("[TIPackageConverter]字段["+fieldName+"]值为["+fieldValue+"]");
			}
			return fieldValue;
		}

		/**
		 * Returns text exactly fieldLength bytes wide for string, double and int; any other
		 * FieldType yields "". Strings are cut and space-padded on the right, while numbers keep
		 * their leading digits and are zero-padded on the left.
		 */
		private String getFieldValue(Field field,FieldType ftype,int fieldLength,int scale) throws UnsupportedEncodingException {
			String fieldValue = "";
			//获取字段值
			byte[] fieldBytes = null;
			if(ftype == FieldType.FIELD_STRING){
				fieldValue =field.strValue();
				fieldBytes=fieldValue.getBytes(encoding);
				if(fieldBytes.length>fieldLength){
					// Over-long text is cut to at most fieldLength bytes of its encoded form,
					// ending on a whole character.
					int end = fieldValue.length();
					// Example with GBK and fieldLength 5: "ab中文" is 6 bytes; dropping the last
					// character gives "ab中" at 4 bytes, and one space brings it to 5.
					while(fieldValue.substring(0,end).getBytes(encoding).length>fieldLength){
						end--;
					}
					fieldValue = fieldValue.substring(0,end);
				}
				// Padding counts from the byte length of the cut and trimmed text.
				if(fieldValue.getBytes(encoding).length < fieldLength){
					fieldValue = fillSpace(fieldValue.trim(),fieldLength,fieldValue.trim().getBytes(encoding).length);
				}
			}
			if(ftype == FieldType.FIELD_DOUBLE){
				// The value is rounded to the configured scale, in plain form, and the dot removed
				// below: with scale 2 and length 8, 12.5 becomes "1250", then "00001250".
				fieldValue = BigDecimal.valueOf(field.doubleValue()).setScale(scale, RoundingMode.HALF_UP).toPlainString();
				//去掉小数点
				String[] tempArray = fieldValue.split("\\.");
				fieldValue = "";
				for(String tempStr:tempArray){
					fieldValue +=tempStr;
				}
				// An over-long digit string keeps its first fieldLength bytes, so the high-order
				// digits survive and the low-order ones are lost.
				if(fieldValue.length()>fieldLength){
					fieldValue = new String(fieldValue.getBytes(encoding),0,fieldLength,encoding);
				}
				fieldBytes = fieldValue.getBytes(encoding);
				if(fieldBytes.length < fieldLength){
					fieldValue =fillZero(fieldValue,fieldLength,fieldBytes.length);
				}
			}
			if(ftype == FieldType.FIELD_INT){
				// Example: 42 with length 6 becomes "42" and then "000042".
				fieldValue = ""+field.intValue();
				if(fieldValue.length()>fieldLength){
					fieldValue = new String(fieldValue.getBytes(encoding),0,fieldLength,encoding);

				}
				fieldBytes = fieldValue.getBytes(encoding);
				if(fieldBytes.length < fieldLength){
					fieldValue = fillZero(fieldValue.trim(),fieldLength,fieldBytes.length);
				}
			}
			return fieldValue;
		}

		/**
		 * 外层数组处理流程
		 * @param arrayConfig 配置信息
		 * @param data 报文数据
		 * @return 组包明细数据
		 * @throws UnsupportedEncodingException 
		 */
		private String packArray(ArrayIOConfig arrayConfig,CompositeData data) throws UnsupportedEncodingException
		{
			//定义返回内容
			StringBuffer returnBuffer=new StringBuffer();
			//获得数据与数据结构
			arrayName=arrayConfig.getName();
			StructIOConfig structConf = arrayConfig.getStructItem();
			if (log.isDebugEnabled()) {
				log.debug("[TIPackageConverter]开始数组组包"+arrayName);
			}
			String fieldName = null;
			Array array = data.getArray(arrayName);
			// SERVICE_CODE and the first RET entry's RET_CODE are read before the array is
			// checked, so SYS_HEAD with at least one RET struct must be present even for a
			// successful reply.
			String serviceCode = data.getStruct("SYS_HEAD").getField("SERVICE_CODE").strValue();
			String retCode = data.getStruct("SYS_HEAD").getArray("RET").getStruct(0).getField("RET_CODE").strValue();
			if(null!=array){
				int arraySize = array.size();
				if (log.isDebugEnabled()) {
					log.debug("[TIPackageConverter]明细数组明细条数为["+arraySize+"]");
				}
				if(arraySize > 0){	
					//按细批次循环
					for (int i = 0; i < arraySize ; i++){
						//定义数组结构体
						CompositeData arrayCD=data.getArray(arrayName).getStruct(i);
						//从数组结构体中取出每一笔明细，并循环组包
						if(arrayCD.size() > 0){
							//获取每笔明细内字段的个数
							int count=structConf.getSize();
							if (log.isDebugEnabled()) {
								log.debug("[TIPackageConverter]明细字段个数为["+count+"]");
							}
							for(int j=0;j<count;j++)
							{
								Object fieldItem=structConf.getItem(j);
								if(fieldItem instanceof FieldIOConfig){
									FieldIOConfig conf=(FieldIOConfig)fieldItem;
									fieldName = conf.getName();
									
									FieldType ftype = conf.getType();
									int fieldLength = conf.getLength();
									String fieldValue = "";
									// Unlike packField, a field absent from a record adds nothing
									// here, so that record comes out shorter than its configured
									// widths.
									if(arrayCD.getField(fieldName) != null){
										fieldValue = getFieldValue(arrayCD.getField(fieldName),ftype,fieldLength,conf.getScale());
									}
									
									if (log.isDebugEnabled()) {
										log.debug("[TIPackageConverter]明细数据组包处理字段:["+fieldName+"],该字段处理后值为:["+fieldValue+"]");
									}
									returnBuffer.append(fieldValue);
								}
								
							}
							//最后一个字段不是ENEOW时在明细后加*
							if(!fieldName.equals("ENEOW")){
								returnBuffer.append("*");
							}
							if (log.isDebugEnabled()) {
								log.debug("[TIPackageConverter]明细数据组包第["+i+"]条明细组包后值为["+returnBuffer.toString()+"]");
							}
						}else{
							// An empty record is replaced in place by errorPack's output, so error
							// text can sit between normal records.
							errorPack(returnBuffer,data,retCode,serviceCode);
						}
					}
				}else{
					errorPack(returnBuffer,data,retCode,serviceCode);
				}
			}else{
				errorPack(returnBuffer,data,retCode,serviceCode);
			}
			return returnBuffer.toString();
			
		}

		/**
		 * 异常情况报文组包
		 * @param returnBuffer 明细组包串
		 * @param data 内存
		 * @param retCode 返回代码
		 * @param serviceCode 服务代码
		 */
		private void errorPack(StringBuffer returnBuffer, CompositeData data, String retCode, String serviceCode) {
			//不同类型的错误报文
			if(serviceCode.equals("INBZ1400000300")){//如果是查询
				// Query error reply: "BALCREOUT" padded to 138 characters, then ENQID, RET_CODE,
				// "Y", RET_CODE space-padded to 100, and "Y". The prefix is appended before ENQID
				// is checked, but a missing or blank ENQID throws, and the exception leaves pack
				// without using the buffer.
				returnBuffer.append(fillSpace("BALCREOUT", 138, "BALCREOUT".length()));
				Properties prop = JMSThreadLocal.get();
				if(null==prop){
					prop = new Properties();
					prop.put("isReplyFlag", "N");
					throw new ExEsbException("30","E301","[TIPackageConverter]查询报文明细数据异常组包异常，线程本地变量信息不存在,无法返回响应报文!",data);
				}else{
					Object obj = prop.get("ENQID");
					if(obj == null){
						prop.put("isReplyFlag", "N");
						throw new ExEsbException("30","E301","[TIPackageConverter]查询报文明细数据异常组包异常，线程本地变量中ENQID字段信息不存在,无法返回响应报文!",data);
					}else{
						String ENQID = (String)obj;
						ENQID = ENQID.trim();
						if (log.isDebugEnabled()) {
							log.debug("[TIPackageConverter]查询报文明细数据异常组包线程本地变量ENQID为:["+ENQID+"]");
						}
						if(ENQID.equals("")){
							prop.put("isReplyFlag", "N");
							throw new ExEsbException("30","E301","[TIPackageConverter]查询报文明细数据异常组包异常，线程本地变量中ENQID字段值为空,无法返回响应报文!",data);
						}else{
							returnBuffer.append(ENQID);
							returnBuffer.append(retCode);
							returnBuffer.append("Y");
							returnBuffer.append(fillSpace(retCode, 100, retCode.length()));
							returnBuffer.append("Y");
							if (log.isDebugEnabled()) {
								log.debug("[TIPackageConverter]查询报文异常组包后明细值为["+returnBuffer.toString()+"]");
							}
						}
					}
				}
			}else{//如果是记账
				// Posting error reply: TRANID and TRTOT, stored by unpack for "GZH971", must both
				// be present and non-blank. Each failed check sets isReplyFlag to "N" before
				// throwing.
				Properties prop = JMSThreadLocal.get();
				if(null==prop){
					prop = new Properties();
					JMSThreadLocal.set(prop);
					prop.put("isReplyFlag", "N");
					throw new ExEsbException("30","E301","[TIPackageConverter]记帐报文明细数据异常组包异常，线程本地变量信息不存在,无法返回响应报文!",data);
				}
				if(log.isDebugEnabled())
				{
					log.debug("[TIPackageConverter]线程本地变量TRANID["+prop.get("TRANID")+"]");
					log.debug("[TIPackageConverter]线程本地变量TRTOT["+prop.get("TRTOT")+"]");
				}
				
				Object objTranID = prop.get("TRANID");
				if(objTranID == null){
					prop.put("isReplyFlag", "N");
					throw new ExEsbException("30","E301","[TIPackageConverter]记帐报文明细数据异常组包异常，线程本地变量中TRANID字段信息不存在,无法返回响应报文!",data);
				}
				
				String tranID = objTranID.toString();
				tranID = tranID.trim();
				if(tranID.equals("")){
					prop.put("isReplyFlag", "N");
					throw new ExEsbException("30","E301","[TIPackageConverter]记帐报文明细数据异常组包异常，线程本地变量中TRANID字段值为空,无法返回响应报文!",data);
				}
				
				Object objTrtot = prop.get("TRTOT");
				if(objTrtot == null){
					prop.put("isReplyFlag", "N");
					throw new ExEsbException("30","E301","[TIPackageConverter]记帐报文明细数据异常组包异常，线程本地变量中TRTOT字段信息不存在,无法返回响应报文!",data);
				}
				
				String tot = objTrtot.toString();
				tot = tot.trim();
				if(tot.equals("")){
					prop.put("isReplyFlag", "N");
					throw new ExEsbException("30","E301","[TIPackageConverter]记帐报文明细数据异常组包异常，线程本地变量中TRTOT字段值为空,无法返回响应报文!",data);
				}
				if (log.isDebugEnabled()) {
					log.debug("[TIPackageConverter]记帐报文明细数据异常组包线程本地变量TRANID为:["+tranID+"]");
					log.debug("[TIPackageConverter]记帐报文明细数据异常组包线程本地变量TRTOT为:["+tot+"]");
				}
				// One error record is written per original detail. For example, TRTOT "00003"
				// gives three records numbered 00001 to 00003. Each record is "TRANERR" padded to
				// 138, the TRANID, the five-digit sequence, five spaces, RET_CODE padded to 132,
				// then "*"; with a 4-character TRANID this is 285 characters. A non-numeric TRTOT
				// throws and pack reports it as E301.
				for(int i = 1;i<=Integer.parseInt(tot);i++){
					returnBuffer.append(fillSpace("TRANERR", 138, "TRANERR".length()));
					returnBuffer.append(tranID);
					returnBuffer.append(fillZero(String.valueOf(i), 5, String.valueOf(i).length()));
					returnBuffer.append(fillSpace("", 5, "".length()));	
					returnBuffer.append(fillSpace(retCode, 132, retCode.length()));
					returnBuffer.append("*");
				}
				// isReplyFlag becomes "Y" only for a non-blank RET_CODE other than "Q537"; a blank
				// or "Q537" code gives "N".
				if(retCode != null && !retCode.trim().equals("") && !retCode.equals("Q537")){
					prop.put("isReplyFlag", "Y");
				}else{
					prop.put("isReplyFlag", "N");
				}
				if (log.isDebugEnabled()) {
					log.debug("[TIPackageConverter]记帐报文明细数据异常组包后明细值为["+returnBuffer.toString()+"]");
				}
			}
		}
		
		/**
		 * 将字段根据配置文件解析
		 * 采用逐Byte累加的方法
		 * @param reqByte 请求报文
		 * @param fieldConfig 配置类
		 * @param counter 当前配置解析到的位置指针
		 * @param data 组包内存
		 * @return 指针移动位置
		 * @throws UnsupportedEncodingException
		 */
		private int unpackField(FieldIOConfig fieldConfig,byte[] reqByte,int counter,CompositeData data) throws UnsupportedEncodingException
		{
			if (log.isDebugEnabled()) {
				log.debug("[TIPackageConverter]字段拆包开始");
			}
            //得到配置参数, 字段名,类型,长度
			String fieldName = fieldConfig.getName();
			FieldType ftype = fieldConfig.getType();
			int fieldLength = fieldConfig.getLength();
			//取得请求报文中字段
			byte[] tempByte = new byte[fieldLength];
			//将指定位置开始的拷贝给生成的字段
			System.arraycopy(reqByte, counter, tempByte, 0, fieldLength);
			//获取字段值
			String fieldValue = new String(tempByte,encoding);
			if (log.isDebugEnabled()) {
	            log.debug("[TIPackageConverter]字段fieldName[ "+fieldName+"]\'s fieldValue["+fieldValue+"]");
			}
			counter += fieldLength;
			//将处理完毕的字段组装进data
			data.addField(fieldName,getField(ftype, fieldValue.trim()));
			return counter;
		}

		/**
		 * @param ftype　字段类型
		 * @param fieldValue　字段值
		 * @return 转换后类型
		 */
		private Field getField(FieldType ftype, String fieldValue) {
			// Any other type returns null. A blank double becomes 0.0, but a blank int reaches
			// Integer.parseInt and throws NumberFormatException.
			Field field = null;
			if(ftype==FieldType.FIELD_STRING)
			{
				field = DataTools.getStringField(fieldValue);
			}
			if(ftype==FieldType.FIELD_DOUBLE)
			{
				//空值为0
				if(fieldValue.equals(""))
				{
					field = DataTools.getDoubleField(0.0);
				}
				else
				{
					field = DataTools.getDoubleField(Double.parseDouble(fieldValue));
				}
			}
			if(ftype==FieldType.FIELD_INT)
			{
				field = DataTools.getIntField(Integer.parseInt(fieldValue));
			}
			return field;
		}
		
		/**
		 * 处理数组型字段
		 * @param arrayConfig 数组配置
		 * @param reqByte 请求报文
		 * @param counter 解析指针
		 * @param data 组包内存
		 * @return 解析指针
		 * @throws UnsupportedEncodingException
		 */
		private int unpackArray(ArrayIOConfig arrayConfig,byte[] reqByte,int counter,CompositeData data) throws UnsupportedEncodingException
		{
			
			if (log.isDebugEnabled()) {
				log.debug("[TIPackageConverter]明细数据拆包开始...");
			}
			// Each call adds exactly one struct, holding every key-value pair in the ":EXT:::"
			// section. The whole buffer is decoded again here, so counter is not used and is
			// returned unchanged.
			arrayName=arrayConfig.getName();
			Array array = data.getArray(arrayName);
			//如果数组不存在
			if(array==null)
			{
				//新建数组
				array = new Array();
				//加入data
				data.addArray(arrayName,array);
			}
			//得到数组中结构体结构
			StructIOConfig structConf=arrayConfig.getStructItem();
			//获取数组结构体中明细字段个数
			int count=structConf.getSize();
					
			//定义新的结构体
			CompositeData arrayCD=new CompositeData();
			//将arrayCD加入数组中
			array.addStruct(arrayCD);		
			
			//原报文长度 = 字段报文头 + 明细记录
			String reqStr = new String(reqByte,encoding);
			reqStr = reqStr.trim();
			
			if (log.isDebugEnabled()) {
				log.debug("[TIPackageConverter]拆包前数据:["+reqStr+"]");
			}
			if (log.isDebugEnabled()) {
				log.debug("[TIPackageConverter]拆包前数据长度为：["+reqStr.length()+"]");
			}
			if(reqStr.indexOf(":EXT:::") != -1)
			{				
				// ":::" marks an empty value followed by a separator, and turning it into ": ::"
				// keeps the split on "::" aligned. Example: ":EXT:::A:1::B:::C:3::" is cut to
				// "A:1::B:::C:3", becomes "A:1::B: ::C:3", and splits into "A:1", "B: ", "C:3".
				String detailsStrArr[]=reqStr.substring(reqStr.indexOf(":EXT:::")+":EXT:::".length(),reqStr.lastIndexOf("::")).replaceAll(":::", ": ::").split("::");
				if (log.isDebugEnabled()) {
					log.debug("[TIPackageConverter]明细拆包前明细字段个数为："+"["+detailsStrArr.length+"]");
				}
				for(int i=0;i<detailsStrArr.length;i++)
				{
					for(int j=0;j<1;j++)
					{
						// The -1 limit keeps an empty value such as "C:" as ["C", ""], so index 1
						// exists.
						String fieldStrArr[]=detailsStrArr[i].split(":", -1);
						String fieldName = fieldStrArr[0];
						String fieldValue = fieldStrArr[1];
						//去除前后的空格
						fieldName=fieldName.trim();
						fieldValue=fieldValue.trim();
						if (log.isDebugEnabled()) {
							log.debug("[TIPackageConverter]明细数据拆包处理字段:["+fieldName+"]值:["+fieldValue+"]");
						}
						if(!fieldName.equals("")){
							FieldIOConfig fieldItem = structConf.getField(fieldName);
							String mode = "string";
							int length = 0;
							FieldType ftype = null;
							// Names missing from the struct config are still stored as strings,
							// because mode stays "string" and ftype stays null.
							if(fieldItem != null){
								mode = fieldItem.getStoreMode();
								ftype = fieldItem.getType();
							}
							if(ftype == FieldType.FIELD_DOUBLE){
								arrayCD.addField(fieldName, DataTools.getDoubleField(Double.parseDouble(fieldValue)));
							}else if(mode.equalsIgnoreCase("double")){
								arrayCD.addField(fieldName, DataTools.getStringField(retBuffer(fieldValue)));
							}else{
								// ENQUIRY is left-padded with zeros to nine characters; "0" and
								// "000000000" both end as nine zeros.
								if (fieldName.equals("ENQUIRY"))
								{
									if(fieldValue.equals("0")){
										fieldValue ="000000000";
									}
									length = fieldItem.getLength();
									fieldValue = fillZero(fieldValue, 9, fieldValue.length());
									if (log.isDebugEnabled()) {
										log.debug("[TIPackageConverter]ENQUIRY特殊处理：["+fieldName+"]值:["+fieldValue+"]");
									}
								}
								arrayCD.addField(fieldName, DataTools.getStringField(fieldValue));
							}
						}
					}
				}
			}
			// Configured fields absent from the message are filled in. Store mode "double" gets
			// fieldLen zeros (fillZero keeps the single "0" and pads it), and all other modes get
			// fieldLen spaces.
			for(int i=0;i<count;i++)
			{	
				Object fieldItem=structConf.getItem(i);
				if(fieldItem instanceof FieldIOConfig){
					//报文中缺少的字段按配置补零或补空
					FieldIOConfig conf=(FieldIOConfig)fieldItem;
					String fieldName = conf.getName();
					String mode=conf.getStoreMode();
					int fieldLen = conf.getLength();
					if(arrayCD.getField(fieldName)== null){
						if (log.isWarnEnabled()) {
							log.warn("[TIPackageConverter]明细数据拆包处理字段:["+fieldName+"],该字段为空，进行补空处理");
						}
						if(mode.equalsIgnoreCase("double")){
							arrayCD.addField(fieldName, DataTools.getStringField(fillZero("0", fieldLen, 1)));
						}else{
							arrayCD.addField(fieldName, DataTools.getStringField(fillSpace("",fieldLen,"".length())));
						}
					}
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("[TIPackageConverter]明细数据拆包后数据为："+"["+data+"]");
			}
			if (log.isDebugEnabled()) {
				log.debug("[TIPackageConverter]明细数据拆包结束...");
			}
			return counter;
		}
		
		private int unpackArrayQuery(ArrayIOConfig arrayConfig, String reqStr,
				int counter, CompositeData data) throws UnsupportedEncodingException
		{
			if (log.isDebugEnabled()) {
				log.debug("[TIPackageConverter]查询报文明细数据拆包开始...");
			}
			
			arrayName=arrayConfig.getName();
			Array array = data.getArray(arrayName);
			if(null==array){
				array = new Array();
				data.addArray(arrayName,array);
			}
			StructIOConfig structConf = arrayConfig.getStructItem();
			// counter is the byte offset reached by unpackField, so the details are decoded
			// from that byte position of the encoded text.
			byte[] reqBytes = reqStr.getBytes(encoding);
			// Builds one struct per "[[...]]" group. Every name must exist in the struct config,
			// because getField on an unknown name returns null and getType then throws, failing
			// unpack with E311.
			String detailsStr = new String(reqBytes,counter,reqBytes.length-counter,encoding);
			// Example: "[[ID:7::NM:::]][[ID:8::NM:X]]" becomes "[[ID:7::NM: ::]]…", so the empty
			// NM splits as ["NM"," "] rather than ["NM"], and index 1 exists.
			String detailsStrnew = detailsStr.replaceAll(":::", ": ::");
			detailsStrnew = detailsStrnew.replaceAll("::EXTDET", "");
			// String.split drops trailing empty pieces, and blank pieces are skipped below.
			String detailsStrArr[]=detailsStrnew.split("]]");
			int num = detailsStrArr.length;
			if (log.isInfoEnabled()) {
				log.info("[TIPackageConverter]查询报文明细数据拆包,明细笔数为："+"["+num+"]");
			}
			for(int i=0;i<num;i++)
			{

				CompositeData subData = new CompositeData();
				String detailStr = detailsStrArr[i];
				if(!detailStr.trim().equals(""))
				{
					int detailBegin=detailStr.indexOf("[[")+2;
					String subStr = detailStr.substring(detailBegin);		
					if (log.isDebugEnabled()) {
						log.debug("[TIPackageConverter]查询报文拆包第["+i+"]条明细数据为："+"["+subStr+"]");
					}
					String[] fieldArr = subStr.split("\\::");
					for(int j=0;j<fieldArr.length;j++)
					{
						String fieldStr  =fieldArr[j];
						if(!fieldStr.trim().equals(""))
						{
							String fieldStrArr[]=fieldStr.split("\\:");
							String fieldName = fieldStrArr[0];
							String fieldValue = fieldStrArr[1];
							FieldIOConfig fieldItem = structConf.getField(fieldName.trim());//数组结构体中获取字段
							FieldType ftype = fieldItem.getType();
							if (log.isDebugEnabled()) {
								log.debug("[TIPackageConverter]查询报文明细拆包处理字段："+"["+fieldName+"]，该字段值为："+"["+fieldValue+"]");
							}
							subData.addField(fieldName.trim(), getField(ftype,fieldValue.trim()));					
						}
					}
					array.addStruct(subData);
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("[TIPackageConverter]明细数组拆包结束...");
			}
			// counter is not advanced, because the details run to the end of the text.
			return counter;
		}

		/**
		 * Converts a decimal string to 8 integer digits plus 6 fraction digits without a dot.
		 * Example: "12.5" becomes "00000012500000" and "7" becomes "00000007000000". Longer parts
		 * are not cut, and only the first two dot-separated parts are used.
		 */
		public String retBuffer(String value) {
			StringBuffer retBuffer = new StringBuffer();
			if(value.contains(".")){
				String reqIn[] = value.split("\\.");
				String ss1 = fillZero(reqIn[0], 8, reqIn[0].length());
				retBuffer.append(ss1);
				String ss2 = fillRightZero(reqIn[1], 6, reqIn[1].length());
				retBuffer.append(ss2);
				value = retBuffer.toString();
				return value;
			}else{
				String ss2 = fillZero(value, 8, value.length());
				retBuffer.append(ss2);
				retBuffer.append("000000");
				value = retBuffer.toString();
				return value;
			}
		}
		
		/**
		 * 去掉前导零后向data前补零
		 * @param data 待补零串
		 * @param length 目标长度 
		 * @return 补零后的数据
		 */
		private String fillZero(String data, int length, int sourceLen)
		{
			// sourceLen is not used. Leading '0' bytes (48) are stripped unless the string is all
			// zeros, then zeros are prepended until the character length reaches length. Examples:
			// "0012" with 6 becomes "000012", and "000" with 5 becomes "00000". Longer input is
			// returned unchanged.
			byte[] strbytes = data.getBytes();
			int j = 0; 
			for(int i = 0;i < strbytes.length;i++){
				if(strbytes[i] == 48){
					j++;
				}else{
					break;
				}
			}
			if(j < data.length()){
				data = data.substring(j);
			}
			
			for (int index = data.length(); index < length; index++)
				data = "0" + data;
			return data;
		}
		/**
		 * 向data后补0
		 * @param data 待补0数据
		 * @param length 长度
		 * @param sourceLen 补前长度
		 * @return 补后数据
		 */
		private String fillRightZero(String data, int length, int sourceLen)
		{
			// Pads from sourceLen rather than from data's real length, so callers must pass data's
			// length; nothing is cut when sourceLen is at least length.
			for (int index = sourceLen; index < length; index++)
				data =data + "0";
			return data;
		}
		/**
		 * 向data后补空格
		 * @param data 待补空数据
		 * @param length 目标长度
		 * @param sourceLen 补前长度
		 * @return 补后数据
		 */
		private String fillSpace(String data, int length, int sourceLen) {
			// Counts from sourceLen, so passing the byte length of multibyte text makes the byte
			// width reach length. Example: "中" in GBK with sourceLen 2 and length 5 gains three
			// spaces.
			for (int index = sourceLen; index < length; index++)
				data = data + " ";
			return data;
		}
		
		
}
