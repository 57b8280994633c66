package com.elvavel.markvirtualassistant;

// Interface for reporting operation results to the caller (activity)
public interface DialogTwitterLogin$LoginListener {

	public void onLoginFailed();

	/**
	 * Called after the access token is set, before it is stored.
	 */
	public void onLoginOk();
}
