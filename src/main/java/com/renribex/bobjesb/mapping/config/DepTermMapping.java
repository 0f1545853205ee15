/*
 * Static, process-wide string map in which setDepTerm keeps the first value per key and getDepTerm
 * returns null for unknown keys.
 */
package com.renribex.bobjesb.mapping.config;

import java.util.HashMap;
import java.util.Map;

public class DepTermMapping {
	private static Map<String,String> depTermMap = new HashMap<String,String>();
	
	public static void setDepTerm(String key,String value){
		if(! depTermMap.containsKey(key))
			depTermMap.put(key, value);
	}
	public static String getDepTerm(String key){
		return depTermMap.get(key);
	}

}
