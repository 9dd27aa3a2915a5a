package app.zaldebex.player.ui

/** Numeração dos favoritos: cada id recebe sua posição (a partir de 1) na ordem da lista, sem repetições. */
fun favoriteChannelNumbers(streamIds: List<Int>): Map<Int, Int> =
    streamIds.distinct().withIndex().associate { (index, streamId) -> streamId to index + 1 }
