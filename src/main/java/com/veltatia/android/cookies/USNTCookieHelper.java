package com.veltatia.android.cookies;

import android.webkit.CookieManager;

import com.veltatia.android.net.USNTHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

public final class USNTCookieHelper {
	
	/**
	 * Sets a cookie for a webview
	 * @param manager the webview cookie manager
	 * @param historyURL the full history URL
	 * @param name the cookie name
	 * @param value the COOKIE value
	 */
	public final static void setCookie(CookieManager manager, String historyURL, String name, String value) {
		// Builds "name=value" with no encoding or attributes; a null name or value becomes the
		// text "null".
		manager.setCookie(historyURL, new StringBuilder(String.valueOf(name)).append("=").append(value).toString());
	}
	
	/**
	 * Sets a cookie for the httpclient.
	 * @param client The USNTHttpClient instance. usually <code>USNTHttpClient.getInstance()</code>
	 * @param historyURL The URL whose host the cookie is set for.
	 * @param name The name of the cookie.
	 * @param value The value of the cookie.
	 * @param expiryDate The expiry date.
	 */
	public final static void setCookie(USNTHttpClient client, String historyURL, String name, String value, Date expiryDate) {
		try {
			URL url = new URL(historyURL);
			final String host = url.getHost();
			// Only an https URL marks the cookie secure; the host alone scopes it, with no path.
			boolean securedCookie = "https".equals(url.getProtocol());
			client.setCookie(host, securedCookie, expiryDate, name, value);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Encodes cookie names 
	 * @param originalName The name of the cookie. 
	 * @param domain 
	 * @param path
	 * @return The cookie name URL-encoded
	 */
	public static String encodeCookieName(final String originalName, final String domain, final String path) throws UnsupportedEncodingException {
		// Each part is encoded before joining, so the spaces separate fields, then the whole is
		// encoded again. Example: "a b", "x.com", "/" joins to "a+b x.com %2F" and returns
		// "a%2Bb+x.com+%252F".
		String cookieName =  URLEncoder.encode(originalName, "utf-8");
		String info = cookieName + " " + URLEncoder.encode(domain, "utf-8") + " " + URLEncoder.encode(path, "utf-8");
		return URLEncoder.encode(info, "utf-8");
	}
	
	
	/**
	 * Encodes a cookie value.
	 * @param value The value of the cookie
	 * @param doubleEncode If true the value is URL-encoded a second time
	 * @return The cookie value URL-encoded
	 */
	public static String encodeCookieValue(String value, boolean doubleEncode) throws UnsupportedEncodingException {
		// Spaces become %20 instead of +. Example: "a b" gives "a%20b", or "a%2520b" with
		// doubleEncode. This encode overload uses the platform default charset.
		value = URLEncoder.encode(value).replace("+", "%20");
		if(doubleEncode) {
			value = URLEncoder.encode(value);
		}
		return value;
	}
	
	
	/**
	 * Retrieves the value of the cookie from the webview
	 * @param manager the CookieManager.
	 * @param historyURL The full history URL.
	 * @param cookieName The name of the cookie retrieved
	 * @return The value of the cookie retrieved, or an empty string.
	 */
	public static String getCookieValue(CookieManager manager, String historyURL, String cookieName) {
		String cookieValue;
		String allCookies = manager.getCookie(historyURL);
		// A URL without cookies gives an empty string, never null.
		if (allCookies == null || allCookies.length() == 0) {
			cookieValue = "";
		}
		else {
			cookieValue = getCookieValue(allCookies, cookieName);
		}
		return cookieValue;
	}
	
	/**
	 * Retrieves a cookie value from a cookie string 
	 * @param allCookies A string representing all cookies, like <code>name1=value1; name2=value2</code>
	 * @param cookieName The name of the cookie we want the value of
	 * @return If <code>cookieName</code> exists, the value of it. Otherwise an empty string.
	 */
	public static String getCookieValue(String allCookies, String cookieName) {
		String cookieValue;
		// Example: "a=1; b= 2" with "b" gives "2"; the value stops at the next ';' or the string
		// end and is trimmed. An empty value and a missing cookie both return "".
		int cookieStart = allCookies.indexOf(cookieName + "=");
		// Only a whole name matches: skip a match that is the tail of a longer name.
		while (cookieStart > 0 && " ;".indexOf(allCookies.charAt(cookieStart - 1)) == -1)
			cookieStart = allCookies.indexOf(cookieName + "=", cookieStart + 1);
		if (cookieStart == -1) { // value not found
			cookieValue = "";
		}
		else { // found!
			String value = allCookies.substring(cookieStart
				+ (cookieName + "=").length());
			int cookieEnd = value.indexOf(';') > -1 ? value.indexOf(';')
				: value.length();
			cookieValue = value.substring(0, cookieEnd).trim();
		}
		return cookieValue;
	}
	
	/**
	 * Clears all cookies for both HttpClient and WebView.
	 * @param client A USNTHttpClient instance (typically <code>USNTHttpClient.getInstance</code>)
	 * @param manager A WebView CookieManager.
	 */
	public static void clearAllCookies(USNTHttpClient client, CookieManager manager) { 
		// The passed client only acts as a flag; cookies are cleared on
		// USNTHttpClient.getInstance().
		if(client !=null) {
			USNTHttpClient.getInstance().clearAllCookies();
		}
		if (manager != null) {
			manager.removeAllCookie();
		}
	}
	
	/**
	 * Clears all cookies for HttpClient.
	 * @param client A USNTHttpClient instance (typically <code>USNTHttpClient.getInstance</code>)
	 */
	public static void clearAllCookies(USNTHttpClient client) {
		clearAllCookies(client, null);
	}
	
	/**
	 * Clears all cookies for WebView.
	 * @param manager A WebView CookieManager.
	 */
	public static void clearAllCookies(CookieManager manager) {
		clearAllCookies(null, manager);
	}
}
