/*
 * Unpacks a raw "details" byte field into detail records after a service call, then either
 * attaches them to the data or writes them to a file. Identification and unpacking follow the same
 * path as the before-service plugin: the TranConnoisseur named by identifyName identifies the
 * "details" channel, and the MessageConverter named by converterName unpacks the bytes. The
 * noteCount threshold from setParameters is then compared with batch_count. That comparison picks
 * between adding the array named arrayName and writing the packed detail data to a file whose name
 * goes into SYS_HEAD as FILE_PATH.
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
import com.renribex.integrator.channel.platform.plugin.AfterServicePlugin;
import com.renribex.integrator.channel.platform.plugin.Plugin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IsoAfterServicePlugin implements AfterServicePlugin, Plugin {
	private static final Log log = LogFactory.getLog(IsoAfterServicePlugin.class);
	private String identifyName = null;
	private String converterName = null;
	private String filePath = null;
	/**
	 * Zero, the default, turns the threshold off, so every call that reaches the choice writes a
	 * file.
	 */
	private int noteCount = 0;
	private String arrayName = null;
	

	public void execute(CompositeData data) {
		if (log.isInfoEnabled()) {
			log.info("插件[IsoAfterServicePlugin]执行开始");
		}
		if ((null == data) || (null == data.getField("details"))) {
			if (log.isErrorEnabled()) {
				log.error("请求数据为空,直接返回null");
			}
			return;
		}
		
		// 获取返回报文是否有明细条数字段 , 没有则不做处理
		if ((null == data.getField("batch_count")) || ("".equals(data.getField("batch_count").strValue()))) {
			if (log.isErrorEnabled()) {
				log.error("明细条数为空,不做处理");
			}
			return;
		}

		// 获取报文码
		String serviceCode = data.getStruct("SYS_HEAD").getField("SERVICE_CODE").strValue();

		// serviceCode, read above without a null check, requires SYS_HEAD and SERVICE_CODE;
		// besides logging it feeds the file name.
		String channelID="details";

		if (log.isDebugEnabled()) {
			log.debug("请求的SERVICE_CODE[" + serviceCode + "]CHANNEL_ID[" + channelID + "]");
		}
		
		//组合报文
		CompositeData reqCD = DataTools.buildCD(data);
		
		// 进行服务识别
		if (log.isDebugEnabled()) {
			log.debug("开始服务识别");
		}
		Identify identify = doIdentify(channelID, reqCD); 
		
		
		if (null == identify) {
			if (log.isErrorEnabled()) {
				log.error("应用调度数据错误, 服务识别结果为空");
			}
			return;
		}
		
		// 进行明细拆包
		if (log.isDebugEnabled()) {
			log.debug("开始明细拆包");
		}
		identify.setMessage((byte[]) data.getField("details").getValue()); 
		CompositeData detailData = doUnpack(identify);
		
		if (log.isDebugEnabled()) {
			log.debug("明细拆包结果为[" + detailData + "]");
		}

		// With noteCount 100, batch_count "40" gives 100 > 40 and the array is attached, while
		// "100" or more takes the file branch. batch_count is parsed only when noteCount is
		// positive, and a non-numeric value then throws NumberFormatException.
		if(noteCount>0 && noteCount > Integer.parseInt(data.getField("batch_count").strValue())){
			//明细数据条数小于 noteCount 不需要写入文件
			if (log.isDebugEnabled()) {
				log.debug("明细数据条数小于["+noteCount+"]不需要写入文件");
			}
			// In this branch no file is written and FILE_PATH is not set.
			data.addArray(arrayName,detailData.getArray(arrayName));
			
		}else{
		
			// 写入文件路径字段
			String fileName = DataTools.getFileName(filePath, serviceCode);
			// FILE_PATH is set only after the file is written; writeFile throws when the write fails.
			if (log.isDebugEnabled()) {
				log.debug("开始写入文件,文件名为["+fileName+"]");
			}
			writeFile(fileName, detailData);
			data.getStruct("SYS_HEAD").addField("FILE_PATH", DataTools.getStringField(fileName));
			
			if (log.isInfoEnabled()) {
				log.info("插件[IsoAfterServicePlugin]执行结束");
			}
		}
		
		
		
	}
	
	/**
	 * 写入文件
	 */
	private void writeFile(String fileName, CompositeData detailData)
	{
		FileOutputStream fos = null;
		try{
			// FileOutputStream creates the file or truncates an existing one.
			fos = new FileOutputStream(fileName);
			StandardPackageConverter converter = new StandardPackageConverter();
			OutputPacket output = new OutputPacket();
			// The detail data is packed into an OutputPacket with a fresh IOConfig, and its whole
			// buffer is written in one call.
			converter.pack(output,detailData, new IOConfig());
			byte[] outBuf = output.getBuff();
			fos.write(outBuf);
			fos.close();
		}
		catch (Exception ex) 
		{
			if (log.isErrorEnabled()) {
				log.error("文件写入异常", ex);
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e1) {
				if (log.isErrorEnabled()) {
					log.error("关闭文件句柄异常", e1);
				}
			}
			// The cause is wrapped and rethrown so execute stops before setting FILE_PATH; the
			// stream is closed above because the close in the try may not have run.
			throw new RuntimeException("文件写入异常", ex);
		}
	}
	/**
	 * 进行服务识别
	 */
	private Identify doIdentify(String channel, CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("服务识别组件名为[" + identifyName + "]");
		}
		TranConnoisseur connoisseur = null;



		connoisseur = (TranConnoisseur) ComponentManagerGetter.getManager()
				.getComponent(identifyName);

		Identify identify = null;

		identify = connoisseur.identify(channel, data);

		if ((null == identify) && (log.isErrorEnabled())) {
			log.error("应用调度数据错误, 服务识别结果为空");

		}

		return identify;
	}
	
	/**
	 * 进行数据拆包
	 */
	private CompositeData doUnpack(Identify identify) {
		CompositeData tranData = identify.getData();

		if (null == tranData) {
			tranData = new CompositeData();
		}

		MessageConverter converter = (MessageConverter) ComponentManagerGetter.getManager().getComponent(converterName);
		tranData = converter.unpack(identify.getMessage(), identify);

		if (null == tranData) {
			// A null unpack result becomes a DispatchException, so execute never sees null detail
			// data.
			throw new DispatchException("2006");
		}

		return tranData;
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
		identifyName = (String) parameters.get("identifyName");
		converterName = (String) parameters.get("converterName");
		filePath = (String) parameters.get("filePath");
		arrayName=(String) parameters.get("arrayName");
		String count=(String) parameters.get("noteCount");
		// noteCount changes only for a non-empty value and otherwise keeps its current value; a
		// non-numeric value throws NumberFormatException.
		if(count != null && !"".equals(count))
		noteCount = Integer.parseInt(count);
		
	}

}
