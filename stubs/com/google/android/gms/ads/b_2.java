// Stand-in for Google Mobile Ads ad request: no ads are loaded.
package com.google.android.gms.ads;

import java.util.List;

public final class b_2 {
	/** Test device id of the emulator. */
	public static final String a = "emulator";

	final List<String> testDevices;

	b_2(List<String> testDevices) {
		this.testDevices = testDevices;
	}
}
