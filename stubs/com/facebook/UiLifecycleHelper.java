// Stand-in for the Facebook SDK UI lifecycle helper (sign-in service): no network. It makes an
// active session if none exists, and hears session changes while its activity is resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.active == null)
			Session.active = new Session();
	}

	public void onResume() {
		Session.listen(callback, true);
	}

	public void onPause() {
		Session.listen(callback, false);
	}

	public void onDestroy() {
		Session.listen(callback, false);
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	/** The stand-in login needs no activity, so nothing comes back here. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
