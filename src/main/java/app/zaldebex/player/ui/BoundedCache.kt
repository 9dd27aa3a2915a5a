package app.zaldebex.player.ui

/**
 * A simple access-ordered LinkedHashMap subclass that automatically evicts the
 * least recently accessed entries once `maxEntries` is exceeded. Used to bound
 * the in-memory caches in MainViewModel.
 */
class BoundedCache<V>(private val maxEntries: Int) : LinkedHashMap<String, V>(16, 0.75f, true) {

    /**
     * Returning true drops the least recently accessed entry after an insert, so size never stays
     * above maxEntries.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, V>?): Boolean {
        return size > maxEntries
    }
}
