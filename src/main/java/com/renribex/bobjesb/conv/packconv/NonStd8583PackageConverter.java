/*
 * Converts between a raw byte buffer and a CompositeData by handing the work to
 * NonStd8583UnpackImpl and NonStd8583PackImpl, which are built per call from the setter-injected
 * charset, conversion flags and ccsid. Before either direction runs, the secAndCoding mode string
 * is split into one-character flags and written into the session manager, which is looked up once
 * and then cached. On unpack, the map returned by bmp2map is turned into fields: a "single" entry
 * decides whether the raw "details" bytes are added as an image field, and every FieldDef entry
 * becomes a typed Field. The setters must run before pack or unpack.
 */
package com.renribex.bobjesb.conv.packconv;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.renribex.bobjesb.conv.packconv.impl.NonStd8583PackImpl;
import com.renribex.bobjesb.conv.packconv.impl.NonStd8583UnpackImpl;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.FieldDef;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @comment     行内专用8583报文处理类
 */

public class NonStd8583PackageConverter implements PackageConverter  {
	
	private static Log log = LogFactory.getLog(NonStd8583PackageConverter.class);
	
	/**
	 * Keys into the map returned by bmp2map; "details" is also the name under which the raw detail
	 * bytes are stored in the CompositeData.
	 */
	private String DETAILS = "details";
	private String SINGLE = "single";
	/*行内专用加解密及转码处理模式标识*/
	private String secAndCoding = null;
	
	/*结构体处理模式标识*/
	private boolean isStructConverter = true;
	
	public boolean ebcdicToAsciiGood=false;
	
	public boolean asciiToEbcdicGood=false;
	
	/**
	 * Stays -1 until setccsid is called; it is passed unchanged to both the pack and the unpack
	 * implementation.
	 */
	public int ccsid = -1 ;
	
    /**
     * The mode string is read by position: characters 0 and 1 drive unpack, characters 2 and 3
     * drive pack, so it must be set to at least four characters before pack is used.
     */
    public void setsecutitymode(String secAndCoding){
    	this.secAndCoding = secAndCoding;
    	if(log.isDebugEnabled()){
    		log.debug("行内类8583报文拆组包中获取到的加解密及转码方式配置值为["+this.secAndCoding+"]");
    	}
    }
    
	private String charSetNameClient="UTF-8";
	
	public void setcharSetNameClient(String charSetNameClient) {
		this.charSetNameClient = charSetNameClient;
	}
	
    public void setisStructConverter(String isStructConverter){
    	// Boolean.parseBoolean gives false for anything but "true" (case-insensitive), so a
    	// misspelt value selects the lenient mode that skips badly typed fields.
    	this.isStructConverter = Boolean.parseBoolean(isStructConverter);
    	if(log.isDebugEnabled()){
    		log.debug("行内类8583报文拆组包中获取到的结构体处理标识为：["+isStructConverter+"]");
    	}
    }
    
    public void setebcdicToAsciiGood(String ebcdicToAsciiGood){
    	this.ebcdicToAsciiGood = Boolean.parseBoolean(ebcdicToAsciiGood);
    	if(log.isDebugEnabled()){
    		log.debug("行内类8583报文拆组包中获取到的EBCD To Ascii正确转码处理标识为："+"["+ebcdicToAsciiGood+"]");
    	}
    }
    
    public void setasciiToEbcdicGood(String asciiToEbcdicGood){
    	this.asciiToEbcdicGood = Boolean.parseBoolean(asciiToEbcdicGood);
    	if(log.isDebugEnabled()){
    		log.debug("行内类8583报文拆组包中获取到的Ascii To EBCD正确转码处理标识为："+"["+asciiToEbcdicGood+"]");
    	}
    }
    
    
    public void setccsid(String ccsid){
    	// A non-numeric value makes Integer.parseInt throw NumberFormatException during
    	// configuration.
    	this.ccsid = Integer.parseInt(ccsid);
    	if(log.isDebugEnabled()){
    		log.debug("行内类8583报文拆组包中获取到的CCSID标识为："+"["+ccsid+"]");
    	}
    }
	
	
	/**
	 * Filled on the first pack or unpack call and reused by both after that.
	 */
	private SessionManager sessionManager = null;

	public void unpack(InputPacket ipk, CompositeData cd, IOConfig ic){
		if(log.isInfoEnabled())
			log.info("开始行内类8583报文拆包处理,获取到的数据长度为"+ipk.getBuff().length);
				
		byte[] bmp = null;
		
		unSecAndCodingExec(secAndCoding);
		
		bmp = ipk.getBuff();

		bmp2cd(bmp,cd);

	}
	
