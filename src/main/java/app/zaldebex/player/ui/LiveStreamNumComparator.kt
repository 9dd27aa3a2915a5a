package app.zaldebex.player.ui

import app.zaldebex.player.data.model.LiveStream

/** Comparator ordering live streams by their `num` field. */
class LiveStreamNumComparator : Comparator<LiveStream> {
    /**
     * Ordered by num via compareValues, which places null before any value.
     */
    override fun compare(a: LiveStream, b: LiveStream): Int =
        compareValues(a.num, b.num)
}
