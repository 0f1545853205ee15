/*
 * Sends a request out to a back-end system and returns its reply as a ServiceResult. setConfig
 * must run first: it looks up the session manager, the communication adapter and the mapping
 * handler by name in the component manager, and execute relies on all three. execute swaps in
 * mapped SYS_HEAD and APP_HEAD on the request, sends it through the adapter, then maps the headers
 * of the reply. On any failure it builds an error reply, runs failure mapping when the session
 * identify has a mapping ID, and marks the result ERROR. The finally block records journal
 * timestamps and the reply.
 */
package com.renribex.bobjesb.service.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.dc.eai.util.CompositeDataHelper;
import com.renribex.bobjesb.exception.EsbExceptionConfig;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.mapping.MappingHandler;
import com.renribex.integrator.channel.platform.service.SimpleService;
import com.renribex.integrator.channel.platform.service.config.ServiceConfig;
import com.renribex.integrator.channel.platform.session.SessionManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsumerMBSDServiceImpl implements SimpleService {
	private static Log log = LogFactory.getLog(ConsumerMBSDServiceImpl.class);

	private SessionManager sessionManager = null;

	private ServiceConfig config = null;

	private Adapter adapter = null; // 适配器

	private MappingHandler mappingHandler;// 映射组件

	/**
	 * Used as the mapping channel and to build the mapping ID, so the default gives "ESBto" +
	 * "Branch" = "ESBtoBranch"; a "provider" parameter overrides it.
	 */
	private String provider = "Branch";

	/**
	 * 设置公共参数
	 */
	public void setConfig(ServiceConfig conf) {
		this.config = conf;
		// With a null conf, init does nothing and every component stays null, so execute would
		// fail.
		init(conf);
	}

	/**
	 * 初始化公共参数
	 */
	private void init(ServiceConfig config) {
		// 初始化公共参数
		if (config != null) {
			// 获得组件管理器的引用
			ComponentManager manager = com.dc.eai.component.ComponentManagerGetter
					.getManager();

			// 获得会话管理器
			String sessionManagerName = config.getParameter("session");
			sessionManager = (SessionManager) manager
					.getComponent(sessionManagerName);

			// 获得adapter组件
			String adapterName = this.config.getParameter("adapterName");

			String mappingHandlerName = this.config.getParameter("mappingHandler");

			// 获取adapter组件
			if (adapterName != null && (!"".equals(adapterName))) {
				// 获得通信adapter组件
				adapter =  (Adapter) manager.getComponent(adapterName);
			} else {
				// The adapter stays null here, so adapter.doComm in sendMSG throws a
				// NullPointerException, which execute turns into an E999 error reply.
				if (log.isErrorEnabled()) {
					log.error("[接出服务组件]未配置通讯接出适配器, 请检查");
				}
			}

			if (null != config.getParameter("provider")) {
				provider = config.getParameter("provider");
			}

			// 设置映射组件
			if (mappingHandlerName == null || mappingHandlerName.equals("")) {
				// 没有配置使用默认Mappinghandler
				if (log.isInfoEnabled()) {
					log.info("[接出服务组件]未配置映射组件, 自动选择默认组件");
				}
				// The fallback component name when no "mappingHandler" parameter is configured or
				// it is empty.
				mappingHandlerName = "Mapping";
			}

			// 从组件管理器中获取指定映射组件
			mappingHandler = (MappingHandler) manager
					.getComponent(mappingHandlerName);

		}

	}

	@Override
	public ServiceResult execute(CompositeData data) {
		if (log.isInfoEnabled()) {
			log.info("[接出服务组件]执行开始，请求数据为[" + data + "]...");
		}
		ServiceResult result = new ServiceResult();
		CompositeData repData = null;
		// Keeps the unmapped request, because data is replaced by its mapped copy; the error reply
		// is built from this original.
		CompositeData oriData = data;

		// Read before the try because the catch block calls getTranID and getMappingID on it, so
		// the session must hold an "identify" value.
		Identify identify = (Identify) sessionManager
				.getSessionValue("identify");
		try {
			data = doRequestMapping(provider, data);

			if (log.isDebugEnabled()) {
				log.debug("[接出服务组件]开始调用通讯适配器进行通讯接出...");
			}

			// JTimeStamp2 and JTimeStamp3 mark the start and end of the adapter call for the
			// journal.
			JournalLogger.addJournalProp("JTimeStamp2",System.currentTimeMillis());
			JournalLogger.addJournalProp("ISPENETRATE","0");

			repData = sendMSG(data);

			JournalLogger.addJournalProp("JTimeStamp3",System.currentTimeMillis());

			if (null == repData) {
				if (log.isWarnEnabled()) {
					log.warn("[接出服务组件]服务系统没有返回结果!");
				}
				// Turns an empty reply into an ESB error with code E002, so it goes through the
				// same error-reply path as thrown exceptions.
				throw new ExEsbException("60", "E002", "[接出服务组件]服务系统返回数据为空", data);
			}

			// 返回报文映射处理
			repData = doResponseMapping(provider, repData);

			result.setOutput(repData);

			// doResponseMapping always returns a newly built object, so on this path the check
			// gives SUCCESS.
			if (setCheckState(repData)) {
				result.setStatus(ServiceResultStatus.SUCCESS);// 成功
			} else {
				result.setStatus(ServiceResultStatus.ERROR);// 失败
			}
			if (log.isInfoEnabled()) {
				log.info("[接出服务组件]执行结束...");
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("[接出服务组件][ConsumerMBSDServiceImpl]执行异常", e);
			}
			ExEsbException exesb = null;
			// Other exceptions are wrapped with code E999 and subsystem "05"; an existing ESB
			// exception keeps its codes and gets the channel, transaction ID and subsystem stamped
			// on.
			if (!(e instanceof ExEsbException)) {// 非ESB异常，包装为ESB异常
				exesb = new ExEsbException(provider, identify.getTranID(), "05",
						"60", "E999", "[ConsumerPierceServiceImpl]执行异常"
								+ e.getMessage(), data, e);
			} else {
				exesb = (ExEsbException) e;
				exesb.setChannelName(provider);
				exesb.setServiceCode(identify.getTranID());
				exesb.setSubSystem("05");
			}
			JournalLogger.doErrorDataHeader(exesb);// 异常信息记入error日志
			if (log.isErrorEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("\n");
				sb.append("######[ConsumerMBSDServiceImpl]捕获运行时异常,开始打印异常信息...\n");
				sb.append("######[ESB错误编号]：" + exesb.getEsbErrorNo() + "\n");
				sb.append("######[ESB错误代码]：" + exesb.getErrorCode() + "\n");
				sb.append("######[ESB错误信息]：" + exesb.getMessage() + "\n");
				sb.append("######[ESB异常堆栈]：");
				if (log.isErrorEnabled()) {
					log.error(sb.toString(), exesb);
					log.error("\n" + "######[ConsumerMBSDServiceImpl]打印异常信息结束");
				}
			}

			// 组织异常返回报文
			try {
				if (log.isErrorEnabled()) {
					log.error("[接出服务组件]尝试组织异常返回报文...");
				}

				// Builds the error reply from the original request with flag "F"; if that fails,
				// DataTools builds a default reply from only the code and message.
				repData = EsbExceptionConfig.getEsbExceptionRetData(
						exesb.getErrorCode(), exesb.getMessage(), "F",
						oriData);

			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error("[接出服务组件]组织异常返回报文失败,返回默认异常报文");

				}
				repData = DataTools.getRetData(exesb.getErrorCode(),
						exesb.getMessage(), "F");
			}
			// Failure mapping runs only when a non-empty mapping ID is set; if the mapping throws,
			// the unmapped error reply is kept.
			if (identify.getMappingID() != null
					&& (!identify.getMappingID().equals(""))) {
				try {
					if (log.isErrorEnabled()) {
						log.error("[接出服务组件]开始异常映射");
					}
					repData = doErrorMapping(provider, repData);
				} catch (Exception ex) {
					if (log.isErrorEnabled()) {
						log.error("[接出服务组件]异常映射失败", ex);
					}
				}
			}

			// A new result drops any output or status set before the exception.
			result = new ServiceResult();
			result.setOutput(repData);
			result.setStatus(ServiceResultStatus.ERROR);

			return result;
		}finally{
			// Fills in any timestamp that was never set, for example when mapping failed before
			// the adapter call, so the journal entry has both. This block runs even after the
			// return in the catch block.
			if((JournalLogger.getProperties().getProperty("JTimeStamp2"))==null){
				JournalLogger.addJournalProp("JTimeStamp2",String.valueOf(System.currentTimeMillis()));
			}
			if((JournalLogger.getProperties().getProperty("JTimeStamp3"))==null){
				JournalLogger.addJournalProp("JTimeStamp3",String.valueOf(System.currentTimeMillis()));
			}
			// 记录Journal日志
			JournalLogger.doRecordResData(repData, null);
		}
		// 返回执行结果
		return result;
	}

	/**
	 * 设置对账状态
	 * 
	 * @param data
	 * @return 返回数据非空即为成功
	 */
	private boolean setCheckState(CompositeData data) {
		// Any non-null reply counts as success; its content is not checked.
		return data != null;

	}

	/**
	 * 请求报文数据映射
	 * 
	 * @param data
	 * @return
	 */
	private CompositeData doRequestMapping(String channel, CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]请求报文数据映射开始，映射前数据为[" + data + "]");
		}
		String mappingId = "ESBto" + channel;
		// 对发送数据进行映射
		CompositeData reqData = new CompositeData();
		// The body is deep-copied so that only the two header structs change. The mapping handler
		// is given the original data, and only SYS_HEAD and APP_HEAD are taken from its result.
		CompositeDataHelper.deepCopy(data, reqData);
		CompositeData mdata = mappingHandler.requestMapping(mappingId, data,
				channel);

		// The old headers are removed first so the mapped headers replace them.
		reqData.removeObject("SYS_HEAD");
		reqData.removeObject("APP_HEAD");
		reqData.addStruct("SYS_HEAD", mdata.getStruct("SYS_HEAD"));
		reqData.addStruct("APP_HEAD", mdata.getStruct("APP_HEAD"));

		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]请求报文数据映射完成，映射后为[" + reqData + "]");
		}
		return reqData;
	}

	/**
	 * 返回报文数据映射
	 * 
	 * @param data
	 * @return
	 */
	private CompositeData doResponseMapping(String channel, CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]返回报文数据映射开始，映射前数据为[" + data + "]");
		}
		String mappingId = "ESBto" + channel;
		// 对返回数据进行映射
		CompositeData resData = new CompositeData();
		// Same header-only swap as doRequestMapping, using the response mapping for the reply.
		CompositeDataHelper.deepCopy(data, resData);
		CompositeData mdata = mappingHandler.responseMapping(mappingId, data,
				channel);

		resData.removeObject("SYS_HEAD");
		resData.removeObject("APP_HEAD");
		resData.addStruct("SYS_HEAD", mdata.getStruct("SYS_HEAD"));
		resData.addStruct("APP_HEAD", mdata.getStruct("APP_HEAD"));

		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]返回报文数据映射完成，映射后为[" + data + "]");
		}
		return resData;
	}

	/**
	 * 出现异常后返回数据映射
	 * 
	 * @param data
	 * @return
	 */
	private CompositeData doErrorMapping(String channel, CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]返回报文数据映射开始，映射前数据为[" + data + "]");
		}
		// Unlike the request and response mappings, the whole failMapping result is returned, not
		// just its headers.
		String mappingId = "ESBto" + channel;
		// 对异常返回数据进行映射
		CompositeData mdata = mappingHandler.failMapping(mappingId, data,
				channel);
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]返回报文数据映射完成，映射后为[" + data + "]");
		}
		return mdata;
	}

	/**
	 * 使用渠道适配器发送数据
	 * 
	 * @param data
	 *            CompositeData 发送的报文数据
	 * @return CompositeData 返回的报文数据
	 */
	private CompositeData sendMSG(CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]adapter通讯接出开始，通信接出前数据为:[" + data + "]");
		}
		CompositeData repData = null;
		// The adapter returns an Object, which is cast here; a null reply is passed back for
		// execute to reject.
		repData = (CompositeData) adapter.doComm(data);
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]adapter通讯接出结束");
		}
		return repData;
	}

}
