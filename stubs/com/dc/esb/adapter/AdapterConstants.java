package com.dc.esb.adapter;

/** Stand-in for the bus platform's adapter constants: the protocols a message can come from. */
public class AdapterConstants {

	public enum FROM_PROTOCAL {
		TCP, HTTP, MQ, WS
	}
}
