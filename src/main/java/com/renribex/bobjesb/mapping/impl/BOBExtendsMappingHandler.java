/*
 * Wraps a platform MappingHandler so that messages using the two CBOD mapping ids are rebuilt
 * after the platform's configured mapping has run. For every mapping id, requestMapping and
 * responseMapping first call the platform mapping. For COMMCBODIN and COMMCBODOUT they then build
 * a new CompositeData through cbodtoesbmapping or esbtocbodmapping, with the direction swapped
 * between request and response: COMMCBODIN goes CBOD to ESB on request and ESB to CBOD on
 * response, and COMMCBODOUT does the reverse. Both helpers derive SYS_HEAD values from the
 * transaction id, write them into the platform result, then copy the heads and the original
 * message's other entries into the new result. Any other mapping id gets the platform result
 * unchanged.
 */
package com.renribex.bobjesb.mapping.impl;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.service.ServiceResultStatus;
import com.dc.eai.util.CompositeDataHelper;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.mapping.MappingHandler;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>数据映射的扩展处理</p>
 * <br><p>在平台映射结果的基础上，处理CBOD报文与ESB报文之间的相互转换</p>
 */
public class BOBExtendsMappingHandler {

	// 用于打印日志
	private static Log log = LogFactory.getLog(BOBExtendsMappingHandler.class);
	
	public static final String COMMONMAPPING = "COMM";
	/**
	 * Mapping ids that switch on the extended CBOD conversion, compared exactly with
	 * identify.getMappingID().
	 */
	public static final String COMMCBODIN = "COMMCBODIN";
	public static final String COMMCBODOUT = "COMMCBODOUT";
	
	/**
	 * 请求数据的映射处理
	 * @param identify
	 * @param data
	 * @param mappingHandler
	 * @return
	 */
	public static CompositeData requestMapping(Identify identify, CompositeData data, MappingHandler mappingHandler) {
		
		CompositeData mdata = null;
		String mappingid = identify.getMappingID();
		String channel = identify.getChannel();
		// The platform mapping runs for every mapping id; its result supplies SYS_HEAD and
		// APP_HEAD to the helpers, while the untouched input data supplies the body entries.
		CompositeData tmpdata = mappingHandler.requestMapping(mappingid, data, channel);
		
		if (mappingid.equals(COMMCBODIN)) {
			mdata = new CompositeData();
			cbodtoesbmapping(data,mdata,tmpdata,identify);
		} else if (mappingid.equals(COMMCBODOUT)) {
			mdata = new CompositeData();
			esbtocbodmapping(data,mdata,tmpdata,identify);
		} else {
			mdata = tmpdata;
		}
		
		return mdata;
	}
	
	/**
	 * 响应数据映射决策处理
	 * @param identify
	 * @param data
	 * @param mappingHandler
	 * @param status
	 * @return
	 */
	public static CompositeData responseMapping(Identify identify, CompositeData data,
			MappingHandler mappingHandler, ServiceResultStatus status) {
		
		CompositeData mdata = null;
		String mappingid = identify.getMappingID();
		String channel = identify.getChannel();
		// Only SUCCESS runs the configured response mapping; ERROR uses the platform failMapping;
		// any other status returns the input object itself, unmapped and not copied.
		if (status.equals(ServiceResultStatus.SUCCESS)) {
			CompositeData tmpdata = mappingHandler.responseMapping(mappingid, data, channel);
			// The directions are swapped against requestMapping: a COMMCBODIN request goes CBOD to
			// ESB, so its response goes back ESB to CBOD.
			if (mappingid.equals(COMMCBODIN)) {
				mdata = new CompositeData();
				esbtocbodmapping(data,mdata,tmpdata,identify);
			} else if (mappingid.equals(COMMCBODOUT)) {
				mdata = new CompositeData();
				cbodtoesbmapping(data,mdata,tmpdata,identify);
			} else {
				mdata = tmpdata;
			}
		} else if (status.equals(ServiceResultStatus.ERROR)) {
			mdata = mappingHandler.failMapping(mappingid, data, channel);
		} else {
			if (log.isWarnEnabled()) {
				log.warn(new StringBuffer()
						.append("[应用调度组件]")
						.append("当前执行的交易[")
						.append(identify.getTranID())
						.append("]")
						.append("后端返回结果既非成功也非失败，")
						.append("无法执行映射,不做映射处理！").toString());
			}
			mdata = data;
		}
		
		// This runs after every status branch, so it also rewrites failMapping output or the
		// unmapped data. It changes the Field in place: S becomes 0, F becomes 1, and any other
		// value is left as it is.
		if (mappingid.equals(COMMCBODIN)) {
			CompositeData tmpcboddata = mdata.getStruct("CBOD");
			if (tmpcboddata != null) {
				CompositeData tmpcbodHead = tmpcboddata.getStruct("CBOD_HEADER");
				if (tmpcbodHead != null) {
					Field opmTxStatusField = tmpcbodHead.getField("OPM_TX_STATUS");
					if (opmTxStatusField != null) {
						String retStatus = opmTxStatusField.strValue();
						if (retStatus.equals("S")) {
							opmTxStatusField.setValue("0");
						} else if (retStatus.equals("F")) {
							opmTxStatusField.setValue("1");
						}
					}
				}
			}
		}
		
		return mdata;
	}
	
