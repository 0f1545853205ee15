/*
 * Runs after a service call to turn a batch of raw detail strings in the response into unpacked
 * structures. It then either attaches them to the response as an array, or writes them to a file
 * whose name it records in SYS_HEAD. setParameters must be called first, since it supplies the
 * component names, output path, array and field names and row threshold that execute relies on.
 * execute identifies the service once with doIdentify and reuses that Identify for every detail
 * row. It unpacks each row with doUnpack and hands the combined array to writeFile when the
 * threshold is reached.
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.packconv.StandardPackageConverter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.PackOrUnpackUtils;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.exception.app.DispatchException;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.TranConnoisseur;
import com.renribex.integrator.channel.platform.plugin.AfterServicePlugin;
import com.renribex.integrator.channel.platform.plugin.Plugin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @description: 服务处理完成之后处理明细横版数据XML文件插件
 */
public class XmlAfterServicePlugin implements AfterServicePlugin,Plugin{
	
	/**
	 * 日志对象
	 */
	private static final Log log = LogFactory.getLog(XmlAfterServicePlugin.class);
	
	/**
	 * 服务识别器名称
	 */
	private String identifyName = null;

	/**
	 * 报文转换器
	 */
	private String converterName = null;

	/**
	 * 明细数据文件输出路径
	 */
	private String filePath = null;

	/**
	 * 明细条数阈值,明细条数小于该值时不写入文件
	 */
	private int noteCount = 0;

	/**
	 * 返回值明细数组节点名称
	 */
	private String arrayName = null;

	/**
	 * 服务返回值文件名称存放节点名称
	 */
	private String fieldName = null;
	
	/**
	 * 报文转换字符集
	 */
	private String charsetname = PackOrUnpackUtils.charsetname;

