// Stand-in for the Facebook SDK response of a request (sign-in service): no network.
package com.facebook;

import org.json.JSONObject;

public class Response extends bq {
	Response(JSONObject json, av error) {
		super(json, error);
	}
}
