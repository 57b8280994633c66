// Stand-in for the Facebook SDK graph object of a response (sign-in service): no network.
package com.facebook;

import org.json.JSONObject;

public class GraphObject {
	private final JSONObject json;

	GraphObject(JSONObject json) {
		this.json = json;
	}

	/** Inner JSON object. */
	public JSONObject c() {
		return json;
	}
}
