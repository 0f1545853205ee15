package com.dc.esb.nm;

import com.dc.esb.util.ObjectHelper;

import java.io.Serializable;
import java.util.Properties;

/**
 * Stand-in for the bus's normalized message: a header, a body and the bus's result. clone is a
 * deep copy (by serialisation); toAppHeader gives the header as the bus client's application
 * header properties (see AdapterHelper for the keys).
 */
public class NormalizedMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private Header header = new Header();

	private Body body = new Body();

	private Result result = new Result();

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

	public Result getResult() {
		return result;
	}

	public NormalizedMessage clone() {
		return (NormalizedMessage) ObjectHelper.byteArrayToObject(ObjectHelper.objectToByteArray(this));
	}

	public Properties toAppHeader() {
		return com.dc.esb.adapter.AdapterHelper.toAppHeader(header);
	}
}
