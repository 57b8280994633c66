// Stand-in for the Facebook SDK session (sign-in service): no network. The active session and
// the callbacks of the resumed lifecycle helpers live in memory; every change of state is told
// to those callbacks at once.
package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class br {
	static br active;
	private static final List<ch> callbacks = new ArrayList<ch>();
	private static int tokens = 0;

	private cm state = cm.CREATED;
	private String token;
	private final List<String> permissions = new ArrayList<String>();

	/** The active session, or null when no lifecycle helper or login made one. */
	public static br j() {
		return active;
	}

	/** Opens the active session with these permissions, as a finished login does. Used by LoginButton. */
	public static br open(List<String> permissions) {
		if (active == null || active.b())
			active = new br();
		active.permissions.clear();
		active.permissions.addAll(permissions);
		active.token = "stand-in-token-" + (++tokens);
		active.change(cm.OPENED);
		return active;
	}

	public final boolean a() {
		return state.a();
	}

	public final boolean b() {
		return state.b();
	}

	public final cm c() {
		return state;
	}

	/** Access token, null unless open. */
	public final String e() {
		return token;
	}

	public final List<String> g() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	/** Grants the new permissions at once; only an open session can take them. */
	public final void a(cd request) {
		if (!a())
			throw new UnsupportedOperationException("Session: new permissions asked for a session that is not open.");
		for (String p : request.permissions)
			if (!permissions.contains(p))
				permissions.add(p);
		token = "stand-in-token-" + (++tokens);
		change(cm.OPENED_TOKEN_UPDATED);
	}

	/** Closes the session and forgets its token and permissions. */
	public final void i() {
		token = null;
		permissions.clear();
		change(cm.CLOSED);
	}

	static void listen(ch callback, boolean on) {
		callbacks.remove(callback);
		if (on && callback != null)
			callbacks.add(callback);
	}

	private void change(cm newState) {
		state = newState;
		for (ch c : new ArrayList<ch>(callbacks))
			c.call(this, state, null);
	}
}
