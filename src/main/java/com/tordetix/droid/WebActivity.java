/*
 * Shows one web page in a WebView, using the "url" extra that openWebPage puts into the intent.
 * onCreate wires the client, chrome and key listeners and enables JavaScript. On SDK 17 and above
 * it also exposes this activity to page scripts as "pipgames", so a page can call showUrl, which
 * passes the URL to the running GameActivity through invoke.
 */
package com.tordetix.droid;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.tordetix.android.GameActivity;

/**
 * 用于显示网页的activity
 */
public class WebActivity extends Activity {

	/**
	 * Assigned at the end of onCreate and not cleared in this class, so it refers to the most
	 * recently created page.
	 */
	public static WebActivity instance;

	@JavascriptInterface
	public void showUrl(String url) {
		// Exceptions, such as a missing GameActivity instance, are swallowed, so a failed call
		// from a page has no visible effect.
		try {
			GameActivity.instance.invoke(new UrlTask(this, url));
		} catch (Exception ex) {

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, which is why this precedes
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		String url = getIntent().getStringExtra("url");
		LinearLayout layout = new LinearLayout(this);
		WebView wv = new WebView(this);
		wv.setWebViewClient(new WebClient(this));
		wv.setWebChromeClient(new ChromeClient(this));
		wv.setOnKeyListener(new KeyListener(this));
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.3; en-us) AppleWebKit/999+ (KHTML, like Gecko) Safari/999.9 android_pipgames");
		String sdk = android.os.Build.VERSION.SDK;
		// Before 4.2 (SDK 17) a page could reach any public method through the bridge by reflection.
		if (!"9".equals(sdk) && !"10".equals(sdk) && android.os.Build.VERSION.SDK_INT >= 17) {
			wv.addJavascriptInterface(this, "pipgames");
		}
		wv.loadUrl(url);
		layout.addView(wv);
		this.setContentView(layout);
		instance = this;
	}
}
