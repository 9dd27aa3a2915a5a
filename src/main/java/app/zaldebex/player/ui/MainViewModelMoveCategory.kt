package app.zaldebex.player.ui

import app.zaldebex.player.data.model.Category

/** Puts the new category list into the store for its type if pId is the active playlist. */
internal fun MainViewModel.applyMovedCategories(
    pId: Int,
    type: String,
    newList: List<Category>,
    model: MainViewModel
) {
    // A result for a playlist that is no longer active is dropped; an unknown type changes
    // nothing.
    if (model.currentPlaylistId.value != pId) return
    when (type) {
        "live" -> model.setCategories(newList)
        "vod" -> model.setVodCategories(newList)
        "series" -> model.setSeriesCategories(newList)
    }
}
