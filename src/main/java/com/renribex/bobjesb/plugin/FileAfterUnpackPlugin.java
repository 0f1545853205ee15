/*
 * Moves a request's detail payload out to a file after unpacking. The "details" string is passed
 * to a service-identification component and then unpacked by a message converter, both looked up
 * by the names given in setParameters. The resulting structure is packed in CBSI form and written
 * to a file whose name comes from filePath and SERVICE_CODE, and "details" is replaced by that
 * file name. setParameters must run before execute, and the file-reading plugin in this package
 * reads such a file back in the same CBSI format.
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
 * 类说明:文件落地插件
 */
public class FileAfterUnpackPlugin implements AfterUnpackPlugin {
	
	private static final Log log = LogFactory.getLog(FileAfterUnpackPlugin.class);
	/**
	 * identifyName属性
	 */
	private String identifyName = null;
	/**
	 * converterName属性
	 */
	private String converterName = null;
	/**
	 * filePath属性
	 */
	private String filePath = null;
	/**
	 * noteCount属性
	 */
	private int noteCount = 0;
	/** 
	 * (非 Javadoc) 
	 * <p>标题: execute</p> 
	 * @param data 
	 * @see com.renribex.integrator.channel.platform.plugin.AfterUnpackPlugin#execute(com.dc.eai.data.CompositeData) 
	 */
	@Override
	public void execute(CompositeData data) {

		if(log.isInfoEnabled()){
			log.info("插件[FileAfterUnpackPlugin]执行开始");
		}
		// Each early return leaves the request exactly as it was, with no file written.
		if (null == data) {
			if (log.isErrorEnabled()){
				log.error("请求数据为空,直接返回null");	
			}
			return;
		} else if (null == data.getField("details") || "".equals(data.getField("details").strValue())) {
			if (log.isErrorEnabled()){
				log.error("请求数据不包含明细数据,直接返回");
			}
			return;
		} else if (noteCount > 0) {
			if(null == data.getField("batch_count") || noteCount > Integer.parseInt(data.getField("batch_count").strValue())){
				if (log.isDebugEnabled()){
					log.debug("请求明细数据条数小于[" + noteCount + "]插件不做处理直接返回");
				}
				return;
			}
		}
		
		// SYS_HEAD is expected to exist; only a missing CHANNEL_ID inside it is handled.
		if (null == data.getStruct("SYS_HEAD").getField("CHANNEL_ID")) {
			if (log.isErrorEnabled()){
				log.error("请求渠道为空,直接返回");
			}
			return;
		}
		
		// 获取服务码
		String serviceCode = data.getStruct("SYS_HEAD").getField(
				"SERVICE_CODE").strValue();		
		// 获取渠道标识
		String channelID = data.getStruct("SYS_HEAD").getField("CHANNEL_ID")
				.strValue();
		if (log.isDebugEnabled()) {
			log.debug("请求的SERVICE_CODE[" + serviceCode + "]CHANNEL_ID["
					+ channelID + "]");
		}
		
		// Identification runs on the structure built by DataTools.buildCD, not on the raw request.
		CompositeData reqCD = DataTools.buildCD(data);
		if (log.isDebugEnabled()){
			log.debug("开始服务识别");
		}
		
		Identify identify = this.doIdentify(channelID, reqCD);
		if(null == identify){
			if (log.isErrorEnabled()){
				log.error("应用调度数据错误, 服务识别结果为空");	
			}
			return;
		}
		if (log.isDebugEnabled()){
			log.debug("开始明细拆包");
		}
		// The detail text is turned into bytes with the platform default charset and handed to the
		// converter through the Identify object.
		identify.setMessage(data.getField("details").strValue().getBytes());
		CompositeData detailData = this.doUnpack(identify); 
		String fileName = DataTools.getFileName(filePath, serviceCode);
		// From here on, "details" carries the file name instead of the detail text, which is how
		// later steps find the data.
		data.addField("details", DataTools.getStringField(fileName));
		if (log.isDebugEnabled()){
			log.debug("开始写入文件,文件名为["+fileName+"]");	
		}
		// writeFile reports failure as a RuntimeException, which propagates out of execute.
		this.writeFile(fileName, detailData);
		
		if(log.isInfoEnabled()){
			log.info("插件[FileAfterUnpackPlugin]执行结束");
		}
	}
	/**
	 * 方法说明:把明细数据写入文件中
	 * @param fileName
	 * @param detailData
	 */
	private void writeFile(String fileName, CompositeData detailData) {
		FileOutputStream fos = null;
		try{
			// Creates the file, or truncates it if a file of that name already exists.
			fos = new FileOutputStream(fileName);
			StandardCBSIPackageConverter converter = new StandardCBSIPackageConverter();
			OutputPacket output = new OutputPacket();
			converter.pack(output, detailData, new IOConfig());
			byte[] outBuf = output.getBuff();
			fos.write(outBuf);
			// On success the stream is closed here; the catch closes it on failure before
			// rethrowing the error wrapped.
			fos.close();
		}catch (Exception e) {
			if (log.isErrorEnabled()){
				log.error("文件写入异常", e);
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e1) {
				if (log.isErrorEnabled()){
					log.error("关闭文件句柄异常", e1);
				}
			}
			throw new RuntimeException("文件写入异常", e);
		}
	}

	/**
	 * 服务识别组件调用
	 * 
	 * @param channel
	 * @param data
	 * @return
	 */
	private Identify doIdentify(String channel, CompositeData data) {
		// The component is looked up by identifyName on every call and cast to TranConnoisseur, so
		// a component of another type gives a ClassCastException.
		TranConnoisseur connoisseur = null;
		connoisseur = (TranConnoisseur) ComponentManagerGetter.getManager()
				.getComponent(identifyName);
		Identify identify = null;
		identify = connoisseur.identify(channel, data);
		if (null == identify) {
			if (log.isErrorEnabled())
				log.error("应用调度数据错误, 服务识别结果为空");
			return null;
		}
		return identify;
	}
	
	/**
	 * 方法说明:帮助执行拆包操作
	 * @param identify
	 * @return
	 */
	private CompositeData doUnpack(Identify identify) {
		CompositeData tranData = identify.getData();

		if (tranData == null) {
			tranData = new CompositeData();
		}
		MessageConverter converter = (MessageConverter) ComponentManagerGetter
				.getManager().getComponent(converterName);
		// Any data already on the Identify is discarded, because the converter's unpack result
		// replaces it.
		tranData = converter.unpack(identify.getMessage(), identify);
		// A null unpack result ends processing with DispatchException code 2006.
		if(null == tranData){
			throw new DispatchException("2006");
		}
		return tranData;
	}

	public String getParameter(String para) {
		// Returns null for every key; configuration is taken only through setParameters.
		return null;
	}
	/** 
	 * (非 Javadoc) 
	 * <p>标题: setParameters</p> 
	 * @param map 
	 * @see com.renribex.integrator.channel.platform.plugin.AfterUnpackPlugin#setParameters(java.util.Map) 
	 */
	@Override
	public void setParameters(Map map) {
		identifyName = (String) map.get("identifyName");
		converterName = (String) map.get("converterName");
		this.filePath = (String) map.get("filePath");
		String count = (String) map.get("noteCount");
		// noteCount keeps its default 0, meaning no threshold, when the value is absent or empty;
		// non-numeric text throws NumberFormatException.
		if(count != null && !"".equals(count))
			noteCount = Integer.parseInt(count);
	}

}
