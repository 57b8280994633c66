// Stand-in for Google Maps camera update factory: no rendering.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class b {
	private b() {
	}

	/** New target. */
	public static CameraUpdate a(LatLng target) {
		return new CameraUpdate(target, Float.NaN);
	}

	/** New target and zoom. */
	public static CameraUpdate a(LatLng target, float zoom) {
		return new CameraUpdate(target, zoom);
	}

	/** New zoom. */
	public static CameraUpdate a(float zoom) {
		return new CameraUpdate(null, zoom);
	}
}
