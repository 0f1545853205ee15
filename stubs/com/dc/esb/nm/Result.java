package com.dc.esb.nm;

import java.io.Serializable;

/** Stand-in for the bus's result of a message: the code and message the bus sets on a reply. */
public class Result implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;

	private String message;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
