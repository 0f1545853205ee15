/*
 * Builds correlation ids from a random UUID, with the dashes removed and upper-cased, giving 32
 * hex characters.
 */
package com.renribex.bobjesb.mq.util;

import java.util.UUID;

/**
 * MQ工具类
 */
public class MQUtils {

	/**
	 * 生成唯一的消息关联ID（32位十六进制字符）
	 */
	public static String createCorrelationID() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
