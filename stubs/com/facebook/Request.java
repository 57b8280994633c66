// Stand-in for the Facebook SDK graph request (sign-in service): no network. A request completes
// locally on the main looper: it fails unless its session is open (a POST also needs a publish
// permission); a POST answers a new post id (a post to me/feed keeps its message in the feed),
// the "me" request answers the user.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Request {
	static final String USER_ID = "100000000000001";
	private static int posts = 0;
	/** Messages posted to the user's feed, oldest first. */
	public static final List<String> feed = new ArrayList<String>();

	public interface Callback {
		void onCompleted(Response response);
	}

	/** Callback of the "me" request. */
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod method;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.method = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	/** The "me" request. The user's name is "Facebook User" unless the system property com.facebook.user.name gives one. */
	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				final JSONObject me = response.getGraphObject().getInnerJSONObject();
				GraphUser user = response.getError() != null ? null : new GraphUser() {
					@Override
					public String getName() {
						return me.optString("name");
					}
				};
				callback.onCompleted(user, response);
			}
		});
	}

	/** Runs the requests one after another, each completing through its callback. */
	public static void executeBatchAsync(Request... requests) {
		for (Request r : requests)
			r.executeAsync();
	}

	/** Completes this request on the main thread, after the caller's current work. */
	public final void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Response response = answer();
				if (callback != null)
					callback.onCompleted(response);
			}
		});
	}

	private Response answer() {
		if (session == null || !session.isOpened())
			return new Response(null, new FacebookRequestError("Session is not open."));
		JSONObject json = new JSONObject();
		try {
			if (method == HttpMethod.POST) {
				boolean publish = false;
				for (String p : session.getPermissions())
					publish |= p.startsWith("publish");
				if (!publish)
					return new Response(null, new FacebookRequestError("(#200) The user hasn't authorized the application to perform this action"));
				json.put("id", USER_ID + "_" + (++posts));
				if ("me/feed".equals(graphPath))
					feed.add(parameters.getString("message"));
			} else {
				json.put("id", USER_ID);
				json.put("name", System.getProperty("com.facebook.user.name", "Facebook User"));
			}
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(e.getMessage()));
		}
		return new Response(json, null);
	}
}
