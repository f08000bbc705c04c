package com.veltatia.android.net;

import android.webkit.CookieManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

/**
 * Wrapper of HttpClient class
 * 
 * USNTHttpClient.getInstance()
 * 
 */
public class USNTHttpClient {

	private static USNTHttpClient instance;
	private String ua = null;
	private OnActionListener onActionListener;
	
	private DefaultHttpClient client;

	private USNTHttpClient() {
		client = new DefaultHttpClient();
	}

	/**
	 * 
	 * @return USNTHttpClient
	 */
	public static USNTHttpClient getInstance() {
		if (instance == null) {
			instance = new USNTHttpClient();
		}
		return instance;
	}

	/**
	 * Set user agent
	 * 
	 * @param ua
	 */
	public void setUA(String ua) {
		this.ua = ua;
	}

	/**
	 * Make http get request
	 * @param url
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public String doGet(String url) throws ClientProtocolException, IOException {
		
		if (onActionListener != null) onActionListener.run();
		
		HttpGet get = new HttpGet(url);

		if ((ua != null) && (ua.length() > 0))
			get.setHeader("User-Agent", ua);

		HttpResponse response = client.execute(get);

		return readInput(response);
	}

	/**
	 * Make http post request
	 * 
	 * @param url
	 * @param formparams
	 * @return
	 * @throws IllegalStateException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public String doPost(String url, List<NameValuePair> formparams)
			throws IllegalStateException, ClientProtocolException, IOException {
		
		if (onActionListener != null) onActionListener.run(); 
		
		HttpPost post = new HttpPost(url);

		if ((ua != null) && (ua.length() > 0))
			post.setHeader("User-Agent", ua);

		post.setEntity(new UrlEncodedFormEntity(formparams, HTTP.UTF_8));
		HttpResponse response = client.execute(post);

		return readInput(response);
	}

	/**
	 * Set connection timeout
	 * 
	 * @param millis
	 */
	public void setTimeout(int millis) {
		client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, millis);
		client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, millis);
	}

	/**
	 * Returns cookies of HttpClient
	 * 
	 * @param domain - Allows to get cookies only from domain
	 * @return List<Cookie>
	 */
	public List<Cookie> getHttpClientCookies(String domain) {
		
		if (domain != null && domain.contains("//")) domain = domain.substring(domain.indexOf("//") + 2);
		
		Iterator<Cookie> it = client.getCookieStore().getCookies().iterator();
		List<Cookie> cookies = new LinkedList<Cookie>();
		while(it.hasNext()) {
			Cookie cookie = it.next();
			if ((domain != null) && (cookie.getDomain() != null) && !cookie.getDomain().equals(domain)) continue;
			cookies.add(cookie);
		}
		
		return cookies;
	}
	
	/**
	 * Returns instance of DefaultHttpClient
	 * @return DefaultHttpClient
	 */
	protected DefaultHttpClient getHttpClient() {
		return client;
	}
	
	/**
	 * Synchronize cookies from org.apache.cookie.BasicClientCookie to android.webkit.CookieManager
	 * 
	 * @param cookieManager
	 * @param url
	 * @param domain
	 */
	public void syncCookieManager(CookieManager cookieManager, String url, String domain) {
		
		Iterator<Cookie> cooks = getHttpClientCookies(domain).iterator();
		
		while(cooks.hasNext()) {
			Cookie cookie = cooks.next();
			
			String cname = cookie.getName();
			String cvalue = cookie.getValue();
			
			String cdomain = cookie.getDomain();
			String cpath = cookie.getPath();
			
			String rawCookie = cname + "=" + cvalue;
			
			if (cdomain != null) rawCookie += "; domain=" + cdomain;
			if (cpath != null) rawCookie += "; path=" + cpath;
			
			android.webkit.CookieManager.getInstance().setCookie(url, rawCookie);
		}
	}

	/**
	 * Synchronize cookies from android.webkit.CookieManager to org.apache.cookie.BasicClientCookie
	 * 
	 * @param cookieManager
	 * @param url
	 * @param domain
	 */
	public void syncFromCookieManager(CookieManager cookieManager, String url, String domain) {

		String rawCookie = android.webkit.CookieManager.getInstance().getCookie(url);
		
		Iterator<Cookie> it =  USNTHttpClient.tokenizeRawCookie(rawCookie, domain).iterator();
		while (it.hasNext()) {
			Cookie c = it.next();
			client.getCookieStore().addCookie(c);
		}
	}
	
	public void setCookie(String domain, boolean secure, Date expiryDate, String name,String value) {
		
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setDomain(domain);
        
        if (expiryDate != null) cookie.setExpiryDate(expiryDate);
        
        cookie.setSecure(secure);
        
        client.getCookieStore().addCookie(cookie);
	}

	/**
	 * Returns an url encoded where special characters were replaced by ASCII equivalent
	 * 
	 * @param url
	 * @return
	 */
	public static String encodeUrl(String url) {
		return url.replace((char)160, (char)32).replace(" ", "%20").replace("|", "%7C").replace("^", "%5E");
	}

	/**
	 * Returns a list of cookies extracted from the raw cookie
	 * 
	 * @param rawCookie
	 * @param domain
	 * @return
	 */
	public static final List<Cookie> tokenizeRawCookie(String rawCookie, String domain) {
		
		List<Cookie> list = new LinkedList<Cookie>();
		
		if (rawCookie == null || rawCookie.length() == 0) {
			return list;
		}

		StringTokenizer st = new StringTokenizer(rawCookie, ";");

		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.indexOf('=') == -1) continue; // no name=value pair: ignored, as RFC 6265 does
			String name = token.substring(0, token.indexOf('=')).trim();
			String value = token.substring(token.indexOf('=') + 1, token.length());

			BasicClientCookie cookie = new BasicClientCookie(name, value);
			cookie.setDomain(domain);
			
			list.add(cookie);
		}
		
		return list;
	}
	
	/**
	 * Read content of response
	 * 
	 * @param response HttpResponse
	 * @return String
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public final String readInput(HttpResponse response) throws IllegalStateException, IOException {
		InputStream is = response.getEntity().getContent();
		return readInput(is);
	}

	/**
	 * Read content of stream
	 * 
	 * @param is InputStream
	 * @return String
	 * @throws IOException
	 */
	public final String readInput(InputStream is) throws IOException {
		
		InputStreamReader reader = new InputStreamReader(is);
		
		StringBuilder res = new StringBuilder();
		
		char[] buf = new char[10000];
		int len;
		
		try {
			while ((len = reader.read(buf)) > -1)
				res = res.append(buf, 0, len);
		} finally {
			reader.close();
		}
		
		return res.toString();
	}

	/**
	 * Set login and password of authentification on HTTP server
	 * 
	 * @param login
	 * @param password
	 * @param scopeDomain
	 */
	public final void setBasicAuthentication(String login, String password, String scopeDomain) {
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(new AuthScope(scopeDomain, AuthScope.ANY_PORT), new UsernamePasswordCredentials(login, password));
		client.setCredentialsProvider (credsProvider);
	}

	/**
	 * Select some characters and encode its
	 * 
	 * @param data
	 * @return
	 * @throws IOException
	 */
	public static final String encodeWebData(String data) throws IOException {
		
		StringBuilder buf = new StringBuilder(data.length());
		
		for (char c : data.toCharArray()) {
			
			switch (c) {
			
			case '\'': {
				buf.append("%27");
				break;
			}
			
			case '#': {
				buf.append("%23");
				break;
			}
			
			case '%': {
				buf.append("%25");
				break;
			}
			
			case '?': {
				buf.append("%3f");
				break;
			}
			
			default:
				buf.append(c);
			}
		}
		
		return buf.toString();
	}
	
	/**
	 * Clear all cookies from cookie store and cookie manager
	 * 
	 * @param cookieManager
	 */
	public void clearAllCookies(CookieManager cookieManager) {
		client.getCookieStore().clear();
		if (cookieManager != null) cookieManager.removeAllCookie();
	}
	
	/**
	 * Clear all cookies from cookie store.
	 */
	public void clearAllCookies() {
		client.getCookieStore().clear();
	}

	/**
	 * Set callback
	 * 
	 * @param listener
	 */
	public void setOnActionListener(OnActionListener listener) {
		onActionListener = listener;
	}
}
