package app.zaldebex.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.zaldebex.player.data.local.FavoriteChannel
import app.zaldebex.player.data.local.FavoriteMedia
import app.zaldebex.player.data.local.HiddenCategory

/**
 * Each reader returns the state's current snapshot value; when called during composition, the read
 * also subscribes that scope, so it recomposes when the value changes.
 */
private fun readEnabled(state: State<Boolean>): Boolean = state.value

/**
 * A null value is returned as is; callers must handle it.
 */
private fun readCount(state: State<Int?>): Int? = state.value

private fun readFlag1(state: State<Boolean>): Boolean = state.value

private fun readFlag2(state: State<Boolean>): Boolean = state.value

private fun readScale(state: State<Float>): Float = state.value

private fun readFlag3(state: State<Boolean>): Boolean = state.value

private fun readFlag4(state: State<Boolean>): Boolean = state.value

private fun readFlag5(state: State<Boolean>): Boolean = state.value

private fun readFlag6(state: State<Boolean>): Boolean = state.value

private fun setQuery(state: MutableState<String>, value: String) {
    // Storing a different string invalidates every scope that has read this state, so they
    // recompose with the new query.
    state.value = value
}

private fun readQuery(state: State<String>): String = state.value

/**
 * Internal rather than private, so code elsewhere in this module can read the counts too.
 */
internal fun readChannelCounts(state: State<Map<String, Int>>): Map<String, Int> = state.value

private fun readHiddenCategories(state: State<List<HiddenCategory>>): List<HiddenCategory> = state.value

private fun readHiddenCategoriesAll(state: State<List<HiddenCategory>>): List<HiddenCategory> = state.value

private fun readHiddenCategoriesFiltered(state: State<List<HiddenCategory>>): List<HiddenCategory> = state.value

private fun readHiddenCategoriesSorted(state: State<List<HiddenCategory>>): List<HiddenCategory> = state.value

private fun readHiddenCategoriesNested(state: State<List<HiddenCategory>>): List<HiddenCategory> = state.value

private fun readFavoriteChannels(state: State<List<FavoriteChannel>>): List<FavoriteChannel> = state.value

private fun readFavoriteMedia(state: State<List<FavoriteMedia>>): List<FavoriteMedia> = state.value

private fun readFavoriteMediaList(state: State<List<FavoriteMedia>>): List<FavoriteMedia> = state.value

private fun readFavoriteChannelList(state: State<List<FavoriteChannel>>): List<FavoriteChannel> = state.value

private fun readHiddenCategoriesPending(state: State<List<HiddenCategory>>): List<HiddenCategory> = state.value

private fun readFavoriteChannelsNested(state: State<List<FavoriteChannel>>): List<FavoriteChannel> = state.value

private fun readScaleNested(state: State<Float>): Float = state.value

private fun readFlagNested(state: State<Boolean>): Boolean = state.value
