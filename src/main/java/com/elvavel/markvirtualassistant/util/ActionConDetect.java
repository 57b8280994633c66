package com.elvavel.markvirtualassistant.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection Detector. Checks whether an Internet connection is available.
 */
public class ActionConDetect {

	private static final String TAG = "Util.ConnDetector";

	Context context;
	
	/**
	 * Connection Detector
	 * 
	 * @param context
	 *            used to reach the connectivity service.
	 */
	public ActionConDetect(Context context) {
		this.context = context;
	}

	/**
	 * Check if the user has Internet connection.
	 * 
	 * @return boolean true if any network is connected.
	 */
	public boolean isConnectingToInternet() {
		// Returns true on the first network in CONNECTED state. A null manager, a null list or no
		// connected network all give false.
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						LogMark.d("LogMark", TAG + "Connection State: true");
						return true;
					}
				}
			}
		}
		LogMark.d("LogMark", TAG + "Connection State: false");
		return false;
	}

}
