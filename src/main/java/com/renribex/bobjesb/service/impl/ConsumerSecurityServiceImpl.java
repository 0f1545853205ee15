/*
 * Sends a request out through a configured communication adapter as raw bytes and turns the reply
 * bytes back into composite data. setConfig must run before execute, because it looks up the
 * session manager, the adapter, the provider name, the package type and the "Convert" converter
 * from the component manager. execute reads the caller's identity from the session and builds an
 * outbound identity whose channel is the provider and whose transaction id is the configured
 * package type or the caller's own. It then calls pack, sendMessage and unPack in that order.
 * Failures leave as ExEsbException with group "60" and a code such as E001, E002, E006, E007 or
 * E301.
 */
package com.renribex.bobjesb.service.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;
import com.renribex.integrator.channel.platform.service.SimpleService;
import com.renribex.integrator.channel.platform.service.config.ServiceConfig;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 标题：ConsumerSecurityServiceImpl 功能描述：简单服务接出组件实现类
 * 
 */
public class ConsumerSecurityServiceImpl implements SimpleService {

	/**
	 * 日志输出组件
	 */
	private static Log log = LogFactory
			.getLog(ConsumerSecurityServiceImpl.class);

	/**
	 * 服务配置容器
	 */
	private ServiceConfig config = null;

	/**
	 * 会话容器
	 */
	private SessionManager sessionManager = null;

	/**
	 * 适配器接口
	 */
	private Adapter adapter = null;

	/**
	 * 标准报文转换组件
	 */
	private MessageConverter converter;

	/**
	 * 提供方系统名称
	 */
	private String provider = "";

	/**
	 * 报文包类型
	 */
	private String packageType = "";

	/**
	 * 服务配置项
	 * 
	 * @param config
	 *            服务配置容器
	 */
	public void setConfig(ServiceConfig config) {
		this.config = config;
		// Initialisation runs on every call, so a later config replaces every component looked up
		// before.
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

			// this.config is the same object as the parameter here, because setConfig assigns the
			// field first. A missing adapter name only logs an error, so adapter stays null and a
			// later send through it fails and reaches execute's generic catch as E006.
			String adapterName = this.config.getParameter("adapterName");
			if (adapterName != null && !"".equals(adapterName)) {
				adapter = (Adapter) manager.getComponent(adapterName);
			} else {
				if (log.isErrorEnabled()) {
					log.error("接出服务未配置通讯接出适配器, 请检查");
				}
			}

			// provider and packageType keep their empty-string defaults when the parameter is
			// absent; execute and unPack treat an empty packageType as not configured.
			if(null!=config.getParameter("provider")){
				provider = config.getParameter("provider");
			}
			
			if(null!=config.getParameter("packageType")){
				packageType = config.getParameter("packageType");
			}
			converter = (MessageConverter) manager.getComponent("Convert");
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
			log.debug("简单服务开始处理请求, 将请求接出..");
		}

		if (log.isInfoEnabled()) {
			log.info("服务请求获取到数据为：[" + data + "]");
		}

		HashMap<String, Long> timeMap = null;
		String serviceName = null;
		Field fieldTmp = null;
		ServiceResult result = new ServiceResult();
		CompositeData repData = null;
		byte[] backcd = null;
		// The session identity stored under "identify" supplies the inbound channel and the
		// mapping, service and transaction ids copied below.
		Identify identify = (Identify) sessionManager.getSessionValue("identify");

		String channelName = identify.getChannel();

