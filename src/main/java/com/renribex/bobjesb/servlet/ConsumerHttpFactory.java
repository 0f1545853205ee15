/*
 * Lazily creates one ConsumerHttpHandler and returns that same shared instance afterward.
 */
package com.renribex.bobjesb.servlet;

public class ConsumerHttpFactory {
	private static HttpHandler handle = null;

	public static HttpHandler getHttpHandler(){
		if(null == handle){
			handle = new ConsumerHttpHandler();
		}
		return handle;
	}
}
