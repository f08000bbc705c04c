/*
 * Runs USNTHttpClient against a local HttpServer whose contexts echo the request, answer slowly,
 * or demand basic authentication. It checks request encoding, cookie storage and syncing with the
 * WebView CookieManager, timeouts and the static encoders. The client is one shared instance, so
 * @Before clears its cookies and resets its timeout, and @After stops the server, which starts
 * each time on a fresh free port. USNTNetworkUtil is checked against the shadow
 * ConnectivityManager.
 */
package com.veltatia.android.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class USNTHttpClientTest {
    private HttpServer server;
    private String base;
    private final USNTHttpClient client = USNTHttpClient.getInstance();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/echo", ex -> {
            // Every echo response sets the cookie sid=abc, so a single request is enough to fill
            // the client's store.
            ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
            // Echoes the method, User-Agent, body and Cookie header joined by '|'. A missing
            // Cookie header prints as null.
            answer(ex, ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("User-Agent") + "|"
                    + body + "|" + ex.getRequestHeaders().getFirst("Cookie"));
        });
        server.createContext("/slow", ex -> {
            try {
                // Sleeps two seconds, well past the 300 ms timeout used in
                // timeoutBoundsASlowAnswer.
                Thread.sleep(2000);
            } catch (InterruptedException e) { }
            answer(ex, "late");
        });
        // Challenges with realm r and accepts only one fixed user and password pair.
        server.createContext("/auth", ex -> answer(ex, "in")).setAuthenticator(new BasicAuthenticator("r") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("jane") && password.equals("Secret1");
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        client.clearAllCookies();
        // The timeout is reset on every run because timeoutBoundsASlowAnswer sets 300 on the
        // shared client.
        client.setTimeout(0);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void answer(HttpExchange ex, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * Lists the client's cookies for a domain as name=value, sorted so that assertions do not
     * depend on store order.
     */
    private List<String> cookies(String domain) {
        return client.getHttpClientCookies(domain).stream().map(c -> c.getName() + "=" + c.getValue())
                .sorted().collect(Collectors.toList());
    }

    @Test
    public void getAndPostSendAgentFormAndCookiesAfterTheListener() throws Exception {
        // The counter is held in an array so that the lambda can increment it.
        int[] actions = new int[1];
        client.setOnActionListener(() -> actions[0]++);
        client.setUA("TestAgent/1");
        // The first request carries no Cookie header, so the echo ends in null.
        assertEquals("GET|TestAgent/1||null", client.doGet(base + "/echo"));
        // The stored sid cookie matches a URL-style localhost domain but not an unrelated host.
        assertEquals(Arrays.asList("sid=abc"), cookies("http://localhost"));
        assertTrue(cookies("other.test").isEmpty());

        client.setCookie("localhost", false, null, "k", "v");
        String posted = client.doPost(base + "/echo", Arrays.asList(
                new BasicNameValuePair("name", "J\u00fcrgen"), new BasicNameValuePair("q", "a+b")));
        // Form values are UTF-8 percent-encoded: ü becomes %C3%BC and + becomes %2B. The cookie
        // part after the last '|' is checked separately because cookie order is not fixed.
        assertEquals("POST|TestAgent/1|name=J%C3%BCrgen&q=a%2Bb|", posted.substring(0, posted.lastIndexOf('|') + 1));
        assertTrue(posted, posted.contains("sid=abc") && posted.contains("k=v"));
        // The action listener fired once per request, once for the GET and once for the POST.
        assertEquals(2, actions[0]);
        client.setOnActionListener(null);

        client.clearAllCookies();
        assertEquals(Arrays.asList(), cookies(null));
    }

    @Test
    public void cookiesSyncBothWaysWithTheWebViewAndClear() {
        CookieManager manager = CookieManager.getInstance();
        String url = base + "/";
        client.setCookie("localhost", false, null, "k", "v");
        // Pushes the client's cookies for the domain into the WebView manager under this URL.
        client.syncCookieManager(manager, url, "localhost");
        assertEquals("k=v", manager.getCookie(url));

        client.clearAllCookies();
        manager.setCookie(url, "a=1");
        // A value that contains = must survive syncing back: b keeps x=y.
        manager.setCookie(url, "b=x=y");
        client.syncFromCookieManager(manager, url, "localhost");
        // k=v comes back because clearAllCookies() without arguments cleared only the client,
        // leaving the earlier synced copy in the manager.
        assertEquals(Arrays.asList("a=1", "b=x=y", "k=v"), cookies("localhost"));

        // The overload that takes the manager clears both stores.
        client.clearAllCookies(manager);
        assertEquals(Arrays.asList(), cookies(null));
        assertNull(manager.getCookie(url));
    }

    @Test
    public void basicAuthenticationAnswersTheChallenge() throws Exception {
        // Without credentials, the challenged request yields an empty body and no exception.
        assertEquals("", client.doGet(base + "/auth"));
        client.setBasicAuthentication("jane", "Secret1", "localhost");
        assertEquals("in", client.doGet(base + "/auth"));
    }

    @Test
    public void timeoutBoundsASlowAnswer() {
        client.setTimeout(300);
        long start = System.currentTimeMillis();
        // The call must throw long before the 2 s sleep ends. The 1500 ms bound leaves slack over
        // the 300 ms limit.
        assertThrows(SocketTimeoutException.class, () -> client.doGet(base + "/slow"));
        assertTrue(System.currentTimeMillis() - start < 1500);
    }

    @Test
    public void encodersAndCookieTokenizer() throws Exception {
        // A space and a no-break space both become %20, | becomes %7C and ^ becomes %5E.
        assertEquals("a%20b%7Cc%5Ed%20e", USNTHttpClient.encodeUrl("a b|c^d\u00a0e"));
        // encodeWebData writes ? as lowercase %3f, unlike the uppercase hex of the others.
        assertEquals("%27%23%25%3fx", USNTHttpClient.encodeWebData("'#%?x"));
        assertTrue(USNTHttpClient.tokenizeRawCookie(null, "d").isEmpty());
        // Entries split on '; ' and each entry splits at its first =, so b=x=y gives name b and
        // value x=y. Every cookie takes the given domain.
        List<Cookie> list = USNTHttpClient.tokenizeRawCookie("a=1; b=x=y", "d.test");
        assertEquals("b", list.get(1).getName());
        assertEquals("x=y", list.get(1).getValue());
        assertEquals("d.test", list.get(1).getDomain());
    }

    @Test
    public void cookieTokenizerSkipsAnEntryWithoutEquals() {
        // flag has no =, so it is dropped, and the remaining cookies keep their order.
        List<Cookie> list = USNTHttpClient.tokenizeRawCookie("a=1; flag; b=2", "d.test");
        assertEquals("a=1 b=2", list.stream().map(c -> c.getName() + "=" + c.getValue()).collect(Collectors.joining(" ")));
    }

    @Test
    public void networkUtilReadsConnectivityAndDomains() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo.State state : new NetworkInfo.State[] {NetworkInfo.State.CONNECTED, NetworkInfo.State.DISCONNECTED}) {
            // Only a CONNECTED active network counts as available.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, 1, 0, true, state));
            assertEquals(state == NetworkInfo.State.CONNECTED, USNTNetworkUtil.isNetworkAvailable(context));
        }
        // Having no active network at all also reports false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(USNTNetworkUtil.isNetworkAvailable(context));

        // Only the host is kept: scheme, port, path and query are stripped. A string that is not a
        // URL gives an empty string.
        assertEquals("www.site.test", USNTNetworkUtil.extractDomainFromUrl("https://www.site.test:8443/a?b=c"));
        assertEquals("", USNTNetworkUtil.extractDomainFromUrl("no url"));
    }
}