	/**
	 * CBOD到ESB的映射处理
	 * @param data
	 * @param mdata
	 * @param tmpdata
	 * @param identify
	 */
	private static void cbodtoesbmapping(CompositeData data, CompositeData mdata, CompositeData tmpdata,
			Identify identify) {
		
		String tranid = identify.getTranID();
		String mappingid = identify.getMappingID();
		// The transaction id needs at least 16 characters, or substring throws. Example:
		// "1234567890123456" gives service code "12345678901234", scene "56", message type "5678"
		// (characters 4–7) and message code "9012" (characters 8–11).
		String servicecode = tranid.substring(0,14);
		String serviceScene = tranid.substring(14, 16);
		
		String messageType = servicecode.substring(4, 8);
		// When this runs for COMMCBODOUT, which is the response direction, the last two digits of
		// the message type are raised by 10. For example, "1200" becomes "12" + (0 + 10) = "1210".
		// Non-digits throw NumberFormatException, and a value of 90 or more yields three digits,
		// such as "1295" becoming "12105".
		if (mappingid.equals(COMMCBODOUT)) {
			String messageTypepre2 = messageType.substring(0, 2);
			String messageTypeend2 = messageType.substring(2, 4);
			messageType = messageTypepre2 +  String.valueOf(Integer.parseInt(messageTypeend2) + 10);
		}
		String messageCode = servicecode.substring(8, 12);
		
		// SYS_HEAD is created on the platform result when it is missing. Each of the four fields
		// is then updated in place if it exists, or added otherwise, so the platform result object
		// itself is modified as well.
		CompositeData tmpsysheaddata = tmpdata.getStruct("SYS_HEAD");
		if (tmpsysheaddata == null) {
			tmpsysheaddata = new CompositeData();
			tmpdata.addStruct("SYS_HEAD", tmpsysheaddata);
		}
		Field servicecodeField = tmpsysheaddata.getField("SERVICE_CODE");
		if (servicecodeField == null) {
			tmpsysheaddata.addField("SERVICE_CODE", DataTools.getStringField(servicecode));
		} else {
			servicecodeField.setValue(servicecode);
		}
		
		Field serviceSceneField = tmpsysheaddata.getField("SERVICE_SCENE");
		if (serviceSceneField == null) {
			tmpsysheaddata.addField("SERVICE_SCENE", DataTools.getStringField(serviceScene));
		} else {
			serviceSceneField.setValue(serviceScene);
		}

		Field messageTypeField = tmpsysheaddata.getField("MESSAGE_TYPE");
		if (messageTypeField == null) {
			tmpsysheaddata.addField("MESSAGE_TYPE", DataTools.getStringField(messageType));
		} else {
			messageTypeField.setValue(messageType);
		}
		
		Field messageCodeField = tmpsysheaddata.getField("MESSAGE_CODE");
		if (messageCodeField == null) {
			tmpsysheaddata.addField("MESSAGE_CODE", DataTools.getStringField(messageCode));
		} else {
			messageCodeField.setValue(messageCode);
		}
		
		// The fields inside the original CBOD/CBOD_BODY become top-level entries of the new
		// result. Nothing is copied if either level is absent.
		CompositeData tmpcboddata = data.getStruct("CBOD");
		if (tmpcboddata != null) {
			CompositeData cbodbodydata = tmpcboddata.getStruct("CBOD_BODY");
			if (cbodbodydata != null) {
				CompositeDataHelper.deepCopy(cbodbodydata, mdata);
			}
		}
		
		// The heads are deep-copied into new structures so that mdata does not share objects with
		// the platform result.
		CompositeData sysheaddata = new CompositeData();
		CompositeDataHelper.deepCopy(tmpsysheaddata, sysheaddata);
		mdata.addStruct("SYS_HEAD", sysheaddata);
		
		CompositeData tmpappheaddata = tmpdata.getStruct("APP_HEAD");
		CompositeData appheaddata = new CompositeData();
		CompositeDataHelper.deepCopy(tmpappheaddata, appheaddata);
		mdata.addStruct("APP_HEAD", appheaddata);
		
		
		// Every other top-level entry of the original message is deep-copied as it stands. CBOD,
		// both heads and batch_count are skipped. Each Field is rebuilt with the same type, length
		// and scale before copying, and entries of any other kind are dropped.
		for(Iterator it = data.iterator(); it.hasNext();) {
			
			String name = (String) it.next();
			
			if (name.equals("CBOD") || name.equals("SYS_HEAD") || name.equals("APP_HEAD")
					|| name.equals("batch_count")) {
				continue;
			}
			
			Object obj = data.getObject(name);
			if (obj instanceof Field) {
				Field tmpField = (Field) obj;
				FieldAttr fa = new FieldAttr(tmpField.getFieldType(), 
						tmpField.getAttr().getLength(),tmpField.getAttr().getScale());
				Field field = new Field(fa);
				CompositeDataHelper.deepCopy(tmpField, field);
				mdata.addField(name, field);
			} else if (obj instanceof CompositeData) {
				CompositeData tmpsubdata = (CompositeData) obj;
				CompositeData subdata = new CompositeData();
				CompositeDataHelper.deepCopy(tmpsubdata, subdata);
				mdata.addStruct(name, subdata);
			} else if (obj instanceof Array) {
				Array tmpsubarray = (Array) obj;
				Array subarray = new Array();
				CompositeDataHelper.deepCopy(tmpsubarray, subarray);
				mdata.addArray(name, subarray);
			}
		}
	}
	
