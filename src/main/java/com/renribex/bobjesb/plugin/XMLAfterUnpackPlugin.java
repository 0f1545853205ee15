/*
 * Moves a request's "details" array into a file after unpacking and puts the file name in its
 * place. execute skips null data, missing or empty details, and, when noteCount is positive,
 * requests with fewer details than noteCount. Otherwise it builds a file name from filePath and
 * the SYS_HEAD SERVICE_CODE via DataTools. writeFile packs the whole CompositeData with
 * StandardCBSIPackageConverter and writes it. If the file then exists, a string field named
 * details holding the file name is added. setParameters supplies filePath and noteCount.
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.packconv.StandardCBSIPackageConverter;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.plugin.AfterUnpackPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * XML AfterUnpackPlugin 解析XML报文头之后执行，将明细数据写入文件，并以文件名替换明细
 * filePath 文件路径决定文件临时存放的目录
 * noteCount 明细条数小于此值时插件不做处理
 * 
 * 
 */
public class XMLAfterUnpackPlugin implements AfterUnpackPlugin
{
	private static final Log log = LogFactory.getLog(XMLAfterUnpackPlugin.class);
	/**
	 * 文件路径
	 */
	private String filePath = null;
	/**
	 * 请求明细数量下限
	 */
	private int noteCount = 0;
	@Override
	public void execute(CompositeData data)
	{
		if (log.isInfoEnabled())
		{
			log.info("插件[FileAfterUnpackPlugin]执行开始");
		}
		if (null == data)
		{
			if (log.isErrorEnabled())
			{
				log.error("请求数据为空,直接返回null");
			}
			return;
		}
		// 如果不包含明细直接返回
		if (null == data.getArray("details") || 0 == data.getArray("details").size())
		{
			if (log.isErrorEnabled())
			{
				log.error("请求数据不包含明细数据,直接返回");
			}
			return;
		}else{
			// For example, with noteCount 10 and 7 details the method returns unchanged; noteCount
			// 0 turns this check off.
			if ( noteCount>0 && noteCount>data.getArray("details").size()){
				if (log.isDebugEnabled())
				{
					log.debug("请求明细数据条数小于["+noteCount+"]插件不做处理直接返回");
				}
				return;
			}
		}
		String serviceCode = data.getStruct("SYS_HEAD").getField("SERVICE_CODE").strValue();
		String fileName = DataTools.getFileName(filePath, serviceCode);

		if (log.isDebugEnabled())
		{
			log.debug("生成的文件名为[" + fileName + "]");
		}
		if (log.isDebugEnabled())
		{
			log.debug("开始写入文件,文件名为[" + fileName + "]");
		}
		// The whole request is packed into the file, not only the details array.
		writeFile(fileName, data);
	
		// 替换CD里面的Details
		if (new File(fileName).exists())
		{
			data.addField("details", DataTools.getStringField(fileName));
		}

		if (log.isInfoEnabled())
		{
			log.info("插件[FileAfterUnpackPlugin]执行结束");
		}

	}

	/*
	 * 写本地文件
	 */
	private void writeFile(String fileName, CompositeData detailData)
	{
		FileOutputStream fos = null;
		try
		{
			// 1初始化
			fos = new FileOutputStream(fileName);
			StandardCBSIPackageConverter converter = new StandardCBSIPackageConverter();
			OutputPacket output = new OutputPacket();
			converter.pack(output, detailData, new IOConfig());
			byte[] outBuf = output.getBuff();
			// 2写文件
			fos.write(outBuf);
			// 3关闭
			fos.close();
		}
		catch (Exception e)
		{
			if (log.isErrorEnabled())
			{
				log.error("文件写入异常", e);
			}
			try
			{
				if (fos != null)
				{
					fos.close();
				}
			}
			catch (IOException e1)
			{
				if (log.isErrorEnabled())
				{
					log.error("关闭文件句柄异常", e1);
				}
			}
			// Removes a partly written file. The error is only logged, and execute learns of it
			// through the missing file.
			new File(fileName).delete();
		}

	}
	@Override
	public String getParameter(String para)
	{
		return null;
	}
	@Override
	public void setParameters(Map map)
	{
		filePath = (String) map.get("filePath");
		String count = (String) map.get("noteCount");
		// A missing or empty value keeps noteCount at 0; a non-numeric value throws
		// NumberFormatException from setParameters.
		if (count != null && !"".equals(count)){
			noteCount = Integer.parseInt(count);
		}
	}


}
