package app.zaldebex.player.utils

/** Outcome of a trial request. */
sealed interface TrialResult {
    data class Success(val access: TrialAccess) : TrialResult
    /**
     * Failure carries no TrialAccess, only a message.
     */
    data class Failure(val message: String) : TrialResult
}
