/*
 * Rewrites currency codes in place after unpacking. For each struct in the array named by the
 * arrayName parameter, the CCY field's value is replaced by the CCYConfig entry for that value
 * prefixed with "tpds_".
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.renribex.bobjesb.mapping.config.CCYConfig;
import com.renribex.integrator.channel.platform.plugin.AfterUnpackPlugin;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CCYAfterUnpackPlugin implements AfterUnpackPlugin {

	private static final Log log = LogFactory.getLog(CCYAfterUnpackPlugin.class);
	
	/**
	 * Stays null until setParameters supplies arrayName, and while it is null execute changes
	 * nothing.
	 */
	private String arrayName = null;
	
	public CCYAfterUnpackPlugin(){
		this.arrayName = null;
	}
	@Override
	public void execute(CompositeData data) {
		
		if(log.isInfoEnabled()){
			log.info("插件[CCYAfterUnpackPlugin]执行开始");
		}
		
		String oldValue = null;
		String newValue = null;
		// An array name that is absent from the data likewise makes execute return without
		// changes.
		Array array = arrayName == null ? null : data.getArray(arrayName);
		if(array == null){
			if(log.isInfoEnabled()){
				log.info("插件[CCYAfterUnpackPlugin]执行结束");
			}
			return;
		}
		int size = array.size();
		if(log.isDebugEnabled()){
			log.debug("array中的CD格式为："+"["+size+"]");
		}
		
		for(int i=0;i<size;i++){
			CompositeData detaildata=array.getStruct(i);
			Field field= detaildata.getField("CCY");
			oldValue = field.getValue().toString();
			if(log.isDebugEnabled()){
				log.debug("array["+i+"]"+"中CCY的oldvalue为："+"["+oldValue+"]");
			}
			// For example, a CCY of "01" is looked up as "tpds_01", and whatever getCCY returns,
			// null included, is stored back into the field.
			newValue=CCYConfig.getCCY("tpds_" + oldValue);
			if(log.isDebugEnabled()){
				log.info("array["+i+"]"+"中CCY的newvalue为："+"["+newValue+"]");
			}
			field.setValue(newValue);
		}
		if(log.isInfoEnabled()){
			log.info("插件[CCYAfterUnpackPlugin]执行结束");
		}
		
		
	}

	@Override
	public String getParameter(String key) {
		return null;
	}

	@Override
	public void setParameters(Map map) {
		arrayName = (String)map.get("arrayName");
	}

}
