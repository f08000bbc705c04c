/*
 * Fetches the text body of a URL over HttpURLConnection, turning a bad address into HostException
 * and any other I/O failure into ServerResponseException. Timeouts come from the constructors, and
 * postQuery switches getData from a plain GET to a POST that moves the URL's query into the
 * request body. readInput drains the response stream into a String.
 */
package com.veltatia.coned.core.client;

import com.veltatia.coned.core.exceptions.HostException;
import com.veltatia.coned.core.exceptions.ServerResponseException;
import com.veltatia.coned.core.utils.L;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * HttpDataClient
 * 
 */
public class HttpDataClient implements IDataClient {

    private static final String TAG = HttpDataClient.class.getSimpleName();

    /**
     * HttpURLConnection takes timeouts in milliseconds, so both defaults are two minutes.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 120000;

    private static final int DEFAULT_CONNECTION_TIMEOUT = 120000;

    private final int socketTimout;
    
    private int connectionTimout;

    private boolean postQuery;

    public HttpDataClient() {
        this.socketTimout = DEFAULT_SOCKET_TIMEOUT;
        this.connectionTimout = DEFAULT_CONNECTION_TIMEOUT;
    }

    public HttpDataClient(final int socketTimout) {
        this.socketTimout = socketTimout;
        this.connectionTimout = DEFAULT_CONNECTION_TIMEOUT;
    }

    public HttpDataClient(final int socketTimout, final int connectionTimout) {
        this.socketTimout = socketTimout;
        this.connectionTimout = connectionTimout;
    }

    /**
     * Sends the query of each URL as a POST form body instead, so that what it carries (a
     * password) stays out of the URLs that servers, proxies and caches log.
     */
    public HttpDataClient postQuery() {
        postQuery = true;
        return this;
    }

    @Override
    public String getData(final String loadUrl) throws ServerResponseException {
        int queryStart = postQuery ? loadUrl.indexOf('?') : -1;
        String body = queryStart < 0 ? null : loadUrl.substring(queryStart + 1);
        String address = queryStart < 0 ? loadUrl : loadUrl.substring(0, queryStart);
        // Logs only the address, so a query moved into the body stays out of the log.
        L.i(TAG, address);
        InputStream is = null;
        String result = null;
        try {
            URL url = new URL(address);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(this.socketTimout);
            conn.setConnectTimeout(this.connectionTimout);
            conn.setRequestMethod(body == null ? "GET" : "POST");
            conn.setDoInput(true);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Writing the body opens the connection, so the later connect() call is ignored in
                // the POST case.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes("UTF-8"));
                }
            }
            conn.connect();
            is = conn.getInputStream();
            result = readInput(is);
        } catch (MalformedURLException e) {
            L.e(TAG, e.getMessage(), e);
            throw new HostException(e.getMessage(), e);
        } catch (IOException e) {
            L.e(TAG, e.getMessage(), e);
            throw new ServerResponseException(e.getMessage(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    L.e(TAG, e.getMessage(), e);
                }
            }
        }
        return result;
    }

    private String readInput(final InputStream is) throws IOException {
        // Decodes with the platform default charset, since none is given.
        InputStreamReader reader = new InputStreamReader(is);
        StringBuilder res = new StringBuilder();
        char[] buf = new char[1024];
        int len;
        try {
            // read returns -1 at end of stream; each chunk of up to 1024 chars is appended as it
            // arrives.
            while ((len = reader.read(buf)) > -1) {
                res = res.append(buf, 0, len);
            }
        } catch (IOException e) {
            L.e(TAG, e.getMessage(), e);
            throw e;
        } finally {
            // Closing the reader also closes the underlying stream; an exception rethrown here
            // replaces any exception already in flight.
            try {
                reader.close();
            } catch (IOException e) {
                L.e(TAG, e.getMessage(), e);
                throw e;
            }
        }
        return res.toString();
    }
}
