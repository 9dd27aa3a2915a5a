package app.zaldebex.player.ui.player

/** Informations EPG + position pour la barre superposée du lecteur live */
data class LivePlayerInfo(
    val channelNumber:    Int?    = null,
    val programTitle:     String? = null,
    val nextProgramTitle: String? = null,
    val programStartMs:   Long?   = null,
    val programEndMs:     Long?   = null,
    val isFavorite:       Boolean = false,
    val canCatchup:       Boolean = false,   // true si le canal supporte le catch-up
)
