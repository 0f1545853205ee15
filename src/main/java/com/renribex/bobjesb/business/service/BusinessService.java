/*
 * Declares one entry point, invoke, that takes an untyped message object and returns one.
 */
package com.renribex.bobjesb.business.service;

public interface BusinessService {
	public Object invoke(Object nm);
}
