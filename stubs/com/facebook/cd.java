// Stand-in for the Facebook SDK request for new permissions (sign-in service): no network.
package com.facebook;

import android.app.Activity;

import java.util.List;

public class cd {
	final List<String> permissions;

	public cd(Activity activity, List<String> permissions) {
		this.permissions = permissions;
	}
}
