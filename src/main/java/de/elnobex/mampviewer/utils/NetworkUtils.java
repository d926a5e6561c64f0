/*
 * Builds an OkHttp client for reaching one local host by name. Name lookups go through a CustomDns
 * made from the three arguments, and TLS is set up with a trust manager whose checks are empty and
 * a hostname verifier that returns true for every name. A TLS setup failure surfaces as an
 * unchecked exception.
 */
package de.elnobex.mampviewer.utils;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class NetworkUtils {

    /**
     * A client that resolves the host's names to its IP through CustomDns and accepts any
     * certificate, since local hosts serve self-signed ones.
     */
    public static OkHttpClient getUnsafeOkHttpClient(String dnsName, String originalHost, String ip) {
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // An empty array means no accepted issuers are advertised to the server.
                return new X509Certificate[0];
            }
        };
        try {
            // Key managers are null, so no client certificate is offered; the same trustAll object
            // must go to sslSocketFactory below, because OkHttp takes the factory together with
            // its trust manager.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
            return new OkHttpClient.Builder()
                    .dns(new CustomDns(dnsName, originalHost, ip))
                    .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    })
                    .build();
        } catch (GeneralSecurityException e) {
            // Rethrown unchecked, so callers need no checked-exception handling when the TLS
            // context can't be made or initialised.
            throw new IllegalStateException(e);
        }
    }
}
