/*
 * Unpacks a raw "details" byte field in a CompositeData into structured detail records and
 * attaches the result back to that same data. execute first checks for details and batch_count,
 * then derives a transaction ID and puts it, with any configured file path, into the thread's
 * Properties. It then asks the TranConnoisseur component named by identifyName to identify the
 * "details" channel, and passes the resulting Identify to the MessageConverter named by
 * converterName for unpacking. setParameters must run before execute, because both component names
 * come from it.
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.exception.app.DispatchException;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.TranConnoisseur;
import com.renribex.integrator.channel.platform.plugin.BeforeServicePlugin;
import com.renribex.integrator.channel.platform.plugin.Plugin;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Iso8583BeforeServicePlugin implements BeforeServicePlugin, Plugin {
	private static final Log log = LogFactory.getLog(Iso8583BeforeServicePlugin.class);
	/**
	 * Component names, file path and array name are filled only by setParameters and stay null
	 * until then.
	 */
	private String identifyName = null;
	private String converterName = null;
	private String filePath = null; 
	private String arrayName = null;
	

	/**
	 * 执行程序
	 */
	public void execute(CompositeData data) {
	
		if (log.isInfoEnabled()) {
			log.info("插件[Iso8583AfterServicePlugin]执行开始");
		}
		// This check and the batch_count check both return without throwing, so the caller's data
		// is left unchanged.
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
		// 获取交易标识, 没有则由机构号、交易日期和流水号拼成
		Field tranIDField=data.getStruct("SYS_HEAD").getField("TRAN_ID");
		String tranID=null;
		// A non-empty TRAN_ID wins; otherwise the ID is branch + date + sequence, so BRANCH_ID
		// "A1", TRAN_DATE "D" and CONSUMER_SEQ_NO "7" give "A1D7".
		if(tranIDField!=null&&!tranIDField.strValue().equals("")){
			tranID=tranIDField.strValue();
		}else{
			Field seqNOField=data.getStruct("SYS_HEAD").getField("CONSUMER_SEQ_NO");
			Field tranDateField=data.getStruct("SYS_HEAD").getField("TRAN_DATE");
			Field branchIDField=data.getStruct("APP_HEAD").getField("BRANCH_ID");
			String seqNOStr=null;
			String tranDateStr=null;
			String branchIDStr=null;
			// Each of the three parts is required; a missing or empty one logs an error and
			// returns before anything is written to the Properties.
			if(seqNOField==null||seqNOField.strValue().equals("")){
				if (log.isErrorEnabled()) {
					log.error("插件数据流水号字段[CONSUMER_SEQ_NO]为空，明细拆包失败");
				}
				return;
			}
			if(tranDateField==null||tranDateField.strValue().equals("")){
				if (log.isErrorEnabled()) {
					log.error("插件数据日期字段[TRAN_DATE]为空，明细拆包失败");
				}
				return;
			}
			if(branchIDField==null||branchIDField.strValue().equals("")){
				if (log.isErrorEnabled()) {
					log.error("插件数据机构号字段[BRANCH_ID]为空，明细拆包失败");
				}
				return;
			}
			seqNOStr=seqNOField.strValue();
			tranDateStr=tranDateField.strValue();
			branchIDStr=branchIDField.strValue();
			tranID=branchIDStr+tranDateStr+seqNOStr;
		}
		
		
		
	    // These values go into the thread's Properties before identification and unpacking, so
	    // later steps on the same thread can read them. Properties rejects null values, so an
	    // unset filePath is not put.
	    Properties prop = JMSThreadLocal.get();
	    prop.put("TRAN_ID",tranID);
	    if (filePath != null) {
	    	prop.put("FILE_PATH",filePath);
	    }
		
	    // The channel is fixed to "details" whatever the service; serviceCode was read above
	    // without a null check, so SYS_HEAD and SERVICE_CODE must exist, but it is only logged.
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
		// doUnpack reads the bytes back through identify.getMessage(), so they must be set first;
		// the cast requires the details value to be a byte array.
		identify.setMessage((byte[]) data.getField("details").getValue()); 
		CompositeData detailData = doUnpack(identify);
		
		if (log.isDebugEnabled()) {
			log.debug("明细拆包结果为[" + detailData + "]");
		}
			
		// A non-empty array named arrayName in the unpack result is attached to data under the
		// same name; otherwise only a non-empty FILE_PATH from the result is copied into SYS_HEAD.
		if(detailData.contains(arrayName) && detailData.getArray(arrayName).size()>0){
			data.addArray(arrayName, detailData.getArray(arrayName));
			
		}else{
			Field fileNameField = detailData.getField("FILE_PATH");
			String fileName = null;
			if ((null != fileNameField) && (!fileNameField.strValue().equals(""))) {
				fileName = fileNameField.strValue();
				data.getStruct("SYS_HEAD").addField("FILE_PATH", DataTools.getStringField(fileName));
			}
			
			if (log.isInfoEnabled()) {
				log.info("插件[Iso8583AfterServicePlugin]执行结束");
			}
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



		// The component is looked up by name on every call.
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
		// The converter's result replaces the Identify's data; a null from unpack becomes a
		// DispatchException, so callers only ever get non-null data.
		tranData = converter.unpack(identify.getMessage(), identify);

		if (null == tranData) {
			throw new DispatchException("2006");
		}

		return tranData;
	}
	
	public String getParameter(String para) {
		// Always returns null, whatever name is asked for.
		return null;
	}

	/*
	 * 从配置文件读取参数
	 * 
	 */
	public void setParameters(Map parameters) {
		// Missing keys leave the matching field null.
		identifyName = (String) parameters.get("identifyName");
		converterName = (String) parameters.get("converterName");
		filePath = (String) parameters.get("filePath");
		arrayName=(String) parameters.get("arrayName");
	}

}
