/*
 * Packs detail data into a byte field named "details" when SYS_HEAD carries a FILE_PATH, the
 * reverse of unpacking a details field. execute takes the Identify stored under "identify" in the
 * session of the SessionManager named by sessionManagerName. It puts that Identify's transaction
 * ID and the file path into the thread's Properties, then hands the data to doPack. doPack packs
 * it with the MessageConverter named by converterName under a separate detail Identify. On success
 * FILE_PATH ends up at the top level and is removed from SYS_HEAD.
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.renribex.bobjesb.plugin.newimpl.IPlugin;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Iso8583FieldToDetailsPlugin implements IPlugin {
	private static final Log log = LogFactory.getLog(Iso8583FieldToDetailsPlugin.class);
	private String sessionManagerName;
	private String converterName;
	public void setSessionManagerName(String sessionManagerName) {
		this.sessionManagerName = sessionManagerName;
	}



	public void setConverterName(String converterName) {
		this.converterName = converterName;
	}



	/**
	 * 执行程序
	 */
	public void execute(Object data) {
	
		if (log.isInfoEnabled()) {
			log.info("插件[Iso8583FieldToDetailsPlugin]读明细执行开始");
		}
		CompositeData cd;
		cd=(CompositeData)data;
		Field filePathFiled = cd.getStruct("SYS_HEAD").getField("FILE_PATH");
		// Only absence stops the plugin; an empty FILE_PATH still goes on to packing.
		if ((null == filePathFiled)) {
			//FILE_PATH 不存在，则直接返回。不做明细处理
			if (log.isInfoEnabled()) {
				log.info("FilePath不存在,不进行转换操作");
			}
			return;
		}
		SessionManager sessionManager = (SessionManager) ComponentManagerGetter.getManager().getComponent(sessionManagerName);
		// The session must hold an Identify under "identify"; its transaction ID and channel feed
		// both the Properties and the detail Identify.
		Identify identify = (Identify)sessionManager.getSessionValue("identify");
		Properties prop = JMSThreadLocal.get();
		if (log.isDebugEnabled()) {
			log.debug("接收数据:[" + cd + "]");
		}
		prop.put("TRAN_ID",identify.getTranID());
		prop.put("FILE_PATH",cd.getStruct("SYS_HEAD").getField("FILE_PATH").strValue());
		// FILE_PATH is copied to the top level before packing so the converter finds it there; if
		// packing fails, that copy is removed again and SYS_HEAD keeps its own.
		cd.addField("FILE_PATH", cd.getStruct("SYS_HEAD").getField("FILE_PATH"));
		byte[] details=doPack(cd, identify);
		// doPack returns null on any failure; processing then stops instead of building the field from null.
		if (details == null) {
			cd.removeObject("FILE_PATH");
			throw new IllegalStateException("明细组包结果为null");
		}
		cd.addField("details", DataTools.getByteField(details));
		cd.getStruct("SYS_HEAD").removeObject("FILE_PATH");
		if (log.isInfoEnabled()) {
			log.info("插件[Iso8583FieldToDetailsPlugin]读明细执行结束");
			log.info("转换后转数据为:[" + cd + "]");
		}
	}
	
	private byte[] doPack(CompositeData data, Identify identify) {
		if (log.isDebugEnabled()) {
			log.debug("请求报文组包开始");
		}

		MessageConverter converter = (MessageConverter) ComponentManagerGetter
				.getManager().getComponent(converterName);

		byte[] response = null;

		// A fresh Identify leaves the session one unchanged; its transaction ID gets a suffix, so
		// "T1" becomes "T1_Details", and its service ID is empty.
		Identify detailIdentify = IdentifyFactory.getInstance();
		detailIdentify.setChannel(identify.getChannel());
		detailIdentify.setServiceID("");
		detailIdentify.setTranID(identify.getTranID()+"_Details");

		// Any exception from pack is logged and turned into a null result, which execute then
		// rejects.
		try {
			response = converter.pack(data, detailIdentify);
		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error("请求报文组包时发生异常", ex);
			}

			response = null;
		}

		if ((response == null) && (log.isErrorEnabled())) {
			log.error("请求报文经过组包后为null");
		}

		if (log.isDebugEnabled()) {
			log.debug("报文组包结束");			
		}

		return response;
	}
	
	/**
	 * Always returns null.
	 */
	public String getParameter(String para) {
		return null;
	}

	/*
	 * 从配置文件读取参数
	 * 
	 */
	public void setParameters(Map parameters) {
		sessionManagerName = (String) parameters.get("sessionManagerName");
		converterName = (String) parameters.get("converterName");
	}

}
