package app.zaldebex.player.ui.epg

/**
 * Type de contenu par défaut pour items : renvoie toujours null.
 */
object MobileCatchupDefaultKey : Function1<Any?, Any?> {
    /**
     * Any item maps to null, so every row shares one content type and Compose can reuse any row's
     * layout for another.
     */
    override fun invoke(item: Any?): Any? = null
}
