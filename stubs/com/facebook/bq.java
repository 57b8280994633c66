// Stand-in for the Facebook SDK response of a request (sign-in service): no network.
package com.facebook;

import org.json.JSONObject;

public class bq {
	private final GraphObject graph;
	private final av error;

	bq(JSONObject json, av error) {
		this.graph = new GraphObject(json == null ? new JSONObject() : json);
		this.error = error;
	}

	/** Error, null on success. */
	public final av a() {
		return error;
	}

	/** Graph object; its JSON is empty when the request failed. */
	public final GraphObject b() {
		return graph;
	}

	@Override
	public String toString() {
		return "{Response: graphObject=" + graph.c() + ", error=" + error + "}";
	}
}
