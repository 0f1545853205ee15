package com.renribex.integrator.channel.platform.session.impl;

import com.renribex.integrator.channel.platform.session.SessionManager;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the channel platform's session manager: one value map per request thread. */
public class SessionManagerImpl implements SessionManager {

	private final ThreadLocal<Map<String, Object>> session = new ThreadLocal<Map<String, Object>>() {
		protected Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
	};

	public Object getSessionValue(String name) {
		return session.get().get(name);
	}

	public void putSessionValue(String name, Object value) {
		session.get().put(name, value);
	}

	public void removeSessionValue(String name) {
		session.get().remove(name);
	}

	public void removeSession() {
		session.remove();
	}
}
