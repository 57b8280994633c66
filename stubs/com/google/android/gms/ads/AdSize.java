// Stand-in for Google Mobile Ads ad size: no ads are loaded.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
