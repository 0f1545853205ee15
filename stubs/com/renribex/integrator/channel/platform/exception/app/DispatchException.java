package com.renribex.integrator.channel.platform.exception.app;

/** Stand-in for the channel platform's dispatch error, carrying an error code. */
public class DispatchException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DispatchException(String code) {
		super(code);
	}
}
