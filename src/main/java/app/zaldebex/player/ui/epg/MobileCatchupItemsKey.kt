package app.zaldebex.player.ui.epg

import app.zaldebex.player.data.model.EpgProgram

/**
 * Clé d'un élément : applique key au programme situé à l'index donné.
 */
class MobileCatchupItemsKey(
    private val key: (EpgProgram) -> Any,
    private val items: List<EpgProgram>,
) : Function1<Int, Any> {
    /**
     * Throws if index is outside items, so items must be the same list the lazy list was sized
     * from.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
