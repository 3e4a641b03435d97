package com.tordetix.droid;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The page's progress drives the window's progress bar.
 */
class ChromeClient extends WebChromeClient {
	private final WebActivity activity;

	ChromeClient(WebActivity activity) {
		this.activity = activity;
	}

	public void onProgressChanged(WebView view, int newProgress) {
		activity.setProgress(newProgress * 100);
	}
}
