/*
 * Provides an X509TrustManager whose checks never throw, so every certificate chain passes, and a
 * helper that installs it on one HTTPS connection. trustAllCertificates builds a new TLS
 * SSLContext around this manager, sets the context's socket factory on the connection and, if
 * asked, adds a host name verifier that returns true. The helper must be called before the
 * connection is connected.
 */
package com.inet.http.security;

import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that accepts every certificate. It is used for connections to URLs that an administrator has
 * configured and that may use a self signed certificate.
 */
public class TrustAllTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // trust all
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // trust all
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Let a HTTPS connection accept every certificate. Other connections are not changed.
     *
     * @param connection the connection before it is connected
     * @param trustAllHosts true if also the host name of the certificate is not verified
     * @throws GeneralSecurityException if no TLS context can be created
     */
    public static void trustAllCertificates(URLConnection connection, boolean trustAllHosts) throws GeneralSecurityException {
        // Any other connection type is left unchanged and nothing is thrown.
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection)connection;
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null random source make the context use its defaults; only
            // the trust decision is replaced.
            context.init(null, new TrustManager[] { new TrustAllTrustManager() }, null);
            // Set on this connection only; the default factory of HttpsURLConnection is not
            // changed.
            https.setSSLSocketFactory(context.getSocketFactory());
            if (trustAllHosts) {
                https.setHostnameVerifier((hostname, session) -> true);
            }
        }
    }
}
