/*
 * Captures the generic type Map<String, Int> so Gson can deserialize JSON into it.
 */
package app.zaldebex.player.data.local

import com.google.gson.reflect.TypeToken

class ChannelCountsType : TypeToken<Map<String, Int>>()
