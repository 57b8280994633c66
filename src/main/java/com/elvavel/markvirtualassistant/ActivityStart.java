/*
 * Serves as the launch screen: it chooses where logs are stored and routes to ActivityMain or the
 * first-run manual based on the FirstRun preference. It finishes itself in every branch, so it
 * never stays on the back stack. It also publishes the application context in a static field that
 * ActivitySetup sets as well.
 */
package com.elvavel.markvirtualassistant;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.elvavel.markvirtualassistant.util.LogMark;

public class ActivityStart extends FragmentActivity {

	private SharedPreferences preferences;
	public static Context context;
	private static final String TAG = "ActivityStart";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		context = getApplicationContext();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Log.d(TAG, "context: " + context);
		//Initiate all that's needed on a global scope.

		String storage = null;

		// Logs go to the app's external files directory when storage is mounted, otherwise to
		// internal storage.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			//Check to see if SDCard can be used

			storage = context.getExternalFilesDir(null).getAbsolutePath();
		} else {
			storage = context.getFilesDir().getAbsolutePath();
		}		

		LogMark.setData(storage,this);
		boolean runFirst = true;
		boolean FirstManual = false;

		runFirst = preferences.getBoolean("FirstRun", runFirst);

		if(!runFirst)
		{
			LogMark.d("LogMark",TAG+"Not first run. Start MainActivity.");
			startActivity(new Intent(this, ActivityMain.class));
			finish();
		}
		else if (runFirst)
		{
			//mark first
			LogMark.d("LogMark",TAG+ "First time running. Set's initial configuration.");

			// FirstRun is read again with default false, which separates the two ways runFirst
			// became true. A missing key gives false and opens the manual; a stored true opens
			// ActivityMain.
			FirstManual = preferences.getBoolean("FirstRun", FirstManual);
			if (FirstManual){
				LogMark.d("LogMark",TAG+"Manual already read. Start MainActivity.");

				startActivity(new Intent(this, ActivityMain.class));
				finish();
			}
			else
			{
				LogMark.d("LogMark",TAG+"Manual not read. Start manual.");
				startActivity(new Intent(this, ActivityManualIni.class));
				finish();
			}
		}
	}
}
