/*
 * Sends a CompositeData request to a backend as bytes and turns the byte reply back into a
 * CompositeData. setConfig stores the config and resolves the session manager, an optional maxByte
 * reply limit and the adapter. execute then runs pack, sendMSG, a length check, an optional
 * transaction-id adjustment, unPack and addSysData in that order. pack, unPack and procIdentity
 * each fetch the Identify stored in the session under "identify" and may set its transaction id.
 * Any failure becomes an ERROR result whose output is an error reply built from the
 * ExEsbException, and the finally block journals the reply on both paths.
 */
package com.renribex.bobjesb.service.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.renribex.bobjesb.exception.EsbExceptionConfig;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.service.SimpleService;
import com.renribex.integrator.channel.platform.service.config.ServiceConfig;
import com.renribex.integrator.channel.platform.session.SessionManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 接出服务组件(基于Simple)
 */
public class ProviderSimpleServiceImpl implements SimpleService {
	private static Log log = org.apache.commons.logging.LogFactory
			.getLog(ProviderSimpleServiceImpl.class);

	protected SessionManager sessionManager = null;
	// 允许的最大返回报文长度
	private int maxByte = 0;
	private ServiceConfig config = null;

	// 通讯接出适配器
	protected Adapter adapter = null;

	public ProviderSimpleServiceImpl() {
	}

	/**
	 * 设置config对象，主要是由platform平台调用
	 */
	@Override
	public void setConfig(ServiceConfig conf) {
		config = conf;
		init(conf);
	}

	/**
	 * 初始化config，主要是由setConfig调用。
	 * 
	 * @param config
	 */
	private void init(ServiceConfig config) {
		if (config != null) {
			ComponentManager manager = ComponentManagerGetter.getManager();
			// 获取session对象
			String sessionManagerName = config.getParameter("session");
			sessionManager = (SessionManager) manager
					.getComponent(sessionManagerName);
			// 获取ESB允许处理的最大长度
			if (null != config.getParameter("maxByte")) {
				// A non-numeric maxByte makes parseInt throw NumberFormatException out of
				// setConfig.
				maxByte = Integer
						.parseInt(config.getParameter("maxByte"));
			}
			// 获取通讯接出适配器
			String adapterName = this.config
					.getParameter("adapterName");
			// Without an adapterName only an error is logged, and the adapter stays null.
			if (adapterName != null && !"".equals(adapterName)) {
				adapter = (Adapter) manager.getComponent(adapterName);
			} else {
				if (log.isErrorEnabled()) {
					log.error("[接出服务组件]未配置通讯接出适配器, 请检查");
				}
			}
		}
	}

