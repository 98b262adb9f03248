/*
 * Keeps one instance, created up front, through which code gets HTTP connections and TLS socket
 * factories. The constructor is private, so callers use get.
 */
package com.prilarex.android.util.http;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the connections of the REST client and makes the SSL socket factory of the websocket
 * client. One shared instance, there from the start, so requests made before init work too.
 */
public class HttpURLConnectionFactory
{
    /**
     * Created when the class loads, so get never returns null.
     */
    private static final HttpURLConnectionFactory instance = new HttpURLConnectionFactory();

    private HttpURLConnectionFactory()
    {
    }

    /**
     * Called by the screens that talk to servers before they make a client. Nothing here needs the
     * context yet, so there is nothing to set up.
     */
    public static void init(Context context)
    {
    }

    public static HttpURLConnectionFactory get()
    {
        return instance;
    }

    /**
     * A new connection on each call, not yet connected.
     */
    public HttpURLConnection open(URL url) throws IOException
    {
        // The cast holds for http and https URLs; any other scheme fails with ClassCastException.
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * TLS with the platform's default key and trust managers.
     */
    public SSLSocketFactory createSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException
    {
        // A new SSLContext on each call, so each factory is independent of the ones made before.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, null);
        return sslContext.getSocketFactory();
    }
}
