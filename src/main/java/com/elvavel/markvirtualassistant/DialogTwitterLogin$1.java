package com.elvavel.markvirtualassistant;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvavel.markvirtualassistant.util.LogMark;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

/**
 * Web view client that finishes the OAuth flow once a load targets the callback prefix.
 */
class DialogTwitterLogin$1 extends WebViewClient {

	final DialogTwitterLogin fragment;
	
	DialogTwitterLogin$1(DialogTwitterLogin fragment) {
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
