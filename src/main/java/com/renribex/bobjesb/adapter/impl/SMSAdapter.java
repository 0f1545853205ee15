/*
 * Sends text messages through the SMS platform client, choosing the mode from the SERVICE_SCENE
 * field in SYS_HEAD: "01" sends a batch from the file named by FILE_PATH, "02" sends one message
 * built from body fields, and any other value returns a failure result without contacting the
 * platform. setConfig must run before doComm, because init copies the address, port, credentials
 * and optional app id that the clients are built with. Both modes connect, turn a nonzero connect
 * status into an exception, send, and return a new DataTools result in place of the request.
 */
package com.renribex.bobjesb.adapter.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.config.AdapterConfig;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.util.NumberUtils;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.DataTools;
import com.lansoft.sms.appinterface.client.BatchSend;
import com.lansoft.sms.appinterface.client.SingleSend;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SMSAdapter implements Adapter {
	private static Log log = LogFactory.getLog(SMSAdapter.class);
	private AdapterConfig config;

	/**
	 * Platform connection settings copied from the configuration by init; id is kept as text and
	 * only parsed when a client is built.
	 */
	private String address = null;
	private int commport = 0;
	private String userName = null;
	private String password = null;
	private String id = null;

	private static final String ADDRESS = "address";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "pwd";
	private static final String APPID = "appid";
	private static final String COMMPORT = "commport";

	public void setConfig(AdapterConfig config) {
		this.config = config;
		init(config);
	}

	public AdapterConfig getConfig() {
		return this.config;
	}

	private void init(AdapterConfig config) {
		address = config.getAttribute(ADDRESS);
		commport = NumberUtils.intValue(config.getAttribute(COMMPORT));
		userName = config.getAttribute(USERNAME);
		password = config.getAttribute(PASSWORD);
		id = config.getAttribute(APPID);

	}

	public Object doComm(Object obj) {
		// This empty instance is discarded when the request is cast into data below.
		CompositeData data = new CompositeData();
		if (log.isDebugEnabled()) {
			log.debug("短信适配器执行开始");
		}
		data = (CompositeData) obj;
		BatchSend batchSend = null;
		SingleSend singleSend = null;
		int appId = 0;

		String strServiceScene = data.getStruct("SYS_HEAD").getField(
				"SERVICE_SCENE").strValue();
		if (log.isDebugEnabled()) {
			log.debug("短信Adapter接受数据为：\n[" + data + "]");
			log.debug("strServiceScene=[" + strServiceScene + "]");
		}

		if (strServiceScene.equals("01")) {// 批量

			try {
				if (log.isDebugEnabled()) {
					log.debug("短信Adapter接受数据为：\n[" + data + "]");
				}
				// Destination address, port and request time are journaled only in the batch
				// branch.
				JournalLogger.addJournalProp("destIp", address);
				JournalLogger.addJournalProp("destPort", String
						.valueOf(commport));
				JournalLogger.addJournalProp("destReqTime", JournalLogger
						.getCurrentTime());

				// A blank app id selects the constructor without one and leaves appId at 0, which
				// is still passed to sendSms below.
				if (id != null && !id.equals("")) {

					appId = Integer.parseInt(id);
					batchSend = new BatchSend(address, commport, userName,
							password, appId);
				} else {

					batchSend = new BatchSend(address, commport, userName,
							password);
				}
				int iStatus = batchSend.connect(); // 与服务器建立连接

				if (log.isDebugEnabled()) {
					log.debug("ESB适配器与短信平台通讯状态为：[" + iStatus + "]");
				}
				// Status -2 means authentication failed, -1 a connection failure and 1 an
				// uninitialized client; since ExEsbException is unchecked, these are caught by the
				// generic catch below and rethrown as E999 with this one as the cause.
				if (iStatus != 0) { // 建立连接是否成功
					if (iStatus == -2) {
						throw new ExEsbException("70", "E703", "短信平台身份验证错误！",
								data);
					} else if (iStatus == -1) {
						throw new ExEsbException("70", "E703", "连接到短信平台服务器错误！",
								data);
					} else if (iStatus == 1) {
						throw new ExEsbException("70", "E703", "没有初始化短信client！",
								data);
					} else {
						throw new ExEsbException("70", "E703",
								"ESB适配器与短信平台通讯，未知异常！", data);
					}

				}

				int is_success = 0;
				String strFileName = data.getStruct("SYS_HEAD").getField(
						"FILE_PATH").strValue();
				is_success = batchSend.sendSms(appId, strFileName, 0, userName,
						1, null); // 批量发送短信
				// 1 表示动态库内部写日志；最后参数不用理会为null。
				JournalLogger.addJournalProp("destResTime", JournalLogger
						.getCurrentTime());

				// A send status of 0 gives retCode 0000 and anything else gives 9999, while the
				// raw status is kept in RET_SMSCODE, e.g. -3 gives 9999 with RET_SMSCODE "-3".
				String retCode = "0000";
				if (is_success != 0) {
					retCode = "9999";
				}

				String tmp = String.valueOf(is_success);
				FieldAttr attr = new FieldAttr(FieldType.FIELD_STRING, 6);
				Field field = new Field(attr);
				field.setValue(tmp);

				// The reply replaces the request, so only the DataTools fields and RET_SMSCODE
				// reach the caller.
				data = DataTools.getRetData(retCode, "短信平台调用完成", "S");
				data.addField("RET_SMSCODE", field);

			} catch (FileNotFoundException e) {

				// FileNotFoundException must be caught ahead of IOException because it is a
				// subclass; the batch branch attaches data as it stands to these exceptions.
				throw new ExEsbException("70", "E021",
						"短信适配器异常，没有找到短信内容文件", data, e);
			} catch (IOException ioe) {
				throw new ExEsbException("70", "E704", "短信适配器IO异常", data, ioe);
			} catch (Exception e) {
				throw new ExEsbException("70", "E999", "短信适配器异常", data, e);
			} finally {
				try {
					// batchSend is still null if a constructor or parseInt failed; any exception
					// here is only logged, so closing never replaces the result or the exception
					// from the try.
					batchSend.close(); // 批量发送短信,如果new 对象 = null， 无法关闭。
					// 所以在if里new BatchSend(用于close用)
				} catch (Exception e) {
					if (log.isErrorEnabled()) {
						log.error("关闭短信平台通讯异常", e);
					}

				}

			}
		} else if (strServiceScene.equals("02")) {// 单个发送
			try {
				if (log.isDebugEnabled()) {
					log.debug("短信Adapter接受数据为：\n[" + data + "]");
				}

				if (id != null && !id.equals("")) {
					appId = Integer.parseInt(id);
					singleSend = new SingleSend(address, commport, userName,
							password, appId);
				} else {
					singleSend = new SingleSend(address, commport, userName,
							password);
				}

				int iStatus = singleSend.connect(); // 与服务器建立连接

				if (log.isDebugEnabled()) {
					log.debug("ESB适配器与短信平台通讯状态为：[" + iStatus + "]");
				}

				if (iStatus != 0) { // 建立连接是否成功
					if (iStatus == -2) {
						throw new ExEsbException("70", "E703", "短信平台身份验证错误！",
								data);
					} else if (iStatus == -1) {
						throw new ExEsbException("70", "E703", "连接到短信平台服务器错误！",
								data);
					} else if (iStatus == 1) {
						throw new ExEsbException("70", "E703", "没有初始化短信client！",
								data);
					} else {
						throw new ExEsbException("70", "E703",
								"ESB适配器与短信平台通讯，未知异常！", data);
					}

				}

				int is_success = 0;
				// APP_ID, CLIENT_TYPE, SEND_MODE, SEND_TYPE and GLOBAL_TYPE are read without a
				// null check and must be present; the other fields default to empty strings.
				String strAppID = data.getField("APP_ID").strValue();
				String strUserID = "";
				if (data.getField("SEND_USER_ID") != null) {
					strUserID = data.getField("SEND_USER_ID").strValue();
				}
				String strCusType = data.getField("CLIENT_TYPE").strValue();
				String strCusID = "";
				if (data.getField("CLIENT_ID") != null) {
					strCusID = data.getField("CLIENT_ID").strValue();

				}
				String strSendType = data.getField("SEND_MODE").strValue();
				String strdateSendTime = "";
				if (data.getField("SEND_TIME") != null) {
					strdateSendTime = data.getField("SEND_TIME").strValue();

				}
				String strMsg = "";
				if (data.getField("MESSAGE") != null) {
					strMsg = data.getField("MESSAGE").strValue();
				}

				String strType = data.getField("SEND_TYPE").strValue();
				String strSrc = "";
				if (data.getField("SOURCE_MOBILE") != null) {
					strSrc = data.getField("SOURCE_MOBILE").strValue();
				}
				String strcertType = data.getField("GLOBAL_TYPE").strValue();
				String strdeptCode = "";
				if (data.getField("BDEPT_ID") != null) {
					strdeptCode = data.getField("BDEPT_ID").strValue();
				}
				String strdestMobileNumber = "";
				if (data.getField("OBJECT_MOBILE") != null) {
					strdestMobileNumber = data.getField("OBJECT_MOBILE")
							.strValue();
				}
				String strthemeUsed = "";
				if (data.getField("THEME_USED") != null) {
					strthemeUsed = data.getField("THEME_USED").strValue();
				}

				// A non-numeric value throws NumberFormatException, which the generic catch turns
				// into E999 carrying result 0003.
				int intAppID = Integer.parseInt(strAppID);
				int intCusType = Integer.parseInt(strCusType);
				int intSendType = Integer.parseInt(strSendType);
				int intType = Integer.parseInt(strType);
				int intcertType = Integer.parseInt(strcertType);

				// Unlike the batch branch, no journal timestamps or destination are recorded
				// around this send.
				is_success = singleSend.sendSms(intAppID, strUserID,
						intCusType, strCusID, intSendType, strdateSendTime,
						strMsg, intType, strSrc, intcertType, strdeptCode,
						strdestMobileNumber, strthemeUsed); // 单个发送短信

				String retCode = "0000";
				if (is_success != 0) {
					retCode = "9999";
				}

				String tmp = String.valueOf(is_success);
				FieldAttr attr = new FieldAttr(FieldType.FIELD_STRING, 6);
				Field field = new Field(attr);
				field.setValue(tmp);

				data = DataTools.getRetData(retCode, "短信平台调用完成", "S");
				data.addField("RET_SMSCODE", field);

			} catch (FileNotFoundException e) {
				// In this branch each exception carries a failure result with codes 0001 to 0003
				// instead of the request.
				data = DataTools.getRetData("0001", "短信平台调用失败1", "F");
				throw new ExEsbException("70", "E021",
						"短信适配器异常，没有找到短信内容文件", data, e);
			} catch (IOException ioe) {
				data = DataTools.getRetData("0002", "短信平台调用失败2", "F");
				throw new ExEsbException("70", "E704", "短信适配器IO异常", data, ioe);
			} catch (Exception e) {
				data = DataTools.getRetData("0003", "短信平台调用失败3", "F");
				throw new ExEsbException("70", "E999", "短信适配器异常", data, e);
			} finally {
				try {
					if (singleSend != null) {
						singleSend.close();
					}
				} catch (Exception e) {
					// An exception thrown from finally supersedes the outcome of the try, so a
					// close failure discards even a successful result and throws E999 with result
					// 0004.
					data = DataTools.getRetData("0004", "短信平台调用失败4", "F");
					throw new ExEsbException("70", "E999", "关闭短信适配器异常", data,
							e);
				}

			}
		} else {
			// An unknown scene, e.g. "03", returns failure result 0005 as a normal return value
			// rather than an exception.
			data = DataTools.getRetData("0005", "短信平台调用失败5", "F");
		}

		return data;
	}

}
