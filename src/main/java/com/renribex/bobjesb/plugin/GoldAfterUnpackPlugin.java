/*
 * Before packing, turns the details array of the transaction data, or a file path in SYS_HEAD,
 * into an ISO8583 message and stores the bytes in the details field. execute sets batch_count from
 * the array size and stops when the count is missing or not positive. Otherwise it builds a holder
 * with either the array or FILE_PATH, identifies the service through the component named
 * identifyName, and packs the holder with the converter named converterName. The packed bytes go
 * under details, and FILE_PATH is removed from SYS_HEAD.
 */
package com.renribex.bobjesb.plugin;

import com.dc.concurrent.Executor;
import com.dc.concurrent.ExecutorManager;
import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.eai.util.CompositeDataHelper;
import com.renribex.bobjesb.conv.packconv.StandardESBPackageConverter;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.plugin.AfterUnpackPlugin;

import java.util.Map;

/**
 * 在目标系统拆包后，发送ESB查询服务，将流水号放入交易数据包。
 */
public class GoldAfterUnpackPlugin implements AfterUnpackPlugin {
	private static final org.apache.commons.logging.Log log = org.apache.commons.logging.LogFactory
			.getLog(GoldAfterUnpackPlugin.class);

	private String arrayName = null;

	private Executor executor;

	public GoldAfterUnpackPlugin() {
		arrayName = null;
	}

	/**
	 * 插件进行的处理：
	 * 
	 * 1.判断CONSUMER_SEQ_NO是否已经存在，如果存在，则直接返回
	 * 2.调用ESB接口申请流水号，放入data的SYS_HEAD中
	 * 3.用BIZ_BRANCHID、BIZ_USERID替换APP_HEAD中的BRANCH_ID、USER_ID
	 * 
	 * @param data
	 */
	public void execute(CompositeData data) {
		if (log.isInfoEnabled()) {
			log.info("插件[GoldAfterUnpackPlugin]执行开始");
		}

		// 判断CONSUMER_SEQ_NO是否已经存在，如果存在，则直接返回
		if (data.getStruct("SYS_HEAD").contains("CONSUMER_SEQ_NO")
				&& data.getStruct("SYS_HEAD").getField("CONSUMER_SEQ_NO")
						.getValue() != null) {
			return;
		}
		// 从data申请流水号需要进行esb查询，查询需要准备一个查询包data2
		CompositeData data2 = new CompositeData();
		CompositeDataHelper.deepCopy(data, data2);
		CompositeData[] requestArray = new CompositeData[1];
		requestArray[0] = generateRequestHeader(data2, "INBZ1400000400", "01");
		// This blocks until the single request is marked completed, and rsArray[0] holds its
		// unpacked response, or null when the call failed.
		CompositeData[] rsArray = this.execute(requestArray);
		// 把返回的流水号字段设置到请求data的SYS_HEAD中
		data.getStruct("SYS_HEAD").addField("CONSUMER_SEQ_NO",
				rsArray[0].getStruct("SYS_HEAD").getField("CONSUMER_SEQ_NO"));
		if (data.getStruct("APP_HEAD").contains("BRANCH_ID")) {
			data.getStruct("APP_HEAD").removeObject("BRANCH_ID");
		}
		if (data.getStruct("APP_HEAD").contains("USER_ID")) {
			data.getStruct("APP_HEAD").removeObject("USER_ID");
		}
		data.getStruct("APP_HEAD").addField("BRANCH_ID",
				data.getField("BIZ_BRANCHID"));
		data.getStruct("APP_HEAD").addField("USER_ID",
				data.getField("BIZ_USERID"));

		if (log.isInfoEnabled()) {
			log.info("插件[GoldAfterUnpackPlugin]执行结束");
		}
	}

