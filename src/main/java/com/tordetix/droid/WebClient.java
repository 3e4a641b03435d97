/*
 * A WebViewClient that loads each requested link in the same WebView.
 */
package com.tordetix.droid;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps link navigation inside the WebView.
 */
class WebClient extends WebViewClient {
	private final WebActivity activity;

	WebClient(WebActivity activity) {
		this.activity = activity;
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		// True marks the url as handled here, so no other app is asked to open it.
		return true;
	}
}
