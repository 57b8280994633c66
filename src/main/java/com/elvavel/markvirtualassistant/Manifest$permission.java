package com.elvavel.markvirtualassistant;

public final class Manifest$permission {
	/**
	 * Custom permission name, prefixed with the app's package.
	 */
	public static final String MAPS_RECEIVE = "com.elvavel.markvirtualassistant.permission.MAPS_RECEIVE";
}
