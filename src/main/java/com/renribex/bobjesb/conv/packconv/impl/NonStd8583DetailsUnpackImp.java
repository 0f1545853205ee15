/*
 * Turns the "details" entry of an unpacked nonstandard 8583 message back into an array of records,
 * in the byte field and details0..N struct forms that NonStd8583DetailsPackImp builds. Each
 * record, or the whole byte block, is passed to the MessageConverter with an identity on the same
 * channel whose TranID has "_Details" appended. The result must hold exactly batch_count records,
 * otherwise an ExEsbException is thrown. On success the original details entry is replaced by the
 * array.
 */
package com.renribex.bobjesb.conv.packconv.impl;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.PackOrUnpackUtils;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;

import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 非标准8583报文拆包——明细数据拆包实现
 */
public class NonStd8583DetailsUnpackImp {
	
	private static Log log = LogFactory.getLog(NonStd8583DetailsUnpackImp.class);

	/**
	 * 拆8583明细数据
	 */
	public void detailsUnpack(MessageConverter converter, CompositeData data, Identify identify){
		if (null == data || null == data.getObject("details")){
			if (log.isDebugEnabled())
				log.debug("请求数据为空,直接返回");
			return;
		}
		// Both checks return without changing data, so details keeps its packed form.
		if (null == data.getField("batch_count") || "".equals(data.getField("batch_count").strValue())){
			if (log.isDebugEnabled())
				log.debug("明细条数为空,不做处理");
			return;
		}
        //准备报文的识别要素
        Identify detailIdentify = IdentifyFactory.getInstance();
        detailIdentify.setChannel(identify.getChannel());
        detailIdentify.setServiceID("");
        detailIdentify.setTranID(identify.getTranID()+"_Details");
        
		if (log.isDebugEnabled())
			log.debug("开始明细拆包");
		//声明明细返回结果
		CompositeData detailData = null;
		//声明拆包结果的承载Array
		Array detailsArr = new Array();
		//记录收到的总明细数量
		int batchNum = Integer.parseInt(data.getField("batch_count").getValue().toString());
		//判断是否是字节型明细数据
		if (data.getObject("details") instanceof Field){
			if (log.isDebugEnabled())
				log.debug("明细数据长度为："+(data.getField("details").imageValue()).length);
			detailData = converter.unpack((byte[])(data.getField("details")).getValue(), detailIdentify);
			if (null == detailData)
				throw new ExEsbException("30","E333","拆明细包结果为空", data);
			//返回的明细数据承载于Array域中
			detailsArr = detailData.getArray("details");
		}else{
			CompositeData details = new CompositeData();
			details = data.getStruct("details");
			if (log.isDebugEnabled())
				log.debug("拆包前明细值为["+details+"]");
			String detailsname = null;
			// Struct entries are read by index, from details0 to details(batchNum-1). Any missing
			// one raises E334, and entries beyond batchNum are ignored.
			for (int i = 0 ; i < batchNum ; i++){
				detailsname = "details"+i;
				try {
					Field field = details.getField(detailsname);
					if(null == field){
						throw new ExEsbException("30","E334","缺少明细条目"+detailsname, data);
					}
					// The string is re-encoded with PackOrUnpackUtils.charsetname and stored as
					// the identity's message, then handed to unpack.
					detailIdentify.setMessage(field.getValue().toString().getBytes(PackOrUnpackUtils.charsetname));
				} catch (ExEsbException e) {
					throw e;
				}catch (UnsupportedEncodingException e) {
					throw new ExEsbException("30","E335", "拆明细编码异常", data, e);
				}
				detailData = converter.unpack(detailIdentify.getMessage(), detailIdentify);
				if (null == detailData)
					throw new ExEsbException("30","E333","拆明细包结果为空", data);
				//将拆包结果加入到array中
				detailsArr.addStruct(detailData);
				
			}
		}
		// For the byte form this compares the converter's record count with batch_count. For
		// example, batch_count "3" with two records decoded raises E331.
		if (detailsArr.size() != batchNum)
			throw new ExEsbException("30","E331", "拆包后明细数量与头部声明不符", data);
		//移除请求中原有的明细数据
		data.removeObject("details");
		//将处理后的明细结果加入记录
		data.addArray("details",detailsArr);
		if (log.isDebugEnabled())
			log.debug("明细拆包结果为["+data+"]");	

	}

}
