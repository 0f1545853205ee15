/*
 * Before packing, looks in the request's SYS_HEAD for the FILE_PATH and FILE_PATH_2 fields and
 * handles each non-empty one on its own. For each, readFile loads the whole file, deletes it and
 * unpacks the bytes with StandardPackageConverter into a CompositeData. The array named by the
 * configured arrayName or arrayName2 is then copied from that result into the request.
 * setParameters must run before execute, because both array names stay null until it does.
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.packconv.StandardPackageConverter;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.plugin.BeforePackPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetBankBeforePackPlugin implements BeforePackPlugin {
	private static final Log log = LogFactory.getLog(NetBankBeforePackPlugin.class);
	/**
	 * Name of the array copied from the FILE_PATH file into the request; set from the "arrayName"
	 * parameter, and arrayName2 likewise pairs with FILE_PATH_2.
	 */
	private String arrayName = null;
	private String arrayName2 = null;
	public void execute(CompositeData data) {
		if (log.isInfoEnabled())
			log.info("插件[NetBankBeforePackPlugin]执行开始");
		if (null == data) {
			if (log.isErrorEnabled())
				log.error("请求数据为空,直接返回null");
			return;
		}

		// Only a present, non-empty FILE_PATH leads to loading; an absent field or an empty string
		// leaves the request unchanged.
		if(null!=data.getStruct("SYS_HEAD").getField("FILE_PATH")&&!"".equals(data.getStruct("SYS_HEAD").getField("FILE_PATH").strValue())){
			if (log.isErrorEnabled())
				log.error("请求数据不包含明细数据,直接返回");
			String fileName = data.getStruct("SYS_HEAD").getField("FILE_PATH").strValue();
			if (log.isDebugEnabled())
				log.debug("开始读取文件,文件名为[" + fileName + "]");
			CompositeData fileCD = readFile(fileName);
			// A null result means the file was missing, unreadable or not unpackable, so nothing
			// is added to the request.
			if (null != fileCD) {
				if (log.isErrorEnabled())
					log.error("读取数据为空,直接返回");
				data.addArray(arrayName, fileCD.getArray(arrayName));
			}
		}
		// Runs whether or not the first file was loaded, so either file, both files or neither may
		// add an array.
		if(null!=data.getStruct("SYS_HEAD").getField("FILE_PATH_2")&&!"".equals(data.getStruct("SYS_HEAD").getField("FILE_PATH_2").strValue())){
			if (log.isErrorEnabled())
				log.error("请求数据不包含明细数据,直接返回");

			String fileName = data.getStruct("SYS_HEAD").getField("FILE_PATH_2").strValue();
			if (log.isDebugEnabled())
				log.debug("开始读取文件,文件名为[" + fileName + "]");
			CompositeData fileCD = readFile(fileName);
			if (null != fileCD) {
				if (log.isErrorEnabled())
					log.error("读取数据为空,直接返回");
				data.addArray(arrayName2, fileCD.getArray(arrayName2));
			}
		}
		if (log.isInfoEnabled())
			log.info("插件[NetBankBeforePackPlugin]执行结束");
		return;
	}

	/**
	 * Sizes the buffer with available(), reads once, then trims the bytes with DataTools.byteTrim
	 * before unpacking; returns null on a missing file, a read error or an unpack failure, which
	 * execute treats as "add nothing".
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
			// Reached only after a successful read and close, so a read error leaves the file in
			// place; a file that reads but then fails to unpack is already deleted.
			deleteFile(fileName);

		} catch (FileNotFoundException e) {

			if (log.isErrorEnabled())
				log.error("文件[" + fileName + "]未找到！", e);
			return null;
		} catch (IOException e) {

			if (log.isErrorEnabled())
				log.error("读文件出错！", e);
			return null;
		}

		content = DataTools.byteTrim(content);

		if (log.isDebugEnabled())
			log.debug("读取到明细文件内容为[" + new String(content) + "]");

		StandardPackageConverter converter = new StandardPackageConverter();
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

	public String getParameter(String para) {

		return null;
	}

	/**
	 * The map must hold String values under "arrayName" and "arrayName2", or the casts fail.
	 */
	public void setParameters(Map map) {
		arrayName = (String) map.get("arrayName");
		arrayName2 = (String) map.get("arrayName2");
	}
}
