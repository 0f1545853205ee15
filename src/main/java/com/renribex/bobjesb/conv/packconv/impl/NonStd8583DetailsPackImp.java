/*
 * Packs the "details" part of a nonstandard 8583 message by calling the MessageConverter with an
 * identity whose TranID is tranId plus "_Details". xmlDetailsPack packs each record on its own and
 * stores the encoded strings as fields details0..detailsN-1 of a "details" struct. detailsPack
 * packs the whole array in one call and stores the raw bytes as a "details" byte field. Both
 * methods first add "single" = "1" and a "batch_count" equal to the record count when these are
 * absent.
 */
package com.renribex.bobjesb.conv.packconv.impl;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;

import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 非标准8583报文组包——明细组包实现
 * 明细组包定义为一个Array域，映射到xml节点时应包含所有明细数据
 */
public class NonStd8583DetailsPackImp {
	private static Log log = LogFactory.getLog(NonStd8583DetailsUnpackImp.class);

	/**
	 * 逐条组8583明细报文，结果以details0..detailsN字段存入details结构
	 */
	public void xmlDetailsPack(MessageConverter converter, CompositeData data, String channel, String tranId, String encoding){
		// With no details the method returns before adding single or batch_count.
		if(data.getObject("details") == null){
			if (log.isDebugEnabled())
				log.debug("行内XML8583组包数据不包含明细数据,直接返回");
			return;
		}
		//收集明细的array信息
		Array array = data.getArray("details");
		//清除原报文的明细数组
		data.removeObject("details");
		//未设置时补充single标志
		if (data.getField("single") == null){
			data.addField("single", DataTools.getStringField("1"));
		}
		//增加传送的明细条目总数量
		if(data.getField("batch_count") == null){
			// batch_count is only filled in if absent, so a caller-supplied count is kept even
			// when it differs from array.size().
			data.addField("batch_count", DataTools.getStringField(String.valueOf(array.size())));
		}
		//组明细报文
		if (log.isDebugEnabled())
			log.debug("行内XML8583开始明细组包");
		CompositeData reqCD = new CompositeData();
		Array arrayTemp = new Array();
		CompositeData details = new CompositeData();
		String detailsValue = "";
		//准备报文的识别要素
        Identify detailIdentify = IdentifyFactory.getInstance();
        detailIdentify.setChannel(channel);
        detailIdentify.setServiceID("");
        detailIdentify.setTranID(tranId+"_Details");
        if (log.isDebugEnabled())
        	log.debug("行内XML8583明细组包身份识别：channel=["+channel+"];TranID=["+tranId+"]");
    	if(log.isDebugEnabled()){
    		log.debug("行内xml8583明细组包，编码格式encoding:["+encoding+"]");
    	}
		// Each pass builds a request holding a one-record array, so each record is packed
		// separately. For example, 3 records give fields details0, details1 and details2.
		for(int i = 0 ; i < array.size() ; i++){
			arrayTemp.addStruct(array.getStruct(i));
			reqCD.addArray("details", arrayTemp);
			//调用明细报文组装
			byte[] reqByte = converter.pack(reqCD, detailIdentify);
			// If a record fails to pack, the original details array is put back into data and the
			// method returns without adding a details struct.
			if (null == reqByte){
				// single and batch_count, once added, stay in data on this early return.
				data.addArray("details", array);
				return;
			}
			try {
				// On an unsupported encoding the original details array is put back into data and
				// the method returns.
				detailsValue = new String(reqByte, encoding);
			} catch (UnsupportedEncodingException e) {
				if (log.isErrorEnabled())
					log.error("转码异常", e);
				data.addArray("details", array);
				return;
			}
			// The field length is the decoded string's character count, which for multi-byte
			// encodings can be less than reqByte.length.
			FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING, detailsValue.length());
			Field field = new Field(fa);
			field.setValue(detailsValue);
			details.addField("details"+i , field);
			// Fresh containers for the next record keep earlier records out of the next pack call.
			arrayTemp = new Array();
			detailsValue = "";
			reqCD = new CompositeData();
		}
		//将明细加入请求报文
		data.addStruct("details", details);
		if (log.isDebugEnabled())
			log.debug("行内XML8583明细组包结果为["+data+"]");
		
	}
	
	/**
	 * 组8583明细报文，结果以字节字段存入details
	 */
	public void detailsPack(MessageConverter converter, CompositeData data, String channel, String tranId){
		// Unlike xmlDetailsPack, the details array stays in data and the whole array is packed in
		// one call.
		if(data.getObject("details") == null){
			if (log.isDebugEnabled())
				log.debug("数据不包含明细数据,直接返回");
			return;
		}
		//未设置时补充single标志
		if (data.getField("single") == null){
			data.addField("single", DataTools.getStringField("1"));
		}
		//增加传送的明细条目总数量
		if(data.getField("batch_count") == null){
			// The count is the size of the details array as it is at this point.
			data.addField("batch_count", DataTools.getStringField(String.valueOf(data.getArray("details").size())));
		}
		//组明细报文
		CompositeData reqCD = new CompositeData();
		reqCD.addArray("details", data.getArray("details"));
		//准备报文的识别要素
        Identify detailIdentify = IdentifyFactory.getInstance();
        detailIdentify.setChannel(channel);
        detailIdentify.setServiceID("");
        detailIdentify.setTranID(tranId+"_Details");
        if (log.isDebugEnabled())
        	log.debug("渠道为：["+channel+"];TranID为：["+tranId+"]");
		//调用明细报文组装
		if (log.isDebugEnabled())
			log.debug("行内8583开始明细组包");
		byte[] reqByte = converter.pack(reqCD, detailIdentify);
		// If packing fails, data keeps its array and the added single and batch_count fields, and
		// no bytes are stored.
		if (null == reqByte){
			return;
		}	
		//将明细加入请求报文
		data.addField("details" , DataTools.getByteField(reqByte));

		if (log.isDebugEnabled())
			log.debug("行内8583明细组包结果为["+data+"]");
	}
	
}
