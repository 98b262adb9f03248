/*
 * Screen showing a web page: the URL in the launching intent's data under the licence agreement
 * title, or the bundled privacy page when the intent carries no data.
 */
package com.prilarex.cards.app.privacy;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.prilarex.cards.R;

public class PrivacyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		WebView privacyWebView = (WebView) findViewById(R.id.webview_privacy);
		Uri uri = getIntent().getData();
		if (uri != null) {
			setTitle(R.string.title_activity_licence_agreement);
			privacyWebView.loadUrl(uri.toString());
		} else
			privacyWebView.loadUrl("file:///android_asset/about/privacy.html");
	}

}
