package com.renribex.bobjesb.business.service.impl;

import com.dc.esb.nm.NormalizedMessage;

/**
 * <p>Title:组合服务接口</p>
 */

public interface CombinService2 {
	
	/**
	 * 服务调用接口
	 * @param nm1 服务调用参数1
	 * @param nm2 服务调用参数2
	 * @return 服务调用返回结果
	 */
	public NormalizedMessage invoke(NormalizedMessage nm1,NormalizedMessage nm2);
}
