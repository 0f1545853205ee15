/*
 * Before packing, when "batch_count" is above zero, builds one byte block of detail data from
 * every sub-service result in subServiceArr. For each result, batchExecute gets its details from a
 * file or its own "details" array. It then asks the TranConnoisseur component named identifyName
 * to identify the service and packs the details with the MessageConverter component named
 * converterName. The packed blocks are joined in array order and stored as the byte field
 * "details". setParameters must supply both component names before execute.
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.packconv.StandardCBSIPackageConverter;
import com.dc.eai.data.Array;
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

public class ProxyIsoBeforePackPlugin implements BeforePackPlugin {

	private static final Log log = LogFactory
			.getLog(ProxyIsoBeforePackPlugin.class);

	private String identifyName = null;
	private String converterName = null;

	public void execute(CompositeData data) {

		if (log.isInfoEnabled()) {
			log.info("插件[ProxyIsoBeforePackPlugin]执行开始");
		}

		if (null == data) {
			if (log.isErrorEnabled())
				log.error("请求数据为空,直接返回null");
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("开始处理数据集为：[" + data + "]");
		}

		// Starts as zero bytes, so the first sub-service block is copied in at offset 0.
		byte[] reqByte = "".getBytes();
		String batchNum = "";
		// batchNum stays "" when the field is absent, which skips the batch branch; a non-numeric
		// value makes the parseInt in the branch test throw.
		if (data.contains("batch_count")) {
			Field batchNumField = data.getField("batch_count");
			batchNum = batchNumField.strValue();
		}

		CompositeData subFileCD = new CompositeData();

		// 1.有批量标示 大于0时
		if (null != batchNum && !batchNum.equals("")
				&& Integer.parseInt(batchNum) > 0) {

			Array array = data.getArray("subServiceArr");

			// Set before any sub-service is handled, so it stays on the request even when a later
			// step returns early without "details".
			data.addField("single", DataTools.getStringField("1"));
			for (int i = 0; i < array.size(); i++) {

				if (array.getStruct(i) instanceof CompositeData) {

					CompositeData subFileCD2 = array.getStruct(i);

					Field subField = subFileCD2.getField("SUBFLAG");
					// Taken from the top-level header and used only in the log message.
					String serviceCode = data.getStruct("SYS_HEAD").getField("SERVICE_CODE").strValue();

					if (null == subField) {
						if (log.isErrorEnabled())
							log.error("代理子服务明细数据组包处理服务[" + serviceCode + "]子系统标识信息不存在，明细组包异常，请检查配置");
						// One sub-service without SUBFLAG stops the whole method, and blocks
						// packed so far are dropped.
						return;
					}

					String subFlag = subFileCD2.getField("SUBFLAG").strValue();
					byte[] subByte = null;

					subByte = batchExecute(subFileCD2);
					if (null == subByte) {
						if (log.isErrorEnabled())
							log.error("代理子服务[" + subFlag + "]明细数据组包结果为空");
						return;
					}

					// Grows the buffer by copying: 10 bytes already held plus a 4-byte block give
					// a 14-byte array with the new block at offset 10.
					byte[] tmpByte = reqByte;

					reqByte = new byte[subByte.length + tmpByte.length];

					System.arraycopy(tmpByte, 0, reqByte, 0, tmpByte.length);
					System.arraycopy(subByte, 0, reqByte, tmpByte.length,
							subByte.length);
				}
			}
			if (null == reqByte) {
				if (log.isErrorEnabled())
					log.error("代理服务明细数据组包结果为空");
				return;
			}

			data.addField("details", DataTools.getByteField(reqByte));

			if (log.isInfoEnabled())
				log.info("插件[ProxyIsoBeforePackPlugin]执行结束");

			return;

		}

		if (log.isErrorEnabled())
			log.error("请求数据不包含明细数据,直接返回");
		return;
	}

	/**
	 * Chooses the detail source: with no FILE_PATH field, the entry's "details" array if it has
	 * one, or else an empty set; with an empty FILE_PATH, the "details" array; otherwise the
	 * unpacked file. Service identification then runs on DataTools.buildCD(data) with channel
	 * "details", and packing uses the details only; a null from any step is returned as null.
	 */
	private byte[] batchExecute(CompositeData data) {

		CompositeData subFileCD = new CompositeData();

		Field filePathField = data.getStruct("SYS_HEAD").getField("FILE_PATH");
		if (null == filePathField) {// 读取数组明细组包

			if (data.contains("details")) {
				if (log.isDebugEnabled())
					log.debug("组合交易返回明细数据为："+data.getArray("details"));
				subFileCD.addArray("details", data.getArray("details"));
			}
		} else {// 读取文件明细组包
			String filePath = filePathField.strValue();

			if (null != filePath && !"".equals(filePath)) {

				if (log.isDebugEnabled())
					log.debug("开始读取文件,文件名为[" + filePath + "]");

				// The result replaces the empty set built above, so only the file's contents are
				// packed for this entry.
				subFileCD = readFile(filePath); // 读应用返回的明细列表
				if (null == subFileCD) {
					if (log.isErrorEnabled())
						log.error("读取数据为空,直接返回");
					return null;
				}

			} else
				subFileCD.addArray("details", data.getArray("details"));

		}

		if (log.isDebugEnabled())
			log.debug("开始服务识别");

		String channelID = "details";

		CompositeData reqCD = DataTools.buildCD(data);
		Identify identify = doIdentify(channelID, reqCD);

		if (null == identify)
			return null;

		if (log.isDebugEnabled())
			log.debug("开始代理服务明细结果组包");

		byte[] reqByte = doPack(subFileCD, identify);

		if (null == reqByte)
			return null;

		return reqByte;

	}

	/**
	 * Unlike the other reader, this one unpacks with StandardCBSIPackageConverter and trims inside
	 * the try; it returns null on a missing file, a read error or an unpack failure.
	 */
	private CompositeData readFile(String fileName) {
		byte[] content = null;
		try {

			FileInputStream xmlin = new FileInputStream(fileName);

			try {
				content = new byte[xmlin.available()];

				xmlin.read(content);
			} finally {
				xmlin.close();
			}

			content = DataTools.byteTrim(content);

		} catch (FileNotFoundException e) {

			if (log.isErrorEnabled())
				log.error("文件[" + fileName + "]未找到！", e);
			return null;
		} catch (IOException e) {

			if (log.isErrorEnabled())
				log.error("读文件出错！", e);
			return null;
		}

		StandardCBSIPackageConverter converter = new StandardCBSIPackageConverter();
		CompositeData reqCD = new CompositeData();

		try {
			InputPacket input = new InputPacket(content);
			converter.unpack(input, reqCD, new IOConfig());
		} catch (Exception e) {

			if (log.isErrorEnabled())
				log.error("xml文件转换cd失败, 源文件格式不正确", e);

			return null;
		}

		return reqCD;

	}

	private void deleteFile(String fileName) {

		File file = new File(fileName);
		file.delete();
	}

	/**
	 * Looks up the TranConnoisseur by identifyName on each call, so an unset name gives no
	 * component here.
	 */
	private Identify doIdentify(String channel, CompositeData data) {
		TranConnoisseur connoisseur = (TranConnoisseur) ComponentManagerGetter
				.getManager().getComponent(identifyName);
		Identify identify = null;
		identify = connoisseur.identify(channel, data);

		if (null == identify && log.isErrorEnabled())
			log.error("应用调度数据错误, 服务识别结果为空");

		return identify;
	}

	/**
	 * Packing exceptions are logged and rethrown, so they leave execute instead of being turned
	 * into a null result; a null from pack is only logged and returned.
	 */
	private byte[] doPack(CompositeData data, Identify identify) {

		if (log.isDebugEnabled())
			log.debug("请求报文组包开始");
		MessageConverter converter = (MessageConverter) ComponentManagerGetter
				.getManager().getComponent(converterName);
		byte[] response = null;
		try {
			response = converter.pack(data, identify);
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("请求报文组包时发生异常", e);
			throw e;
		}
		if (response == null && log.isErrorEnabled()) {
			log.error("请求报文经过组包后为null");
		}
		if (log.isDebugEnabled())
			log.debug("报文组包结束");
		return response;

	}

	public String getParameter(String para) {
		return null;
	}

	/**
	 * The map must hold String values under "identifyName" and "converterName".
	 */
	public void setParameters(Map map) {
		identifyName = (String) map.get("identifyName");
		converterName = (String) map.get("converterName");
	}
}
