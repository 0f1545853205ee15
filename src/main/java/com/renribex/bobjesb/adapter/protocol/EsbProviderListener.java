/*
 * Processes messages from the ESB JMS queue. Admin messages go straight to the admin manager. All
 * other messages are normalized into a NormalizedMessage, their request CompositeData is extracted
 * (unpacked from bytes if needed) and swap files are read. The message is then passed to the
 * data-out adapter, either queued asynchronously or invoked synchronously. On the synchronous
 * path, the response CompositeData has its swap files written and is packed back to bytes when the
 * request arrived as bytes. Any exception becomes an ExEsbException whose error response replaces
 * the reply content. The reply headers are merged into addHeaders before the body bytes are
 * returned.
 */
package com.renribex.bobjesb.adapter.protocol;

import com.dc.eai.data.CompositeData;
import com.dc.esb.adapter.AdapterHelper;
import com.dc.esb.adapter.asyn.Message;
import com.dc.esb.adapter.asyn.MessageProducer;
import com.dc.esb.adapter.asyn.impl.MsgFactroy;
import com.dc.esb.adapter.data.DOACallBack;
import com.dc.esb.adapter.protocol.EsbProtocalAdapter;
import com.dc.esb.nm.Body;
import com.dc.esb.nm.Header;
import com.dc.esb.nm.NormalizedMessage;
import com.dc.esb.nm.Result;
import com.dc.esb.util.ObjectHelper;
import com.renribex.bobjesb.exception.EsbExceptionConfig;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ESB服务处理监听器,用于处理Jms消息队列
 *
 *
 */
public class EsbProviderListener implements IServiceHandler {

	private static Log log = LogFactory.getLog(EsbProviderListener.class);

