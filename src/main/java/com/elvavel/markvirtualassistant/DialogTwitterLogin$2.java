package com.elvavel.markvirtualassistant;

import android.view.MotionEvent;
import android.view.View;

class DialogTwitterLogin$2 implements View.OnTouchListener {

	final DialogTwitterLogin fragment;
	
	DialogTwitterLogin$2(DialogTwitterLogin fragment) {
		this.fragment = fragment;
	}

	/**
	 * Takes focus on press and release. Returning false lets the web view still handle the touch.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
			if (!v.hasFocus()) {
				v.requestFocus();
			}
			break;
		}
		return false;
	}
}
