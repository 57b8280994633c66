/*
 * Holds one custom permission name as a string constant.
 */
package com.elvavel.markvirtualassistant;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.elvavel.markvirtualassistant.permission.MAPS_RECEIVE";
	}
}
