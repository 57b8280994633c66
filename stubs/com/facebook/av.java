// Stand-in for the Facebook SDK request error (sign-in service): no network.
package com.facebook;

public class av {
	private final String message;

	av(String message) {
		this.message = message;
	}

	/** Error message. */
	public String d() {
		return message;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: " + message + "}";
	}
}
