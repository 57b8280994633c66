// Stand-in for the Facebook SDK session state (sign-in service): no network.
package com.facebook;

public enum cm {
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED;

	/** True when the session is open. */
	public boolean a() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	/** True when the session is closed. */
	public boolean b() {
		return this == CLOSED;
	}
}
