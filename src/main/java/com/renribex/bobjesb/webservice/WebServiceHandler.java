/*
 * Contract for handling one HTTP web-service request and writing its result to the response.
 */
package com.renribex.bobjesb.webservice;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface WebServiceHandler {   //webservice处理接口
	public void exec(HttpServletRequest request, HttpServletResponse response);
}
