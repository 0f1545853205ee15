/*
 * Declares a dispatch entry that takes a channel id, a request object and connector attributes,
 * and returns response bytes.
 */
package com.renribex.bobjesb.dispatch;

import java.util.HashMap;

/**
 * 
 * 多渠道实现接口
 * 
 * description: 此接口供调度层对多渠道进行参数扩展<br/>
 */
public interface IChannelSupport {
    
    public byte[] doDispatch(String channel,Object request,HashMap<String,String> connectorAttr);
    
}
