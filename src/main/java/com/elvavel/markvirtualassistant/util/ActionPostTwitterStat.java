package com.elvavel.markvirtualassistant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

public class ActionPostTwitterStat extends AsyncTask<String, Void, String>{

	/* Declare main variables for object: 	*/
	private SharedPreferences twpref;

	/**
	 * Static, so each new task replaces the client used by every instance, including tasks still
	 * running.
	 */
	private static Twitter twitter;
	
	private static final String TAG = "Util.PostTwitterStatus";

	Context context;
	
	/* Constructor, initialize variables  */
	public ActionPostTwitterStat(Context ctx, SharedPreferences prefs, Twitter tw) {
		this.context = ctx;
		this.twpref = prefs;
		twitter = tw;
	}

	
	/**
	 * Only the first argument is posted and any others are ignored; calling with no arguments
	 * throws at the first log line.
	 */
	protected String doInBackground(String... statusString) {
		LogMark.d(LogMark.LOGTAG, "Util.PostTwitterStatusStatus to post: "+statusString[0]);
		String status = statusString[0];
		
		String preftokey = "SocialTwitterToken";
		String token = null;
		String tokenSecret = null;

		/*	Check if there is a saved token; if there is not, Twitter has not been authorized 	*/
		token = twpref.getString(preftokey, null);
		tokenSecret = twpref.getString("SocialTwitterSecret", null);
		LogMark.d(LogMark.LOGTAG,"Util.PostTwitterStatusTwitter data: "+(token != null ? "token set" : "null")+" / "+(tokenSecret != null ? "secret set" : "null"));

		// Both token and secret must be saved; if either is missing, nothing is posted and the
		// task ends quietly.
		if( token == null || tokenSecret == null ) {
			LogMark.d(LogMark.LOGTAG,"Util.PostTwitterStatusTwitter auth data null. Twitter off.");
		} else {
			AccessToken accessToken = new AccessToken(token, tokenSecret);
            twitter.setOAuthAccessToken(accessToken);
            
            LogMark.d(LogMark.LOGTAG,"Util.PostTwitterStatusRetrieved twitter auth data. Access token OK.");
            try {
				twitter.updateStatus(status);		// Posts the specified status
			} catch (TwitterException e) {
				LogMark.d(LogMark.LOGTAG,"Util.PostTwitterStatusError: "+e);
			}
		}
		// The result is always null, so onPostExecute gets nothing to act on.
		return null;
	}

	/* Add behavior on postexecute if needed: */
	@Override
	protected void onPostExecute(String result) {
	}

	/* Put here behavior before executing task in background: */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
