/*
 * On every broadcast it receives, it stores the given context in ActivityStart's static field,
 * loads the default preferences into a shared static field, and starts the floating button service
 * when a stored flag is set.
 */
package com.elvavel.markvirtualassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvavel.markvirtualassistant.util.LogMark;
import com.elvavel.markvirtualassistant.util.ServiceFloatingButton;

public class ReceiverBoot extends BroadcastReceiver {

	// Logging tag, name this file according to that
	private static final String TAG = "ReceiverBoot";

	// Shared preferences
	public static SharedPreferences prefs;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		ActivityStart.context = context;
		
		// Loads the default shared preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing preference reads as false, so the service is not started.
		boolean OWB = prefs.getBoolean("MarkOverloadButton", false);
		LogMark.d("LogMark", TAG + "Should start AirButton? " + OWB);
		if (OWB) {
			Intent overlayButton = new Intent(context, ServiceFloatingButton.class);
			context.startService(overlayButton);
		}
	}
}
