// Stand-in for Google Maps visible region: no rendering.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	/** Bounds of the region. */
	public final LatLngBounds f;

	public VisibleRegion(LatLngBounds bounds) {
		this.f = bounds;
	}
}
