package com.renribex.integrator.channel.platform.identify.others;

/** Stand-in for the channel platform's identification condition: where to look, how long, what value. */
public class Condition {

	private String position;

	private String length;

	private String value;

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
