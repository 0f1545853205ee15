package com.renribex.integrator.channel.platform.exception.app;

/** Stand-in for the channel platform's configuration lookup error, carrying an error code. */
public class ConfigContainerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigContainerException(String code) {
		super(code);
	}

	/** The code the error was raised with (2206: no such configuration). */
	public String getFirstCode() {
		return getMessage();
	}
}
