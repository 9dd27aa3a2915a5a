/*
 * A Gson type token for Map<String, Long>, used to parse stored live category timestamps.
 */
package app.zaldebex.player.data.local

import com.google.gson.reflect.TypeToken

class LiveCategoryRecentType : TypeToken<Map<String, Long>>()
