package com.dc.eai.service;

import com.dc.eai.data.CompositeData;

/** Stand-in for the platform's service result: output data and status. */
public class ServiceResult {

	private CompositeData output;

	private ServiceResultStatus status = ServiceResultStatus.SUCCESS;

	public ServiceResult() {
	}

	public ServiceResult(ServiceResultStatus status, CompositeData output) {
		this.status = status;
		this.output = output;
	}

	public CompositeData getOutput() {
		return output;
	}

	public void setOutput(CompositeData output) {
		this.output = output;
	}

	public ServiceResultStatus status() {
		return status;
	}

	public void setStatus(ServiceResultStatus status) {
		this.status = status;
	}
}
