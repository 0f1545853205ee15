package com.renribex.bobjesb.mq.client;

import java.util.Properties;

/**
 * MQ客户端接口<br />
 * 按适配器名称启动队列监听，按适配器名称发送消息（单向发送，或发送请求并等待相同correlationId的响应）
 */
public interface IMQClient {

	/**
	 * 启动适配器的队列监听，同一适配器只启动一次
	 */
	public void initListener(String adapterName);

	/**
	 * 单向发送：把报文以correlationId和消息属性msgHeaders发送到适配器的发送队列
	 */
	public Object send(String correlationId, byte[] msg, String adapterName, Properties msgHeaders) throws Exception;

	/**
	 * 请求响应：依次尝试各适配器发送请求，等待timeout毫秒内相同correlationId的响应报文，超时返回null；
	 * 实际使用的适配器名称写回msgHeaders的adapterName
	 */
	public Object send(String correlationId, byte[] msg, String[] adapterNames, Properties msgHeaders, long timeout)
			throws Exception;
}
