/*
 * Loads a web page inside the app under a title bar whose back button closes the screen;
 * subclasses choose the page by overriding pageUrl.
 */
package com.braneza.ecmobile.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.braneza.BeeFramework.activity.BaseActivity;
import com.braneza.ecmobile.R;

/** Shows the web page of the "url" extra under the "title" extra; back closes. */
public class BannerWebActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_activity);
		((TextView) findViewById(R.id.top_view_text)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.top_view_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		WebView webView = (WebView) findViewById(R.id.webview);
		// With a WebViewClient set, links open inside this WebView instead of handing off to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(pageUrl());
	}

	/**
	 * Hook for subclasses; HelpWebActivity builds a server help URL here instead.
	 */
	protected String pageUrl() {
		return getIntent().getStringExtra("url");
	}
}
