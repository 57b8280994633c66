// Stand-in for the Facebook SDK session (sign-in service): no network. The active session and
// the callbacks of the resumed lifecycle helpers live in memory; every change of state is told
// to those callbacks at once.
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {
	/** Told of every change of a session's state. */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** A request for new permissions for an open session. */
	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	static Session active;
	private static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private static int tokens = 0;

	private SessionState state = SessionState.CREATED;
	private String token;
	private final List<String> permissions = new ArrayList<String>();

	/** The active session, or null when no lifecycle helper or login made one. */
	public static Session getActiveSession() {
		return active;
	}

	/** Opens the active session with these permissions, as a finished login does. Used by LoginButton. */
	public static Session open(List<String> permissions) {
		if (active == null || active.isClosed())
			active = new Session();
		active.permissions.clear();
		active.permissions.addAll(permissions);
		active.token = "stand-in-token-" + (++tokens);
		active.change(SessionState.OPENED);
		return active;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	public final SessionState getState() {
		return state;
	}

	/** Access token, null unless open. */
	public final String getAccessToken() {
		return token;
	}

	public final List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	/** Grants the new permissions at once; only an open session can take them. */
	public final void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened())
			throw new UnsupportedOperationException("Session: new permissions asked for a session that is not open.");
		for (String p : request.permissions)
			if (!permissions.contains(p))
				permissions.add(p);
		token = "stand-in-token-" + (++tokens);
		change(SessionState.OPENED_TOKEN_UPDATED);
	}

	/** Closes the session and forgets its token and permissions. */
	public final void closeAndClearTokenInformation() {
		token = null;
		permissions.clear();
		change(SessionState.CLOSED);
	}

	static void listen(StatusCallback callback, boolean on) {
		callbacks.remove(callback);
		if (on && callback != null)
			callbacks.add(callback);
	}

	private void change(SessionState newState) {
		state = newState;
		for (StatusCallback c : new ArrayList<StatusCallback>(callbacks))
			c.call(this, state, null);
	}
}
