/*
 * Static, process-wide string map in which setIDEN keeps the first value per key and getIDEN
 * returns null for unknown keys.
 */
package com.renribex.bobjesb.mapping.config;

import java.util.HashMap;
import java.util.Map;

public class IDENConfig {
	private static Map<String,String> idenMap = new HashMap<String,String>();
	
	public static void setIDEN(String key,String iden){
		if(! idenMap.containsKey(key))
			idenMap.put(key,iden);
	}
	public static String getIDEN(String key){
		return idenMap.get(key);
	}

}
