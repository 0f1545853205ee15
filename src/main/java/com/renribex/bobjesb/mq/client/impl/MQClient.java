/*
 * Connects named adapters to JMS queues over one shared ActiveMQ connection, for both incoming
 * requests and outgoing request-reply calls. getAdapter loads the adapter table and broker URL
 * from urn-conf.xml on first use, and getConnection needs that URL, so each public method looks up
 * its adapter before it asks for the connection. initListener attaches a queue consumer whose
 * callbacks go to received. There each message either goes to the adapter's handler or is handed
 * to a waiting request-reply send through the waiting map, keyed by correlation id.
 */
package com.renribex.bobjesb.mq.client.impl;

import com.dc.eai.load.support.LoadHelper;
import com.renribex.bobjesb.mq.client.IMQClient;
import com.renribex.bobjesb.mq.client.IServiceHandler;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * MQ客户端，单实例，基于JMS接口<br />
 * 配置取自urn-conf.xml的{@code <mq-client brokerURL>}：连接的队列管理器(JMS broker)地址，以及每个
 * {@code <mq-adapter name>}的监听队列receiveQueue、发送队列sendQueue、接入服务处理类handler。<br />
 * 配置了handler的为接入适配器：监听到的每条请求消息交由handler.dispatch处理；未配置handler的为接出
 * 适配器：监听到的消息是请求响应方式send所等待的响应，按correlationId配对。<br />
 * 消息格式（按调用方定义）：报文为BytesMessage的内容，correlationId为JMSCorrelationID（请求消息没有时取
 * JMSMessageID），消息属性为字符串属性。适配器名称统一大写。
 */
public class MQClient implements IMQClient {

	private static final Log log = LogFactory.getLog(MQClient.class);

	/**
	 * Created eagerly; the configuration and the connection are only loaded on first use.
	 */
	private static MQClient mqClient = new MQClient();

	/** 适配器名称(大写) -> 配置属性 */
	private Map<String, Map<String, String>> adapters;

	/**
	 * Set from each mq-client element during the configuration load, so with several elements the
	 * last one wins; it stays null until getAdapter has run.
	 */
	private String brokerURL;

	/**
	 * The context class loader captured on the first configuration load; it loads handler classes
	 * and becomes the context loader while a received message is handled.
	 */
	private ClassLoader classLoader;

	/**
	 * One connection shared by all listener and send sessions, created and started on first use.
	 */
	private Connection connection;

	/** 已启动监听的适配器名称 -> 监听会话（只发送的适配器为null） */
	private final Map<String, Session> listeners = new HashMap<String, Session>();

	/** 等待响应的correlationId -> 响应报文 */
	private final Map<String, BlockingQueue<byte[]>> waiting = new ConcurrentHashMap<String, BlockingQueue<byte[]>>();

	public static MQClient getInstance() {
		return mqClient;
	}

	/**
	 * 启动适配器的队列监听，未配置receiveQueue的适配器只用于发送
	 */
	public synchronized void initListener(String adapterName) {
		// Configuration keys are upper-cased when loaded, so upper-casing here makes adapter
		// lookups case-insensitive.
		final String name = adapterName.toUpperCase();
		// Send-only adapters are recorded too, so each adapter is set up at most once; the
		// synchronized method stops two threads from starting the same listener.
		if (listeners.containsKey(name)) {
			return;
		}
		Map<String, String> adapter = getAdapter(name);
		String queue = adapter.get("receiveQueue");
		if (queue == null || queue.trim().equals("")) {
			listeners.put(name, null);
			return;
		}
		try {
			// No handler class means an outbound adapter whose incoming messages are replies; the
			// class is loaded through the captured configuration loader.
			final IServiceHandler handler = adapter.get("handler") == null ? null
					: (IServiceHandler) Class.forName(adapter.get("handler"), true, classLoader).newInstance();
			// This session is kept in listeners and not closed, because its consumer must stay
			// open to keep receiving.
			Session session = getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The callback runs on a JMS provider thread rather than the caller's, which is why
			// received swaps the context class loader.
			session.createConsumer(session.createQueue(queue)).setMessageListener(new MessageListener() {
				public void onMessage(Message message) {
					received(name, handler, message);
				}
			});
			// Recorded only after the consumer is in place, so if setup fails the adapter stays
			// unrecorded and a later call tries again.
			listeners.put(name, session);
			if (log.isInfoEnabled()) {
				log.info("MQ适配器[" + name + "]开始监听队列[" + queue + "],处理类[" + adapter.get("handler") + "]");
			}
		} catch (Exception e) {
			throw new IllegalStateException("MQ适配器[" + name + "]启动监听失败:" + e.getMessage(), e);
		}
	}

