package com.dc.esb.nm;

import java.io.Serializable;

/** Stand-in for the bus's normalized message: a header and a body. */
public class NormalizedMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private Header header = new Header();

	private Body body = new Body();

	public Header getHeader() {
		return header;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

	public Body getBody() {
		return body;
	}

	public void setBody(Body body) {
		this.body = body;
	}
}
