/*
 * Button that, when clicked, loads its url attribute into a WebView of the hosting activity, named
 * by its webView attribute.
 */
package com.veltatia.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.veltatia.android.R;
import com.veltatia.android.activities.VeltatiaActivity;

public class VeltatiaWebLauncherButton extends VeltatiaButton {
	private String url;
	private String webView;
	
	public VeltatiaWebLauncherButton(Context context) {
		super(context);
	}

	public VeltatiaWebLauncherButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VeltatiaWebLauncherButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void init(Context con, AttributeSet attrs) {
		super.init(con, attrs);
		if (attrs != null) {
			url = attrs.getAttributeValue(null, "url");
			webView = attrs.getAttributeValue(null, "webView");
		}
	}

	@Override
	public void onClick(View view) {
		// Reads the R.id field named by webView and returns its int as decimal text, without an @
		// since addAt is false; Integer.valueOf then turns it back into the view id.
		String id = USNTWidgetHelper.getIdByLiteral(webView, false, R.id.class);
		// The context must be a VeltatiaActivity, and the view must be a WebView in its layout.
		WebView webViewControl = ((VeltatiaActivity) getContext()).findViewById(Integer.valueOf(id));
		
		webViewControl.loadUrl(url);
	}
}
