package com.dc.esb.launcher;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/** Stand-in for the bus platform's start hook in the web application: runs ESBLauncher.start(). */
public class LauncherServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public void init() throws ServletException {
		ESBLauncher.start();
	}
}
