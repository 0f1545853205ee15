/*
 * Merges the results carried by two normalized messages into one. invoke reads the first body
 * entry of each message. If either entry is null or is not CompositeData, it returns the other
 * message unchanged, and the first message is checked before the second. Otherwise buildCD adds
 * the second result to the first under "DATA_2", and the first message is returned with that
 * merged entry as its whole body.
 */
package com.renribex.bobjesb.business.service.impl;

import com.dc.eai.data.CompositeData;
import com.dc.esb.nm.NormalizedMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title:组合服务2执行类 </p>
 */

public class CombinServiceImpl  implements CombinService2{

	private  static  Log  log  =  LogFactory.getLog(CombinServiceImpl.class);
	
	public NormalizedMessage invoke(NormalizedMessage nm1,NormalizedMessage nm2) {

		if(log.isInfoEnabled())
			log.info("组合服务[CombinDataService]执行开始");
		Object retObj = nm1.getBody().getContent(0);
		Object retObj2 = nm2.getBody().getContent(0);
		// If both entries are null, this first check wins and nm2 is returned.
		if(null==retObj){
			if(log.isWarnEnabled())
				log.warn("[Service1]返回结果为空,直接返回");
			return nm2;
		}else if(null==retObj2){
			if(log.isWarnEnabled())
				log.warn("[Service2]返回结果为空,直接返回");
			return nm1;
		}else if(!(retObj instanceof CompositeData)){
			if(log.isWarnEnabled())
				log.warn("[Service1]返回结果类型不正确,直接返回");
			return nm2;
		}else if(!(retObj2 instanceof CompositeData)){
			if(log.isWarnEnabled())
				log.warn("[Service2]返回结果类型不正确,直接返回");
			return nm1;
		}
		CompositeData retCD =buildCD((CompositeData)retObj,(CompositeData)retObj2);
		
		// Clearing before setting leaves the merged data as the only body entry and drops anything
		// else nm1 held.
		nm1.getBody().getContents().clear();
		nm1.getBody().setContent(0, retCD);
		if(log.isInfoEnabled())
			log.info("组合服务[CombinDataService]执行结束");
		return nm1;
	}
	
	private CompositeData  buildCD(CompositeData _data, CompositeData _data2){
		
		if (log.isDebugEnabled()){
			log.debug("合并返回结果开始");
		}
		if (log.isDebugEnabled()){
			log.debug("返回结果DATA_1为["+_data+"]");
		}
		if (log.isDebugEnabled()){
			log.debug("返回结果DATA_2为["+_data2+"]");
		}

		// No copy is made, so the first message's own CompositeData gains the DATA_2 struct.
		CompositeData retData = _data ;
		retData.addStruct("DATA_2", _data2);
		if (log.isDebugEnabled()){
			log.debug("合并返回结果为["+retData+"]");
		}
		if (log.isDebugEnabled()){
			log.debug("合并返回结果结束");
		}
		return retData;
	}
}
