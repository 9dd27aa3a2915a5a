package app.zaldebex.player.ui.player

import kotlin.jvm.internal.Lambda

// Lazy list content type for a live channel row; all rows share the null type.
internal class LiveChannelContentType(
    private val items: List<String>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Reading items[index] keeps the same bounds check as the key function, failing on an
        // out-of-range index.
        items[index]
        return null
    }
}
