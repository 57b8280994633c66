// Stand-in for the Facebook SDK login button (sign-in service): no network. A click opens the
// active session with the permissions set here, or closes it when it is open.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
	private List<String> permissions = new ArrayList<String>();

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened())
					session.closeAndClearTokenInformation();
				else
					Session.open(permissions);
				label();
			}
		});
		label();
	}

	public void setReadPermissions(List<String> permissions) {
		this.permissions = new ArrayList<String>(permissions);
	}

	public void setPublishPermissions(List<String> permissions) {
		this.permissions = new ArrayList<String>(permissions);
	}

	private void label() {
		Session session = Session.getActiveSession();
		setText(session != null && session.isOpened() ? "Log out" : "Log in with Facebook");
	}
}
