package com.prilarex.cards.app.legal;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.prilarex.cards.R;

/**
 * Shows the bundled legal notices page.
 */
public class LegalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		setTitle(R.string.about_legal);
		WebView legalWebView = (WebView) findViewById(R.id.webview_privacy);
		legalWebView.loadUrl("file:///android_asset/about/licence.html");
	}

}
