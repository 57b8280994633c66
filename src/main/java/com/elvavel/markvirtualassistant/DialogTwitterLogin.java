package com.elvavel.markvirtualassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvavel.markvirtualassistant.util.ActionPostTwitterStat;
import com.elvavel.markvirtualassistant.util.LogMark;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Login dialog fragment that runs the OAuth web flow in a web view. The host activity must
 * implement DialogTwitterLogin.LoginListener.
 */
public class DialogTwitterLogin extends DialogFragment {

	private static final String TAG = "DialogTwitterLogin";

	
	// Global variables
	private static DialogTwitterLogin fragment;

	AlertDialog dialog; // Login dialog popup
	private TwWebView webView; // Dialog contents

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
	LoginListener listener;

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
			listener = (LoginListener) activity;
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
		twpref = getActivity().getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE);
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
		webView = new TwWebView(getActivity());
		// Sets how to handle the url
		webView.setWebViewClient(new CallbackWebViewClient(this));
		// Enables the wide viewport
		webView.getSettings().setUseWideViewPort(true);

		// Requests focus and keeps it on touch
		webView.requestFocusFromTouch();
		webView.setOnTouchListener(new FocusTouchListener(this));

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

	// Interface for reporting operation results to the caller (activity)
	public interface LoginListener {

		public void onLoginFailed();

		/**
		 * Called after the access token is set, before it is stored.
		 */
		public void onLoginOk();
	}

	// Web view that reports itself as a text editor and takes focus on touch
	static class TwWebView extends WebView {
		public TwWebView(Context context) {
			super(context);
		}

		/**
		 * Reporting itself as a text editor lets the input method treat the page as editable.
		 */
		@Override
		public boolean onCheckIsTextEditor() {
			return true;
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				if (!hasFocus()) {
					requestFocus();
				}
				break;
			}
			// Focus is taken first, then normal touch handling runs.
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Web view client that finishes the OAuth flow once a load targets the callback prefix.
	 */
	static class CallbackWebViewClient extends WebViewClient {

		final DialogTwitterLogin fragment;

		CallbackWebViewClient(DialogTwitterLogin fragment) {
			super();
			this.fragment = fragment;
		}

		// Executes when a new resource loads
		public void onLoadResource(WebView view, String url) {
			// Checks if the url contains the callback url
			if (url.startsWith(DialogTwitterLogin.callbackUrl)) {
				// Retrieves the url from the web page
				Uri uri = Uri.parse(url);
				// Checks if the address contains the denied parameter
				if (uri.getQueryParameter("denied") != null) {
					// A "denied" parameter means access was refused. The listener is told of the
					// failure and the dialog closes.
					LogMark.d("LogMark", "DialogTwitterLogin" + "That's a bad hat, harry.");
					// Call the listener failed method
					fragment.listener.onLoginFailed();
					// Close the dialog
					fragment.dialog.dismiss();
				} else {
					// Retrieves the verifier (pin) from the url
					String verify = uri.getQueryParameter("oauth_verifier");
					// Logs the address without its query, which holds the tokens
					LogMark.d("LogMark", "DialogTwitterLogin" + "Found URI: " + uri.buildUpon().clearQuery().build());
					// Uses the static request token from the dialog. Old preferences are cleared
					// before the new token is stored. On error the listener is told of the failure
					// and the dialog closes.
					try {
						// Tries to retrieve the access token
						AccessToken at = DialogTwitterLogin.twitter.getOAuthAccessToken(DialogTwitterLogin.requestToken, verify);
						// Saves the access token to the current twitter
						// instance
						DialogTwitterLogin.twitter.setOAuthAccessToken(at);
						// Call the listener success method
						fragment.listener.onLoginOk();
						// Clears the previous shared preferences
						fragment.twed.clear();
						// Save logged in (true)
						fragment.twed.putBoolean("SocialTwitterAvailable", true);
						// Save the token
						fragment.twed.putString("SocialTwitterToken", at.getToken());
						// Save the secret
						fragment.twed.putString("SocialTwitterSecret", at.getTokenSecret());
						// Commits
						fragment.twed.commit();
						// Tries to post test tweet.
						fragment.testTweet();
						// Close the dialog
						fragment.dialog.dismiss();
					} catch (TwitterException e) {
						LogMark.d("LogMark", "DialogTwitterLogin" + "Twitter auth error x01, try again later" + e);
						fragment.listener.onLoginFailed();
						fragment.dialog.dismiss();
					}
				}
			}
			// Runs for every resource, matched or not.
			super.onLoadResource(view, url);
		}
	}

	static class FocusTouchListener implements View.OnTouchListener {

		final DialogTwitterLogin fragment;

		FocusTouchListener(DialogTwitterLogin fragment) {
			this.fragment = fragment;
		}

		/**
		 * Takes focus on press and release. Returning false lets the web view still handle the touch.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				if (!v.hasFocus()) {
					v.requestFocus();
				}
				break;
			}
			return false;
		}
	}
}
