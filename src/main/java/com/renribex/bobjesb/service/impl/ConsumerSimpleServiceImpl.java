/*
 * Forwards a request into the ESB as a normalized message, wrapped in fault checks, flow-control
 * tokens and journal timing. setConfig must run first so the session manager can be found. execute
 * reads the caller's identity and checks the service for faults when esb.faultservice is "true".
 * It then writes the swap file, asks flow control for a token when esb.token is "true", and sends
 * the message through the data-in adapter. Reply header parameters are merged into the
 * thread-local properties and the journal, and the finally block returns the token and fills in
 * any timestamp still missing.
 */
package com.renribex.bobjesb.service.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.dc.esb.adapter.AdapterHelper;
import com.dc.esb.adapter.DataAdapter;
import com.dc.esb.adapter.data.DataInAdapterImpl;
import com.dc.esb.flowcontrol.impl.client.ClientDispatch;
import com.dc.esb.flowcontrol.impl.client.ClientFaultCheck;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.launcher.ESBLauncher;
import com.dc.esb.nm.NormalizedMessage;
import com.dc.esb.service.impl.DefaultInvokeService;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.service.SimpleService;
import com.renribex.integrator.channel.platform.service.config.ServiceConfig;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 标题：ConsumerSimpleServiceImpl 功能描述：简单服务接出组件实现类
 * 
 * 
 */
public class ConsumerSimpleServiceImpl implements SimpleService {

	/**
	 * 日志输出组件
	 */
	private static Log log = LogFactory.getLog(ConsumerSimpleServiceImpl.class);

	/**
	 * 服务配置容器
	 */
	private ServiceConfig config = null;

	/**
	 * 会话容器
	 */
	private SessionManager sessionManager = null;

	/**
	 * 服务配置项
	 * 
	 * @param config
	 *            服务配置容器
	 */
	public void setConfig(ServiceConfig config) {
		this.config = config;
		init(config);
	}

	/**
	 * 接出组件初始化操作
	 * 
	 * @param config
	 *            参数配置容器
	 */
	private void init(ServiceConfig config) {
		if (config != null) {
			ComponentManager manager = ComponentManagerGetter.getManager();
			String sessionManagerName = config.getParameter("session");
			sessionManager = (SessionManager) manager
					.getComponent(sessionManagerName);

		}

	}

