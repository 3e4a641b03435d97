package com.tordetix.droid;

import android.content.Intent;
import android.net.Uri;

import com.tordetix.android.GameActivity;

/**
 * The page's showUrl: the game activity opens the url with ACTION_VIEW.
 */
class UrlTask implements Runnable {
	private final WebActivity activity;
	private final String url;

	UrlTask(WebActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	public void run() {
		GameActivity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
