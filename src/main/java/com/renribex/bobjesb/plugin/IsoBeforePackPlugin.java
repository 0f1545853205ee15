/*
 * Gathers detail records, packs them with a configured message converter, and stores the packed
 * bytes back into the record's "details" field. The records come either from a CBSI file named in
 * SYS_HEAD FILE_PATH or from the record's own "details" array. First, batch_count is reset to the
 * array size whenever a details array is present. A missing, empty or non-positive count sets
 * "single" to "0" and stops processing. Service identification on the "details" channel must
 * succeed before doPack runs, and setParameters must supply both component names before execute.
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.packconv.StandardCBSIPackageConverter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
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
 * <p>
 * Description: 
 * 公共明细文件处理。begfile,begdir,accfile,batch,token 明细的组包处理, batch_count字段为明细数据条数,
 * 明细取自SYS_HEAD中FILE_PATH指定的文件(CBSI格式)或CD中的details数组, 组包结果写回details字段
 * </p>
 */

public class IsoBeforePackPlugin implements BeforePackPlugin{
	
	private static final Log log = LogFactory.getLog(IsoBeforePackPlugin.class);
	
	private String identifyName = null;
	
	private String converterName = null;
	
	public void execute(CompositeData data) {
		if(log.isInfoEnabled())
			log.info("插件[IsoBeforePackPlugin]执行开始");
		if(null == data){
			data = new CompositeData();
			data.addField("single",DataTools.getStringField("0"));
			if(log.isErrorEnabled())
				log.error("请求数据为空,直接返回null");
			return;
		}
		if(log.isDebugEnabled()){
			log.debug("开始处理数据集为：[" + data + "]");
		}
		//重新计算batch_count的值和数组对应
		if(data.contains("details")){
			// The caller's batch_count is overwritten with the real array length, so an array of 3
			// entries gives "3" whatever value was sent.
			String batchNum1 = String.valueOf(data.getArray("details").size());
			if(null != data.getField("batch_count"))
				data.getField("batch_count").setValue(batchNum1);
			else{
				Field batchNumField1 = DataTools.getField("batch_count",batchNum1);
				data.addField("batch_count",batchNumField1);
			}
		}
		Field batchNumField = data.getField("batch_count");
		if(batchNumField==null){
			if(log.isErrorEnabled())
				log.error("请求数据不包含明细数据,直接返回！");
			return ;
		}
		String batchNum =batchNumField.strValue(); 
		
		CompositeData fileCD = new CompositeData();
		// Null, empty, zero or negative counts end processing with "single" set to "0", which
		// requires that field to exist. A non-numeric count throws NumberFormatException.
		if(null==batchNum ||batchNum.equals("")||Integer.parseInt(batchNum)<=0){
			data.getField("single").setValue("0");
			if(log.isErrorEnabled())
				log.error("请求数据不包含明细数据,直接返回");
			return;
		}
		// A non-empty FILE_PATH takes priority: the file's contents replace the in-record array as
		// the data to pack.
		Field filePathField = data.getStruct("SYS_HEAD").getField("FILE_PATH");//读取文件名
		
		if(null == filePathField){
			fileCD.addArray("details", data.getArray("details"));
		}else{
			String filePath =  filePathField.strValue();
			//根据文件名读取文件输入流
			if(null == filePath||"".equals(filePath)){
				fileCD.addArray("details", data.getArray("details"));
				
			}else{
				if(log.isDebugEnabled()){
					log.debug("开始读取文件,文件名为["+filePath+"]");
				}
				// readFile returns null on a missing file, a read error or a CBSI parse error. In
				// that case execute returns with only batch_count changed.
				fileCD = readFile(filePath);
				if(null == fileCD){
					if(log.isErrorEnabled())
						log.error("读取数据为空,直接返回");
					return;
				}
			}
		}
		if(log.isDebugEnabled())
			log.debug("开始服务识别");
		String channelID = "details";
		CompositeData reqCD = DataTools.buildCD(data);
		//服务识别
		Identify identify = doIdentify(channelID, reqCD);
		if(null == identify)
			return;
		if(log.isDebugEnabled())
			log.debug("开始进行组包");
		// Only fileCD, which holds the detail data and not SYS_HEAD, is packed; the identify
		// result carries the service rules.
		byte[] reqByte = doPack(fileCD,identify);
		if(null == reqByte)
			return;
		// The array is replaced by a byte field, so later stages see packed bytes under the same
		// name.
		data.addField("details", DataTools.getByteField(reqByte));
		if(log.isInfoEnabled())
			log.info("插件[IsoBeforePackPlugin]执行结束");
		return;
		
		
	}
	
