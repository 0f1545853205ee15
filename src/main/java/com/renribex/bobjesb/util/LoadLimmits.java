/*
 * Loads an optional table of name-to-true flags once, at class load, and answers whether a channel
 * or name is allowed. An empty table allows everything.
 */
package com.renribex.bobjesb.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadLimmits {
	
	private static Log log = LogFactory.getLog(LoadLimmits.class);
	private static Properties limmits = new Properties();

	static {
		String path = System.getProperty("EAI_HOME");
		path += "/../conf/loadlimmits.properties";
		File file = new File(path);
		// If the file is missing or fails to load, the table stays empty and both checks return
		// true.
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				limmits.load(in);
			} catch (Exception e) {
				log.error("加载配置文件异常",e);
			}
		}
	}

	public static boolean isAllowed(String channel) {
		if (limmits == null || limmits.size() == 0) {
			return true;
		} else {
			String value = limmits.getProperty(channel);
			if (value != null && value.equals("true")) {
				return true;
			}
		}
		return false;
	}
	public static boolean isContain(String name) {
		if (limmits == null || limmits.size() == 0) {
			return true;
		} else {
			Enumeration it = limmits.keys();
			while (it.hasMoreElements()) {
				String key = (String) it.nextElement(); 
				// Matches by substring: a key ab set to true allows the name xaby. Any value other
				// than exactly true does not allow it.
				if (name.contains(key)) {
					String value = limmits.getProperty(key); 
					if (value != null && value.equals("true")) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
