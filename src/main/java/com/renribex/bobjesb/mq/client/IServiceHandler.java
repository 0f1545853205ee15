/*
 * Receives each request message that an inbound MQ adapter hears, with its correlation id, body
 * and properties.
 */
package com.renribex.bobjesb.mq.client;

import java.util.Properties;

/**
 * MQ接入服务处理接口，MQ客户端监听到请求消息时调用<br />
 * msgProperties为消息属性，其中adapterName为接收消息的适配器名称
 */
public interface IServiceHandler {

	public Object dispatch(String correlationId, Object msg, Properties msgProperties) throws Exception;
}
