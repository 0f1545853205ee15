/*
 * Sends reply messages to MQ after packing, driven by properties that the current thread carries.
 * execute reads those properties from JMSThreadLocal and checks isReplyFlag. When the flag is "Y",
 * it decodes the packed bytes with the encoding field and splits them on "*". It then sends each
 * piece through MQClient to the adapter named in the properties, with the correlation ID and
 * message headers. After sending, or on an exception, it sets the flag to "N" and stores the
 * properties back in the thread local. The finally block always writes repData back into the
 * plugin bean, using a fixed marker when no bytes were read.
 */
package com.renribex.bobjesb.plugin;

import com.renribex.bobjesb.mq.client.impl.MQClient;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.integrator.channel.platform.plugin.AfterPackPlugin;
import com.renribex.integrator.channel.platform.plugin.PluginBean;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 此类的说明 TI MQBS调用，需要发送至响应队列响应报文时，使用此类打包数据并发送至MQ响应消息
 * 
 */

public class TIAfterPackPlugin implements AfterPackPlugin
{
	private static final Log log = LogFactory.getLog(TIAfterPackPlugin.class);

	/**
	 * 字符编码
	 */
	private String encoding = "GBK";

	/**
	 * 响应报文发送到MQ实现类
	 */
	public void execute(PluginBean pluginbean)
	{
		if (log.isInfoEnabled())
		{
			log.info("TI 响应报文处理插件[TIAfterPackPlugin]执行开始");
		}
		if (log.isDebugEnabled())
		{
			log.debug("TI 响应报文处理插件 encoding:[" + encoding + "]");
		}

		// Declared outside the try so that the catch and finally blocks can use them.
		Properties prop = null;
		
		byte[] repData = null;
		try
		{
			// 从线程本地变量获取消息属性
			prop = JMSThreadLocal.get();
			
			// With no thread properties, an empty set is used, so the flag lookup finds null and
			// the method returns without sending.
			if (null == prop)
			{
				prop = new Properties();
			}
			
			// 从线程本地变量获取响应报文标志，Y为需要处理，N为不需要返回报文
			Object isReplyFlagObj = prop.get("isReplyFlag");
			
			if (isReplyFlagObj == null)
			{
				if (log.isWarnEnabled())
				{
					log.warn("TI 响应报文处理插件[isReplyFlag]为空，不返回响应报文!");
				}
				return;
			}
			// A non-String flag value throws ClassCastException, which the catch below handles by
			// setting the flag to "N".
			String isReplyFlag = (String) isReplyFlagObj;

			if (log.isDebugEnabled())
			{
				log.debug("TI 响应报文处理插件响应报文标志:[" + isReplyFlag + "]");
			}
			
			// 不返回响应报文标志
			if (isReplyFlag.equals("N"))
			{
				if (log.isWarnEnabled())
				{
					log.warn("TI 响应报文处理插件，根据[isReplyFlag]标志不需要返回响应报文");
				}
				return;
			}
			
			// 需要返回响应报文标志
			if (isReplyFlag.equals("Y"))
			{
				// Only "Y" gets here. A value other than "Y" or "N" falls through with nothing
				// sent and the flag unchanged, and repData stays null, so the bean receives the
				// marker bytes.
				repData = pluginbean.getByteArray();
				
				if (log.isDebugEnabled())
				{
					log.debug("TI 响应报文处理插件需要处理源报文为:[" + byteToStr(repData) + "]");
				}

				String repDatastr = byteToStr(repData);

				// The escaped pattern splits on a literal asterisk, and each piece becomes its own
				// MQ message. For example, "A*B" yields "A" and "B"; trailing empty pieces are
				// dropped by String.split.
				String[] reqIn = repDatastr.split("\\*");
				
				// 取线程本地变量的消息id
				Object correlationIdObj = prop.get("correlationID");
				// A missing correlation ID is sent as an empty string.
				String correlationId = "";
				if (correlationIdObj != null)
				{
					correlationId = correlationIdObj.toString();
				}

				if (log.isDebugEnabled())
				{
					log.debug("TI 响应报文处理插件从线程本地变量中获取到的消息ID为:[" + correlationId + "]");
				}
				
				// 取线程本地变量的适配器名称
				Object adapterNameObj = prop.get("adapterName");
				if (adapterNameObj == null)
				{
					if (log.isErrorEnabled())
					{
						log.error("TI 响应报文处理插件从线程本地变量中适配器名称不存在，不返回响应报文");
					}
					return;
				}
				String adapterName = adapterNameObj.toString();

				if (log.isDebugEnabled())
				{
					log.debug("TI 响应报文处理插件从线程本地变量中获取到的适配器名称为:[" + adapterName + "]");
				}

				// 适配器名称不为空时，发送响应报文
				if (!adapterName.trim().equals(""))
				{
					// Headers stored under MSGProperties are used as they are; otherwise only
					// adapterName and correlationID are put into a new set.
					Properties msgHeaders = new Properties();
					// 取线程本地变量的JMS的Properties信息
					Object msgHeadersObj = prop.get("MSGProperties");
					if (msgHeadersObj == null)
					{
						if (log.isWarnEnabled())
						{
							log.warn("TI 响应报文处理插件从线程本地变量中[msgHeader]信息不存在，根据线程本地变量信息重组");
						}
						msgHeaders.put("adapterName", adapterName);
						msgHeaders.put("correlationID", correlationId);
					}
					else
					{
						msgHeaders = (Properties) msgHeadersObj;
					}

					for (int i = 0; i < reqIn.length; i++)
					{
						if (log.isDebugEnabled())
						{
							log.debug("TI 响应报文处理插件第[" + i + "]条数据为：[" + reqIn[i] + "]");
						}
						
						// TRANOK报文只保留前152位
						if(reqIn[i].substring(0, 138).trim().equals("TRANOK"))
						{
							// A piece whose first 138 characters, trimmed, equal "TRANOK" is cut
							// to 152 characters. A piece shorter than 138 characters throws here,
							// and pieces already sent remain sent.
							reqIn[i] = reqIn[i].substring(0, 152);
						}
						
						if (log.isDebugEnabled())
						{
							log.debug("TI 响应报文处理插件第[" + i + "]条数据处理后值为：[" + reqIn[i] + "]");
						}

						// 响应报文发送到响应队列
						MQClient.getInstance().send(correlationId, reqIn[i].getBytes(encoding), adapterName, msgHeaders);
					}

					// 发送完成后，清除线程本地变量的标志
					prop.put("isReplyFlag", "N");
					// Writing "N" back means a later run on the same thread with these properties
					// sends nothing.
					JMSThreadLocal.set(prop);
				}
				else
				{
					if (log.isErrorEnabled())
					{
						log.error("TI 响应报文处理插件从线程本地变量中获取到的适配器名称值为空，不返回响应报文");
					}
					return;
				}
			}
		}
		catch (Exception e)
		{
			if (log.isErrorEnabled())
			{
				log.error("TI 响应报文处理插件捕获异常，不继续进行返回响应报文处理", e);
			}
			// 清除线程本地变量的标志
			prop.put("isReplyFlag", "N");
			JMSThreadLocal.set(prop);
		}
		finally
		{
			if (repData == null)
			{
				// On every early return before the bean is read, the bean's bytes are replaced by
				// this marker, encoded with the platform default charset.
				repData = "ESB_FATAL_ERROR".getBytes();
			}
			pluginbean.setByteArray(repData);
		}

		if (log.isInfoEnabled())
		{
			log.info("TI 响应报文处理插件[TIAfterPackPlugin]执行结束");
		}
	}

	/**
	 * 方法描述：获取制定名称的参数值
	 * 
	 * @param para :参数名称
	 * @return 返回字符串：参数值
	 */
	public String getParameter(String para)
	{
		return null;
	}

	/**
	 * 方法描述：设置插件参数
	 * 
	 * @param map 参数的map列表
	 */
	public void setParameters(Map map)
	{
	}

	/**
	 * 将byte转换成String
	 * 
	 * @param reqByte
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private String byteToStr(byte[] reqByte) throws UnsupportedEncodingException
	{
		String input = "";
		// Uses the encoding field, GBK by default; an unsupported name throws
		// UnsupportedEncodingException.
		input = new String(reqByte, encoding);
		return input;
	}
}
