/*
 * Holds a channel's WSDL bytes with its channel id and target namespace; only the WSDL can be read
 * back.
 */
package com.renribex.bobjesb.webservice.wsdl;

/**
 * 渠道的WSDL描述：渠道标识、目标命名空间及WSDL内容
 */
public class ESBWSDL {

	private String channel;

	private String targetNamespace;

	private byte[] wsdl;

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setTargetNamespace(String targetNamespace) {
		this.targetNamespace = targetNamespace;
	}

	public byte[] getWsdl() {
		return wsdl;
	}

	public void setWsdl(byte[] wsdl) {
		this.wsdl = wsdl;
	}
}
