// Stand-in for Google Mobile Ads ad view: an empty view that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class f extends FrameLayout {
	private String adUnitId;
	private e adSize;

	public f(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(e adSize) {
		this.adSize = adSize;
	}

	/** Load an ad: nothing is loaded. */
	public void a(b_2 request) {
	}
}
