/*
 * Contract: handle one HTTP request and write its reply, throwing nothing checked.
 */
package com.renribex.bobjesb.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpHandler {

	public void exec(HttpServletRequest request, HttpServletResponse response);
}
