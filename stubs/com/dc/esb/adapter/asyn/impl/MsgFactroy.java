package com.dc.esb.adapter.asyn.impl;

import com.dc.esb.adapter.asyn.Message;
import com.dc.esb.adapter.asyn.MessageProducer;
import com.dc.esb.adapter.data.DOACallBack;
import com.dc.esb.adapter.protocol.EsbProtocalAdapter;
import com.dc.esb.nm.NormalizedMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the bus's factory of asynchronous messages. A message sent is taken off its queue
 * by a thread of its own, which makes the data-out call (EsbProtocalAdapter) and hands the reply,
 * or the failure, to the message's callback.
 */
public class MsgFactroy {

	private static final Log log = LogFactory.getLog(MsgFactroy.class);

	public static MessageProducer createMessageProducer() {
		return new MessageProducer() {
			public void send(final Message message) {
				log.info("queued on [" + message.getQueueName() + "]: " + message.getRequest().getHeader().getToID());
				final ClassLoader cl = Thread.currentThread().getContextClassLoader();
				Thread t = new Thread("esb-queue-" + message.getQueueName()) {
					public void run() {
						setContextClassLoader(cl);
						NormalizedMessage reply = null;
						Exception failure = null;
						try {
							reply = EsbProtocalAdapter.getInstance().invokeDataOutAdapter(message.getRequest());
						} catch (Exception e) {
							failure = e;
						}
						if (message.getCallBack() != null) {
							message.getCallBack().onReply(message.getRequest(), reply, failure);
						}
					}
				};
				t.setDaemon(true);
				t.start();
			}
		};
	}

	public static Message createMessage() {
		return new Message() {
			private NormalizedMessage request;

			private String queueName;

			private DOACallBack callBack;

			public void setRequest(NormalizedMessage request) {
				this.request = request;
			}

			public NormalizedMessage getRequest() {
				return request;
			}

			public void setQueueName(String queueName) {
				this.queueName = queueName;
			}

			public String getQueueName() {
				return queueName;
			}

			public void setCallBack(DOACallBack callBack) {
				this.callBack = callBack;
			}

			public DOACallBack getCallBack() {
				return callBack;
			}
		};
	}
}
