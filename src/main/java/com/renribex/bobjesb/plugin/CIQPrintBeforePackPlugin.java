/*
 * Before packing, replaces each "@" in the CONTENT1 and CONTENT2 fields of the "details" array
 * entries with a newline, so those texts carry line breaks. Data without a details array passes
 * through unchanged, and null data is logged and left alone.
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.renribex.integrator.channel.platform.plugin.BeforePackPlugin;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CIQPrintBeforePackPlugin implements BeforePackPlugin {

	private static final Log log = LogFactory.getLog(CIQPrintBeforePackPlugin.class);
	
	@Override
	public void execute(CompositeData data) {
		
		if(log.isInfoEnabled()){
			log.info("插件[CIQPrintBeforePackPlugin]执行开始");
		}
		
		if ( null == data){
			if(log.isErrorEnabled()){
				log.error("请求数据为空,直接返回null");
			}
			return;
		}
		
		if(log.isDebugEnabled()){
			log.debug("开始处理数据集为："+"["+data+"]");
		}
			
		String detailValue = null;
		if(data.contains("details")){
			String.valueOf(data.getArray("details").size());
			Array array = data.getArray("details");
			for(int i=0;i<array.size();i++){
				// Entries that are not CompositeData structs are skipped.
				if(array.get(i) instanceof CompositeData){
					
					// Each content field is handled only when present. For example, "line1@line2"
					// becomes "line1", a newline, then "line2", and the new text is written back
					// into the same Field.
					if(array.getStruct(i).getField("CONTENT1") != null){
						detailValue = array.getStruct(i).getField("CONTENT1").toString();
						detailValue=detailValue.replace("@", "\n");
						array.getStruct(i).getField("CONTENT1").setValue(detailValue);
					}
					if(array.getStruct(i).getField("CONTENT2") !=null){
						detailValue = array.getStruct(i).getField("CONTENT2").toString();
						detailValue=detailValue.replace("@", "\n");
						array.getStruct(i).getField("CONTENT2").setValue(detailValue);
					}
					
					if(log.isDebugEnabled()){
						log.debug("完成处理数据集为："+"["+data+"]");
					}
				}
			}
		}
		if(log.isDebugEnabled()){
			log.debug("完成处理数据集为："+"["+data+"]");
		}
		if(log.isInfoEnabled()){
			log.info("插件[CIQPrintBeforePackPlugin]执行结束");
		}
	}

	@Override
	public String getParameter(String para) {
		return null;
	}

	@Override
	public void setParameters(Map map) {
	}
}