	/**
	 * ESB到CBOD的映射处理
	 * @param data
	 * @param mdata
	 * @param tmpdata
	 * @param identify
	 */
	private static void esbtocbodmapping(CompositeData data, CompositeData mdata, CompositeData tmpdata,
			Identify identify) {
		
		String tranid = identify.getTranID();
		String mappingid = identify.getMappingID();
		// The id slicing here matches cbodtoesbmapping, and the transaction id again needs at
		// least 16 characters.
		String servicecode = tranid.substring(0,14);
		String serviceScene = tranid.substring(14, 16);
		
		String messageType = servicecode.substring(4, 8);
		// In this direction the plus-10 change to the message type applies to COMMCBODIN, which is
		// the response path, so for example "1200" becomes "1210".
		if (mappingid.equals(COMMCBODIN)) {
			String messageTypepre2 = messageType.substring(0, 2);
			String messageTypeend2 = messageType.substring(2, 4);
			messageType = messageTypepre2 +  String.valueOf(Integer.parseInt(messageTypeend2) + 10);
		}
		String messageCode = servicecode.substring(8, 12);
		
		CompositeData tmpsysheaddata = tmpdata.getStruct("SYS_HEAD");
		if (tmpsysheaddata == null) {
			tmpsysheaddata = new CompositeData();
			tmpdata.addStruct("SYS_HEAD", tmpsysheaddata);
		}
		Field servicecodeField = tmpsysheaddata.getField("SERVICE_CODE");
		if (servicecodeField == null) {
			tmpsysheaddata.addField("SERVICE_CODE", DataTools.getStringField(servicecode));
		} else {
			servicecodeField.setValue(servicecode);
		}
		
		Field serviceSceneField = tmpsysheaddata.getField("SERVICE_SCENE");
		if (serviceSceneField == null) {
			tmpsysheaddata.addField("SERVICE_SCENE", DataTools.getStringField(serviceScene));
		} else {
			serviceSceneField.setValue(serviceScene);
		}

		Field messageTypeField = tmpsysheaddata.getField("MESSAGE_TYPE");
		if (messageTypeField == null) {
			tmpsysheaddata.addField("MESSAGE_TYPE", DataTools.getStringField(messageType));
		} else {
			messageTypeField.setValue(messageType);
		}
		
		Field messageCodeField = tmpsysheaddata.getField("MESSAGE_CODE");
		if (messageCodeField == null) {
			tmpsysheaddata.addField("MESSAGE_CODE", DataTools.getStringField(messageCode));
		} else {
			messageCodeField.setValue(messageCode);
		}		
		
		CompositeData cboddata = null;
		// The CBOD structure produced by the platform mapping is deep-copied whole into the
		// result. When it is absent, CBOD is created later only if a top-level Field needs a home.
		CompositeData tmpcboddata = tmpdata.getStruct("CBOD");
		if (tmpcboddata != null) {
			cboddata = new CompositeData();
			CompositeDataHelper.deepCopy(tmpcboddata, cboddata);
			mdata.addStruct("CBOD", cboddata);
		}
		
		CompositeData sysheaddata = new CompositeData();
		CompositeDataHelper.deepCopy(tmpsysheaddata, sysheaddata);
		mdata.addStruct("SYS_HEAD", sysheaddata);
		
		CompositeData tmpappheaddata = tmpdata.getStruct("APP_HEAD");
		CompositeData appheaddata = new CompositeData();
		CompositeDataHelper.deepCopy(tmpappheaddata, appheaddata);
		mdata.addStruct("APP_HEAD", appheaddata);
		
		// Top-level Fields of the original message go into CBOD/CBOD_BODY, which is created on
		// first use, while Arrays stay at the top level. Nested CompositeData entries are not
		// copied in this direction, unlike cbodtoesbmapping.
		for(Iterator it = data.iterator(); it.hasNext();) {
			
			String name = (String) it.next();
			
			if (name.equals("CBOD") 
					|| name.equals("SYS_HEAD") 
					|| name.equals("APP_HEAD") 
					|| name.equals("batch_count")) {
				continue;
			}
			
			Object obj = data.getObject(name);
			if (obj instanceof Field) {
				Field tmpField = (Field) obj;
				FieldAttr fa = new FieldAttr(tmpField.getFieldType(), 
						tmpField.getAttr().getLength(),tmpField.getAttr().getScale());
				Field field = new Field(fa);
				CompositeDataHelper.deepCopy(tmpField, field);
				CompositeData mcboddata = mdata.getStruct("CBOD");
				if (mcboddata == null) {
					mcboddata = new CompositeData();
					mdata.addStruct("CBOD", mcboddata);
				}
				CompositeData mcbodbodydata = mcboddata.getStruct("CBOD_BODY");
				if (mcbodbodydata == null) {
					mcbodbodydata = new CompositeData();
					mcboddata.addStruct("CBOD_BODY", mcbodbodydata);
				}
				mcbodbodydata.addField(name,field);
			} else if (obj instanceof Array) {
				Array tmpsubarray = (Array) obj;
				Array subarray = new Array();
				CompositeDataHelper.deepCopy(tmpsubarray, subarray);
				mdata.addArray(name, subarray);
			}
		}
	}
}
