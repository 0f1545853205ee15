package com.dc.esb.flowcontrol.impl.util;

/** Stand-in for the bus flow control's keys of a token answer. */
public class TokenKeywords {

	public static final String TOKENID = "TOKENID";

	public static final String MESSAGE = "MESSAGE";

	public static final String ERRORMESSAGE = "ERRORMESSAGE";
}
