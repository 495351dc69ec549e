/*
 * Builds an SSLSocketFactory whose trust rests only on the X.509 certificates read from the given
 * streams, by loading them into an empty in-memory key store and initialising a TLS context from
 * it. Each stream is closed after parsing, and any failure gives null rather than an exception.
 */
package com.zenvavia.aiwriter.api.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

// 用给定的证书构建只信任这些证书的SSLSocketFactory
public class CertSocketFactory {

    public static SSLSocketFactory createSocketFactory (final InputStream... certificates) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store, so only the certificates added below are
            // trusted.
            keyStore.load(null);

            int index = 0;
            for (InputStream certificate : certificates) {
                // Aliases are the stream positions "0", "1" and so on, so each entry gets its own
                // slot.
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, certificateFactory.generateCertificate(certificate));

                if (certificate != null) {
                    try {
                        certificate.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            // No key managers are passed, so the context presents no client certificate of its
            // own.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

            return sslContext.getSocketFactory();

        } catch (Exception e) {
            // Callers get null here and must check for it.
            e.printStackTrace();
            return null;
        }
    }
}
