/*
 * Builds an X509 trust manager that combines the platform's default trust decisions with those of
 * an optional extra key store. The constructor creates both delegates through the same factory
 * helper, so a failure there surfaces at construction. Client and server checks try the default
 * first and consult the custom manager only after a CertificateException. Issuer lists from both
 * are concatenated.
 */
package com.valsafen.android.internal.http

import java.security.KeyStore
import java.security.KeyStoreException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

// Checks against the system trust store first and falls back to the given key store, if any.
internal class DelegatingTrustManager(
    store: KeyStore? = null
) : X509TrustManager {

    /**
     * A null key store makes the factory load the system default trust store.
     */
    private val defaultTrustManager: X509TrustManager = createTrustManager(null)
    private val customTrustManager: X509TrustManager? = store?.let{ createTrustManager(it) }

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        try {
            defaultTrustManager.checkClientTrusted(chain, authType)
        } catch (e: CertificateException) {
            // The custom manager's outcome then stands alone: its exception, not the default one,
            // reaches the caller.
            if (customTrustManager != null) {
                customTrustManager.checkClientTrusted(chain, authType)
            } else {
                throw e
            }
        }
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        try {
            defaultTrustManager.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            if (customTrustManager != null) {
                customTrustManager.checkServerTrusted(chain, authType)
            } else {
                throw e
            }
        }
    }

    override fun getAcceptedIssuers(): Array<out X509Certificate> {
        if (customTrustManager == null) {
            return defaultTrustManager.acceptedIssuers
        }
        // Default issuers come first, followed by those of the custom store.
        return defaultTrustManager.acceptedIssuers.plus(customTrustManager.acceptedIssuers)
    }

    companion object {

        fun createTrustManager(store: KeyStore?): X509TrustManager {
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(store)
            // Returns the first X509 manager the factory yields; if there is none, a
            // KeyStoreException is thrown.
            for (trustManager: TrustManager in trustManagerFactory.trustManagers) {
                if (trustManager is X509TrustManager) {
                    return trustManager
                }
            }
            throw KeyStoreException("Unable to create trustmanager")
        }
    }

}
