// Stand-in for Google Maps marker: no rendering.
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng position;
	private final String title;
	private final String snippet;

	public Marker(MarkerOptions options) {
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
	}

	/**
	 * Null is stored here; the Maps SDK rejects a null position.
	 */
	public void setPosition(LatLng position) {
		this.position = position;
	}

	@Override
	public String toString() {
		return title + " (" + snippet + ") at " + position;
	}
}
