package com.renribex.integrator.channel.platform.exception.app;

/** Stand-in for the channel platform's unpack error, carrying an error code. */
public class MessageUnpackException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MessageUnpackException(String code) {
		super(code);
	}
}
