package com.renribex.integrator.channel.platform.session;

/** Stand-in for the channel platform's per-request session. */
public interface SessionManager {

	Object getSessionValue(String name);

	void putSessionValue(String name, Object value);

	void removeSessionValue(String name);

	void removeSession();
}
