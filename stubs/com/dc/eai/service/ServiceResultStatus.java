package com.dc.eai.service;

/** Stand-in for the platform's service result status. */
public final class ServiceResultStatus {

	public static final ServiceResultStatus SUCCESS = new ServiceResultStatus("SUCCESS");

	public static final ServiceResultStatus ERROR = new ServiceResultStatus("ERROR");

	private final String name;

	private ServiceResultStatus(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
