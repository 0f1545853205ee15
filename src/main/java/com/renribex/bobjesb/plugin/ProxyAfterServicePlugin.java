/*
 * After the service call, adds up the "batch_count" values of the sub-service results in
 * subServiceArr and writes the total back to the request as a string field "batch_count". That is
 * the field ProxyIsoBeforePackPlugin checks. A result without the field counts as 0, and a request
 * with no subServiceArr is left unchanged.
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.plugin.AfterServicePlugin;
import com.renribex.integrator.channel.platform.plugin.Plugin;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProxyAfterServicePlugin implements AfterServicePlugin, Plugin {

	private static final Log log = LogFactory
			.getLog(ProxyAfterServicePlugin.class);
	
	public void execute(CompositeData data) {

		if (log.isInfoEnabled()){
			log.info("插件[ProxyAfterServicePlugin]执行开始");
		}
		
		int batchNum = 0;
		Array array = data.getArray("subServiceArr");
		if(null == array){
			if(log.isErrorEnabled()){
				log.error("请求数据子服务结果集为空");
			}
			return;
		}
		
		for(int i = 0; i < array.size(); i++){			
			if(array.getStruct(i) instanceof CompositeData){
				int subBatchNum = 0;
				if(array.getStruct(i).contains("batch_count")){
					// The value must be a decimal integer string, or parseInt throws; for example,
					// counts "3" and "2" plus one entry without the field give a total of 5.
					subBatchNum = Integer.parseInt(array.getStruct(i).getField("batch_count").strValue());
				}

				batchNum = subBatchNum + batchNum;
			}

		}
		// Zero is still written as "0"; only a negative total, possible only through negative
		// counts, skips the field.
		if(batchNum >= 0){
			Field batchNumField = DataTools.getStringField(String
					.valueOf(batchNum));
			data.addField("batch_count", batchNumField);
		}
		
		if (log.isInfoEnabled()){
			log.info("插件[ProxyAfterServicePlugin]执行结束");
		}

		return;

	}


	public String getParameter(String para) {
		return null;
	}

	public void setParameters(Map map) {
	}

}