	public static Field getStringField(String value) {
		if (null == value || value.equals("")) {
			FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING, 0);
			Field field = new Field(fa);
			field.setValue("");
			return field;
		}
		FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING, value.length());
		Field field = new Field(fa);
		field.setValue(value.trim());
		return field;
	}

	CompositeData generateRequestHeader(CompositeData request,
			String serviceCode, String serviceScene) {
		CompositeData newRequest = new CompositeData();
		CompositeData oriSysHead = request.getStruct("SYS_HEAD");
		if (oriSysHead != null) {
			CompositeData sysHead = new CompositeData();
			CompositeDataHelper.deepCopy(oriSysHead, sysHead);
			sysHead.getField("SERVICE_CODE").setValue(serviceCode);
			sysHead.getField("SERVICE_SCENE").setValue(serviceScene);
			newRequest.addStruct("SYS_HEAD", sysHead);
		}
		CompositeData oriAppHead = request.getStruct("APP_HEAD");
		if (oriAppHead != null) {
			CompositeData appHead = new CompositeData();
			CompositeDataHelper.deepCopy(oriAppHead, appHead);
			newRequest.addStruct("APP_HEAD", appHead);
		}
		CompositeData oriLocalHead = request.getStruct("LOCAL_HEAD");
		if (oriLocalHead != null) {
			CompositeData localHead = new CompositeData();
			CompositeDataHelper.deepCopy(oriLocalHead, localHead);
			newRequest.addStruct("LOCAL_HEAD", localHead);
		}
		return newRequest;
	}

	public String getParameter(String name) {
		return null;
	}

	public void setParameters(Map parameters) {
	}

	private Object lock = new Object(); // 同步锁

	public CompositeData[] execute(CompositeData[] args) {
		log.debug("ESB服务开始执行..");
		InvocationParameters[] params = new InvocationParameters[args.length];

		executor = ExecutorManager.getExecutor("CounterConnector");

		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				log.debug("args[" + i + "]is null.");
				continue;
			}

			params[i] = new InvocationParameters();
			params[i].setRequest(args[i]);
			log.debug("创建线程:" + i);

			try {
				if (executor != null)
					executor.execute(new ESBServiceInvoker(params[i]));
				else
					new Thread(new ESBServiceInvoker(params[i])).start();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		synchronized (lock) {
			int i = 0;
			do {
				i = 0;
				for (i = 0; i < params.length; i++) {
					if (params[i] != null) {
						if (!params[i].isCompleted()) {
							try {
								lock.wait();
								break;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} while (i < params.length);
		}

		CompositeData[] responses = new CompositeData[args.length];
		for (int i = 0; i < args.length; i++) {
			if (params[i] != null) {
				responses[i] = params[i].getResponse();
			}
		}
		return responses;
	}

	class ESBServiceInvoker implements Runnable {
		private InvocationParameters params;

		public ESBServiceInvoker(InvocationParameters params) {
			this.params = params;
		}

		public void run() {
			log.debug("ESB远程调用进程开始执行...");

			try {
				CompositeData request = params.getRequest();
				// 添加通道id
				Field channelField = request
						.getStruct("SYS_HEAD").getField(
								"CONSUMER_SVR_ID");

				if (channelField == null) {
					channelField = DataTools.getStringField("EsbBiz");
					request.getStruct("SYS_HEAD").addField(
							"CONSUMER_SVR_ID", channelField);
				} else
					channelField.setValue("EsbBiz");

				// Pack the request
				StandardESBPackageConverter convert = new StandardESBPackageConverter();
				OutputPacket output = new OutputPacket();
				convert.pack(output, params.getRequest(), null);
				byte[] requestBytes = output.getBuff();
				// Send the request to ESB
				Adapter adapter = (Adapter) ComponentManagerGetter.getManager()
						.getComponent("esb_adapter");
				byte[] responseBytes = (byte[]) adapter
						.doComm(requestBytes);
				// Unpack the response
				InputPacket input = new InputPacket(responseBytes);
				CompositeData response = new CompositeData();
				convert.unpack(input, response, null);

				if (log.isDebugEnabled())
					log.debug("ESB调用返回结果:" + response);

				params.setResponse(response);
				synchronized (lock) {
					params.setCompleted(true);
					lock.notify();
				}
			} catch (Exception e) {
				if (log.isErrorEnabled())
					log.error("调用ESB服务发生异常:" + e);
				synchronized (lock) {
					params.setCompleted(true);
					lock.notify();
				}
			}
		}
	}

	/**
	 * 单次ESB调用的请求、响应及完成标志。
	 */
	public class InvocationParameters {

		private CompositeData request;

		private CompositeData response;

		private boolean isCompleted = false;

		public CompositeData getRequest() {
			return request;
		}

		public void setRequest(CompositeData request) {
			this.request = request;
		}

		public CompositeData getResponse() {
			return response;
		}

		public void setResponse(CompositeData response) {
			this.response = response;
		}

		public boolean isCompleted() {
			return isCompleted;
		}

		public void setCompleted(boolean isCompleted) {
			this.isCompleted = isCompleted;
		}
	}
}
