package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.elvavel.markvirtualassistant.util.LogMark;

/**
 * Manual opened from the main screen or by voice. It only shows the text until the user closes it.
 */
public class ActivityManual extends Activity {

	private static final String TAG = "ActivityManual";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual);
		LogMark.d("LogMark", TAG + "Showing manual.");
	}

	/**
	 * Close button.
	 */
	public void done(View v) {
		LogMark.d("LogMark", TAG + "Manual closed.");
		finish();
	}
}
