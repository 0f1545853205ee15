/*
 * Static, process-wide string lookup in which the first value set for a key is kept and later
 * values for it are ignored.
 */
package com.renribex.bobjesb.mapping.config;

import java.util.HashMap;
import java.util.Map;

public class CCYConfig {
	private static Map<String,String> ccyMap = new HashMap<String,String>();
	
	public static void setCCY(String key,String value){
		if(! ccyMap.containsKey(key))
			ccyMap.put(key, value);
	}
	public static String getCCY(String key){
		return ccyMap.get(key);
	}

}
