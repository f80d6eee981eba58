/*
 * Wraps the first X509 trust manager that the platform's default factory offers for the given key
 * store, and delegates every check to it except single-certificate server chains. The constructor
 * throws unless it finds such a manager, so the delegate is never null in a built instance.
 * EasySSLSocketFactory creates it with a null key store.
 */
package com.jaltatia.ScsCommander.utils;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts a self-signed certificate (a chain of one) while it is within its
 * validity dates; longer chains are checked against the key store's trusted certificates (the
 * system's when it is null).
 */
public class EasyX509TrustManager implements X509TrustManager {

    private X509TrustManager mStandardTrustManager = null;

    public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keystore);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                mStandardTrustManager = (X509TrustManager) trustManager;
                return;
            }
        }
        throw new NoSuchAlgorithmException("no X509 trust manager found");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        mStandardTrustManager.checkClientTrusted(certificates, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        // A chain of exactly one certificate has only its dates checked against the current time:
        // checkValidity throws if it is expired or not yet valid, and nothing else about it is
        // examined. A null or empty array, or a chain of two or more, goes to the standard
        // manager.
        if (certificates != null && certificates.length == 1) {
            certificates[0].checkValidity();
        } else {
            mStandardTrustManager.checkServerTrusted(certificates, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mStandardTrustManager.getAcceptedIssuers();
    }
}