	/**
	 * 单向发送到适配器的发送队列，返回消息的JMSMessageID
	 */
	public Object send(String correlationId, byte[] msg, String adapterName, Properties msgHeaders) throws Exception {
		String name = adapterName.toUpperCase();
		String queue = getAdapter(name).get("sendQueue");
		if (queue == null || queue.trim().equals("")) {
			throw new IllegalArgumentException("MQ适配器[" + name + "]未配置发送队列[sendQueue]");
		}
		// A fresh session is used for each message and closed in finally, so the call shares only
		// the connection.
		Session session = getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
		try {
			BytesMessage message = session.createBytesMessage();
			message.writeBytes(msg);
			// Replies are matched in received by this JMSCorrelationID, so it must equal the key
			// that the request-reply send registered in waiting.
			message.setJMSCorrelationID(correlationId);
			// stringPropertyNames skips entries whose key or value is not a String, so only string
			// headers become message properties.
			for (String key : msgHeaders.stringPropertyNames()) {
				message.setStringProperty(key, msgHeaders.getProperty(key));
			}
			MessageProducer producer = session.createProducer(session.createQueue(queue));
			producer.send(message);
			if (log.isDebugEnabled()) {
				log.debug("MQ适配器[" + name + "]发送correlationId为[" + correlationId + "]的消息至队列[" + queue + "]");
			}
			return message.getJMSMessageID();
		} finally {
			session.close();
		}
	}

	/**
	 * 请求响应：由第一个发送成功的适配器发送请求，等待相同correlationId的响应，超时返回null
	 */
	public Object send(String correlationId, byte[] msg, String[] adapterNames, Properties msgHeaders, long timeout)
			throws Exception {
		// Capacity one keeps only the first reply for this id; received uses offer, which drops
		// any later reply.
		BlockingQueue<byte[]> reply = new ArrayBlockingQueue<byte[]>(1);
		// The waiter is registered before sending, so a reply that arrives before poll starts is
		// still kept.
		waiting.put(correlationId, reply);
		try {
			Exception failure = null;
			for (int i = 0; i < adapterNames.length; i++) {
				try {
					// This is put before send, so it also travels as a message property, and after
					// a success it names the adapter that was used.
					msgHeaders.put("adapterName", adapterNames[i].toUpperCase());
					send(correlationId, msg, adapterNames[i], msgHeaders);
					// Clearing the earlier failure means an exception is thrown only if every
					// adapter failed; for example, if A throws and B succeeds, the call goes on to
					// wait.
					failure = null;
					break;
				} catch (Exception e) {
					if (log.isWarnEnabled()) {
						log.warn("MQ适配器[" + adapterNames[i] + "]发送请求失败", e);
					}
					failure = e;
				}
			}
			if (failure != null) {
				// This is the last adapter's exception.
				throw failure;
			}
			// Returns null when nothing arrives within timeout milliseconds.
			return reply.poll(timeout, TimeUnit.MILLISECONDS);
		} finally {
			// Always removed, so a late reply finds no waiter and is only logged.
			waiting.remove(correlationId);
		}
	}

