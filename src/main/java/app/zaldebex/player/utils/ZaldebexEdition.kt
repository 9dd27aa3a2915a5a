/*
 * Fixes this build's edition flags and derives from them the supported Android SDK range and the
 * message shown outside it.
 */
package app.zaldebex.player.utils

object ZaldebexEdition {
    const val LEGACY5_PACKAGE = "app.zaldebex.legacy5"
    const val TV7_PACKAGE = "app.zaldebex.tv7"
    // This build is the TV7 edition.
    val isLegacy5: Boolean
        get() = false
    val isTv7: Boolean
        get() = true

    val isStandardTv: Boolean
        get() = isLegacy5 || isTv7

    /**
     * With isTv7 true and isLegacy5 false, only SDK 24 and 25 pass; 23 or 26 return false.
     */
    fun supportsSdk(sdk: Int): Boolean = when {
        isLegacy5 -> sdk in 21..23
        isTv7 -> sdk in 24..25
        else -> true
    }

    val unsupportedSystemMessage: String
        get() = when {
            isTv7 -> "ZALDEBEX TV7 est réservé à Android 7."
            else -> "ZALDEBEX 5 est réservé à Android 5 et Android 6."
        }
}
