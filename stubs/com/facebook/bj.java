// Stand-in for the Facebook SDK callback of the "me" request (sign-in service): no network.
package com.facebook;

import com.facebook.c.j;

public interface bj {
	void onCompleted(j user, bq response);
}
