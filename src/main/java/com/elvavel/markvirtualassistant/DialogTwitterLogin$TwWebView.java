package com.elvavel.markvirtualassistant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

// Web view that reports itself as a text editor and takes focus on touch
class DialogTwitterLogin$TwWebView extends WebView {
	public DialogTwitterLogin$TwWebView(Context context) {
		super(context);
	}

	/**
	 * Reporting itself as a text editor lets the input method treat the page as editable.
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
			if (!hasFocus()) {
				requestFocus();
			}
			break;
		}
		// Focus is taken first, then normal touch handling runs.
		return super.onTouchEvent(event);
	}
}
