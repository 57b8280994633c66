// Stand-in for the Facebook SDK request callback (sign-in service): no network.
package com.facebook;

public interface bi {
	void onCompleted(bq response);
}
