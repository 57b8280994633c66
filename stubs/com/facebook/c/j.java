// Stand-in for the Facebook SDK graph user (sign-in service): no network.
package com.facebook.c;

public interface j {
	/** Full name of the user. */
	String d();
}
