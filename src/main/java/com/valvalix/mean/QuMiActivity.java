/*
 * Shows a full-window web page, with JavaScript enabled and no title bar, at the URL passed in the
 * "includeUrl" intent extra; the activity must be started with that extra.
 */
package com.valvalix.mean;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class QuMiActivity extends Activity {
	/** Called when the activity is first created. */

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView mWebView = new WebView(this);
		// Must come before addContentView, since a window feature can only be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(getIntent().getExtras().getString("includeUrl"));

		LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		addContentView(mWebView, pl);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
