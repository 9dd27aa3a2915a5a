package app.zaldebex.player.ui.player

import kotlin.jvm.internal.Lambda

// Lazy list key for a live channel row, built from the row index and its channel name.
internal class LiveChannelKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * The key pairs index with name, so duplicate channel names still yield distinct keys.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