	@Override
	public byte[] dispatch(String serviceName, byte[] msg, Properties addHeaders) {
		if (addHeaders!=null&&"ADMIN_MESSAGE".equalsIgnoreCase(addHeaders
				.getProperty("MXSD_MSG_TYPE"))) {
			if (log.isInfoEnabled()) {
				log.info("ESB接出容器调用管理监控命令处理");
			}
			return ManagerFactory.getManager().process(msg, addHeaders);
	 }

		if (log.isInfoEnabled()) {
			log.info("开始ESB接出适配器");
		}
		// Records that the request arrived as packed bytes, so that both the normal and the error
		// paths pack the response the same way.
		boolean byteFlag = false;
		// 构造normalizedMessage

		CompositeData requestData = new CompositeData();
		CompositeData responseData = null;

		NormalizedMessage resultNm = null;

		try{
			Header header = AdapterHelper.buildFromAppheaderToHeader(addHeaders);
			NormalizedMessage nm = null;
			String packagename = ObjectHelper.getPackageName(msg);
			boolean isSerializable = ObjectHelper.isSerializableByte(msg);
			if (isSerializable) {
				Object ob = ObjectHelper.byteArrayToObject(msg);
				if (NormalizedMessage.class.getName().equals(packagename)) {
					nm = (NormalizedMessage) ob;
				} else {
					Body body = null;
					if (Body.class.getName().equals(packagename)) {
						body = (Body) ob;
					} else {
						body = new Body();
						body.setContent(0, ob);
					}
					nm = AdapterHelper.buildNormalizedMessage(header, body);
				}
			} else {
				Body body = new Body();
				body.setContent(0, msg);
				nm = AdapterHelper.buildNormalizedMessage(header, body);
			}

			//2.对传入消息进行解析,得到其中报文体.
			Object obj = nm.getBody().getContent(0);
			if(obj instanceof NormalizedMessage){
				NormalizedMessage nmReq = (NormalizedMessage)obj;
				requestData = (CompositeData)nmReq.getBody().getContent(0);
			}else if(obj instanceof CompositeData){
				requestData = (CompositeData)obj;
			}else if(obj instanceof byte[]){
				//3.对传入消息进行解析,得到其中报文体进行解包，解压处理
				requestData = DataTools.unPack((byte[])obj);
				nm.getBody().setContent(0, requestData);
				byteFlag = true;
			}

			//4.对于传入的明细文件的报文进行文件交换处理
    		if (log.isDebugEnabled()) {
    			log.debug("开始处理请求明细文件交换");
    		}
    		// Swap files for the request are read before the adapter call.
    		DataTools.readSwapFile(requestData);


			EsbProtocalAdapter esbProtocalAdapter = EsbProtocalAdapter
					.getInstance();

			// The asynchronous path queues the message to DOUT_IN_QUEUE with a DOACallBack and
			// returns null without a response.
			if (header.getAsyn().equalsIgnoreCase("true")) {
				MessageProducer messageProducer = MsgFactroy.createMessageProducer();
				Message esbmessage = MsgFactroy.createMessage();
			    esbmessage.setRequest(nm);
				esbmessage.setQueueName("DOUT_IN_QUEUE");
				esbmessage.setCallBack(new DOACallBack());
		        messageProducer.send(esbmessage);

		        return null;

			}else{
				resultNm = esbProtocalAdapter.invokeDataOutAdapter(nm);

				//5.转换响应报文为Byte[]
				if (resultNm.getBody().getContentsSize() > 0) {
					Object object = resultNm.getBody().getContent(0);

					if (object != null) {
						boolean isDef = ObjectHelper.isDefautPackage(ObjectHelper
								.getPackageName(object.getClass()));
						if (!isDef) {
							object = ObjectHelper.objectToByteArray(object);
						}
					}

					resultNm.getBody().getContents().clear();
					resultNm.getBody().setContent(0, object);
				}

	    		if (log.isDebugEnabled()) {
	    			log.debug("开始处理返回明细文件交换");
	    		}
				//6.对于返回的明细文件的报文进行文件交换处理
				obj = resultNm.getBody().getContent(0);
				if(obj instanceof NormalizedMessage){
					NormalizedMessage nmRep = (NormalizedMessage)obj;
					responseData = (CompositeData)nmRep.getBody().getContent(0);
				}else if(obj instanceof CompositeData){
					responseData = (CompositeData)obj;
				}

	    		DataTools.writeSwapFile(responseData);

	    		//7.如果传入的时byte[],则组包成byte[]然后在返回
	    		if(byteFlag){
	    			byte[] resByte = DataTools.pack(responseData);
					resultNm.getBody().setContent(0, resByte);
	    		}
			}
		}catch(Exception e){

			String serviceCode = null;
			ExEsbException exception;
			// The service code comes from SYS_HEAD.SERVICE_CODE when both are present, otherwise
			// it stays null.
			if(requestData != null && requestData.contains("SYS_HEAD")
					&& requestData.getStruct("SYS_HEAD").contains("SERVICE_CODE")){
				serviceCode = requestData.getStruct("SYS_HEAD").getField("SERVICE_CODE").strValue();
			}
			// An ExEsbException keeps its own codes but gets the service code and subsystem "02".
			// Any other exception is wrapped with subsystem "02", the literals "20" and "E999",
			// and the request data.
			if (e instanceof ExEsbException) {
				exception = (ExEsbException) e;
				exception.setServiceCode(serviceCode);
				exception.setSubSystem("02");
			} else {
				exception = new ExEsbException(null, serviceCode, "02", 
						"20", "E999", "ESB未定义异常", requestData, e);
			}

			if (log.isErrorEnabled()) {
				StringBuilder sb = new StringBuilder("\n");
				sb.append("######[EsbProviderListener]捕获运行时异常,开始打印异常信息...").append("\n");
				sb.append("######[ESB错误编号]：" + exception.getEsbErrorNo()).append("\n");
				sb.append("######[ESB错误代码]：" + exception.getErrorCode()).append("\n");
				sb.append("######[ESB错误信息]：" + exception.getMessage()).append("\n");
				sb.append("######[ESB异常堆栈]：");
				if (log.isErrorEnabled()) {
					log.error(sb.toString(), exception);

					log.error("######[EsbProviderListener]打印异常信息结束");
				}
			}

			try {
				if (log.isErrorEnabled()) {
					log.error("尝试组织异常返回报文...");
				}
				// The error response is built with status "F". If that lookup throws,
				// DataTools.getRetData builds a response from the same code and message instead.
				responseData = EsbExceptionConfig.getEsbExceptionRetData(exception.getErrorCode(), exception.getMessage(), "F", requestData);
			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error("组织异常返回报文失败,返回默认异常报文");
				}
				responseData = DataTools.getRetData(exception.getErrorCode(), exception.getMessage(), "F");
			}

			// 将异常返回报文放入响应消息
			if (resultNm == null) {
				resultNm = new NormalizedMessage();
				resultNm.getBody().setContent(0, requestData);
			}
			Object obj = resultNm.getBody().getContent(0);
			// The error response replaces content 0 at the same nesting level as the reply, either
			// inside a nested NormalizedMessage or directly.
			if(obj instanceof NormalizedMessage){
				NormalizedMessage nmRep = (NormalizedMessage)obj;
				nmRep.getBody().setContent(0, responseData);
			}else if(obj instanceof CompositeData){
				resultNm.getBody().setContent(0, responseData);
			}

			//3.如果传入的时byte[],则组包成byte[]然后在返回
			if(byteFlag){
    			byte[] resByte = DataTools.pack(responseData);
				resultNm.getBody().setContent(0, resByte);
			}
		}

		if (log.isInfoEnabled()) {
			log.info("结束ESB接出适配器");
		}

		Body resultbody = resultNm.getBody();
		Properties appHeaders = resultNm.toAppHeader();
		// The result headers are merged into the caller's properties, or become the headers when
		// none were passed. MXSD_getCode and MXSD_getMessage are added when present.
		if (addHeaders != null) {
			addHeaders.putAll(appHeaders);
		} else {
			addHeaders = appHeaders;
		}

		Result result = resultNm.getResult();
		if(result.getCode() != null) {
			addHeaders.setProperty("MXSD_getCode", result.getCode());
		}
		if(result.getMessage() != null) {
			addHeaders.setProperty("MXSD_getMessage", result.getMessage());
		}

		return resultbody.toByteArray();
	}
}
