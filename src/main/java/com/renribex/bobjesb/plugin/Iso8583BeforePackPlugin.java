package com.renribex.bobjesb.plugin;

import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.TranConnoisseur;
import com.renribex.integrator.channel.platform.plugin.BeforePackPlugin;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 组包前将明细数组或文件路径按ISO8583组包，放入details字段。
 */

public class Iso8583BeforePackPlugin implements BeforePackPlugin {
	// 日志
	private static final Log log = LogFactory.getLog(Iso8583BeforePackPlugin.class);

	// 插件参数
	private String identifyName = null;

	private String converterName = null;

	public void execute(CompositeData data) {
		if (log.isInfoEnabled()) {
			log.info("插件[Iso8583BeforePackPlugin]执行开始");
		}

		if (null == data) {
			if (log.isErrorEnabled()) {
				log.error("请求数据为空,直接返回null");
			}
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("开始处理数据集为：[" + data + "]");
		}

		// batch_count gets the array size as a string, and an existing batch_count is overwritten.
		// Only when the field was absent and the size is 0 is the field single set to "0", so
		// single must already exist in that case.
		if (data.contains("details")) { // 添加明细数组总数字段
			String batchNum = String.valueOf(data.getArray("details").size());
			if (null != data.getField("batch_count")) {
				data.getField("batch_count").setValue(batchNum);
			} else {
				Field batchNumField = DataTools.getField("batch_count",
						batchNum);
				data.addField("batch_count", batchNumField);
				if (Integer.parseInt(batchNum) <= 0) {
					// 对单笔Flag位赋值
					data.getField("single").setValue("0");
				}
			}
		}

		Field batchNumField = data.getField("batch_count");
		if (batchNumField != null && log.isDebugEnabled()) {
			log.debug("明细字段信息为：[" + batchNumField + "]");
		}
		CompositeData fileCD = new CompositeData();

		byte[] fileByte = null;

		// A missing, empty or non-positive count ends the plugin here, leaving data changed only
		// by the batch_count step above.
		if (null == batchNumField || batchNumField.strValue().equals("")
				|| Integer.parseInt(batchNumField.strValue()) <= 0) {
			if (log.isErrorEnabled()) {
				log.error("明细笔数为：["
						+ (batchNumField == null ? null : batchNumField.strValue()) + "]");
				log.error("请求数据不包含明细数据,直接返回");
			}
			return;
		} else {
			batchNumField.strValue();

			// A non-empty FILE_PATH takes precedence, and the holder then carries only the path
			// and not the array. A missing FILE_PATH or a value of "" puts the details array in
			// the holder instead.
			Field filePathField = data.getStruct("SYS_HEAD").getField("FILE_PATH");

			if (null == filePathField) {
				fileCD.addArray("details", data.getArray("details"));
			} else {
				String filePath = filePathField.strValue();
				if (null == filePath || ("").equals(filePath)) {
					fileCD.addArray("details", data.getArray("details"));
				} else {
					fileCD.addField("FILE_PATH", filePathField);
				}
			}
		}

		String channelID = "details";
		// Identification runs on the structure built from data, while packing runs only on the
		// holder fileCD.
		CompositeData reqCD = DataTools.buildCD(data);

		// 服务识别
		Identify identify = doIdentify(channelID, reqCD);
		if (null == identify) {
			return;
		}

		// 组包
		byte[] reqByte = doPack(fileCD, identify);
		if (null == reqByte) {
			return;
		}
		
		data.addField("details", DataTools.getByteField(reqByte));

		// FILE_PATH is removed only after a non-null pack result, so each early return above
		// leaves it in SYS_HEAD.
		data.getStruct("SYS_HEAD").removeObject("FILE_PATH");
		
		if (log.isInfoEnabled()) {
			log.info("插件[Iso8583BeforePackPlugin]执行结束");
		}
	}

	// 服务识别
	private Identify doIdentify(String channel, CompositeData data) {
		TranConnoisseur connoisseur = (TranConnoisseur) ComponentManagerGetter
				.getManager().getComponent(identifyName);
		Identify identify = null;
		identify = connoisseur.identify(channel, data);
		if (null == identify) {
			if (log.isErrorEnabled()) {
				log.error("应用调度数据错误, 服务识别结果为空");
			}
		}
		return identify;
	}

	// 组包
	private byte[] doPack(CompositeData data, Identify identify) {
		if (log.isDebugEnabled()) {
			log.debug("请求报文组包开始");
		}
		MessageConverter converter = (MessageConverter) ComponentManagerGetter
				.getManager().getComponent(converterName);
		byte[] response = null;
		// A pack exception is logged and rethrown; a null result makes the caller return.
		try {
			response = converter.pack(data, identify);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("请求报文组包时发生异常", e);
			}
			throw e;
		}
		if (response == null) {
			if (log.isErrorEnabled()) {
				log.error("请求报文经过组包后为null");
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("报文组包结束");
		}
		return response;
	}

	public String getParameter(String para) {
		return null;
	}

	/**
	 * Only identifyName and converterName are read from the map, and an absent key leaves the
	 * field null.
	 */
	public void setParameters(Map map) {
		this.identifyName = (String) map.get("identifyName");
		this.converterName = (String) map.get("converterName");
		return;
	}
}
