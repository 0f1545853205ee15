/*
 * Loads detail records back into a request before packing, from the file named in the SYS_HEAD
 * FILE_PATH field. execute leaves data unchanged when it is null, when FILE_PATH is absent or
 * empty, or when the file can't be read or parsed. Otherwise readFile reads the bytes, deletes the
 * file, and strips whitespace between records with DataTools.byteTrim. It then unpacks the bytes
 * with StandardPackageConverter into a new CompositeData. execute copies that data's array named
 * arrayName into the request. arrayName comes from setParameters.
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

/**
 * XML beforepackplugin 打包前执行此插件： 按照文件内容整理出CD数据供后续打包组成请求数据，读取后删除文件
 * arrayName 添加到请求数据中的明细数组名称
 * 
 * 
 */
public class XMLBeforePackPlugin implements BeforePackPlugin
{
	private static final Log log = LogFactory.getLog(XMLBeforePackPlugin.class);
	/**
	 * 明细数组名称
	 */
	private String arrayName = null;

	@Override
	public void execute(CompositeData data)
	{
		if (log.isInfoEnabled())
		{
			log.info("插件[XMLBeforePackPlugin]执行开始");
		}
		if (null == data)
		{
			if (log.isErrorEnabled())
			{
				log.error("请求数据为空,直接返回null");
			}
			return;
		}
		// 如果不包含明细文件路径直接返回
		if (null == data.getStruct("SYS_HEAD").getField("FILE_PATH")
			|| "".equals(data.getStruct("SYS_HEAD").getField("FILE_PATH").strValue()))
		{
			if (log.isErrorEnabled())
			{
				log.error("请求数据不包含明细数据,直接返回");
			}
			return;
		}
		String fileName = data.getStruct("SYS_HEAD").getField("FILE_PATH").strValue();

		if (log.isDebugEnabled())
		{
			log.debug("开始读取文件,文件名为[" + fileName + "]");
		}
		CompositeData fileCD = readFile(fileName);

		if (null == fileCD)
		{
			if (log.isErrorEnabled())
			{
				log.error("读取数据为空,直接返回");
			}
			return;
		}

		// The array is read from the file data and added to the request under the same name, so
		// arrayName must match the array name in the file.
		data.addArray(arrayName, fileCD.getArray(arrayName));

		if (log.isDebugEnabled())
		{
			log.debug("添加明细数据后数据为：[" + data + "]");
		}

		if (log.isInfoEnabled())
		{
			log.info("插件[XMLBeforePackPlugin]执行结束");
		}
	}

	/*
	 * 读本地文件
	 */
	private CompositeData readFile(String fileName)
	{
		byte[] content = null;
		FileInputStream xmlin = null;
		try
		{
			xmlin = new FileInputStream(fileName);
			try
			{
				// available() is taken as the file size, and a single read fills the buffer.
				content = new byte[xmlin.available()];
				xmlin.read(content);
			}
			finally
			{
				xmlin.close();
			}
			// The file is deleted only after a successful read and close, and before parsing, so a
			// parse failure returns null with the file already gone.
			deleteFile(fileName);
		}
		catch (FileNotFoundException e)
		{
			if (log.isErrorEnabled())
			{
				log.error("文件[" + fileName + "]未找到！", e);
			}
			return null;

		}
		catch (IOException e)
		{
			if (log.isErrorEnabled())
			{
				log.error("读文件出错！", e);
			}
			return null;

		}
		// 1 去除明细与明细之间的空白字节
		content = DataTools.byteTrim(content);

		if (log.isDebugEnabled())
		{
			log.debug("读取到明细文件内容为[" + new String(content) + "]");
		}
		// 2 文件解析为CD
		StandardPackageConverter converter = new StandardPackageConverter();
		CompositeData reqCD = new CompositeData();
		try
		{
			InputPacket input = new InputPacket(content);
			converter.unpack(input, reqCD, new IOConfig());
		}
		catch (Exception e)
		{
			if (log.isErrorEnabled())
			{
				log.error("xml文件转换cd失败, 源文件格式不正确", e);
			}
			return null;
		}
		if (log.isDebugEnabled())
		{
			log.debug("读取文件数据结果为：[" + reqCD + "]");
		}
		return reqCD;
	}

	/**
	 * 删除文件
	 * 
	 * @param fileName
	 */
	private void deleteFile(String fileName)
	{
		File file = new File(fileName);
		// The result of delete is ignored; a file that cannot be removed stays silently.
		file.delete();
	}

	@Override
	public String getParameter(String para)
	{
		return null;
	}

	@Override
	public void setParameters(Map map)
	{
		// arrayName stays null if the parameter is not configured.
		arrayName = (String) map.get("arrayName");
	}

}
