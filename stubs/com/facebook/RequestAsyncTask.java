// Stand-in for the Facebook SDK request task (sign-in service): no network.
package com.facebook;

public class RequestAsyncTask {
	private final Request request;

	public RequestAsyncTask(Request request) {
		this.request = request;
	}

	/** Completes the request on the main thread, after the caller's current work. */
	public void execute() {
		request.executeAsync();
	}
}
