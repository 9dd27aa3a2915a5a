package app.zaldebex.player.ui.player

/** Mode d’affichage système du lecteur ; next() passe au mode suivant en boucle. */
enum class SystemPictureMode(val label: String) {
    FIT("AJUSTÉ"),
    FILL("REMPLIR"),
    ZOOM("ZOOM");

    /**
     * Wraps around, so ZOOM.next() returns FIT.
     */
    fun next(): SystemPictureMode = entries[(ordinal + 1) % entries.size]

}
