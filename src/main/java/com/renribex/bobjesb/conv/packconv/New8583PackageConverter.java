/*
 * Converts between CompositeData and 8583-format byte messages, delegating the wire format to a
 * New8583MSG object from New8583MessageFactory. unpack derives a security flag and an ASCII/EBCDIC
 * flag from the first five bytes and stores the flags in the session under INPUT or OUTPUT keys
 * chosen by messageType. It then has the message object fill a string map and copies that map into
 * CompositeData, typed by the data dictionary. pack rebuilds the flags from secAndCoding, letting
 * INPUT session values replace "S" placeholders, then flattens CompositeData into a string map for
 * the message object to encode. setsecutitymode must have run before pack.
 */
package com.renribex.bobjesb.conv.packconv;

import com.bob.front.new8583.msg.New8583MSG;
import com.bob.front.new8583.msg.New8583MessageFactory;
import com.bob.front.new8583.utils.New8583Tools;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.config.DataDictionary;
import com.dc.eai.config.DictionaryItem;
import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class New8583PackageConverter implements PackageConverter{
	private static Log log=LogFactory.getLog(New8583PackageConverter.class);
	/**
	 * One dictionary instance, shared by every converter, types the unpacked fields.
	 */
	private static DataDictionary dataDict = DataDictionary.instance();
	
	/**
	 * getSecurityConfig reads its characters at index 2 (security) and index 3 (ASCII/EBCDIC/"S"),
	 * so it must be set with at least four characters before pack.
	 */
	private String secAndCoding=null;
	/**
	 * Decides whether a number that fails to parse during unpack aborts with E313 or only logs a
	 * warning and skips that field.
	 */
	private boolean isStructConverter = true;
	/**
	 * Passed to the message factory in both directions and written into the config map as
	 * NEW8583_CCSID_FLAG.
	 */
	public int ccsid = 935;//默认值935

	/**
	 * Fetched lazily from the component manager under "normalSessionManager"; the setters and
	 * initSessionManager fill it only when it is still null.
	 */
	private SessionManager sessionManager = null;
	/**
	 * "INPUT" selects the INPUT session keys; any other value selects the OUTPUT keys when
	 * storing, and getSecurityConfig reads session values only for "INPUT".
	 */
	private String messageType = "INPUT";
	
	private String encoding="GBK";
	
	public void setEncoding(String encoding){
		this.encoding=encoding;
        // Besides storing the charset, this setter fetches the session manager and calls
        // New8583MSG.init(), as setsecutitymode does.
        if (sessionManager == null ){
            ComponentManager manager=ComponentManagerGetter.getManager();
            sessionManager = (SessionManager)(manager.getComponent("normalSessionManager"));
        }
        New8583MSG.init();
	}
	/**
	 * 设置8583报文安全等级和转码配置.
	 * @param secAndCoding
	 */
	public void setsecutitymode(String secAndCoding){
		this.secAndCoding=secAndCoding;
		if(log.isDebugEnabled()){
			log.debug("\u884c\u5185\u65b08583\u62a5\u6587\u62c6\u7ec4\u5305\u4e2d\u83b7\u53d6\u5230\u7684\u52a0\u89e3\u5bc6\u53ca\u8f6c\u7801\u65b9\u5f0f\u914d\u7f6e\u503c\u4e3a:["+this.secAndCoding+"]");
		}
        if (sessionManager == null ){
            ComponentManager manager=ComponentManagerGetter.getManager();
            sessionManager = (SessionManager)(manager.getComponent("normalSessionManager"));
        }
        New8583MSG.init();
	}
	
	public void setisStructConverter(String isStructConverter){
		// Boolean.parseBoolean yields true only for "true" in any case; every other string, null
		// included, yields false.
		this.isStructConverter=Boolean.parseBoolean(isStructConverter);
		if(log.isDebugEnabled()){
			log.debug("\u884c\u5185\u65b08583\u62a5\u6587\u62c6\u7ec4\u5305\u4e2d\u83b7\u53d6\u5230\u7684\u7ed3\u6784\u4f53\u5904\u7406\u6807\u8bc6\u4e3a:["+isStructConverter+"]");
		}
	}
	
	/**
	 * 设置8583报文ccsid标识
	 * @param ccsid
	 */
	public void setccsid(String  ccsid){
		// Integer.parseInt throws NumberFormatException for non-numeric text, so a bad configured
		// value fails at setup.
		this.ccsid=Integer.parseInt(ccsid);
		if(log.isDebugEnabled()){
			log.debug("\u884c\u5185\u65b08583\u62a5\u6587\u62c6\u7ec4\u5305\u4e2d\u83b7\u53d6\u5230\u7684CCSID\u6807\u8bc6\u4e3a:["+ccsid+"]");
		}
	}
	
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	
	/**
	 * 报文拆包.
	 */
	public void unpack(InputPacket input, CompositeData data, IOConfig config) {
		byte[] inBytes=input.getBuff();
		if(log.isInfoEnabled()){
			log.info("\u5f00\u59cb\u884c\u5185\u65b08583\u62a5\u6587\u62c6\u5305\u5904\u7406,\u83b7\u53d6\u5230\u7684\u6570\u636e\u957f\u5ea6\u4e3a:["+inBytes.length+"]...");
		}
		
		try{
            //初始化会话管理器
            initSessionManager();
			
			if(log.isDebugEnabled()){
				log.debug("\u884c\u5185\u65b08583\u62a5\u6587\u62c6\u5305\u5904\u7406,\u83b7\u53d6\u5230\u62a5\u6587\u5185\u5bb9base64\u683c\u5f0f\u663e\u793a\u4e3a:["+New8583Tools.base64Encoder(inBytes)+"]");
			}
			
			HashMap<String, String> configMap=new HashMap<String, String>();
			
			byte[] checkBytes=new byte[5];
			// The packet must hold at least five bytes, or arraycopy throws
			// IndexOutOfBoundsException, which the IOException handler below does not catch.
			System.arraycopy(inBytes,0, checkBytes, 0,checkBytes.length);
			
			//获取8583报文转换过程中依赖的标志
			boolean securityFlag=New8583Tools.securityCheck(checkBytes, configMap);			
			// The ASCII/EBCDIC flag is read back from the map that securityCheck was given.
			String asciiOrEbcdicFlag=configMap.get("NEW8583_AE_FLAG");
			// Put after securityCheck, so the configured ccsid is what gets stored in the session.
			configMap.put("NEW8583_CCSID_FLAG", String.valueOf(ccsid));
			
			if(log.isInfoEnabled()){
				log.info("\u884c\u5185\u65b08583\u62a5\u6587\u62c6\u5305,\u8f6c\u7801\u6807\u5fd7\u4e3a\uff1a["+asciiOrEbcdicFlag+"]");
				log.info("\u884c\u5185\u65b08583\u62a5\u6587\u62c6\u5305,CCSID\u4e3a\uff1a["+ccsid+"]");
			}
			
			//将安全配置保存至会话
			setSecurityConfig(configMap);
			
			//将8583报文转换到HashMap
			HashMap<String, String> message=new HashMap<String, String>();
			
			//根据配置信息拆组包
			New8583MSG new8583Msg=null;
			new8583Msg=New8583MessageFactory.createMessage(encoding,securityFlag,ccsid,configMap);
			// Fills the message map from the raw bytes; dealMessageForMapToCD then copies the map
			// entries into data.
			new8583Msg.convertMessage(inBytes, message);

			//提取8583中的数据域信息到CompositeData
			dealMessageForMapToCD(data, message);

		}catch(IOException e){
			if(log.isErrorEnabled()){
				log.error("[New8583PackageConverter] \u62c6\u5305\u5f02\u5e38!",e);
			}
			// Only IOException is wrapped, as E311; runtime exceptions propagate as they are.
			throw new ExEsbException("30","E311","[New8583PackageConverter] UNPACK Catch [IOException]!",data,e);
		}
	}
	
	/**
	 * 报文组包.
	 */
	public void pack(OutputPacket output, CompositeData data, IOConfig config) {
		if(log.isInfoEnabled()){
			log.info("\u5f00\u59cb\u884c\u5185\u65b08583\u62a5\u6587\u7ec4\u5305\u5904\u7406,\u83b7\u53d6\u5230\u6570\u636e\u4e3a:["+data+"]...");
		}
		byte[] packResult=null;
		try{
			HashMap<String, String> configMap=new HashMap<String, String>();
			
			//获取安全配置
			getSecurityConfig(configMap);
						
			//获取8583报文转换过程中依赖的标志			
			String asciiOrEbcdicFlag=configMap.get("NEW8583_AE_FLAG");
			// getSecurityConfig always stores "true" or "false" here, so the parse is exact.
			boolean securityFlag=Boolean.parseBoolean(configMap.get("NEW8583_SECURITY_FLAG"));
			
			if(log.isInfoEnabled()){
				log.info("\u884c\u5185\u65b08583\u62a5\u6587\u7ec4\u5305,\u8f6c\u7801\u6807\u5fd7\u4e3a\uff1a["+asciiOrEbcdicFlag+"]");
				log.info("\u884c\u5185\u65b08583\u62a5\u6587\u7ec4\u5305,CCSID\u4e3a\uff1a["+ccsid+"]");
			}
			
			//将上送数据转换为Map格式
			HashMap<String, String> message=new HashMap<String, String>();
			dealMessageForCDToMap(data, message);
			//根据配置信息拆组包
			New8583MSG new8583Msg=null;
			// The factory gets the field ccsid, while configMap may carry a ccsid taken from the
			// session.
			new8583Msg=New8583MessageFactory.createMessage(encoding,securityFlag,ccsid,configMap);
			packResult = new8583Msg.convertMessage(message);
			
			if(log.isDebugEnabled()){
				log.debug("\u884c\u5185\u65b08583\u62a5\u6587\u7d44\u5305\u5904\u7406,\u7ec4\u5305\u540e\u62a5\u6587\u5185\u5bb9base64\u683c\u5f0f\u663e\u793a\u4e3a:["+New8583Tools.base64Encoder(packResult)+"]");
			}
			
			//设置上传,供下送
			output.setBuff(packResult);
			// The offset is set to the full length, marking the whole buffer as written.
			output.setOffset(packResult.length);
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("[New8583PackageConverter] \u7ec4\u5305\u5f02\u5e38!",e);
			}
            // Any failure while packing, including those from the message object, is wrapped as
            // E301.
            throw new ExEsbException("30","E301","[New8583PackageConverter] PACK Catch [Exception]!",data,e);
		}
		
	}
	
	/**
	 * 解析到的New8583信息,根据域序列生成上传.
	 * @throws IOException 
	 */
	@SuppressWarnings("unchecked")
	private void dealMessageForMapToCD(CompositeData data,HashMap<String, String> message) throws IOException{
		if(log.isDebugEnabled()){
			log.debug("\u65b08583\u62a5\u6587\u89e3\u6790,\u62f7\u8d1d\u62a5\u6587\u81f3CD,\u5904\u7406\u5f00\u59cb...");
		}
		Set<String> set = message.keySet();
		Iterator<String> it=set.iterator();
		while(it.hasNext()){
			//字段键值对名称
			String fieldName=it.next();
			if(log.isDebugEnabled()){
				log.debug("\u65b08583\u62a5\u6587\u89e3\u6790,\u62f7\u8d1d\u62a5\u6587\u81f3CD,\u5904\u7406\u5b57\u6bb5:["+fieldName+"]...");
			}
			//字段键值对内容,以String类型存储所以域
			String fieldValue=message.get(fieldName);
			try{
				// Names missing from the dictionary are treated as strings.
				DictionaryItem dictItem = dataDict.getItem(fieldName); 
				FieldType fieldType = null; 
				if(null!=dictItem){
					fieldType=dictItem.getType();
				}else{
					fieldType=FieldType.FIELD_STRING;
				}
				//字段details以base64显示,接收后转换为byte类型存储
				
				if(fieldName.equals("details")){
					// "details" arrives as base64 text and is stored as bytes; this check runs
					// before the type switch, so its dictionary type is never used.
					byte[] tmpbytes=New8583Tools.base64Decoder(fieldValue);
					data.addField("details", DataTools.getByteField(tmpbytes));
					continue;
				}
				
				// Only string and double types are copied; entries of any other dictionary type
				// are left out of data.
				if(fieldType==FieldType.FIELD_STRING){
					data.addField(fieldName, DataTools.getStringField(fieldValue));
				}else if(fieldType==FieldType.FIELD_DOUBLE){
					// Text that is not a number throws NumberFormatException here, which the catch
					// below handles per isStructConverter.
					data.addField(fieldName, DataTools.getDoubleField(Double.parseDouble(fieldValue)));
				}
			}catch(NumberFormatException ne){
				if(isStructConverter){
					throw new ExEsbException("30","E313","\u884c\u5185\u65b08583\u62a5\u6587\u62c6\u5305\u5904\u7406\u57df["+fieldName+"]\u6570\u636e\u7c7b\u578b\u9519\u8bef!",null,ne);
				}else{
					if(log.isWarnEnabled()){
						log.warn("\u884c\u5185\u65b08583\u62a5\u6587\u62c6\u5305\u5904\u7406\u57df["+fieldName+"]\u6570\u636e\u7c7b\u578b\u4e0d\u5339\u914d,\u6839\u636e\u53c2\u6570[isStructConverter]\u914d\u7f6e,\u5ffd\u7565\u8be5\u57df!", ne);
					}
				}
			}
		}
	}
	
	/**
	 * 将上传中的CD落地到MAP待组包.
	 * @param data
	 * @param message
	 */
	@SuppressWarnings("unchecked")
	private void dealMessageForCDToMap(CompositeData data,HashMap<String, String> message) {
		if(log.isDebugEnabled()){
			log.debug("\u65b08583\u62a5\u6587\u89e3\u6790,\u62f7\u8d1d\u62a5\u6587\u81f3MAP,\u5904\u7406\u5f00\u59cb...");
		}
		Iterator it=data.iterator();
		while(it.hasNext()){
			String fieldName=(String)it.next();
			if(log.isDebugEnabled()){
				log.debug("\u65b08583\u62a5\u6587\u89e3\u6790,\u62f7\u8d1d\u62a5\u6587\u81f3MAP,\u5904\u7406\u5b57\u6bb5:["+fieldName+"]...");
			}
			// Only plain Field entries are copied; arrays and structs in data are skipped.
			Object obj=data.getObject(fieldName);
			if(obj instanceof Field){
				Field field=(Field)obj;
				FieldType fieldType=field.getFieldType();
				String fieldValue=null;
				if(fieldType==FieldType.FIELD_STRING){
					fieldValue=field.strValue();
				}else if(fieldType==FieldType.FIELD_DOUBLE){
					fieldValue=field.getValue().toString();
					
					//数值型字段转换为非科学计数法的字符串
					BigDecimal decimal=new BigDecimal(fieldValue);
					fieldValue = decimal.toPlainString();
					
				}else if(fieldType==FieldType.FIELD_IMAGE){
					byte[] tmpbytes=field.imageValue();
					// Image fields go out as base64, matching how "details" is decoded on unpack.
					fieldValue=New8583Tools.base64Encoder(tmpbytes);
				}
				// A field of any other type is still put, with a null value.
				message.put(fieldName,fieldValue);
			}
		}
	}
	
	/**
	 * 将报文策略(ccsid,是否安全报文,转码标志)保存至会话.
	 * @param configMap
	 */
	private void setSecurityConfig(HashMap<String, String> configMap){
		//初始化会话管理器
		initSessionManager();
		
		// Values come from the map unpack built: ccsid, the security flag and the AE flag.
		String unpackccsid=(String)configMap.get("NEW8583_CCSID_FLAG");
		String unpacksecurity=(String)configMap.get("NEW8583_SECURITY_FLAG");
		String unpackaeflag=(String)configMap.get("NEW8583_AE_FLAG");
		
		if(log.isDebugEnabled()){
			log.debug(new StringBuffer().append("\u65b08583\u62a5\u6587\u89e3\u6790,\u8bbe\u7f6e\u5b89\u5168\u914d\u7f6e\u4fe1\u606f:[{")
										.append("NEW8583_CCSID_FLAG").append("=").append(unpackccsid).append(", ")
										.append("NEW8583_SECURITY_FLAG").append("=").append(unpacksecurity).append(", ")
										.append("NEW8583_AE_FLAG").append("=").append(unpackaeflag).append("}]..."));
		}
		
		//设置安全配置信息
		if(messageType.equals("INPUT")){
			sessionManager.putSessionValue("NEW8583_MESSAGE_INPUT_CCSID", unpackccsid);
			sessionManager.putSessionValue("NEW8583_MESSAGE_INPUT_SECURITY", unpacksecurity);
			sessionManager.putSessionValue("NEW8583_MESSAGE_INPUT_AE_FLAG", unpackaeflag);
		}else{
			sessionManager.putSessionValue("NEW8583_MESSAGE_OUTPUT_CCSID", unpackccsid);
			sessionManager.putSessionValue("NEW8583_MESSAGE_OUTPUT_SECURITY", unpacksecurity);
			sessionManager.putSessionValue("NEW8583_MESSAGE_OUTPUT_AE_FLAG", unpackaeflag);
		}
	}
	
	/**
	 * 根据secAndCoding配置和会话中保存的值,获取报文策略:ccsid,是否安全报文,转码标志.
	 * @param config
	 */
	private void getSecurityConfig(HashMap<String, String> config){
		//初始化会话管理器
		initSessionManager();
		
		//默认CCSID
		String unpackccsid=String.valueOf(ccsid);
		//安全标志,取secAndCoding第3位
		String unpacksecurity=secAndCoding.substring(2,3);
		//转码标志,取secAndCoding第4位: A为ASCII8583, E为EBCDIC8583, S为自适应
		String asciiOrEbcdicFlag=secAndCoding.substring(3,4);
		
		if(messageType.equals("INPUT")){
			String tmpStr=null;
			Object obj=sessionManager.getSessionValue("NEW8583_MESSAGE_INPUT_CCSID");
			if(obj!=null){
				tmpStr=(String)obj;
				unpackccsid=tmpStr;
			}
			
			//默认报文安全策略
			obj=sessionManager.getSessionValue("NEW8583_MESSAGE_INPUT_SECURITY");
			if(obj!=null){
				tmpStr=(String)obj;
				// A session value replaces the configured security setting only when that setting
				// is "S".
				if(unpacksecurity.equals("S")){
					unpacksecurity=tmpStr;
				}
			}
			
			//转码安全标志
			obj=sessionManager.getSessionValue("NEW8583_MESSAGE_INPUT_AE_FLAG");
			if(obj!=null){
				tmpStr=(String)obj;
				if(asciiOrEbcdicFlag.equals("S")){
					asciiOrEbcdicFlag=tmpStr;
				}
			}
		}
		config.put("NEW8583_CCSID_FLAG", unpackccsid);
		//安全仅加密不签名
		if(unpacksecurity.equals("E")){
			config.put("NEW8583_SECURITY_FLAG", "true");
		//只签名不加密
		}else if(unpacksecurity.equals("A")){
			config.put("NEW8583_SECURITY_FLAG", "false");
		//其余标识 <缺省>
		}else{
			config.put("NEW8583_SECURITY_FLAG", "true");
		}
		
		// A transcoding flag still "S" (no INPUT session value, or a non-INPUT converter) defaults
		// to ASCII "A".
		if(asciiOrEbcdicFlag.equals("S")){
			asciiOrEbcdicFlag="A";
		}

		config.put("NEW8583_AE_FLAG", asciiOrEbcdicFlag);
		
			
		if(log.isDebugEnabled()){
			log.debug("\u65b08583\u62a5\u6587\u89e3\u6790,\u83b7\u53d6\u5b89\u5168\u914d\u7f6e\u4fe1\u606f:["+config+"]...");
		}
	}
	
	/**
	 * Synchronized so that concurrent first calls fetch the session manager only once.
	 */
	private synchronized void initSessionManager() {
        if (sessionManager == null) {
            ComponentManager manager = ComponentManagerGetter
                    .getManager();
            sessionManager = (SessionManager) (manager
                    .getComponent("normalSessionManager"));
        }
    }
}
