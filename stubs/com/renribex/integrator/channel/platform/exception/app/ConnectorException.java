package com.renribex.integrator.channel.platform.exception.app;

/** Stand-in for the channel platform's connector error, carrying an error code. */
public class ConnectorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConnectorException(String code) {
		super(code);
	}
}
