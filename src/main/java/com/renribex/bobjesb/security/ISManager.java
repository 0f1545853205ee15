package com.renribex.bobjesb.security;

import com.dc.eai.data.CompositeData;

//定义安全管理类接口
public interface ISManager{
	//定义核对接口函数
	public boolean doCheck(String channel,Object srcobj,CompositeData errData,Object config);
}
