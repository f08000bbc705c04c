/*
 * Static helpers to check for an active network connection and to take the host part from a URL
 * string.
 */
package com.veltatia.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class USNTNetworkUtil {

	/**
	 * Test the Internet connection
	 * 
	 * @param context
	 * @return Returns true if a connection exists and false if otherwise
	 */
	public static boolean isNetworkAvailable(Context context) {
		
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
		
		// With no active network, the result is false and nothing is logged.
		if (networkInfo == null) return false;
		
		Log.d("Connected state", networkInfo.getState().toString());
		
		return networkInfo.isConnected();
	}
	
	public static String extractDomainFromUrl(String url) {

		// A malformed URL leaves this empty string as the result.
		String domain = "";

		try {
			URL ourl = new URL(url);
			domain = ourl.getHost();
		} catch (MalformedURLException e) {
			// NOP
		}
		
		return domain;
	}
}