	/**
	 * 接出服务执行命令
	 * 
	 * @param data
	 *            数据对象
	 * @return 执行结果
	 */
	public ServiceResult execute(CompositeData data) {

		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]开始处理请求, 将请求接出..");
		}

		ServiceResult result = new ServiceResult();
		CompositeData backcd = new CompositeData();
		// The channel of the session identity is the key for the fault check, the token request
		// and both messages built below.
		Identify identify = (Identify) sessionManager
				.getSessionValue("identify");

		String channelName = identify.getChannel();
		String isEsbtoken = "false";
		String serviceName = null;
		String tokenID = null;
		boolean isToken = true;

		try {
			serviceName = data.getStruct("SYS_HEAD").getField("SERVICE_CODE")
					.strValue();
			// Characters 4 to 7 of the service code give the message type; for "ABCD9100EF" the
			// type is "9100", which turns off token handling both here and in the finally block. A
			// code shorter than eight characters makes substring throw, and the generic catch
			// turns that into E006.
			String messageType = serviceName.substring(4, 8);
			
			if (messageType.equals("9100")){
				isToken = false;
			}

			if (log.isDebugEnabled()) {
				log.debug("[接出服务组件]服务系统故障检查开始");
			}

			//故障服务检查功能
			String faultservice = ESBConfig.getConfig().getProperty(
			"esb.faultservice");
			// Only the exact string "true" turns the check on, so a missing property leaves it
			// off; esb.token follows the same rule below.
			if ("true".equals(faultservice)) {
				// 故障服务检查功能
				if (getFault(channelName, serviceName)) {
					if (log.isErrorEnabled()) {
						log.error("[接出服务组件]服务："+"["+serviceName+"]"+"有故障，不能执行!");
					}
					throw new ExEsbException("60", "E005",
							"[接出服务组件]服务有故障，不能执行!", data);
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("[接出服务组件]故障服务检查完成,开始令牌申请");
			}

			//写入交换文件
			DataTools.writeSwapFile(data);
			
			isEsbtoken = ESBConfig.getConfig().getProperty("esb.token");
			// When no token is granted, the method returns an ERROR result holding an E004 reply
			// built from the request, instead of throwing like the other failures; the finally
			// block still runs.
			if ("true".equals(isEsbtoken) && isToken) {
				tokenID = getToken(channelName, serviceName);
				if (tokenID == null || "".equals(tokenID)) {
					if (log.isErrorEnabled()) {
						log.error("[接出服务组件]令牌申请失败,不能执行");
					}
					backcd = DataTools.getRetData("E004",
							"[接出服务组件]令牌申请失败,不能执行", "F", data);
					result.setOutput(backcd);
					result.setStatus(ServiceResultStatus.ERROR);
					return result;
				}
				if (log.isDebugEnabled()) {
					log
							.debug("[接出服务组件]令牌申请成功,开始通讯接出,令牌号为：["
									+ tokenID + "]");
				}
			}
			// Before the call, the thread-local properties take the ESB flow number from the
			// journal and the service id, and reply header parameters are merged into the same
			// object afterwards.
			Properties prop = JMSThreadLocal.get();
			prop.put("ESBFlowNo", JournalLogger.getProperties().get("ESBFlowNo"));
			prop.put("ServiceId", serviceName);
			// JTimeStamp2 marks the moment before sending; a value from the reply header may
			// replace it below, and the finally block sets it only if it is still absent.
			JournalLogger.addJournalProp("JTimeStamp2", System
					.currentTimeMillis());
			//记录是否穿行信息
			JournalLogger.addJournalProp("ISPENETRATE", "0");
			
			Object[] obj = new Object[1];
			obj[0] = data;
			// The inner message wraps the request data and is logged at stage 1; its flow number
			// is reused for the outer message.
			NormalizedMessage msg = DataTools.buildNormalizedMessage(null,
					channelName, serviceName, obj);
			
			DefaultInvokeService defaultInvokeService = new DefaultInvokeService();
			defaultInvokeService.invokeFlowLogSerive(msg, msg.getHeader().getFlowNum(),
				1, null);
			
			if (log.isDebugEnabled()) {
				log.debug("[接出服务组件]发送的数据为：[" + data + "]");
			}
			Object[] reqObj = new Object[1];
			reqObj[0] = msg;
			
			// The outer message carries the inner message as body content 0, with both flow number
			// and uuid taken from the inner flow number; the reply is unwrapped the same way, one
			// level at a time.
			NormalizedMessage reqMsg = DataTools.buildNormalizedMessage(null,
					channelName, serviceName, reqObj);
			reqMsg.getHeader().setFlowNum(msg.getHeader().getFlowNum());
			reqMsg.getHeader().setUuid(msg.getHeader().getFlowNum());
			
			NormalizedMessage retMsg = sendMessage(reqMsg);
			retMsg = (NormalizedMessage) retMsg.getBody().getContent(0);
			JournalLogger.addJournalProp("JTimeStamp3", System
					.currentTimeMillis());
			
			// Reply header parameters override same-named keys in prop, and JTimeStamp2,
			// JTimeStamp3 and RespStatus from the reply replace the journal's local values only
			// when present.
			Properties tmpprop = retMsg.getHeader().getParameters();
			prop.putAll(tmpprop);
			JMSThreadLocal.set(prop);
			if (tmpprop.get("JTimeStamp2") != null) {
				JournalLogger.addJournalProp("JTimeStamp2", tmpprop
						.get("JTimeStamp2"));
			}

			if (tmpprop.get("JTimeStamp3") != null) {
				JournalLogger.addJournalProp("JTimeStamp3", tmpprop
						.get("JTimeStamp3"));
			}
			
			if (tmpprop.get("RespStatus") != null) {
				JournalLogger.addJournalProp("RespStatus", tmpprop
						.get("RespStatus"));
			}

			// The unwrapped reply is logged at stage 4, matching stage 1 for the request.
			defaultInvokeService.invokeFlowLogSerive(retMsg, retMsg.getHeader()
					.getFlowNum(), 4, null);
			
			backcd = (CompositeData) retMsg.getBody().getContent(0);
			//读取交换文件
			DataTools.readSwapFile(backcd);

			if (log.isDebugEnabled()) {
				log.debug("[接出服务组件]返回的数据为：[" + backcd + "]");
			}

			if (backcd == null) {
				if (log.isErrorEnabled()) {
					log.error("[接出服务组件]远程服务执行结果为空");
				}
				throw new ExEsbException("60", "E002", "[接出服务组件]远程服务执行结果为空!", data);
			}
			result.setOutput(backcd);
			result.setStatus(ServiceResultStatus.SUCCESS);

		} catch (ExEsbException ex) {
			// ExEsbException keeps its own code, such as E005 or E002; any other exception becomes
			// E006 with the cause attached.
			throw ex;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("[接出服务组件]远程服务发送请求失败！服务未启动或启动时发生异常!", e);
			}
			throw new ExEsbException("60", "E006", "远程服务调用失败:"
					+ e.getMessage(), data, e);
		} finally {
			// The same condition as the token request, so the token is handed back on every exit,
			// including the early ERROR return and thrown exceptions; restoreTokenID receives
			// whatever tokenID holds at that moment.
			if ("true".equals(isEsbtoken) && isToken) {
				try {
					ClientDispatch.getInstance().restoreTokenID(channelName,
							serviceName, tokenID);

				} catch (Exception e) {
					// Errors while returning the token are logged and not thrown, so they never
					// replace the result or an exception already in flight.
					if (log.isErrorEnabled()) {
						log.error("[接出服务组件]流量控制归还令牌发生错误", e);
					}
				}
			}
			// Both journal timestamps exist after every call, even when a failure came before they
			// were set.
			if (JournalLogger.getProperties().getProperty("JTimeStamp2") == null) {
				JournalLogger.addJournalProp("JTimeStamp2", String
						.valueOf(System.currentTimeMillis()));
			}

			if (JournalLogger.getProperties().getProperty("JTimeStamp3") == null) {
				JournalLogger.addJournalProp("JTimeStamp3", String
						.valueOf(System.currentTimeMillis()));
			}
		}

		return result;
	}

	/**
	 * 发送数据到接出适配器
	 * 
	 * @param nm
	 *            接出数据
	 * @return 接出返回数据
	 */
	private NormalizedMessage sendMessage(NormalizedMessage nm) {

		// 检查通信规范里的协议头参数,若缺失进行添加
		AdapterHelper.checkNMHeader(nm.getHeader());

		// The header is checked and completed before the message goes to the DataInAdapterImpl
		// instance, whose execute result is returned as is.
		DataAdapter dataAdapter = DataInAdapterImpl.getInstance();
		return dataAdapter.execute(nm);

	}

	/**
	 * 向流量控制申请令牌
	 * 
	 * @param channelName
	 *            申请服务的渠道号
	 * @param serviceName
	 *            申请服务的服务id
	 * @return令牌号
	 */
	private String getToken(String channelName, String serviceName) {

		String tokenID = null;
		Properties properties = null;
		try {
			// Any exception here is logged and treated as no token. A null or empty id returns
			// null, after logging the MESSAGE and ERRORMESSAGE entries when flow control supplied
			// them.
			properties = ClientDispatch.getInstance().getTokenProps(channelName,
					serviceName);
			tokenID = properties.getProperty(TokenKeywords.TOKENID);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("[接出服务组件]服务:[" + serviceName + "]申请令牌信息异常", e);
			}
		}

		if (tokenID == null || "".equals(tokenID)) {
			if (properties == null) {
				return null;
			}
			String msg = properties.getProperty(TokenKeywords.MESSAGE);

			if (msg != null) {

				if (log.isInfoEnabled()) {
					log.info("[接出服务组件]服务:[" + serviceName + "]申请令牌为空：["
							+ msg + "]");
				}
			}
			String errormsg = properties
					.getProperty(TokenKeywords.ERRORMESSAGE);

			if (errormsg != null) {

				if (log.isInfoEnabled()) {
					log
							.info("[接出服务组件]服务:[" + serviceName
									+ "]申请令牌错误：[" + errormsg + "]");
				}
			}
			return null;
		}

		return tokenID;

	}

	/**
	 * 故障服务检查
	 * 
	 * @param channelName
	 *            渠道名称
	 * @param serviceName
	 *            消息中的服务id
	 * @return 服务是否有故障，true-有故障，false-没故障
	 */
	private boolean getFault(String channelName, String serviceName) {

		// Only the lowest bit of ESBLauncher.started is tested.
		if ((ESBLauncher.started & 1) != 1){
			//ESB未启动，视为有故障
			return true;
		}
		
		// A null from ClientFaultCheck counts as a fault; any non-null value lets the service run.
		String allow = ClientFaultCheck.getInstance().getTokenID(channelName,
				serviceName);
		if (allow == null) {
			log.info("[接出服务组件]服务:[" + serviceName + "]有故障，不能执行!");
			return true;
		}
		return false;

	}

}
