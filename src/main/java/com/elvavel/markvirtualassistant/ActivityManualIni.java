package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.elvavel.markvirtualassistant.util.LogMark;

/**
 * Manual shown on the first run. Once read it is marked in the preferences, and while the setup is
 * not done it leads on to ActivitySetup.
 */
public class ActivityManualIni extends Activity {

	private static final String TAG = "ActivityManualIni";
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		((Button) findViewById(R.id.btManualDone)).setText(R.string.manual_continue);
		LogMark.d("LogMark", TAG + "Showing first manual.");
	}

	/**
	 * Continue button: the manual was read.
	 */
	public void done(View v) {
		// ActivitySetup keeps this flag when it saves its data.
		preferences.edit().putBoolean("ManualAlreadyRead", true).commit();

		// FirstRun is stored false only by ActivitySetup.
		if (preferences.getBoolean("FirstRun", true)) {
			LogMark.d("LogMark", TAG + "Manual read. Start setup.");
			startActivity(new Intent(this, ActivitySetup.class));
		} else {
			LogMark.d("LogMark", TAG + "Manual read. Setup already done.");
		}
		finish();
	}
}
