/*
 * A Gson type token for a List of WatchHistoryItem, used to deserialize watch history JSON.
 */
package app.zaldebex.player.data.local

import com.google.gson.reflect.TypeToken

class WatchHistoryListType : TypeToken<List<WatchHistoryItem>>()
