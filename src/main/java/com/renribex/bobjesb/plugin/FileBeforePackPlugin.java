/*
 * Reverses the detail offloading before a request is packed. The "details" field is read as a file
 * name; that file is read, deleted and unpacked from CBSI form. The service is identified from
 * SYS_HEAD CHANNEL_ID through a component named in setParameters, and the detail structure is
 * packed by a named converter. The packed bytes, as a string, then replace the file name in
 * "details". setParameters must run first, and an early return leaves "details" holding the file
 * name.
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.packconv.StandardCBSIPackageConverter;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.TranConnoisseur;
import com.renribex.integrator.channel.platform.plugin.BeforePackPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 类说明:文件读取插件
 */
public class FileBeforePackPlugin implements BeforePackPlugin {

	private static final Log log = LogFactory.getLog(FileBeforePackPlugin.class);

	/** 
	 * identifyName属性
	 */
	private String identifyName = null;
	/**
	 * converterName属性
	 */
	private String converterName = null;
	/** 
	 * (非 Javadoc) 
	 * <p>标题: execute</p> 
	 * @param data 
	 * @see com.renribex.integrator.channel.platform.plugin.BeforePackPlugin#execute(com.dc.eai.data.CompositeData) 
	 */
	@Override
	public void execute(CompositeData data) {
		
		if (log.isInfoEnabled()){
			log.info("插件[FileBeforePackPlugin]执行开始");
		}
		if (null == data) {
			if (log.isErrorEnabled()){
				log.error("请求数据为空,直接返回null");
			}
			return;
		} else if (null == data.getField("details")
				|| "".equals(data.getField("details").strValue())) {
			if (log.isErrorEnabled()){
				log.error("请求数据不包含明细数据,直接返回");
			}
			return;
		}
		
		// The field is expected to hold a file path written by the offloading plugin.
		String fileName = data.getField("details").strValue();
		if (log.isDebugEnabled()){
			log.debug("开始读取文件,文件名为["+fileName+"]");
		}	
		// Reading also deletes the file, so a second run with the same name finds nothing and
		// returns.
		CompositeData fileCD = this.readFile(fileName);
		
		if(null == fileCD){
			if (log.isErrorEnabled()){
				log.error("读取数据为空,直接返回");
			}
			return;
		}
		if (log.isDebugEnabled()){
			log.debug("开始服务识别");
		}
		// This check comes after the read, so a request without CHANNEL_ID returns with its file
		// already deleted.
		if (null == data.getStruct("SYS_HEAD").getField("CHANNEL_ID")) {
			if (log.isErrorEnabled()){
				log.error("请求渠道为空,直接返回");	
			}
			return;
		}
		// 获取渠道标识
		String channelID = data.getStruct("SYS_HEAD").getField("CHANNEL_ID")
				.strValue();
		CompositeData reqCD = DataTools.buildCD(data);
		Identify identify  = this.doIdentify(channelID, reqCD);
		if(null == identify){
			return;
		}
		if (log.isDebugEnabled()){
			log.debug("开始进行组包");
		}	
		// doPack rethrows converter exceptions; a null result returns here, leaving "details"
		// unchanged.
		byte[] reqByte = this.doPack(fileCD, identify);
		if(null == reqByte){
			return;
		}
		// The packed bytes are converted to text by DataTools.byteToString so they fit a string
		// field.
		data.addField("details", DataTools.getStringField(DataTools.byteToString(reqByte)));
		
		if (log.isInfoEnabled()){
			log.info("插件[FileBeforePackPlugin]执行结束");
		}
	}
	/**
	 * 方法说明:读取文件
	 * @param fileName
	 * @return
	 */
	private CompositeData readFile(String fileName) {
		byte[] content = null;
		
		try {
			FileInputStream xmlin = new FileInputStream(fileName);
			try {
				// The buffer is sized from available() and filled by a single read call.
				content = new byte[xmlin.available()];
				xmlin.read(content);
			} finally {
				xmlin.close();
			}
			// Deletion happens only after the stream is closed and the read succeeded; an
			// IOException skips it.
			this.deleteFile(fileName);
			
		} catch (FileNotFoundException e) {
			if (log.isErrorEnabled()){
				log.error("文件[" + fileName + "]未找到！", e);
			}
			return null;
		} catch (IOException e) {
			if (log.isErrorEnabled()){
				log.error("读文件出错！", e);
			}
			return null;
		}
		
		// Content is parsed with the same CBSI converter class the writing plugin packs with;
		// unparseable content returns null.
		StandardCBSIPackageConverter converter = new StandardCBSIPackageConverter();
		CompositeData reqCD = new CompositeData();
		try {
			InputPacket input = new InputPacket(content);
			converter.unpack(input, reqCD, new IOConfig());
		} catch (Exception e) {
			if (log.isErrorEnabled()){
				log.error("xml文件转换cd失败, 源文件格式不正确", e);	
			}
			return null;
		}
		return reqCD;
	}
	/**
	 * 方法说明:删除文件
	 * @param fileName
	 */
	private void deleteFile(String fileName) {
		File file = new File(fileName);  
		  
		// The boolean result of delete is not checked, so a file that cannot be removed is passed
		// over silently.
		file.delete();  		
	}
	
	/**
	 * 服务识别组件调用
	 * @param channel
	 * @param data
	 * @return
	 */
	private Identify doIdentify(String channel, CompositeData data){
		
		// The component is looked up by identifyName on every call and cast to TranConnoisseur.
		TranConnoisseur connoisseur  = (TranConnoisseur) ComponentManagerGetter
			.getManager().getComponent(identifyName);
		Identify identify = null;
		identify = connoisseur.identify(channel, data);
		if (null == identify){
			if (log.isErrorEnabled())
				log.error("应用调度数据错误, 服务识别结果为空");
			return null;
		}
		return identify;		
	}
	
	/**
	 * 方法说明:请求报文组包
	 * @param data
	 * @param identify
	 * @return
	 */
	private byte[] doPack(CompositeData data, Identify identify){
		if(log.isDebugEnabled()){
			log.debug("请求报文组包开始");
		}
		byte[] response = null;
		MessageConverter converter = (MessageConverter) ComponentManagerGetter
		.getManager().getComponent(converterName);
		try {
			response = converter.pack(data, identify);
		} catch (Exception e) {
			if (log.isErrorEnabled()){
				log.error("请求报文组包时发生异常", e);
			}
			// The exception is logged and rethrown unchanged, so the failure still reaches the
			// caller of execute.
			throw e;
		}
		// A null result is only logged here; execute sees the null and returns.
		if (null == response){
			if(log.isErrorEnabled()){
				log.error("请求报文经过组包后为null");
			}
		}
		if(log.isDebugEnabled()){
			log.debug("报文组包结束");
		}
		return response;
	}

	public String getParameter(String para) {
		// Returns null for every key; only setParameters supplies configuration.
		return null;
	}

	/** 
	 * (非 Javadoc) 
	 * <p>标题: setParameters</p> 
	 * @param map 
	 * @see com.renribex.integrator.channel.platform.plugin.BeforePackPlugin#setParameters(java.util.Map) 
	 */
	@Override
	public void setParameters(Map map) {
		identifyName = (String) map.get("identifyName");
		// Both names are required by later component lookups; no defaults are applied.
		converterName = (String) map.get("converterName");	
	}

}
