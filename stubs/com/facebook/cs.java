// Stand-in for the Facebook SDK UI lifecycle helper (sign-in service): no network. It makes an
// active session if none exists, and hears session changes while its activity is resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class cs {
	private final ch callback;

	public cs(Activity activity, ch callback) {
		this.callback = callback;
	}

	/** onCreate */
	public void a(Bundle savedInstanceState) {
		if (br.active == null)
			br.active = new br();
	}

	/** onResume */
	public void a() {
		br.listen(callback, true);
	}

	/** onPause */
	public void b() {
		br.listen(callback, false);
	}

	/** onDestroy */
	public void c() {
		br.listen(callback, false);
	}

	/** onSaveInstanceState */
	public void b(Bundle outState) {
	}

	/** onActivityResult: the stand-in login needs no activity, so nothing comes back here. */
	public void a(int requestCode, int resultCode, Intent data) {
	}
}
