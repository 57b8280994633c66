// Stand-in for the Facebook SDK response of a request (sign-in service): no network.
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {
	private final GraphObject graph;
	private final FacebookRequestError error;

	Response(JSONObject json, FacebookRequestError error) {
		this.graph = new GraphObject(json == null ? new JSONObject() : json);
		this.error = error;
	}

	/** Null on success. */
	public final FacebookRequestError getError() {
		return error;
	}

	/** Its JSON is empty when the request failed. */
	public final GraphObject getGraphObject() {
		return graph;
	}

	@Override
	public String toString() {
		return "{Response: graphObject=" + graph.getInnerJSONObject() + ", error=" + error + "}";
	}
}
