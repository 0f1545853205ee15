package com.renribex.bobjesb.business.service.impl;

import com.dc.esb.service.Service;

/**
 * <p>Title:扩展服务接口 </p>
 */

public interface ExtBaseService extends Service{
}
