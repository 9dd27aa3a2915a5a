package app.zaldebex.player.ui.player

import androidx.compose.ui.graphics.Color

// ── Touches colorées du remote Android TV ────────────────────────────────────
enum class RemoteKey(val colour: Color) {
    /**
     * Each colour matches the coloured key of the same name on the remote.
     */
    RED(Color(0xFFE2443B)),
    GREEN(Color(0xFF35C46A)),
    YELLOW(Color(0xFFFFC229)),
    BLUE(Color(0xFF4D90FF)),
}