	private CompositeData readFile(String fileName){
		FileInputStream xmlin = null;
		byte[] content = null;
		try {
			xmlin = new FileInputStream(fileName);

			// The buffer is sized from available() and filled by a single read call. byteTrim is
			// then applied before the bytes are parsed.
			content = new byte[xmlin.available()];
			xmlin.read(content);
			xmlin.close();
			content = DataTools.byteTrim(content);
			
		} catch (FileNotFoundException e) {
			if(log.isErrorEnabled())
				log.error("文件["+fileName+"]未找到！",e);
			return null;
		} catch (IOException e) {
			if(log.isErrorEnabled())
				log.error("读文件出错！",e);
			return null;
		} finally {
			// The stream was already closed on success; closing it again here covers the exception
			// paths.
			if(null != xmlin){
				try {
					xmlin.close();
				} catch (IOException e) {
					if(log.isErrorEnabled())
						log.error("关闭文件出错！",e);
				}
			}
		}
		
		StandardCBSIPackageConverter converter = new StandardCBSIPackageConverter();
		CompositeData reqCD = new CompositeData();
		// The trimmed bytes are parsed as CBSI into a fresh record. Any parsing exception yields
		// null instead of propagating.
		try {
			InputPacket input = new InputPacket(content);
			converter.unpack(input, reqCD, new IOConfig());
			return reqCD;
		} catch (Exception e) {
			if(log.isErrorEnabled())
				log.error("xml文件转换cd失败, 源文件格式不正确",e);
			return null;
		}
		 
	}
	
	/**删除文件
	 * @param fileName
	 */
	private void deleteFile(String fileName){
		File file = new File(fileName); 
		
		file.delete(); 
	}

	/**
	 * 服务识别
	 */
	private Identify doIdentify(String channel, CompositeData data) {
		TranConnoisseur connoisseur = (TranConnoisseur) ComponentManagerGetter.getManager().getComponent(identifyName);
	
		Identify identify = null;
		identify = connoisseur.identify(channel, data);
		
		if (null == identify && log.isErrorEnabled())
			log.error("应用调度数据错误, 服务识别结果为空");
		return identify;
	}

	/**
	 * 处理打包后的请求数据
	 */
	private byte[] doPack(CompositeData data,Identify identify) {
		// 数据组包
		if(log.isDebugEnabled())
			log.debug("请求报文组包开始");
		MessageConverter converter = (MessageConverter) ComponentManagerGetter.getManager().getComponent(this.converterName);
		byte[] response = null;
		// The exception is logged and rethrown unchanged, so it escapes execute.
		try {
			response = converter.pack(data, identify);
		} catch (Exception e) {
			if(log.isErrorEnabled())
				log.error("请求报文组包时发生异常",e);
			throw e;
		}
		// A null result is only logged here. execute sees the null and returns, leaving "details"
		// as the original array.
		if (response == null) {
			if(log.isErrorEnabled())
				log.error("请求报文经过组包后为null");
		}
		if(log.isDebugEnabled())
			log.debug("报文组包结束");
		return response;
	}

	public String getParameter(String para) {
		return null;
	}

	/**
	 * Only the two component names are read; filePath and noteCount play no part in this plugin.
	 */
	public void setParameters(Map map) {
		this.identifyName = (String) map.get("identifyName");
		this.converterName = (String) map.get("converterName");
		
	}
	
	

}
