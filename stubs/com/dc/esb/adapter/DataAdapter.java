package com.dc.esb.adapter;

import com.dc.esb.nm.NormalizedMessage;

/** Stand-in for the bus's data adapter: takes a message onto the bus and gives back the reply. */
public interface DataAdapter {

	NormalizedMessage execute(NormalizedMessage nm);
}
