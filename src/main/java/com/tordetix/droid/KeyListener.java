/*
 * A key listener for a WebView that turns Back into page-history navigation.
 */
package com.tordetix.droid;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * Back goes back in the page history while it can.
 */
class KeyListener implements View.OnKeyListener {
	private final WebActivity activity;

	KeyListener(WebActivity activity) {
		this.activity = activity;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		WebView web = (WebView) v;
		// Only Back's key-down is taken; with no history left, returning false leaves the key
		// unconsumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && web.canGoBack()) {
			web.goBack();
			return true;
		}
		return false;
	}
}