	public void pack(OutputPacket opk, CompositeData cd, IOConfig ic){
		if(log.isInfoEnabled())
			log.info("开始行内类8583报文组包处理,获取到数据为:\n"+cd);
		
		byte[] packResult = null;
		
		secAndCodingExec(secAndCoding);
		
		// A new packer is made on every call, so setting changes take effect on the next pack.
		NonStd8583PackImpl nonStd8583PackImpl = new NonStd8583PackImpl(charSetNameClient);
		
		nonStd8583PackImpl.setasciiToEbcdicGood(asciiToEbcdicGood);
		
		nonStd8583PackImpl.setccsid(ccsid);
		
		packResult = nonStd8583PackImpl.cd2bmp(cd);

		opk.setBuff(packResult);
		
		// The offset is set to the buffer length, marking the whole result as written.
		opk.setOffset(packResult.length);
	}
	
	
	private void bmp2cd(byte[] bmp,CompositeData cd){

		HashMap bmpMap = null;
		
		NonStd8583UnpackImpl unpackImpl = new NonStd8583UnpackImpl(charSetNameClient);
		
	    unpackImpl.setebcdicToAsciiGood(ebcdicToAsciiGood);
	    
	    unpackImpl.setccsid(ccsid);
			
		Field field = null;
		
		FieldDef fieldDef = null;
		
		String singleFlag = null;
		
		FieldType fieldType = null;
		
		String fieldValue = null;

		String name = null;
		
		Object obj = null;
		
		// The map must contain a FieldDef under "single"; if it is missing, fieldDef is null and
		// reading its value fails.
		bmpMap = unpackImpl.bmp2map(bmp);
		
	    if(log.isDebugEnabled()){
		    log.debug("行内类8583报文拆包将接入报文转换为hashmap处理完成...");
	    }

	    fieldDef = (FieldDef)bmpMap.get(SINGLE);
		
		byte[] details = (byte[])bmpMap.get(DETAILS);
		
		singleFlag = fieldDef.getValues().toString();
		
		// Any flag other than "0" adds the detail bytes; for example flag "1" with 20 detail bytes
		// adds an image field of length 20.
		if(!singleFlag.equals("0")){
			
			if(details != null){
				field = new Field(new FieldAttr(FieldType.FIELD_IMAGE,details.length));
				field.setValue(details);
				cd.addField(DETAILS, field);
			}
		}
		
		Set keys = bmpMap.keySet();
		Iterator it = keys.iterator();
		    
		// Every FieldDef entry is converted, the "single" entry included, so it also lands in cd
		// under its own name; the byte[] "details" entry fails the instanceof test and is skipped
		// here.
		while(it.hasNext()){
				
			name = (String)it.next();
			obj = bmpMap.get(name);

			if(obj instanceof FieldDef){

				try{
					fieldDef = (FieldDef)obj;
					fieldType = fieldDef.getCDFieldType();
					field = new Field(new FieldAttr(fieldType,fieldDef.getLength(),fieldDef.getScale()));
					
					// Double values arrive as text, so "12.50" becomes 12.5 and non-numeric text
					// throws NumberFormatException; types other than double and string must hold a
					// byte[].
					if(fieldType.equals(FieldType.FIELD_DOUBLE)){
						fieldValue = (String)fieldDef.getValues();
						field.setValue(Double.parseDouble(fieldValue));
					}else if(fieldType.equals(FieldType.FIELD_STRING)){
						fieldValue = (String)fieldDef.getValues();
						field.setValue(fieldValue);
					}else{
						field.setValue((byte[])fieldDef.getValues());
					}
					cd.addField(fieldDef.getName(), field);
				}catch(NumberFormatException ne){
					// In struct mode a bad number stops the whole unpack with E313; otherwise only
					// that field is logged and left out.
					if(isStructConverter){
						throw new ExEsbException("30","E313","行内类8583报文拆包处理域["+fieldDef.getName()+"]数据类型错误!",null,ne);
					}else{
						if(log.isWarnEnabled()){
							log.warn("行内类8583报文拆包处理域["+fieldDef.getName()+"]数据类型不匹配,根据参数[isStructConverter]配置,忽略该域!",ne);
						}
						continue;
					}
				}
			}
		}

	}
	
	private void unSecAndCodingExec(String secAndCoding){
		
		String unAsciiOrEbcdicFlag = null;
		String unDecrpytFlag = null;
		
		// The manager is looked up by the component name "normalSessionManager" and cached for
		// later calls.
		if(sessionManager==null){
			ComponentManager manager = ComponentManagerGetter.getManager();
			sessionManager = (SessionManager) manager.getComponent("normalSessionManager");	
		}
		
		// For a mode of "1020", unDecrpytFlag is "1" and unAsciiOrEbcdicFlag is "0"; fewer than
		// two characters throws StringIndexOutOfBoundsException.
		unDecrpytFlag = secAndCoding.substring(0, 1);
		
		unAsciiOrEbcdicFlag = secAndCoding.substring(1, 2);

		sessionManager.putSessionValue("unDecrpytFlag",unDecrpytFlag);
		sessionManager.putSessionValue("unAsciiOrEbcdicFlag",unAsciiOrEbcdicFlag);
		
	}
	
	private void secAndCodingExec(String secAndCoding){
		
		String asciiOrEbcdicFlag = null;
		String encrpyFlag = null;
		
		if(sessionManager==null){
			ComponentManager manager = ComponentManagerGetter.getManager();
			sessionManager = (SessionManager) manager.getComponent("normalSessionManager");	
		}

		// For a mode of "1020", encrpyFlag is "2" and asciiOrEbcdicFlag is "0"; the string needs
		// at least four characters.
		encrpyFlag = secAndCoding.substring(2, 3);
		
		asciiOrEbcdicFlag = secAndCoding.substring(3, 4);	

		sessionManager.putSessionValue("encrpyFlag",encrpyFlag);
		sessionManager.putSessionValue("asciiOrEbcdicFlag",asciiOrEbcdicFlag);
	}

}
