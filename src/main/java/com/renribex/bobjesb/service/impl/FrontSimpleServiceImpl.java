/*
 * Sends one request to a back-end system and returns its reply as a service result. setConfig must
 * be called before execute: init looks up the session manager, communication adapter and converter
 * (always the component "Convert") by name and reads maxByte, provider, packageType and channel.
 * execute writes the channel into the request header and builds an Identify from the session's
 * one. It then packs the request, sends it through the adapter, checks the reply's size and
 * unpacks it. Missing SYS_HEAD or APP_HEAD structs are copied from the request, and journal
 * timestamps JTimeStamp2 and JTimeStamp3 bracket the adapter call.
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
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;
import com.renribex.integrator.channel.platform.service.SimpleService;
import com.renribex.integrator.channel.platform.service.config.ServiceConfig;
import com.renribex.integrator.channel.platform.session.SessionManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FrontSimpleServiceImpl implements SimpleService {

	private static Log log = LogFactory.getLog(FrontSimpleServiceImpl.class);

	/**
	 * Resolved in init from the "session" parameter; execute reads the request's "identify" entry
	 * from it.
	 */
	protected SessionManager sessionManager = null;

	/*
	 * 返回报文字节数的最大值，超过认为错误
	 */
	private int maxByte = 0;

	/**
	 * Kept so init can read the adapter name through this.config, which setConfig assigns first.
	 */
	private ServiceConfig config = null;

	/*
	 * 通讯适配器
	 */
	protected Adapter adapter = null;

	/**
	 * Used as the channel on the identify for both packing and unpacking, and as the channel name
	 * on wrapped exceptions.
	 */
	private String provider = "";

	private String channel = "";

	/**
	 * When non-empty, replaces the session's transaction ID on the identify in both directions.
	 */
	private String packageType = "";

	private MessageConverter converter;

	/**
	 * 根据组件配置信息进行初始化
	 * 
	 * @param conf
	 *            组件配置
	 */
	public void setConfig(ServiceConfig conf) {
		// The assignment must come before init, because init reads adapterName through this.config
		// rather than its argument.
		this.config = conf;
		init(conf);
	}

	/**
	 * 读取会话管理器、通讯适配器、报文转换器及其他配置参数
	 * 
	 * @param config
	 */
	private void init(ServiceConfig config) {
		// A null config leaves every field at its default.
		if (config != null) {

			ComponentManager manager = ComponentManagerGetter.getManager();

			// 获取会话管理器
			String sessionManagerName = config.getParameter("session");
			sessionManager = (SessionManager) manager.getComponent(sessionManagerName);

			if (null != config.getParameter("maxByte")) {
				// A non-numeric value makes parseInt throw; zero or a negative value turns the
				// reply length check in execute off.
				maxByte = Integer.parseInt(config.getParameter("maxByte"));
			}

			String adapterName = this.config.getParameter("adapterName");
			// A missing or empty adapter name is only logged, and adapter stays null.
			if (adapterName == null || "".equals(adapterName)) {
				if (log.isErrorEnabled()) {
					log.error("[接出服务组件]未配置通讯接出适配器, 请检查");
				}
			} else {
				adapter = (Adapter) manager.getComponent(adapterName);
			}

			if (null != config.getParameter("provider")) {
				provider = config.getParameter("provider");
			}
			if (null != config.getParameter("packageType")) {
				packageType = config.getParameter("packageType");
			}
			if (null != config.getParameter("channel")) {
				channel = config.getParameter("channel");
			}

			converter = (MessageConverter) manager.getComponent("Convert");
		}
	}

	/**
	 * 执行组件
	 */
	public ServiceResult execute(CompositeData data) {

		// A blank channel leaves CONSUMER_SVR_ID untouched; otherwise an existing field is
		// overwritten, or a string field is created and added to SYS_HEAD.
		if (channel != null && channel.trim().length() != 0) {
			// 取得请求数据结构SYS_HEAD中消费者服务标识CONSUMER_SVR_ID字段
			Field svrId = data.getStruct("SYS_HEAD").getField("CONSUMER_SVR_ID");
			if (svrId == null) {
				svrId = DataTools.getStringField(channel);
				data.getStruct("SYS_HEAD").addField("CONSUMER_SVR_ID", svrId);
			}
			svrId.setValue(channel);
		}

		if (log.isInfoEnabled()) {
			log.info("[接出服务组件]执行开始，请求数据为:\n[" + data + "]");
		}

		// The request reference is kept so addSysData can copy its headers into the reply.
		CompositeData oriData = data;
		ServiceResult result = new ServiceResult();
		CompositeData repData = null;
		// 从session中取报文识别信息
		Identify identify = (Identify) sessionManager.getSessionValue("identify");
		// Mapping and service IDs come from the session identify, and the channel comes from
		// provider; with packageType "X" the transaction ID becomes "X" instead of the session
		// one.
		Identify channelIdentify = IdentifyFactory.getInstance();
		channelIdentify.setChannel(provider);
		channelIdentify.setMappingID(identify.getMappingID());
		channelIdentify.setServiceID(identify.getServiceID());

		if (packageType == null || packageType.length() == 0) {
			channelIdentify.setTranID(identify.getTranID());
		} else {
			channelIdentify.setTranID(this.packageType);
		}
		try {
			byte[] reqByte = pack(data, channelIdentify);
			if (null == reqByte) {
				throw new ExEsbException("60", "E301", "[接出服务组件]上送数据打包结果为空", data);
			}
			if (log.isDebugEnabled()) {
				log.debug("[接出服务组件]开始调用通讯适配器进行通讯接出,接出数据为：[" + (new String(reqByte)) + "]");
			}
			// These stamps record the times just before and just after the adapter call.
			JournalLogger.addJournalProp("JTimeStamp2", System.currentTimeMillis());
			byte[] commByte = this.sendMSG(reqByte);
			JournalLogger.addJournalProp("JTimeStamp3", System.currentTimeMillis());
			if (null == commByte) {
				if (log.isWarnEnabled()) {
					log.warn("[接出服务组件]后台服务系统没有返回结果");
				}
				throw new ExEsbException("60", "E002", "[接出服务组件]服务系统返回数据为空", data);
			}
			// With maxByte 4096, a 5000-byte reply raises E008; with maxByte 0 any length passes.
			if (commByte.length > maxByte && maxByte > 0) {
				if (log.isWarnEnabled()) {
					log.warn("[接出服务组件]后台服务系统返回报文超长,返回报文长度为[" + commByte.length + "]约定最大长度为[" + maxByte + "]");
				}
				throw new ExEsbException("60", "E008",
						"[接出服务组件]后台服务系统返回报文超长,返回报文长度为[" + commByte.length + "]约定最大长度为[" + maxByte + "]", data);
			}
			if (log.isDebugEnabled()) {
				log.debug("[接出服务组件]对返回结果进行拆包处理");
			}
			repData = unPack(commByte, channelIdentify);
			if (null == repData) {
				if (log.isWarnEnabled()) {
					log.warn("[接出服务组件]服务系统返回数据非法,拆包后为空");
				}
				throw new ExEsbException("60", "E007", "[接出服务组件]服务系统返回数据非法,拆包后为空", repData);
			}
			repData = this.addSysData(repData, oriData);
			result.setOutput(repData);
			// The status depends only on setCheckState, which here checks that the reply is not
			// null.
			if (setCheckState(repData)) {
				result.setStatus(ServiceResultStatus.SUCCESS);
			} else {
				result.setStatus(ServiceResultStatus.ERROR);
			}
			if (log.isInfoEnabled()) {
				log.info("[接出服务组件]执行结束, 返回结果" + repData);
			}
		} catch (ExEsbException ex) {
			// ExEsbException instances, including the E301, E002, E008 and E007 thrown above,
			// propagate as they are.
			throw ex;
		} catch (Exception e) {
			// Any other exception is logged and wrapped as E999 with provider, the session
			// transaction ID and subsystem "05".
			if (log.isErrorEnabled()) {
				log.error("[接出服务组件]服务执行异常", e);
			}
			ExEsbException exesb = null;
			if (e instanceof ExEsbException) {
				exesb = (ExEsbException) e;
				exesb.setChannelName(provider);
				exesb.setServiceCode(identify.getTranID());
				exesb.setSubSystem("05");
			} else {
				exesb = new ExEsbException(provider, identify.getTranID(), "05", "60", "E999",
						"[接出服务组件]执行捕获ESB未定义异常", data, e);
			}

			throw exesb;
		}finally{
			// If pack or the adapter fails first, the missing stamps are filled with the current
			// time as strings, so both entries always exist afterwards.
			if (JournalLogger.getProperties().getProperty("JTimeStamp2") == null) {
				JournalLogger.addJournalProp("JTimeStamp2", String.valueOf(System.currentTimeMillis()));
			}
			if (JournalLogger.getProperties().getProperty("JTimeStamp3") == null) {
				JournalLogger.addJournalProp("JTimeStamp3", String.valueOf(System.currentTimeMillis()));
			}
			// On failure paths repData is still null and the exception thrown is kept.
			if (repData != null) {
				DataTools.checkStatus(repData);
			}
		}
		return result;
	}

	/**
	 * Only adds structs the reply lacks and leaves existing ones alone; the same response object
	 * is returned.
	 */
	private CompositeData addSysData(CompositeData response, CompositeData request) {
		if (!response.contains("SYS_HEAD")) {
			if (log.isWarnEnabled()) {
				log.warn("[接出服务组件]服务系统返回数据不包含SYS_HEAD结构体,系统自动添加请求数据SYS_HEAD结构体");
			}
			response.addStruct("SYS_HEAD", request.getStruct("SYS_HEAD"));
		}
		if (!response.contains("APP_HEAD")) {
			if (log.isWarnEnabled()) {
				log.warn("[接出服务组件]服务系统返回数据不包含APP_HEAD结构体,系统自动添加请求数据APP_HEAD结构体");
			}
			response.addStruct("APP_HEAD", request.getStruct("APP_HEAD"));
		}
		return response;
	}

	/**
	 * 发送报文并等待服务系统返回结果
	 * @param data 打包后报文
	 * @return byte[]
	 */
	private byte[] sendMSG(byte[] data) {
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]adapter通讯接出开始");
		}
		// The adapter result is cast to a byte array; execute turns a null reply into E002.
		byte[] repData = (byte[]) this.adapter.doComm(data);
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]adapter通讯接出结束");
		}
		return repData;
	}

	/**
	 * 组装请求报文
	 * @param data数据
	 *            CompositeData
	 * @param identify
	 *            Identify
	 * @return byte[] 打包好的请求报文
	 */
	protected byte[] pack(CompositeData data, Identify identify) {
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]请求报文组包开始");
		}
		byte[] response = null;
		try {
			// Any converter failure becomes E301, with the request data attached.
			response = converter.pack(data, identify);
		} catch (Exception e) {
			throw new ExEsbException("60", "E301", "[接出服务组件]上送数据打包异常", data, e);
		}
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]报文组包结束");
		}
		return response;
	}

	/**
	 * 处理返回报文，将报文解析为CompositeData
	 * @param data返回报文
	 * @param identify系统识别信息
	 * @return CompositeData
	 */
	protected CompositeData unPack(byte[] data, Identify identify) {
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]返回报文拆包开始");
		}
		// The channel and the packageType override are applied to the identify again before the
		// converter parses the reply.
		identify.setChannel(this.provider);
		if (!this.packageType.equals("")) {
			identify.setTranID(packageType);

		}
		CompositeData tranData = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("[接出服务组件]接收到的返回报文为[" + (new String(data)) + "]");
			}
			tranData = converter.unpack(data, identify);
		} catch (Exception e) {
			// Parse failures become E301, with no data attached because no reply structure exists
			// yet.
			throw new ExEsbException("60", "E301", "[接出服务组件]返回数据拆包异常", null, e);
		}
		if (log.isDebugEnabled()) {
			log.debug("[接出服务组件]报文组包结束");
		}
		return tranData;
	}

	/**
	 * 判断执行结果成功或失败
	 * @param data 响应数据
	 * @return boolean成功则返回true,失败则返回false
	 */
	public boolean setCheckState(CompositeData data) {
		// Only a null response counts as failure.
		if (data != null) {
			return true;
		}

		return false;
	}
}
