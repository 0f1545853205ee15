/*
 * Passes a request CompositeData into the ESB as a NormalizedMessage and returns the CompositeData
 * from the reply body. setConfig must run first, because it stores the config and, through init,
 * reads the async flag and looks up the session manager that doComm depends on. doComm takes the
 * channel from the session's identify value and the service code from SYS_HEAD, then builds the
 * message with buildNormalizedMessage and executes it through DataInAdapterImpl. It records
 * request and response times in the journal and puts the reply header parameters into
 * JMSThreadLocal for the current thread. A missing service code or a null reply gives back an
 * error CompositeData rather than an exception.
 */
package com.renribex.bobjesb.adapter.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.config.AdapterConfig;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.esb.adapter.AdapterConstants;
import com.dc.esb.adapter.AdapterHelper;
import com.dc.esb.adapter.DataAdapter;
import com.dc.esb.adapter.data.DataInAdapterImpl;
import com.dc.esb.nm.Body;
import com.dc.esb.nm.Header;
import com.dc.esb.nm.NormalizedMessage;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.util.Properties;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 适配器组件，客户端与ESB的接口
 */
public class ESBAdapter implements Adapter
{
	private static Log log = LogFactory.getLog(ESBAdapter.class);
	
	/**
	 * 配置信息
	 */
	private AdapterConfig config;
	
	/**
	 * 同步异步标识
	 */
    private String asyncFlag=null;
    private static final String ASYNCFLAG="asyncFlag";
    
    /**
     * session 管理
     */
    private SessionManager sessionManager=null;

    /**
     * 设置配置信息
     */
	public void setConfig(AdapterConfig config) {
		this.config=config;
		this.init(config);
	}

	/**
	 * 获取配置信息
	 */
	public AdapterConfig getConfig() {
		return this.config;
	}
	
	/**
	 * Only place that sets asyncFlag and sessionManager; if doComm runs before setConfig, the null
	 * session manager fails and the failure surfaces as an E703 ExEsbException.
	 */
	private void init(AdapterConfig config){
    	this.asyncFlag=config.getAttribute(ASYNCFLAG);
    	ComponentManager cm = ComponentManagerGetter.getManager();
    	String sessionManagerName = config.getAttribute("session");
    	sessionManager= (SessionManager) cm.getComponent(sessionManagerName);
    	
    }

	/**
	 * 接出方实现类
	 */
	@Override
	public Object doComm(Object request) {
		if (log.isInfoEnabled()) {
			log.info("适配器通讯接出处理请求开始！");
		}

		CompositeData reqCD = null;
		CompositeData resCD = null;
		
		NormalizedMessage reqNM = null;
		NormalizedMessage resNM = null;
		Properties prop = new Properties();
		
		String channelName = null;
		String serviceName=null;
		Field fieldTmp = null;
		
		Identify identify=null;
		try {
			// If the session holds no identify value, the call on it fails and the failure is
			// rethrown below as E703.
			identify= (Identify) this.sessionManager.getSessionValue("identify");
			channelName =identify.getChannel();
			reqCD = (CompositeData) request;
			
			// 从系统头中取服务名
			fieldTmp = reqCD.getStruct("SYS_HEAD").getField(
					"SERVICE_CODE");
			// A missing SERVICE_CODE is answered with an error result (code E009, status F)
			// instead of an exception, so the ESB is never called.
			if (fieldTmp == null) {
				log.error("请求数据缺少服务名！");
				resCD = DataTools.getRetData("E009",
						"请求数据缺少服务名",
						"F");
				return resCD;
			}
			serviceName=fieldTmp.strValue();
			// 构造normalizedMessage
			reqNM = this.buildNormalizedMessage(null, channelName,serviceName, reqCD, prop);
			AdapterHelper.checkNMHeader(reqNM.getHeader());

			JournalLogger.addJournalProp("destReqTime",JournalLogger.getCurrentTime());
			DataAdapter dataAdapter = DataInAdapterImpl
					.getInstance();

			// 调用ESB
			resNM = dataAdapter.execute(reqNM);

			JournalLogger.addJournalProp("destResTime",JournalLogger.getCurrentTime());
			if (resNM == null) {
				resCD = DataTools.getRetData("E002",
						"远程服务执行结果为空",
						"F");
				return resCD;
			}
			
			// The reply's header parameters replace prop and are bound to the current thread, so
			// later code on the same thread can read them.
			prop=resNM.getHeader().getParameters();
			JMSThreadLocal.set(prop);
			// Only body slot 0 is read, the same slot buildNormalizedMessage writes the request
			// into.
			resCD = (CompositeData) resNM.getBody().getContent(0);
		} catch (ExEsbException e) {
			// Errors that are already ExEsbException pass through unchanged to keep their codes;
			// all other exceptions are wrapped as 70/E703 with the cause attached.
			throw e;
		} catch (Exception e) {
			
			throw new ExEsbException("70","E703","ESB适配器通信异常:"+e.getMessage(),null,e);
		} 
		if (log.isInfoEnabled()) {
			log.info("适配器通讯接出处理请求结束！");
		}
		return resCD;
	}

	/**
	 * 构造ESB报文
	 * @param fromProtocol 来源协议
	 * @param fromId 渠道名
	 * @param toId 服务名
	 * @param msg 消息数据
	 * @param prop 头部参数
	 */
	private NormalizedMessage buildNormalizedMessage(String fromProtocol,
			String fromId, String toId, Object msg,Properties prop) {
		NormalizedMessage nm = new NormalizedMessage();
		
		if(fromProtocol!=null){
			// Any protocol set here is overwritten at the end of the method with TCP, so the final
			// header protocol is TCP whatever is passed.
			nm.getHeader().setFromProtocol(fromProtocol);
		}
		// 设置header信息
		Header header = nm.getHeader();
		header.setFromid(fromId);
		// 设置服务名
		header.setToID(toId);
		header.setParameters(prop);
		
		header.setInitToID(header.getToID());
		// 设置报文信息
		Body body = nm.getBody();
		body.setContent(0, msg);
		// A single hyphen-free UUID (32 hex characters) serves as both uuid and flow number, so
		// the two values always match.
		String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		header.setUuid(uuid);
		header.setFlowNum(uuid);
		header.setAsyn(asyncFlag);
		nm.getHeader().setFromProtocol(AdapterConstants.FROM_PROTOCAL.TCP.name());
		return nm;
	}

}
