/*
 * Provides a helper that builds a default-algorithm X509 trust manager for a key store. Also
 * provides an OkHttp builder extension that adds no trust configuration.
 */
@file:JvmName("LegacyTlsKt")

package app.zaldebex.player.utils

import android.content.Context
import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

private fun trustManager(keyStore: KeyStore): X509TrustManager {
    val algorithm = TrustManagerFactory.getDefaultAlgorithm()
    val factory = TrustManagerFactory.getInstance(algorithm)
    factory.init(keyStore)
    // single() throws unless the factory yields exactly one X509 trust manager.
    return factory.trustManagers.filterIsInstance<X509TrustManager>().single()
}

/**
 * Returns the builder unchanged; no additional trust is configured.
 */
fun OkHttpClient.Builder.withLegacyZaldebexTrust(context: Context): OkHttpClient.Builder = this
