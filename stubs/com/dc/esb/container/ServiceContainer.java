package com.dc.esb.container;

import com.dc.eai.load.support.LoadHelper;
import com.dc.esb.nm.NormalizedMessage;
import com.dc.esb.util.ThreadLocalHelper;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osoa.sca.annotations.Property;
import org.w3c.dom.Element;

/**
 * Stand-in for the bus core and its SCA runtime, in process. The SCA services are the
 * {@code <sca service="CODE" class>} entries of urn-conf.xml: each {@code <property name value>}
 * is handed to the setter annotated {@code @Property(name)}, the {@code <deploy name value>}s are
 * the deploy info of the thread during the call (ThreadLocalHelper), and {@code <sub service>}s
 * name the services run first on copies of the message, whose replies the service gets (as its
 * arguments when there are several and its invoke takes that many, else as the body of one
 * message). The
 * listeners are the {@code <listener service="CODE" class>} entries (IServiceHandler) the bus
 * client delivers to. One instance per entry; every call runs on a bus thread of its own, as a
 * message taken off the bus would (no thread-local state of an earlier message), and the caller
 * waits for the answer.
 */
public class ServiceContainer {

	private static final Log log = LogFactory.getLog(ServiceContainer.class);

	/** How long a caller without its own wait time waits for an answer, in ms. */
	public static final long TIMEOUT = 60000;

	private static final ServiceContainer instance = new ServiceContainer();

	private int threads;

	private final Map<String, Object> instances = new HashMap<String, Object>();

	private final Map<String, Integer> calls = new HashMap<String, Integer>();

	public static ServiceContainer getInstance() {
		return instance;
	}

	/** Runs the SCA service registered for the message's to-id and returns its reply. */
	public NormalizedMessage invoke(final NormalizedMessage nm) {
		return call(new Callable<NormalizedMessage>() {
			public NormalizedMessage call() throws Exception {
				return invokeHere(nm);
			}
		}, TIMEOUT);
	}

	/** The listener registered for the service code, or null. */
	public IServiceHandler getListener(String service) {
		Element def = definition("listener", service);
		return def == null ? null : (IServiceHandler) instance("listener", def);
	}

	/** How many times the SCA service of the code has been called. */
	public synchronized int getCalls(String service) {
		Integer n = calls.get(service);
		return n == null ? 0 : n;
	}

	/** The service codes of the SCA services and listeners, in configuration order. */
	public List<String> getServiceCodes() {
		List<String> codes = new ArrayList<String>();
		for (String kind : new String[] { "sca", "listener" }) {
			for (Element e : LoadHelper.children(root(), kind)) {
				codes.add(kind + " " + LoadHelper.value(e, "service"));
			}
		}
		return codes;
	}

	/** Runs the task on a new bus thread, with the caller's class loader, and waits up to timeout ms. */
	public <T> T call(Callable<T> task, long timeout) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		FutureTask<T> future = new FutureTask<T>(task);
		Thread t;
		synchronized (this) {
			t = new Thread(future, "esb-bus-" + (++threads));
		}
		t.setDaemon(true);
		t.setContextClassLoader(cl);
		t.start();
		try {
			return future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
					: new IllegalStateException(e.getCause());
		} catch (Exception e) {
			throw new IllegalStateException("bus call not answered: " + e, e);
		}
	}

	/** Runs the message's service (and its sub-services) on this thread. */
	private NormalizedMessage invokeHere(NormalizedMessage nm) throws Exception {
		String code = nm.getHeader().getToID();
		Element def = definition("sca", code);
		if (def == null) {
			throw new IllegalArgumentException("no service [" + code + "] on the bus");
		}
		Object service = instance("sca", def);
		synchronized (this) {
			calls.put(code, getCalls(code) + 1);
		}
		Object[] args = { nm };
		List<Element> subs = LoadHelper.children(def, "sub");
		if (!subs.isEmpty()) {
			List<Object> replies = new ArrayList<Object>();
			for (Element sub : subs) {
				NormalizedMessage copy = nm.clone();
				copy.getHeader().setToID(LoadHelper.value(sub, "service"));
				replies.add(invokeHere(copy));
			}
			if (replies.size() > 1 && method(service, replies.size()) != null) {
				args = replies.toArray();
			} else {
				NormalizedMessage all = nm.clone();
				all.getBody().setContents(replies);
				args = new Object[] { all };
			}
		}
		Method m = method(service, args.length);
		HashMap<String, String> deploy = LoadHelper.pairs(def, "deploy");
		if (deploy.isEmpty()) {
			ThreadLocalHelper.remove();
		} else {
			Properties p = new Properties();
			p.putAll(deploy);
			ThreadLocalHelper.set(p);
		}
		log.info("bus: service [" + code + "] " + service.getClass().getName());
		try {
			return (NormalizedMessage) m.invoke(service, args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		} finally {
			ThreadLocalHelper.remove();
		}
	}

	private static Method method(Object service, int params) {
		for (Method m : service.getClass().getMethods()) {
			if (m.getName().equals("invoke") && m.getParameterTypes().length == params) {
				return m;
			}
		}
		return null;
	}

	private synchronized Object instance(String kind, Element def) {
		String key = kind + " " + LoadHelper.value(def, "service");
		Object o = instances.get(key);
		if (o == null) {
			try {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				o = Class.forName(LoadHelper.value(def, "class"), true, cl).newInstance();
				Map<String, String> props = LoadHelper.pairs(def, "property");
				for (Method m : o.getClass().getMethods()) {
					Property p = m.getAnnotation(Property.class);
					if (p != null && props.containsKey(p.name())) {
						m.invoke(o, props.get(p.name()));
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("cannot create bus " + key, e);
			}
			instances.put(key, o);
		}
		return o;
	}

	private static Element definition(String kind, String service) {
		for (Element e : LoadHelper.children(root(), kind)) {
			if (String.valueOf(service).equals(LoadHelper.value(e, "service"))) {
				return e;
			}
		}
		return null;
	}

	private static Element root() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return LoadHelper.load(cl.getResource("urn-conf.xml"), cl).root;
	}
}
