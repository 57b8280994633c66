// Stand-in for the Facebook SDK graph request (sign-in service): no network. A request completes
// locally on the main looper: it fails unless its session is open (a POST also needs a publish
// permission); a POST answers a new post id (a post to me/feed keeps its message in the feed),
// the "me" request answers the user.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.c.j;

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

	private final br session;
	private final String graphPath;
	private final Bundle parameters;
	private final ba method;
	private final bi callback;

	public Request(br session, String graphPath, Bundle parameters, ba httpMethod, bi callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.method = httpMethod == null ? ba.GET : httpMethod;
		this.callback = callback;
	}

	public Request(br session, String graphPath, Bundle parameters, ba httpMethod, final Callback callback) {
		this(session, graphPath, parameters, httpMethod, new bi() {
			@Override
			public void onCompleted(bq response) {
				callback.onCompleted((Response) response);
			}
		});
	}

	/** The "me" request. The user's name is "Facebook User" unless the system property com.facebook.user.name gives one. */
	public static Request a(br session, final bj callback) {
		return new Request(session, "me", null, ba.GET, new bi() {
			@Override
			public void onCompleted(bq response) {
				final JSONObject me = response.b().c();
				j user = response.a() != null ? null : new j() {
					@Override
					public String d() {
						return me.optString("name");
					}
				};
				callback.onCompleted(user, response);
			}
		});
	}

	/** Runs the requests one after another, each completing through its callback. */
	public static void a(Request[] requests) {
		for (Request r : requests)
			r.f();
	}

	/** Completes this request on the main thread, after the caller's current work. */
	public final void f() {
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
		if (session == null || !session.a())
			return new Response(null, new av("Session is not open."));
		JSONObject json = new JSONObject();
		try {
			if (method == ba.POST) {
				boolean publish = false;
				for (String p : session.g())
					publish |= p.startsWith("publish");
				if (!publish)
					return new Response(null, new av("(#200) The user hasn't authorized the application to perform this action"));
				json.put("id", USER_ID + "_" + (++posts));
				if ("me/feed".equals(graphPath))
					feed.add(parameters.getString("message"));
			} else {
				json.put("id", USER_ID);
				json.put("name", System.getProperty("com.facebook.user.name", "Facebook User"));
			}
		} catch (JSONException e) {
			return new Response(null, new av(e.getMessage()));
		}
		return new Response(json, null);
	}
}
