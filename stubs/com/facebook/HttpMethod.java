// Stand-in for the Facebook SDK HTTP method of a request (sign-in service): no network.
package com.facebook;

public enum HttpMethod {
	GET, POST
}
