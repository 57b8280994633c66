// Stand-in for Google Maps visible region: no rendering.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds bounds) {
		this.latLngBounds = bounds;
	}
}
