/*
 * Front servlet for consumer HTTP traffic. GET and POST both go to the shared handler from
 * ConsumerHttpFactory, which does the path checks, dispatch and error replies.
 */
package com.renribex.bobjesb.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsumerHttpServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(ConsumerHttpServlet.class);


	/**
	 * Does no setup beyond logging. The handler is created by the factory on the first request.
	 */
	public void init(ServletConfig config) throws ServletException {
		if (log.isInfoEnabled()) {
			log.info("ConsumerHttpServlet初始化开始...");
		}
		
		if (log.isInfoEnabled()) {
			log.info("ConsumerHttpServlet的初始化结束...");
		}
		
	}
	
	/**
	 * GET is processed exactly like POST, so a channel URL accepts either method.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException { 
		doPost(req,rsp);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException { 
		// Every request uses the same handler instance. Its exec writes its own error statuses.
		HttpHandler handler = ConsumerHttpFactory.getHttpHandler();
		handler.exec(request, response);

	}


}
