package com.dc.esb.adapter.asyn;

import com.dc.esb.adapter.data.DOACallBack;
import com.dc.esb.nm.NormalizedMessage;

/** Stand-in for the bus's asynchronous message: a request, its queue and the callback of its reply. */
public interface Message {

	void setRequest(NormalizedMessage request);

	NormalizedMessage getRequest();

	void setQueueName(String queueName);

	String getQueueName();

	void setCallBack(DOACallBack callBack);

	DOACallBack getCallBack();
}