	/**
	 * 处理监听到的消息：接入适配器交给handler，接出适配器交给等待响应的请求
	 */
	private void received(String adapterName, IServiceHandler handler, Message message) {
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		thread.setContextClassLoader(classLoader);
		try {
			if (!(message instanceof BytesMessage)) {
				throw new IllegalArgumentException("不支持的消息类型:" + message.getClass().getName());
			}
			BytesMessage bytesMessage = (BytesMessage) message;
			// The buffer is sized from the body length so that readBytes fills it in one call.
			byte[] data = new byte[(int) bytesMessage.getBodyLength()];
			bytesMessage.readBytes(data);
			String correlationId = message.getJMSCorrelationID();
			if (handler == null) {
				// A reply without a correlation id cannot be matched and is logged like an
				// unexpected one.
				BlockingQueue<byte[]> reply = correlationId == null ? null : waiting.get(correlationId);
				if (reply != null) {
					reply.offer(data);
				} else if (log.isWarnEnabled()) {
					log.warn("MQ适配器[" + adapterName + "]收到无请求等待的响应,correlationId为[" + correlationId + "]");
				}
				return;
			}
			// A request without a correlation id falls back to the provider's message id.
			if (correlationId == null) {
				correlationId = message.getJMSMessageID();
			}
			Properties msgProperties = new Properties();
			for (Enumeration<?> e = message.getPropertyNames(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				Object value = message.getObjectProperty(key);
				if (value != null) {
					msgProperties.put(key, value.toString());
				}
			}
			// Put after the copy, so it overrides any incoming adapterName property with the
			// adapter that received the message.
			msgProperties.put("adapterName", adapterName);
			handler.dispatch(correlationId, data, msgProperties);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("MQ适配器[" + adapterName + "]处理消息异常", e);
			}
		} finally {
			// The listener thread's own loader is restored even when handling fails.
			thread.setContextClassLoader(old);
		}
	}

	/**
	 * The file is parsed only on the first call, using the calling thread's context class loader;
	 * the method is synchronized so the table is loaded once.
	 */
	private synchronized Map<String, String> getAdapter(String name) {
		if (adapters == null) {
			classLoader = Thread.currentThread().getContextClassLoader();
			Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
			Element root = LoadHelper.load(classLoader.getResource("urn-conf.xml"), classLoader).root;
			for (Element client : LoadHelper.children(root, "mq-client")) {
				brokerURL = LoadHelper.value(client, "brokerURL");
				for (Element e : LoadHelper.children(client, "mq-adapter")) {
					Map<String, String> adapter = new HashMap<String, String>();
					for (String key : new String[] { "receiveQueue", "sendQueue", "handler" }) {
						adapter.put(key, LoadHelper.value(e, key));
					}
					map.put(LoadHelper.value(e, "name").toUpperCase(), adapter);
				}
			}
			// The table is published only after the whole file is parsed, so if loading throws,
			// adapters stays null and the next call retries.
			adapters = map;
		}
		Map<String, String> adapter = adapters.get(name);
		if (adapter == null) {
			throw new IllegalArgumentException("MQ适配器[" + name + "]未配置");
		}
		return adapter;
	}

	/**
	 * This needs brokerURL, which getAdapter sets, so callers must look up an adapter first.
	 */
	private synchronized Connection getConnection() throws Exception {
		if (connection == null) {
			if (brokerURL == null) {
				throw new IllegalStateException("MQ客户端未配置[brokerURL]");
			}
			Connection conn = new ActiveMQConnectionFactory(brokerURL).createConnection();
			// A JMS connection delivers to listeners only after it is started.
			conn.start();
			// The connection is assigned only after start succeeds, so a failed connect leaves it
			// null and the next call retries.
			connection = conn;
			if (log.isInfoEnabled()) {
				log.info("MQ客户端连接[" + brokerURL + "]成功");
			}
		}
		return connection;
	}
}
