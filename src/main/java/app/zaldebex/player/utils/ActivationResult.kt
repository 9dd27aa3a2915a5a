/*
 * Models the two outcomes of an activation attempt: a license on success, or a message plus a
 * server-denial flag on failure.
 */
package app.zaldebex.player.utils

import app.zaldebex.player.data.local.ActivationLicense

sealed interface ActivationResult {
    data class Success(val license: ActivationLicense) : ActivationResult

    data class Failure(
        val message: String,
        val deniedByServer: Boolean = false
    ) : ActivationResult
}
