/*
 * Validates server certificate chains against the system trust manager first and consults the
 * bundled trust manager only when the system one rejects the chain. Client chains are checked by
 * the system manager alone. Accepted issuers are the union of both managers' lists.
 */
package app.zaldebex.player.utils

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

private class CombinedTrustManager(
    private val systemManager: X509TrustManager,
    private val bundledManager: X509TrustManager
) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        systemManager.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        try {
            systemManager.checkServerTrusted(chain, authType)
        } catch (systemError: CertificateException) {
            try {
                bundledManager.checkServerTrusted(chain, authType)
            } catch (bundledError: CertificateException) {
                // Keeps the system rejection attached, so the thrown error shows why both managers
                // refused the chain.
                bundledError.addSuppressed(systemError)
                throw bundledError
            }
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> =
            systemManager.acceptedIssuers + bundledManager.acceptedIssuers
}
