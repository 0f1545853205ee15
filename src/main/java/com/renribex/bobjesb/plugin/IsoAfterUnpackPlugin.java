/*
 * Takes a record whose "details" field holds raw detail bytes and moves those details into a file.
 * It identifies the service on the "details" channel with a configured connoisseur component, then
 * unpacks the bytes with a configured message converter. The result is written as a CBSI package
 * to a file named from the configured directory and the SYS_HEAD service code, and "details" is
 * replaced with that file name. setParameters supplies the component names, directory and
 * threshold, so it must run before execute.
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.packconv.StandardCBSIPackageConverter;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.exception.app.DispatchException;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.TranConnoisseur;
import com.renribex.integrator.channel.platform.plugin.AfterUnpackPlugin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Description: 
 * 公共返回明细文件处理插件，begfile，begdir，accfile，batch，token等返回的处理类adapter
 * 明细写到文件CD中
 * </p>
 */

public class IsoAfterUnpackPlugin implements AfterUnpackPlugin{
	
	private static final Log log = LogFactory.getLog(IsoAfterUnpackPlugin.class);
	
	private String identifyName = null;
	
	private String converterName = null;
	
	private String filePath = null;
	/**
	 * Zero, the default when the parameter is absent or empty, turns the minimum-count check off;
	 * with noteCount 10 and batch_count "7", execute returns without writing anything.
	 */
	private int noteCount =0;

	public void execute(CompositeData data) {
		if(log.isInfoEnabled())
			log.info("插件[IsoAfterUnpackPlugin]执行开始");
		if(null == data||null == data.getField("details")){
			if(log.isErrorEnabled())
				log.error("请求数据为空,直接返回null");
			return;
		}
		if(null == data.getField("batch_count")|| "".equals(data.getField("batch_count").strValue())){
			if(log.isErrorEnabled())
				log.error("明细条数为空,不做处理");
			return;
		}
		// Equal counts go on to be processed, so noteCount 5 with batch_count "5" proceeds. A
		// non-numeric batch_count makes parseInt throw NumberFormatException here.
		if(noteCount>0&&noteCount>Integer.parseInt(data.getField("batch_count").strValue())){
			if(log.isDebugEnabled()){
				log.debug("请求明细数据条数小于["+noteCount+"]插件不做处理直接返回");
			}
			return;
		}
		
		// SYS_HEAD and SERVICE_CODE must both be present, or this chain throws
		// NullPointerException.
		String serviceCode = data.getStruct("SYS_HEAD").getField("SERVICE_CODE").strValue();
		String channelID = "details";
		if(log.isDebugEnabled())
			log.debug("请求的SERVICE_CODE[" + serviceCode + "]CHANNEL_ID["+ channelID + "]");
		
		CompositeData reqCD = DataTools.buildCD(data);
		if(log.isDebugEnabled())
			log.debug("开始服务识别");
		//服务识别
		Identify identify = doIdentify(channelID, reqCD);
		if(null == identify){
			if(log.isErrorEnabled())
				log.error("应用调度数据错误, 服务识别结果为空");
			return;
		}
		if(log.isDebugEnabled())
			log.debug("开始明细拆包");
		// The raw bytes are attached to the identify result because doUnpack hands
		// identify.getMessage() to the converter. The cast requires the field's value to be a byte
		// array.
		identify.setMessage((byte[]) data.getField("details").getValue());
		CompositeData detailData = doUnpack(identify);
		String fileName = DataTools.getFileName(filePath,serviceCode);
		if(log.isDebugEnabled()){
			log.debug("开始写入文件,文件名为["+fileName+"]");
		}
		writeFile(fileName,detailData);
		// This runs only after writeFile returns, because a write failure throws and leaves
		// "details" holding the original bytes.
		data.addField("details", DataTools.getStringField(fileName));
		
		if(log.isInfoEnabled())
			log.info("插件[IsoAfterUnpackPlugin]执行结束");
		return;
		
		
	}

	/**
	 * 明细数据按CBSI格式写入文件
	 */
	private void writeFile(String fileName, CompositeData detailData) {
		
		FileOutputStream fos = null;
		// On any failure the stream is closed in the catch block, and the error is rethrown
		// unchecked so that execute stops before "details" is replaced.
		try {
			fos = new FileOutputStream(fileName);
			StandardCBSIPackageConverter converter = new StandardCBSIPackageConverter();
			OutputPacket output = new OutputPacket();
			converter.pack(output, detailData, new IOConfig());
			byte[] outBuf = output.getBuff();
			fos.write(outBuf);
			fos.close();
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("文件写入异常", e);
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e1) {
				if (log.isErrorEnabled())
					log.error("关闭文件句柄异常", e1);
			}
			throw new RuntimeException("文件写入异常", e);
		}
	}

	/**
	 * 服务识别
	 */
	private Identify doIdentify(String channel, CompositeData data) {
		TranConnoisseur connoisseur = null;
		// The component is looked up by name on every call. If the lookup yields null, the
		// identify call below throws NullPointerException.
		connoisseur = (TranConnoisseur) ComponentManagerGetter.getManager().getComponent(identifyName);
	
		Identify identify = null;
		identify = connoisseur.identify(channel, data);
	
		if (null == identify && log.isErrorEnabled())
			log.error("应用调度数据错误, 服务识别结果为空");
		return identify;
	}

	/**
	 * 处理打包后的请求数据
	 */
	private CompositeData doUnpack(Identify identify) {
		CompositeData tranData = identify.getData();
		if (null == tranData)
			tranData = new CompositeData();
	
		MessageConverter converter = (MessageConverter) ComponentManagerGetter.getManager().getComponent(converterName);
		tranData = converter.unpack(identify.getMessage(), identify);
		// A null unpack result is raised as DispatchException with code "2006", which propagates
		// out of execute.
		if(null == tranData){
			throw new DispatchException("2006");
		}
	
		return tranData;
	}
	
	/**
	 * Returns null for every name.
	 */
	public String getParameter(String para) {
		return null;
	}

	/**
	 * Each map value is cast to String. A non-numeric noteCount throws NumberFormatException, and
	 * an absent or empty one keeps the threshold at 0.
	 */
	public void setParameters(Map map) {
		this.identifyName = (String)map.get("identifyName");
		this.converterName = (String)map.get("converterName");
		this.filePath = (String)map.get("filePath");
		String count = (String)map.get("noteCount");
		if(count != null && !"".equals(count)){
			this.noteCount = Integer.parseInt(count);
		}
		
	}
	
	

}
