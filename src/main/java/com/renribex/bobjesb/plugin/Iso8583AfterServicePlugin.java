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
import com.renribex.integrator.channel.platform.plugin.AfterServicePlugin;
import com.renribex.integrator.channel.platform.plugin.Plugin;

import java.util.Map;
import java.util.Properties;

/**
 * 拆分ISO8583报文明细和查询结果。
 */
public class Iso8583AfterServicePlugin implements AfterServicePlugin, Plugin {

	private static final org.apache.commons.logging.Log log = org.apache.commons.logging.LogFactory
			.getLog(Iso8583AfterServicePlugin.class);

	private String identifyName = null;

	private String converterName = null;

	private String filePath = null;

	private String arrayName = null;

	/**
	 * 根据<plugin>内的参数，进行明细拆包。
	 * 
	 * @param data
	 */
	public void execute(CompositeData data) {
		if (log.isInfoEnabled()) {
			log.info("插件[Iso8583AfterServicePlugin]执行开始");
		}

		// Without a details field, or with a null or empty batch_count, data is returned
		// unchanged.
		if (null == data || null == data.getField("details")) {
			if (log.isErrorEnabled()) {
				log.error("请求数据为空,直接返回null");
			}
			return;
		}
		if (null == data.getField("batch_count")
				|| ("").equals(data.getField("batch_count").strValue())) {
			if (log.isErrorEnabled()) {
				log.error("明细条数为空,不做处理");
			}
			return;
		}

		String serviceCode = data.getStruct("SYS_HEAD").getField("SERVICE_CODE")
				.strValue();
		String channelID = "details";

		// 获取交易ID, 机构+日期+流水号构成交易ID
		Field tranIDField = data.getStruct("SYS_HEAD").getField("TRAN_ID");
		String tranID = null;
		// A non-empty TRAN_ID is used as-is. Otherwise CONSUMER_SEQ_NO, TRAN_DATE and BRANCH_ID
		// must all be non-empty, or nothing is unpacked.
		if (null == tranIDField || tranIDField.strValue().equals("")) {
			Field seqNOField = data.getStruct("SYS_HEAD").getField(
					"CONSUMER_SEQ_NO");
			Field tranDateField = data.getStruct("SYS_HEAD")
					.getField("TRAN_DATE");
			Field branchIDField = data.getStruct("APP_HEAD").getField(
					"BRANCH_ID");
			String seqNOStr = null;
			String tranDateStr = null;
			String branchIDStr = null;

			if (seqNOField == null || seqNOField.strValue().equals("")) {
				if (log.isErrorEnabled()) {
					log.error("插件数据流水号字段[CONSUMER_SEQ_NO]为空，明细拆包失败");
				}
				return;
			}
			if (tranDateField == null || tranDateField.strValue().equals("")) {
				if (log.isErrorEnabled()) {
					log.error("插件数据日期字段[TRAN_DATE]为空，明细拆包失败");
				}
				return;
			}
			if (branchIDField == null || branchIDField.strValue().equals("")) {
				if (log.isErrorEnabled()) {
					log.error("插件数据机构号字段[BRANCH_ID]为空，明细拆包失败");
				}
				return;
			}

			seqNOStr = seqNOField.strValue();
			tranDateStr = tranDateField.strValue();
			branchIDStr = branchIDField.strValue();

			// Plain concatenation with no separator, e.g. "B1" + "T2" + "S3" gives "B1T2S3".
			tranID = branchIDStr + tranDateStr + seqNOStr;
		} else {
			tranID = tranIDField.strValue();
		}

		// These values ride on the thread-local Properties for later steps on the same thread. An
		// unset filePath is not put.
		Properties prop = JMSThreadLocal.get();
		prop.put("TRAN_ID", tranID);
		if (this.filePath != null) {
			prop.put("FILE_PATH", this.filePath);
		}
		if (log.isDebugEnabled()) {
			log.debug("请求的SERVICE_CODE[" + serviceCode + "]CHANNEL_ID["
					+ channelID + "]");
		}
		CompositeData reqCD = DataTools.buildCD(data);
		// 服务识别
		if (log.isDebugEnabled()) {
			log.debug("开始服务识别");
		}
		// Identification always uses the fixed channel "details".
		Identify identify = doIdentify(channelID, reqCD);
		if (null == identify) {
			if (log.isErrorEnabled()) {
				log.error("应用调度数据错误, 服务识别结果为空");
			}
			return;
		}
		// 请求报文拆包
		if (log.isDebugEnabled()) {
			log.debug("开始明细拆包");
		}

		// The details field must hold a byte[] here, or the cast fails.
		identify.setMessage((byte[]) data.getField("details").getValue());
		CompositeData detailData = doUnpack(identify);

		// 明细数组为空时，移除明细报文并回填文件路径
		if (!detailData.contains(arrayName)
				|| detailData.getArray(arrayName).size() <= 0) {
			data.removeObject("details");
			Field fileNameField = detailData.getField("FILE_PATH");
			String fileName = null;
			if (null != fileNameField
					&& !fileNameField.strValue().equals("")) {
				fileName = fileNameField.strValue();
				data.getStruct("SYS_HEAD").addField("FILE_PATH",
						DataTools.getStringField(fileName));
			}
			if (log.isInfoEnabled()) {
				log.info("插件[Iso8583AfterServicePlugin]执行结束");
			}
			return;
		} else {
			// 否则将查询结果放入相应字段
			data.addArray(arrayName, detailData.getArray(arrayName));
		}
	}

	private Identify doIdentify(String channel, CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("服务识别组件名为[" + identifyName + "]");
		}
		TranConnoisseur connoisseur = null;
		connoisseur = (TranConnoisseur) ComponentManagerGetter.getManager()
				.getComponent(identifyName);

		Identify identify = null;

		identify = connoisseur.identify(channel, data);

		if (null == identify) {
			if (log.isErrorEnabled()) {
				log.error("应用调度数据错误, 服务识别结果为空");
			}
		}
		return identify;
	}

	/**
	 * The result of identify.getData() is replaced by the converter output. A null unpack result
	 * raises DispatchException "2006".
	 */
	private CompositeData doUnpack(Identify identify) {
		CompositeData tranData = identify.getData();
		if (null == tranData) {
			tranData = new CompositeData();
		}

		MessageConverter converter = (MessageConverter) ComponentManagerGetter
				.getManager().getComponent(converterName);
		tranData = converter.unpack(identify.getMessage(), identify);

		if (null == tranData) {
			throw new DispatchException("2006");
		}

		return tranData;
	}

	public String getParameter(String para) {
		return null;
	}

	/**
	 * A key missing from map leaves that parameter null.
	 */
	public void setParameters(Map map) {
		this.identifyName = (String) map.get("identifyName");
		this.converterName = (String) map.get("converterName");
		this.filePath = (String) map.get("filePath");
		this.arrayName = (String) map.get("arrayName");
	}

}
