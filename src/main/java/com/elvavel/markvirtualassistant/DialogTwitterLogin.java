package com.elvavel.markvirtualassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;

import com.elvavel.markvirtualassistant.util.ActionPostTwitterStat;
import com.elvavel.markvirtualassistant.util.LogMark;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/**
 * Login dialog fragment that runs the OAuth web flow in a web view. The host activity must
 * implement DialogTwitterLogin$LoginListener.
 */
public class DialogTwitterLogin extends DialogFragment {

	private static final String TAG = "DialogTwitterLogin";

	
	// Global variables
	private static DialogTwitterLogin fragment;

	AlertDialog dialog; // Login dialog popup
	private DialogTwitterLogin$TwWebView webView; // Dialog contents

	private SharedPreferences twpref; // Shared preferences
	SharedPreferences.Editor twed; // Shared preferences editor

	// Authentication variables
	static Twitter twitter;
	/**
	 * This is static so the web view client can trade it, together with the verifier, for an
	 * access token.
	 */
	static RequestToken requestToken;
	/**
	 * A page load starting with this prefix ends the flow in the web view client.
	 */
	static String callbackUrl = "https://www.vendor.example/app-page";

	// Listener
	DialogTwitterLogin$LoginListener listener;

	// Create a new instance
	static DialogTwitterLogin newInstance() {
		// Each call replaces the static reference with a new fragment.
		fragment = new DialogTwitterLogin();
		return fragment;
	}
	
	
	/**
	 * Posts through the static twitter client with twpref, so onCreate must already have set both.
	 */
	@SuppressLint("SimpleDateFormat")
	final void testTweet() {
		LogMark.d("LogMark", TAG + "Trying to post test tweet.");
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => "+c.getTime());
        // The pattern gives the day, the abbreviated month and a four-digit year, in the default
        // locale.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        String formattedDate = df.format(c.getTime());
        String tweet =  "Just got the new Mark - Virtual Assistant app. http://vendor.example/app-page - in " + formattedDate;
		new ActionPostTwitterStat(getActivity(), twpref, twitter).execute(tweet);
	}

	// Connects this fragment to the activity, checks if it implements
	// LoginListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Make sure the parent activity implements the listener
		try {
			// Failing at attach means later listener calls never meet a wrong type.
			listener = (DialogTwitterLogin$LoginListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement LoginListener");
		}
	}

	// Executes when the fragment is created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Permits everything in the thread's strict mode policy
		if (Build.VERSION.SDK_INT > 9) {
			// Permitting all operations on this thread lets the blocking token request in
			// onCreateDialog run here.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Retrieves already used shared preferences
		twpref = getActivity().getSharedPreferences("twitterPrefs", 0);
		twed = twpref.edit();

		// Creates the twitter instance
		twitter = new TwitterFactory().getInstance();
		// The consumer key and secret must be set before any token request.
		twitter.setOAuthConsumer(getString(R.string.tw_api_key),
				getString(R.string.tw_api_secret));

		LogMark.d("LogMark", TAG + "Setted initial variables.");
	}

	// Creates the dialog itself
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Dialog contents
		webView = new DialogTwitterLogin$TwWebView(getActivity());
		// Sets how to handle the url
		webView.setWebViewClient(new DialogTwitterLogin$1(this));
		// Enables the wide viewport
		webView.getSettings().setUseWideViewPort(true);

		// Requests focus and keeps it on touch
		webView.requestFocusFromTouch();
		webView.setOnTouchListener(new DialogTwitterLogin$2(this));

		LogMark.d("LogMark", TAG + "Created web view sucessfully.");

		// Tries to load the requisition token and start authentication
		try {
			// This is a blocking network call. On failure the listener is told, and the dialog
			// still opens, with nothing loaded.
			requestToken = twitter.getOAuthRequestToken();
			webView.loadUrl(requestToken.getAuthenticationURL());
		} catch (TwitterException e) {
			// Error
			LogMark.d("LogMark", TAG + "Error : " + e);
			e.printStackTrace();
			listener.onLoginFailed();
		}
		// Builds the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(webView);
		dialog = builder.create();
		return dialog;
	}
}
