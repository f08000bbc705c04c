/*
 * Tests USNTCookieHelper against the WebView CookieManager and the shared USNTHttpClient. Cookies
 * set through each store are read back; clearing one store leaves the other; and the combined
 * clear empties both. A second group pins the encoding and parsing helpers to fixed strings.
 */
package com.veltatia.android.cookies;

import static org.junit.Assert.*;

import android.webkit.CookieManager;

import com.veltatia.android.net.USNTHttpClient;

import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class USNTCookieHelperTest {
    /**
     * Both stores are process-wide instances, so cookies can carry over between tests; the client
     * is cleared before it is used.
     */
    private final CookieManager manager = CookieManager.getInstance();
    private final USNTHttpClient client = USNTHttpClient.getInstance();

    @Test
    public void setsReadsAndClearsCookiesOfWebViewAndClient() {
        String url = "https://secure.site.test/account";
        USNTCookieHelper.setCookie(manager, url, "token", "t1");
        USNTCookieHelper.setCookie(manager, url, "lang", "en");
        assertEquals("t1", USNTCookieHelper.getCookieValue(manager, url, "token"));
        // A missing name gives an empty string, not null.
        assertEquals("", USNTCookieHelper.getCookieValue(manager, url, "missing"));
        // A cookie set for one host is not returned for another.
        assertEquals("", USNTCookieHelper.getCookieValue(manager, "https://other.test/", "token"));

        client.clearAllCookies();
        Date expiry = new Date(System.currentTimeMillis() + 60000);
        USNTCookieHelper.setCookie(client, url, "sid", "s1", expiry);
        // A null expiry is accepted.
        USNTCookieHelper.setCookie(client, "http://plain.site.test/", "p", "1", null);
        Cookie secure = client.getHttpClientCookies("secure.site.test").get(0);
        assertEquals("sid=s1", secure.getName() + "=" + secure.getValue());
        // The https URL yields a secure cookie, while the http one does not.
        assertTrue(secure.isSecure());
        assertEquals(expiry, secure.getExpiryDate());
        assertFalse(client.getHttpClientCookies("plain.site.test").get(0).isSecure());

        USNTCookieHelper.clearAllCookies(manager);
        assertEquals("", USNTCookieHelper.getCookieValue(manager, url, "token"));
        // Clearing the WebView cookies leaves the client's two cookies; a null host lists all of
        // them.
        assertEquals(2, client.getHttpClientCookies(null).size());
        USNTCookieHelper.setCookie(manager, url, "token", "t2");
        USNTCookieHelper.clearAllCookies(client);
        assertTrue(client.getHttpClientCookies(null).isEmpty());
        assertEquals("t2", USNTCookieHelper.getCookieValue(manager, url, "token"));
        USNTCookieHelper.setCookie(client, url, "sid", "s2", null);
        USNTCookieHelper.clearAllCookies(client, manager);
        assertTrue(client.getHttpClientCookies(null).isEmpty());
        // Once no cookie is left, the raw manager answers null, where getCookieValue reports an
        // empty string.
        assertNull(manager.getCookie(url));
    }

    @Test
    public void encodesAndParsesAsTheExamplesState() throws Exception {
        // Parts are joined with a plain +, while a + produced inside a part appears as %2B.
        assertEquals("a%2Bb+x.com+%252F", USNTCookieHelper.encodeCookieName("a b", "x.com", "/"));
        assertEquals("a%20b", USNTCookieHelper.encodeCookieValue("a b", false));
        // With true, the percent sign from the first encoding is encoded again, so %20 becomes
        // %2520.
        assertEquals("a%2520b", USNTCookieHelper.encodeCookieValue("a b", true));
        // The space after the equals sign is dropped.
        assertEquals("2", USNTCookieHelper.getCookieValue("a=1; b= 2", "b"));
        assertEquals("", USNTCookieHelper.getCookieValue("a=1", "c"));
    }

    @Test
    public void getCookieValueMatchesTheWholeName() {
        // token must not match the end of my_token.
        assertEquals("2", USNTCookieHelper.getCookieValue("my_token=1; token=2", "token"));
    }
}
