package com.dc.esb.service;

import com.dc.esb.nm.NormalizedMessage;

/** Stand-in for the bus SCA runtime's base service: takes a bus message and answers one. */
public interface BaseService extends Service {

	NormalizedMessage invoke(NormalizedMessage nm);
}
