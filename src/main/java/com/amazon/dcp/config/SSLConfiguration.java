/*
 * Switches the process-wide HttpsURLConnection defaults between two pairs. One pair is the
 * platform's original hostname verifier and socket factory, captured at class load. The other is
 * built here: its verifier passes every check to the original verifier, and its factory comes from
 * a TLS context set up with the platform default trust managers. Because the setters are static,
 * the choice applies to every later HTTPS connection in the process that does not set its own.
 */
package com.amazon.dcp.config;

import android.util.Log;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLConfiguration {
    private static final String TAG = SSLConfiguration.class.getName();
    /**
     * Captured once at class initialisation, before any toggle runs, so switching back restores
     * what the platform supplied.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection
            .getDefaultHostnameVerifier();
    private static final SSLSocketFactory DEFAULT_SSL_SOCKET_FACTORY = HttpsURLConnection
            .getDefaultSSLSocketFactory();

    private static final HostnameVerifier TRUST_ALL_HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
        }
    };
    /**
     * Built a single time when the class loads and reused on every toggle.
     */
    private static final SSLSocketFactory TRUST_ALL_HOSTS_SOCKET_FACTORY = getAllTrustingSSLSocketFactory();

    public void toggleTrustSSLHosts(boolean shouldTrustAll) {
        Log.w(TAG, String.format("Toggling trust all ssl hosts. New Value: %s",
                Boolean.toString(shouldTrustAll)));
        if (shouldTrustAll) {
            HttpsURLConnection.setDefaultHostnameVerifier(TRUST_ALL_HOSTNAME_VERIFIER);
            HttpsURLConnection.setDefaultSSLSocketFactory(TRUST_ALL_HOSTS_SOCKET_FACTORY);
        } else {
            HttpsURLConnection.setDefaultHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
            HttpsURLConnection.setDefaultSSLSocketFactory(DEFAULT_SSL_SOCKET_FACTORY);
        }
    }

    private static SSLSocketFactory getAllTrustingSSLSocketFactory() {
        // Use the platform's default trust managers to validate certificate chains
        SSLSocketFactory sf = null;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the platform's default set of trusted
            // certificates.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered during the handshake.
            sc.init(null, trustManagers, new SecureRandom());
            sf = sc.getSocketFactory();
        } catch (Exception e) {
            // Any exception during setup is logged, and the method then returns null.
            Log.e(TAG, "Could not init SSLContext: " + e.getMessage());
        }

        return sf;
    }
}