	/**
	 * 请求数据处理
	 * @param data ，待处理的数据
	 */
	public void execute(CompositeData data) {
		
		if(log.isInfoEnabled()){
            log.info("\u63d2\u4ef6[XmlAfterServicePlugin]\u6267\u884c\u5f00\u59cb");
        }
		
		/**
		 * 明细数据在数据的存放地址
		 */
		String detailsPath = "details";
		
		//1、判断输入的数据是否正常
		if(null == data || null == data.getStruct(detailsPath)){
			if(log.isErrorEnabled()){
				log.error("\u8bf7\u6c42\u6570\u636e\u4e3a\u7a7a,\u76f4\u63a5\u8fd4\u56denull");
			}
			// Returns without touching data when there is no details struct, so the response
			// passes through unchanged.
			return;
		}
		
		//2、明细条数为空时直接返回
		if(null == data.getField("batch_count") || "".equals(data.getField("batch_count").strValue())){
			if(log.isErrorEnabled()){
				log.error("\u660e\u7ec6\u6761\u6570\u4e3a\u7a7a,\u4e0d\u505a\u5904\u7406");
			}
			// A missing or empty batch_count also leaves data, including its details struct,
			// untouched.
			return;
		}
		
		//3、获取service_code&&channel_id
		String serviceCode = data.getStruct("SYS_HEAD").getField("SERVICE_CODE").strValue();
		// The channel passed to service identification is the literal "details", not a value taken
		// from the request.
		String channelID = detailsPath;
		if(log.isDebugEnabled()){
			log.debug("\u8bf7\u6c42\u7684SERVICE_CODE["+serviceCode+"]"+"CHANNEL_ID["+channelID+"]");
		}
		
		//4、为复合数据对象赋值
		CompositeData reqCD = DataTools.buildCD(data);
		CompositeData resCD = new CompositeData();
		
		//5、服务识别
		if(log.isDebugEnabled()){
			log.debug("\u5f00\u59cb\u670d\u52a1\u8bc6\u522b");
		}
		// Identification runs once, and the resulting Identify is reused by every detail unpack
		// below.
		Identify identify = doIdentify(channelID, reqCD);
		if(null == identify){
			//服务识别异常
			if(log.isErrorEnabled()){
				log.error("\u5e94\u7528\u8c03\u5ea6\u6570\u636e\u9519\u8bef, \u670d\u52a1\u8bc6\u522b\u7ed3\u679c\u4e3a\u7a7a");
			}
			return;
		}
		
		//7、开始明细数据拆包
		if(log.isDebugEnabled()){
			log.debug("\u5f00\u59cb\u660e\u7ec6\u62c6\u5305");
		}
		//7.1：获取明细记录条数
		int batchNum = Integer.parseInt(data.getField("batch_count").getValue().toString());
		CompositeData details = new CompositeData();
		details = data.getStruct(detailsPath);
		
		if(log.isDebugEnabled()){
			log.debug("\u62c6\u5305\u524d\u660e\u7ec6\u503c\u4e3a["+details+"]");
		}
		//7.2、组织拆包请求报文
		Array detailsArr = new Array();
		String detailsname = null;
		int count = 0;
		for(int i = 0;i < batchNum;i++){
			detailsname = "details" + i;
			try {
				Field field = details.getField(detailsname);
				// Stops at the first missing detailsN field, so count can end up lower than
				// batchNum.
				if(null == field)
					break;
				// Each pass replaces the shared Identify's message with this row's bytes in
				// charsetname, so doUnpack always sees the current row.
				identify.setMessage(field.getValue().toString().getBytes(charsetname));
				count++;
			} catch (UnsupportedEncodingException e) {
				if(log.isErrorEnabled()){
					log.error("\u6dfb\u52a0\u62a5\u6587\u8bc6\u522b\u6570\u636e\u5f02\u5e38",e);
				}
			}
			//7.3、明细拆包
			CompositeData detailData = doUnpack(identify);
			//将拆包结果添加到复合对象中
			detailsArr.addStruct(detailData);
		}
		if(log.isDebugEnabled()){
			log.debug("\u660e\u7ec6\u62c6\u5305\u7ed3\u679c\u4e3a["+detailsArr+"]");
		}
		
		// The raw details struct is removed before the empty check, so it is gone from data on
		// every path past this point, even when no row was unpacked.
		data.removeObject(detailsPath);
		if(count <= 0){
			if(log.isDebugEnabled()){
				log.debug("\u660e\u7ec6\u6570\u636e\u4e3a\u7a7a");
			}
			return;
		}
		
		//8、判断是否需要保存文件
		if(log.isDebugEnabled()){
			log.debug("\u5904\u7406\u540e\u503c\u4e3a:["+data+"]");
		}
		
		// A threshold of 0, the value when noteCount is not configured, always takes the file
		// path. Otherwise, with noteCount 100, batch_count 30 attaches the array to data under
		// arrayName and returns, while batch_count 150 writes a file. The comparison uses
		// batchNum, not the number of rows actually unpacked.
		if(noteCount > 0 && noteCount > batchNum){
			//明细条数未达到阈值时不写文件
			if(log.isDebugEnabled()){
				log.debug("\u660e\u7ec6\u6570\u636e\u6761\u6570\u5c0f\u4e8e["+noteCount+"]\u4e0d\u9700\u8981\u5199\u5165\u6587\u4ef6");
			}
			//加入返回值明细
			data.addArray(arrayName,detailsArr);
			return;
		}

		//8、获取文件名称
		String fileName = DataTools.getFileName(filePath, serviceCode);
		if(log.isDebugEnabled()){
			log.debug("\u5f00\u59cb\u5199\u5165\u6587\u4ef6,\u6587\u4ef6\u540d\u4e3a["+fileName+"]");
		}
		
		//加入返回值明细
		CompositeData detailData = new CompositeData();
		detailData.addArray(arrayName,detailsArr);
		//9、将数据写入文件
		writeFile(fileName,detailData);
		// The file name goes into SYS_HEAD only after the file has been written.
		data.getStruct("SYS_HEAD").addField(fieldName,DataTools.getStringField(fileName));
		if(log.isInfoEnabled()){
            log.info("\u63d2\u4ef6[XmlAfterServicePlugin]\u6267\u884c\u7ed3\u675f");
        }
	}

