package com.renribex.integrator.channel.platform.exception.app;

/** Stand-in for the channel platform's plugin error: an error code and its message. */
public class PluginException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PluginException(String code, String message) {
		super(code + " " + message);
	}
}
