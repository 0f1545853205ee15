package com.renribex.bobjesb.bridge;

/**
 * 桥接器接口
 */
public interface IBridge {

	/**
	 * 服务转发
	 * 
	 * @param req 报文请求
	 * @param serviceCode 服务码
	 * @return
	 */
	public Object dispatch(Object req, String serviceCode);
}
