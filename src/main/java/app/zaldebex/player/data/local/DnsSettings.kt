package app.zaldebex.player.data.local

/** DNS preference bundle. */
data class DnsSettings(
    val provider: String = "System",
    val useDoH: Boolean = false
)
