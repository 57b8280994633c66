// Stand-in for the Facebook SDK session status callback (sign-in service): no network.
package com.facebook;

public interface ch {
	void call(br session, cm state, Exception exception);
}
