/*
 * Pairs a system playback error message with a retryable flag.
 */
package app.zaldebex.player.ui.player

data class SystemPlaybackFailure(val message: String, val retryable: Boolean)
