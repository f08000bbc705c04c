package com.veltatia.android.widgets;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every link a page follows inside the same WebView. When that view is IUsablenettable,
 * its loading dialog shows while a page loads.
 */
public class InternalLoadClient extends WebViewClient {
	private static final String LOADING_TEXT = "Loading...";

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (view instanceof IUsablenettable) {
			((IUsablenettable) view).displayLoading(LOADING_TEXT);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (view instanceof IUsablenettable) {
			((IUsablenettable) view).hideLoading();
		}
	}
}
