// Stand-in for Google Maps map: no rendering. It keeps its markers and camera; the visible region
// is centred on the camera target and spans 360 by 180 degrees at zoom 0, halving each zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface CancelableCallback {
		void onFinish();
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2;
	private boolean myLocation;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocation = enabled;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null)
			target = update.target;
		if (!Float.isNaN(update.zoom))
			zoom = Math.max(0, update.zoom);
	}

	/** Animate the camera: applied at once. */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null)
			callback.onFinish();
	}

	/** Animate the camera: applied at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** Projection of the current camera. */
	public Projection getProjection() {
		double scale = Math.pow(2, zoom);
		double lngSpan = 360 / scale;
		double latSpan = 180 / scale;
		double south = Math.max(-90, target.latitude - latSpan / 2);
		double north = Math.min(90, target.latitude + latSpan / 2);
		LatLng sw, ne;
		if (lngSpan >= 360) {
			sw = new LatLng(south, -180);
			ne = new LatLng(north, 180);
		} else {
			sw = new LatLng(south, target.longitude - lngSpan / 2);
			ne = new LatLng(north, target.longitude + lngSpan / 2);
		}
		return new Projection(new VisibleRegion(new LatLngBounds(sw, ne)));
	}
}
