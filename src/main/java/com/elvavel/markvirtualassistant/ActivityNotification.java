package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.os.Bundle;

/**
 * Finishes itself as soon as it is created.
 */
public class ActivityNotification extends Activity {

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Calling finish() in onCreate means this activity never shows a screen.
		finish();
	}
}
