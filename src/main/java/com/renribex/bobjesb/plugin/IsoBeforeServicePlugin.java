/*
 * Unpacks the raw bytes in a record's "details" field, using a connoisseur component for service
 * identification and a message converter for unpacking. It then takes one of two paths depending
 * on the configured minimum count. If batch_count is below that minimum, the unpacked array named
 * by details_name is put straight into the record. Otherwise the configured array entry is
 * removed, and the unpacked data is written with StandardPackageConverter to a file named from the
 * directory and the service code. That file name is recorded in SYS_HEAD FILE_PATH. The record is
 * changed in place, and setParameters must run first.
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.packconv.StandardPackageConverter;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.exception.app.DispatchException;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.TranConnoisseur;
import com.renribex.integrator.channel.platform.plugin.BeforeServicePlugin;
import com.renribex.integrator.channel.platform.plugin.Plugin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>功	能：批量入账交易业务处理类参考</p>
 */
public class IsoBeforeServicePlugin implements BeforeServicePlugin, Plugin{
	
	private static final Log log = LogFactory.getLog(IsoBeforeServicePlugin.class);
	
	private String identifyName = null;
	
	private String converterName = null;
	
	private String filePath = null;//文件目录
	/**
	 * Zero turns the inline path off; with noteCount 100 and batch_count "20", the details stay in
	 * the record and no file is written.
	 */
	private int noteCount = 0;//文件最少条数
	/**
	 * Names the record entry that is removed on both the inline path and the file path.
	 */
	private String arrayName=null;
	
	public void execute(CompositeData data) {
		if(log.isInfoEnabled())
			log.info("插件[IsoBeforeServicePlugin]执行开始");
		if(null == data||null == data.getField("details")){
			if(log.isErrorEnabled())
				log.error("请求数据为空,直接返回null");
			// When "details" is missing but the record exists, details_name is dropped so no stale
			// array name remains.
			if(null != data)
				data.removeObject("details_name");
			return;
		}
		if(null == data.getField("batch_count")|| "".equals(data.getField("batch_count").strValue())){
			if(log.isErrorEnabled())
				log.error("明细条数为空,不做处理");
			return;
		}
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
		identify.setMessage((byte[]) data.getField("details").getValue());
		CompositeData detailData = doUnpack(identify);
		if(log.isDebugEnabled()){
			log.debug("明细拆包结果为["+detailData+"]");
		}
		// The check runs after unpacking so that the inline path has the unpacked array to copy.
		// Equal counts take the file path.
		if(noteCount>0&&noteCount>Integer.parseInt(data.getField("batch_count").strValue())){
			if(log.isDebugEnabled()){
				log.debug("明细数据条数小于["+noteCount+"]不需要写入文件");
				}
			// The array name must be read before details_name is removed, and the field must be
			// present or this throws NullPointerException.
			String DetailsName = data.getField("details_name").strValue();
			data.removeObject(arrayName);
			data.removeObject("batch_count");
			data.removeObject("details_name");
			data.addArray(DetailsName, detailData.getArray(DetailsName));
			return;
		}
		data.removeObject(arrayName);//数组移除
		String fileName = DataTools.getFileName(filePath,serviceCode);
		// FILE_PATH is set before writeFile runs. A write failure therefore throws with the path
		// already recorded and the array already removed.
		data.getStruct("SYS_HEAD").addField("FILE_PATH", DataTools.getStringField(fileName));
		if(log.isDebugEnabled()){
			log.debug("开始写入文件,文件名为["+fileName+"]");
		}
		writeFile(fileName,detailData);
		if(log.isInfoEnabled())
			log.info("插件[IsoBeforeServicePlugin]执行结束");
		return;
		
		
	}

	/**
	 * 明细数据组包后写入文件
	 */
	private void writeFile(String fileName, CompositeData detailData) {
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			// Unpacked details are packed with StandardPackageConverter before being written to
			// the file.
			StandardPackageConverter converter = new StandardPackageConverter();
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
		if(log.isDebugEnabled())
		log.debug("服务识别组件名为["+identifyName+"]");
		TranConnoisseur connoisseur = null;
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
		// A null unpack result is raised as DispatchException with code "2006".
		tranData = converter.unpack(identify.getMessage(), identify);
		if(null == tranData){
			throw new DispatchException("2006");
		}
	
		return tranData;
	}

	public String getParameter(String para) {
		return null;
	}

	/**
	 * noteCount is parsed only when present and non-empty; a non-numeric value throws
	 * NumberFormatException.
	 */
	public void setParameters(Map map) {
		this.identifyName = (String)map.get("identifyName");
		this.converterName = (String)map.get("converterName");
		this.filePath = (String)map.get("filePath");
		this.arrayName = (String)map.get("arrayName");
		String count = (String)map.get("noteCount");
		if(count != null && !"".equals(count)){
			this.noteCount = Integer.parseInt(count);
		}
		
	}
	
	

}
