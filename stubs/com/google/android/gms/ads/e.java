// Stand-in for Google Mobile Ads ad size: no ads are loaded.
package com.google.android.gms.ads;

public final class e {
	/** Banner size. */
	public static final e a = new e();

	private e() {
	}
}
