/*
 * Hands out a process-wide file-name counter as zero-padded strings. The current value is kept
 * under key 0 of a synchronized map and goes up by one on each call.
 */
package com.renribex.bobjesb.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 此类用来生成文件流水，业务流水等
 */
public class CountUtils {

	private static int countLen = 3;

	private static Map<Integer, Integer> fileCountMap = Collections.synchronizedMap(new HashMap<Integer, Integer>());

	/**
	 * 用来产生文件名的流水，左补零到三位数
	 *
	 * @return
	 */
	public static String getFileCount() {
		String fileCountStr = null;
		// Reading, padding and incrementing all happen under one lock on the map, so two callers
		// never get the same number.
		synchronized (fileCountMap) {
			if (fileCountMap.isEmpty()) {
				fileCountMap.put(0, 0);
			}
			int fileCount = fileCountMap.get(0);
			fileCountStr = String.valueOf(fileCount);
			// Example: 7 becomes "007" and 42 becomes "042"; numbers with three or more digits
			// come back unchanged.
			if (fileCountStr.length() < countLen) {
				for (int i = fileCountStr.length(); i < countLen; i++) {
					fileCountStr = "0" + fileCountStr;
				}
			}
			fileCount++;
			fileCountMap.put(0, fileCount);
		}

		return fileCountStr;
	}


}
