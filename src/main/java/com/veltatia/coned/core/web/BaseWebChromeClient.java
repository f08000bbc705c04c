/*
 * WebChromeClient that forwards geolocation permission prompts to a replaceable listener, which
 * receives the callback and must invoke it itself.
 */
package com.veltatia.coned.core.web;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

public class BaseWebChromeClient extends WebChromeClient {

	public static interface GeolocationPermissionsListener {
		public void onGeolocationPermissionsRequired(String origin, GeolocationPermissions.Callback callback);
	}

	private GeolocationPermissionsListener listener;

	public BaseWebChromeClient(GeolocationPermissionsListener listener) {
		this.listener = listener;
	}

	public void setGeolocationPermissionsListener(GeolocationPermissionsListener listener) {
		this.listener = listener;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		if (listener != null) {
			listener.onGeolocationPermissionsRequired(origin, callback);
		} else {
			// With no listener, the origin is granted geolocation without retaining the grant.
			callback.invoke(origin, true, false);
		}
	}

}
