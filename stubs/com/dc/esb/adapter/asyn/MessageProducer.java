package com.dc.esb.adapter.asyn;

/** Stand-in for the bus's producer of asynchronous messages. */
public interface MessageProducer {

	void send(Message message);
}
