package com.renribex.integrator.channel.platform.exception.app;

/** Stand-in for the channel platform's identification error, carrying an error code. */
public class TranConnoisseurException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TranConnoisseurException(String code) {
		super(code);
	}
}
