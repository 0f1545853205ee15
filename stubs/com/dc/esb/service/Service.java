package com.dc.esb.service;

/** Stand-in for the bus SCA runtime's service type: the identity of a deployed service. */
public interface Service {

	String getID();

	String getName();

	String getType();
}