		if (channelName == null || channelName.equals("")) {
			throw new ExEsbException("60", "E001", "请求数据缺少渠道名!", data);
		} else {
			// A missing SERVICE_CODE field gives E001 here, and a null or empty value gives the
			// same code in the else branch below.
			fieldTmp = data.getStruct("SYS_HEAD").getField("SERVICE_CODE");
			if (fieldTmp == null) {
				throw new ExEsbException("60", "E001", "请求数据缺少服务名!",data);
			}

			serviceName = fieldTmp.strValue();
			if (serviceName != null && !serviceName.equals("")) {

				if (data.getStruct("SYS_HEAD").contains("SERVICE_CHANNEL")) {
					data.getStruct("SYS_HEAD").addField("SERVICE_CHANNEL",
							DataTools.getStringField(channelName));
				}

				// This identity describes the outbound call: the provider becomes the channel, and
				// the mapping and service ids come from the caller.
				Identify channelIdentify = IdentifyFactory.getInstance();
				channelIdentify.setChannel(provider);
				channelIdentify.setMappingID(identify.getMappingID());
				channelIdentify.setServiceID(identify.getServiceID());

				// Example: with packageType "ABC" the converter is keyed by "ABC"; with
				// packageType empty the caller's transaction id passes through unchanged.
				if(packageType == null || packageType.length() == 0){
					channelIdentify.setTranID(identify.getTranID());
				}else{
					channelIdentify.setTranID(packageType);
				}
				

				try {
					// pack wraps converter exceptions as E301, and a null result is also reported
					// as E301 just below.
					byte[] reqByte = pack(data, channelIdentify);
					if (null == reqByte) {
						throw new ExEsbException("60", "E301", "上送数据打包结果为空", data);
					}

					if (log.isDebugEnabled()) {
						log.debug("接出服务开始调用通讯适配器进行通讯接出,接出数据为：["
								+ new String(reqByte) + "]");
					}

					backcd = sendMessage(reqByte);

					timeMap = new HashMap<String, Long>();
					Long inTime = System.currentTimeMillis();
					timeMap.put(channelName, inTime);

					if (backcd == null) {
						if (log.isErrorEnabled()) {
							log.error("远程服务执行结果为空");
						}
						throw new ExEsbException("60", "E002", "远程服务执行结果为空!",data);
					}

					if (log.isDebugEnabled()) {
						log.debug("接出服务对返回结果进行拆包处理");
					}
					
					repData = unPack(backcd, channelIdentify);
					
					if(null == repData){
						if(log.isWarnEnabled()){
							log.warn("服务系统返回数据非法,拆包后为空");
						}
						throw new ExEsbException("60", 
								"E007", "服务系统返回数据非法,拆包后为空",data);
					}
					
					result.setOutput(repData);
					result.setStatus(ServiceResultStatus.SUCCESS);

				} catch (ExEsbException ex) {
					// ExEsbException passes through untouched so that its own code survives; only
					// other exceptions are wrapped as E006 with the cause attached.
					throw ex;
				} catch (Exception e) {
					if (log.isErrorEnabled()) {
						log.error("远程服务发送请求失败！服务未启动或启动时发生异常!", e);
					}
					throw new ExEsbException("60", "E006", "远程服务调用失败:"
							+ e.getMessage(), data, e);
				}
			} else {
				throw new ExEsbException("60", "E001", "请求数据缺少服务名!", data);
			}
		}

		return result;
	}

	/**
	 * 发送数据到接出适配器
	 * 
	 * @param data
	 *            接出数据
	 * @return 接出返回数据
	 */
	private byte[] sendMessage(byte[] data) {
		if (log.isDebugEnabled()) {
			log.debug("Adapter通讯接出开始");
		}

		byte[] repData = (byte[]) adapter.doComm(data);

		if (log.isDebugEnabled()) {
			log.debug("Adapter通讯接出结束");
		}

		return repData;
	}

	/**
	 * 请求报文打包处理
	 * 
	 * @param data
	 *            通讯数据
	 * @param identify  标志组件
	 * @return 打包后发送数据
	 */
	private byte[] pack(CompositeData data, Identify identify) {

		if (log.isDebugEnabled()) {
			log.debug("请求报文组包开始");
		}

		byte[] response = null;
		try {
			// 生成符合标准交易格式的通信数据
			response = converter.pack(data, identify);
		} catch (Exception e) {
			throw new ExEsbException("60", "E301", "上送数据打包异常", data,e);
		}

		if (log.isDebugEnabled()) {
			log.debug("报文组包结束");
		}

		return response;
	}

	/**
	 * 响应报文拆包处理
	 * 
	 * @param data
	 *            通信数据
	 * @param identify  标志组件
	 * @return 拆包后数据
	 */
	private CompositeData unPack(byte[] data, Identify identify) {

		if (log.isDebugEnabled()) {
			log.debug("返回报文拆包开始");
		}
		
		// Provider and package type are set on the identity again, so unpacking uses the same keys
		// as packing; an empty packageType leaves the transaction id as execute set it.
		identify.setChannel(provider);
		
		if(!packageType.equals("")){
			identify.setTranID(packageType);
		}
		
		CompositeData tranData = null;
		try {
			if(log.isDebugEnabled()){
				log.debug("接收到的返回报文为["+new String(data)+"]");
			}

			tranData = converter.unpack(data, identify);

		} catch (Exception e) {
			// The exception carries no data object here, only the message and the cause.
			throw new ExEsbException("60", "E301", "返回数据拆包异常", null, e);
		}

		if (log.isDebugEnabled()) {
			log.debug("报文组包结束");
		}

		return tranData;
	}

}
