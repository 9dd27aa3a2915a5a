/*
 * Gson type token that keeps the WatchHistoryItem element type when deserializing a list.
 */
package app.zaldebex.player.data.local

import com.google.gson.reflect.TypeToken

internal class WatchHistoryTypeToken : TypeToken<List<WatchHistoryItem>>()
