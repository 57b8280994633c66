// Stand-in for Google Maps marker: no rendering.
package com.google.android.gms.maps.model;

public final class i {
	private LatLng position;
	private final String title;
	private final String snippet;

	public i(MarkerOptions options) {
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
	}

	/** Set the position. */
	public void a(LatLng position) {
		this.position = position;
	}

	@Override
	public String toString() {
		return title + " (" + snippet + ") at " + position;
	}
}