	/**
	 * 执行接出服务组件处理
	 * 
	 * @param data 待发送的请求报文
	 */
	@Override
	public ServiceResult execute(CompositeData data) {
		if (log.isInfoEnabled())
			log.info("[接出服务组件]执行开始，请求数据为:\n[" + data + "]");

		ServiceResult result = new ServiceResult();
		CompositeData repData = null;
		
		// Fetched before the try so that the catch block can stamp the channel and transaction id
		// onto the exception.
		Identify identify = (Identify) sessionManager.getSessionValue("identify");
		try {
			// 把请求数据组包成byte[]
			byte reqByte[] = pack(data);
			if (null == reqByte) {
				throw new ExEsbException("60", "E301",
						"[接出服务组件]上送数据打包结果为空", data);
			}

			if (log.isDebugEnabled()) {
				log.debug("[接出服务组件]开始调用通讯适配器进行通讯接出");
			}

			// 记录平台请求时间
			JournalLogger.addJournalProp("JTimeStamp2",
					System.currentTimeMillis());
			byte commByte[] = sendMSG(reqByte);
			// 记录平台返回时间
			JournalLogger.addJournalProp("JTimeStamp3",
					System.currentTimeMillis());

			if (null == commByte) {
				if (log.isWarnEnabled()) {
					log.warn("[接出服务组件]后台服务系统没有返回结果");
				}
				throw new ExEsbException("60", "E002",
						"[接出服务组件]服务系统返回数据为空", data);
			}

			// Both conditions must hold: with maxByte 4096 a 5000-byte reply fails with E008,
			// while with maxByte 0 a reply of any length passes.
			if (commByte.length > maxByte && maxByte > 0) {
				if (log.isWarnEnabled()) {
					log.warn("[接出服务组件]后台服务系统返回报文超长,返回报文长度为["
							+ commByte.length + "]约定最大长度为[" + maxByte + "]");
				}
				throw new ExEsbException("60",
						"E008",
						"[接出服务组件]后台服务系统返回报文超长,返回报文长度为["
								+ commByte.length + "]约定最大长度为["
								+ maxByte + "]",
						data);
			}

			// 请求中带TRAN_CONVERT_FLAG时，按返回报文调整交易标识
			if (data.getField("TRAN_CONVERT_FLAG") != null) {
				String tranConvertFlag = data.getField("TRAN_CONVERT_FLAG")
						.strValue();
				// Runs before unPack so that unpacking is configured by the possibly adjusted
				// transaction id.
				procIdentity(tranConvertFlag, commByte);
			}

			/** 接出返回数据拆包 **/
			if (log.isDebugEnabled()) {
				log.debug("[接出服务组件]接出服务对返回结果进行拆包处理");
			}
			// 把返回报文拆包成CompositeData
			repData = unPack(commByte);

			if (null == repData) {
				if (log.isWarnEnabled()) {
					log.warn("[接出服务组件]服务系统返回数据非法,拆包后为空");
				}
				throw new ExEsbException("60", "E007",
						"[接出服务组件]服务系统返回数据非法,拆包后为空", repData);
			}
			// 添加接出返回报文中的必要节点
			repData = addSysData(repData);

			// 接出返回结果
			result.setOutput(repData);
			result.setStatus(ServiceResultStatus.SUCCESS);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("[接出服务组件]服务系统通讯执行异常", e);
			}
			ExEsbException exesb = null;
			// Exceptions that are not ExEsbException are wrapped as E999 with subsystem "02". An
			// existing ExEsbException keeps its error code and message but has its channel,
			// service code and subsystem set from the current Identify.
			if (!(e instanceof ExEsbException)) {
				exesb = new ExEsbException(identify.getChannel(), identify.getTranID(), "02",
						 "60", "E999",
						"[接出服务组件]服务系统通讯执行捕获ESB未定义异常", data, e);
			} else {
				exesb = (ExEsbException) e;
				exesb.setChannelName(identify.getChannel());
				exesb.setServiceCode(identify.getTranID());
				exesb.setSubSystem("02");
			}
			JournalLogger.doErrorDataHeader(exesb);
			if (log.isErrorEnabled()) {
				StringBuilder sb = new StringBuilder("\n");
				sb.append("######[接出服务组件][ProviderSimpleServiceImpl]捕获运行时异常,开始打印异常信息...\n");
				sb.append("######[ESB错误编号]：" + exesb.getEsbErrorNo() + "\n");
				sb.append("######[ESB错误代码]：" + exesb.getErrorCode() + "\n");
				sb.append("######[ESB错误信息]：" + exesb.getMessage() + "\n");
				sb.append("######[ESB异常堆栈]：");
				if (log.isErrorEnabled()) {
					log.error(sb.toString(), exesb);
					log.error("\n######[ProviderSimpleServiceImpl]打印异常信息结束");
				}
			}
			try {
				// 组织异常返回报文
				if (log.isErrorEnabled()) {
					log.error("[接出服务组件]尝试组织异常返回报文...");
				}
				// The error reply is first built from the exception configuration with flag "F"
				// and the request; if that throws, DataTools builds a default reply from the same
				// code and message.
				repData = EsbExceptionConfig.getEsbExceptionRetData(exesb
						.getErrorCode(), exesb.getMessage(), "F", data);
			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error("[接出服务组件]组织异常返回报文失败,返回默认异常报文");
				}
				repData = DataTools.getRetData(exesb.getErrorCode(), exesb
						.getMessage(), "F");
			}
			// A fresh ServiceResult replaces the earlier one, carrying only the error reply with
			// status ERROR.
			result = new ServiceResult();
			result.setOutput(repData);
			result.setStatus(ServiceResultStatus.ERROR);
		} finally {
			// 记录平台上送时间
			if (JournalLogger.getProperties().getProperty("JTimeStamp2") == null)
				JournalLogger.addJournalProp("JTimeStamp2", String.valueOf(System.currentTimeMillis()));
			// 记录平台返回时间
			if (JournalLogger.getProperties().getProperty("JTimeStamp3") == null)
				JournalLogger.addJournalProp("JTimeStamp3", String.valueOf(System.currentTimeMillis()));
			// 成功失败均运行
			JournalLogger.doRecordResData(repData,null);
		}
		if (log.isInfoEnabled()) {
			log.info("[接出服务组件]接出服务执行结束");
		}
		return result;
	}

	/**
	 * Appends "1" to the session transaction id only when the flag is "Y" or "y" and the reply is
	 * longer than 152 bytes. For example, id T100 with a 200-byte reply becomes T1001, while a
	 * 152-byte reply or any other flag leaves it unchanged.
	 */
	private void procIdentity(String tranConvertFlag, byte[] commByte) {
		if (tranConvertFlag != null
				&& (tranConvertFlag.equals("Y") || tranConvertFlag
						.equals("y"))) {
			if (commByte.length > 152) {// 根据返回报文长度判断
				Identify identify = (Identify) sessionManager
						.getSessionValue("identify");
				identify.setTranID(identify.getTranID() + "1");// 交易标识末尾追加1
				if (log.isDebugEnabled()) {
					log.debug("[接出服务组件]替换后的TranId为：["
							+ identify.getTranID() + "]");
				}
			}
		}
	}

	/**
	 * 接出成功后，添加相关必要节点
	 * 
	 * @param data
	 * @return
	 */
	private CompositeData addSysData(CompositeData data) {
		// A missing SYS_HEAD or APP_HEAD struct is copied from the request kept in the session
		// under "sourceData"; heads already in the reply are kept as returned.
		CompositeData sourceData = (CompositeData) sessionManager
				.getSessionValue("sourceData");

		if (!data.contains("SYS_HEAD")) {
			if (log.isWarnEnabled()) {
				log.warn("[接出服务组件]服务系统返回数据不包含SYS_HEAD结构体,"
						+ "系统自动添加请求数据SYS_HEAD结构体");
			}
			data.addStruct("SYS_HEAD", sourceData.getStruct("SYS_HEAD"));
		}
		if (!data.contains("APP_HEAD")) {
			if (log.isWarnEnabled()) {
				log.warn("[接出服务组件]服务系统返回数据不包含APP_HEAD结构体,"
						+ "系统自动添加请求数据APP_HEAD结构体");
			}
			data.addStruct("APP_HEAD", sourceData.getStruct("APP_HEAD"));
		}

		return data;
	}

	/**
	 * 调用adapter进行报文发送
	 * 
	 * @param data
	 * @return
	 */
	private byte[] sendMSG(byte[] data) {
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]adapter通讯接出开始");
		}
		byte repData[] = null;
		// 接出数据调用adapter进行报文发送
		repData = (byte[]) adapter.doComm(data);
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]adapter通讯接出结束");
		}
		return repData;
	}

	/**
	 * 组包
	 * 
	 * @param data
	 * @return
	 */
	protected byte[] pack(CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]请求报文组包开始");
		}

		// 报文打包组件
		MessageConverter converter = (MessageConverter) sessionManager
				.getSessionValue("converter");
		// 接出报文标识对象
		Identify identify = (Identify) sessionManager
				.getSessionValue("identify");

		String identifyTranID = identify.getTranID();
		// An id of the form A__B is cut to B and set back on the Identify. Because split uses
		// limit -1, empty parts are kept, so A__ yields an empty id and A__B__C yields B.
		if (identifyTranID.indexOf("__") != -1) {
			// 标识中含双下划线时，使用其后的标识
			String[] identifyTranIDArr = identifyTranID.split("__", -1);
			identify.setTranID(identifyTranIDArr[1]);
			if (log.isInfoEnabled()) {
				log.info("[接出服务组件]报文组包服务识别中存在特殊标识:[__], 使用其后标识配置:["
						+ identifyTranIDArr[1] + "]进行组包处理...");
			}
		}

		byte response[] = null;
		try {
			// Any converter exception becomes E301 carrying the request; a null return is passed
			// back and rejected by execute.
			response = converter.pack(data, identify);
		} catch (Exception e) {
			throw new ExEsbException("60", "E301",
					"[接出服务组件]上送数据打包异常", data, e);
		}

		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]报文组包结束");
		}
		return response;
	}

	/**
	 * 拆包
	 * 
	 * @param data
	 * @return
	 */
	protected CompositeData unPack(byte[] data) {
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]返回报文拆包开始");
		}

		// 报文打包组件
		MessageConverter converter = (MessageConverter) sessionManager
				.getSessionValue("converter");
		// 请求对象
		Identify identify = (Identify) sessionManager
				.getSessionValue("identify");

		String identifyTranID = identify.getTranID();
		// Applies the same cut as pack when the id reaching here still contains a double
		// underscore; if pack's change is visible on this Identify, the branch is skipped.
		if (identifyTranID.indexOf("__") != -1) {
			// 标识中含双下划线时，使用其后的标识
			String[] identifyTranIDArr = identifyTranID.split("__", -1);
			identify.setTranID(identifyTranIDArr[1]);
			if (log.isInfoEnabled()) {
				log.info("[接出服务组件]报文拆包服务识别中存在特殊标识:[__], 使用其后标识配置:["
						+ identifyTranIDArr[1] + "]进行拆包处理...");
			}
		}

		CompositeData tranData = null;
		try {
			tranData = converter.unpack(data, identify);
		} catch (Exception e) {
			// Unpacking failures are also reported as E301, with no data attached.
			throw new ExEsbException("60", "E301",
					"[接出服务组件]返回数据拆包异常", null, e);
		}

		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]报文组包结束");
		}
		return tranData;
	}

	/**
	 * 审核服务返回值的状态
	 * 
	 * @param data
	 * @return true:非空,false:为空
	 */
	public boolean setCheckState(CompositeData data) {
		// True exactly when data is non-null.
		return (data == null) ? false : true;
	}
}
