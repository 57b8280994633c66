// Stand-in for the Facebook SDK session state (sign-in service): no network.
package com.facebook;

public enum SessionState {
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED;

	/** True when the session is open. */
	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	/** True when the session is closed. */
	public boolean isClosed() {
		return this == CLOSED;
	}
}
