// Stand-in for the Facebook SDK graph user (sign-in service): no network.
package com.facebook.model;

public interface GraphUser {
	String getName();
}