	/**
	 * 数据写入文件
	 * @param fileName
	 * @param detailData
	 */
	private void writeFile(String fileName, CompositeData detailData) {
		//1、初始化文件句柄
		FileOutputStream fos = null;
		// Any failure while opening, packing or writing closes the stream if it was opened and
		// rethrows as RuntimeException, so execute never records the file name for a failed write.
		try {
			fos = new FileOutputStream(fileName);
			//2、组织返回值报文
			StandardPackageConverter converter = new StandardPackageConverter();
			OutputPacket output = new OutputPacket();
			converter.pack(output, detailData, new IOConfig());
			byte[] outBuf = output.getBuff();
			// The packed bytes are decoded and re-encoded as UTF-8 regardless of charsetname.
			// String.trim drops leading and trailing characters at or below U+0020, such as spaces
			// and newlines.
			outBuf = new String(outBuf,"UTF-8").trim().getBytes("UTF-8");
			//3、写入文件
			fos.write(outBuf);
			//4、关闭文件句柄
			fos.close();
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("\u6587\u4ef6\u5199\u5165\u5f02\u5e38",e);
			}
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e1) {
					if(log.isErrorEnabled()){
						log.error("\u5173\u95ed\u6587\u4ef6\u53e5\u67c4\u5f02\u5e38",e1);
					}
				}
			}
			throw new RuntimeException(e);
		}

	}
	private Identify doIdentify(String channel,CompositeData data){
		 if (log.isDebugEnabled()) {
		        log.debug("\u670d\u52a1\u8bc6\u522b\u7ec4\u4ef6\u540d\u4e3a[" + identifyName + "]");
		 }	
	        
	    //1、取得连接器
	    TranConnoisseur connoisseur = null;
        // The identifier component is looked up by identifyName on every call, so setParameters
        // must have set it.
        connoisseur = (TranConnoisseur)
                ComponentManagerGetter.getManager().getComponent(identifyName);
	    Identify identify = null;
	    //2、进行识别
        identify = connoisseur.identify(channel, data);
		if (null == identify) {
		   //  not found
		    if (log.isErrorEnabled()) {
		            log.error("\u5e94\u7528\u8c03\u5ea6\u6570\u636e\u9519\u8bef, \u670d\u52a1\u8bc6\u522b\u7ed3\u679c\u4e3a\u7a7a");
		    }
		}		
		// A null result is logged here and returned, and execute then stops.
		return identify;
	 }

	 private CompositeData doUnpack(Identify identify){
	    //拆包后的复合数据
	    CompositeData tranData = identify.getData();
	    if (null == tranData) {
	    	tranData = new CompositeData();
	    }	
	    //取得报文转换处理器
	    MessageConverter converter = null;
	    // The converter named by converterName unpacks the message currently held by identify, and
	    // its result replaces the data taken from identify.
	    converter = (MessageConverter)
	            ComponentManagerGetter.getManager().
	                    getComponent(converterName);    	
		//进行拆包
        tranData = converter.unpack(identify.getMessage(), identify);		
		// A null unpack result throws DispatchException with code 2006, which ends the detail loop
		// in execute.
		if (null == tranData) {
            // unpack error
            throw new DispatchException("2006");
        }	
		return tranData;
	 }
	
	
	/**
	 * Returns null for every key; configuration is only written through setParameters.
	 */
	public String getParameter(String para) {
		return null;
	}

	/**
	 * 插件参数设置
	 * @param map
	 */
	public void setParameters(Map map) {
		// 服务识别器名称
		this.identifyName = (String) map.get("identifyName");	
		// 报文转换器名称
		this.converterName = (String) map.get("converterName");	
		// 明细数据文件输出路径
		this.filePath = (String) map.get("filePath");	
		// 返回值明细数组节点名称
		this.arrayName = (String) map.get("arrayName");	
		// SYS_HEAD中存放文件名称的节点名称
		this.fieldName =(String) map.get("fieldName");
		// noteCount is parsed only when present and non-empty, otherwise it keeps its current
		// value (0 initially); a non-numeric string throws NumberFormatException.
		String count  = (String) map.get("noteCount");
		if(null != count && !"".equals(count)){
			this.noteCount = Integer.parseInt(count);
		}
	}

}
