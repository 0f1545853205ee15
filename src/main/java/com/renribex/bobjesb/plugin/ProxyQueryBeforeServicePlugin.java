/*
 * Before the outgoing call for a combined transaction, walks the sub-service results in
 * subServiceArr in order. It copies into the top-level SYS_HEAD the RET array of the first one
 * whose first RET_CODE differs from the configured errorCode, then stops. If data itself has no
 * RET, the RET of the sub-service where the walk stopped is copied.
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.data.CompositeData;
import com.renribex.integrator.channel.platform.plugin.BeforeServicePlugin;
import com.renribex.integrator.channel.platform.plugin.Plugin;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 对应组合交易，当有一笔交易返回错误码时，接出前需要给报文头子系统返回状态赋值
 */
public class ProxyQueryBeforeServicePlugin implements BeforeServicePlugin,
		Plugin {

	private static final Log log = LogFactory
			.getLog(ProxyQueryBeforeServicePlugin.class);

	/**
	 * The code to skip while looking for a sub-service return code to report; set from the
	 * "errorCode" parameter.
	 */
	private String errorCode = null;

	public void execute(CompositeData data) {

		CompositeData sysData = null;
		String retCode = null;
		
		if(log.isDebugEnabled()){
			log.debug("组合交易服务接出前返回码处理开始执行……………………");
		}
		
		for (int i = 0; i < data.getArray("subServiceArr").size(); i++) {

			sysData = data.getArray("subServiceArr").getStruct(i).getStruct(
					"SYS_HEAD");

			if (sysData.contains("RET")) {
				
				// Only the first entry of a sub-service's RET array is compared.
				retCode = sysData.getArray("RET").getStruct(0)
						.getField("RET_CODE").strValue();
				
				// With errorCode "000000" and sub-service codes "000000" then "E001", the second
				// sub-service's RET is copied.
				if (!retCode.equals(errorCode)) {
					data.getStruct("SYS_HEAD").addArray("RET",
							sysData.getArray("RET"));
					break;
				}
			}

		}
		// sysData is the header where the loop stopped: the matching sub-service after a break,
		// otherwise the last one in the array.
		if(!data.contains("RET")){
			data.getStruct("SYS_HEAD").addArray("RET",
					sysData.getArray("RET"));
		}
		return;

	}

	public String getParameter(String para) {
		return null;
	}

	public void setParameters(Map map) {

		errorCode = (String) map.get("errorCode");

	}

}
